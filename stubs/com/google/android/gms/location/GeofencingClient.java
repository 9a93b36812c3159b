/*
 * Stand-in for Google Play services (see README): the device's geofencing service. It keeps the
 * geofences registered under each PendingIntent of an app for the process, up to 100 in all.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {

    private static final int MAX_GEOFENCES = 100;
    private static final Map<Context, Map<PendingIntent, Map<String, Geofence>>> REGISTERED = new WeakHashMap<>();

    private final Map<PendingIntent, Map<String, Geofence>> registered;

    GeofencingClient(Context context) {
        synchronized (REGISTERED) {
            registered = REGISTERED.computeIfAbsent(context.getApplicationContext(), key -> new HashMap<>());
        }
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (registered) {
            registered.remove(pendingIntent);
        }
        return new Task<>(null);
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (registered) {
            // A geofence with a request id already registered under the PendingIntent replaces it.
            Map<String, Geofence> geofences = new LinkedHashMap<>(
                    registered.getOrDefault(pendingIntent, Collections.<String, Geofence>emptyMap()));
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
            }
            int count = geofences.size();
            for (Map.Entry<PendingIntent, Map<String, Geofence>> entry : registered.entrySet()) {
                if (!entry.getKey().equals(pendingIntent)) {
                    count += entry.getValue().size();
                }
            }
            if (count > MAX_GEOFENCES) {
                return new Task<>(new ApiException(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES));
            }
            registered.put(pendingIntent, geofences);
        }
        return new Task<>(null);
    }
}
