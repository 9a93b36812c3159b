/*
 * Stand-in for Google Play services (see README): a client of the device's Play services app. It
 * connects when the device has a usable Play services package.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    private final Context context;
    private volatile boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void blockingConnect(long timeout, TimeUnit unit) {
        connected = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    /** Whether the client is connected. */
    public boolean isConnected() {
        return connected;
    }

    /** Disconnects the client. */
    public void disconnect() {
        connected = false;
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
