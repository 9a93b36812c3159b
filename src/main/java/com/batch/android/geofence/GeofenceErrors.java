/*
 * Turns geofencing failures into log messages: the exception overload unwraps an ApiException's
 * status code and passes it to the code overload, which names three Play Services geofence status
 * codes.
 */
package com.batch.android.geofence;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;

public class GeofenceErrors {

    private GeofenceErrors() {
    }

    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence not available.";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many geofences are registered.";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many geofence pending intents.";
            default:
                return "Unknown geofence error.";
        }
    }

    /**
     * Any exception that is not an ApiException, including null, gets the generic text, as do
     * codes the switch does not list.
     */
    public static String getErrorMessage(Exception e) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            return getErrorMessage(apiException.getStatusCode());
        }
        return "Unknown geofence error.";
    }
}
