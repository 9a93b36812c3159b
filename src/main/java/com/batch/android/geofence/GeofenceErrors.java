package com.batch.android.geofence;

import com.google.android.gms.common.api.ApiException;

public class GeofenceErrors {

    private GeofenceErrors() {
    }

    /**
     * Maps geofencing status codes to log messages; any code not listed gets the generic message.
     */
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 1000:
                return "Geofence not available.";
            case 1001:
                return "Too many geofences are registered.";
            case 1002:
                return "Too many geofence pending intents.";
            default:
                return "Unknown geofence error.";
        }
    }

    /**
     * Only an ApiException carries a status code; any other exception, or null, gets the generic
     * message.
     */
    public static String getErrorMessage(Exception e) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            return getErrorMessage(apiException.getStatusCode());
        }
        return "Unknown geofence error.";
    }
}
