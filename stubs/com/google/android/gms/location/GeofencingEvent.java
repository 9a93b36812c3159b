/*
 * Stand-in for Google Play services (see README): a geofence transition, read from the extras of
 * the intent the device's location service sends to the PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every field from the intent's extras, so a null intent throws here, while the fromIntent
 * of Play services returns null.
 */
public class GeofencingEvent {

    /** The extras the device's location service puts in its intent. */
    public static final String EXTRA_ERROR_CODE = "gms.location.ERROR_CODE";
    public static final String EXTRA_TRANSITION = "gms.location.TRANSITION";
    public static final String EXTRA_GEOFENCE_IDS = "gms.location.GEOFENCE_IDS";
    public static final String EXTRA_TRIGGERING_LOCATION = "gms.location.TRIGGERING_LOCATION";
    private static final int NO_ERROR = -1;

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();
    private final Location triggeringLocation;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        triggeringLocation = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION, Location.class);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != NO_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    /**
     * Gives an empty list when no ids came, where Play services gives null for a non-transition
     * intent.
     */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
