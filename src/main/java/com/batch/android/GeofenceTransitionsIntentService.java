/*
 * Receives the geofencing events the location service delivers, on the IntentService worker
 * thread. An event with an error is logged by its code and dropped; otherwise each triggering
 * geofence is handled in turn. The refresh region passes the triggering location to the
 * GeofenceManager singleton, and other geofences are only logged, for dwell and exit.
 */
package com.batch.android;

import android.app.IntentService;
import android.content.Intent;

import com.batch.android.c.Logger;
import com.batch.android.geofence.GeofenceErrors;
import com.batch.android.geofence.GeofenceManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions of the location service. Leaving the refresh region registers
 * the geofences again around the device.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            Logger.error(GeofenceErrors.getErrorMessage(event.getErrorCode()));
            return;
        }

        int transition = event.getGeofenceTransition();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            String id = geofence.getRequestId();
            // The refresh id is tested before the transition, so any transition of the refresh
            // region passes the location on; enter transitions of other geofences log nothing.
            if (GeofenceManager.GLOBAL_REFRESH_REQUEST_ID.equals(id)) {
                GeofenceManager.getInstance().onLocationReceived(getApplicationContext(), event.getTriggeringLocation());
            } else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                Logger.info(id + GeofenceManager.ENTER_SUFFIX);
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                Logger.info(id + GeofenceManager.EXIT_SUFFIX);
            }
        }
    }
}
