/*
 * Callback that receives the monitored regions after each successful registration.
 */
package com.batch.android.geofence;

import java.util.List;

public interface GeofenceListener {
    void onGeofencesUpdated(List<GeofenceRegion> geofences);
}
