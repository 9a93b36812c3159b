/*
 * Persists the ids of geofences added to Play Services as a single string set in private
 * SharedPreferences, so a register task can tell which regions are already known and how many
 * slots remain. Every reader treats a missing set as empty. Writers that add or remove ids first
 * copy the stored set, because the instance returned by SharedPreferences must not be modified.
 * All writes use apply.
 */
package com.batch.android.geofence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeofenceStorage {

    private static final String PREFERENCES_NAME = "BATCH_GEOFENCES_PREFERENCES";
    private static final String GEOFENCES_KEY = "GEOFENCES_LIST";

    /**
     * The list comes from a set, so its order is unspecified; callers here use only its size.
     */
    static List<String> getStoredGeofences(Context context) {
        SharedPreferences preferences = getPreferences(context);
        Set<String> geofencesSet = preferences.getStringSet(GEOFENCES_KEY, new HashSet<String>());

        return new ArrayList<>(geofencesSet);
    }

    @SuppressWarnings("unchecked")
    static void addGeofenceIds(Context context, List<String> geofences) {
        SharedPreferences preferences = getPreferences(context);
        Set<String> geofencesSet = preferences.getStringSet(GEOFENCES_KEY, new HashSet<String>());
        Set<String> newGeofencesSet = new HashSet<>(geofencesSet);
        newGeofencesSet.addAll(geofences);

        preferences.edit().putStringSet(GEOFENCES_KEY, newGeofencesSet).apply();
    }


    static boolean containsGeofence(Context context, String geofenceIdentifier) {
        SharedPreferences preferences = getPreferences(context);
        Set<String> geofencesSet = preferences.getStringSet(GEOFENCES_KEY, new HashSet<String>());

        return geofencesSet.contains(geofenceIdentifier);
    }

    @SuppressWarnings("unchecked")
    static void clearGeofences(Context context) {
        getPreferences(context)
                .edit()
                .putStringSet(GEOFENCES_KEY, new HashSet<String>())
                .apply();
    }

    static void removeGeofenceIds(Context context, List<String> geofences) {
        SharedPreferences preferences = getPreferences(context);
        Set<String> currentGeofenceIds = preferences.getStringSet(GEOFENCES_KEY, new HashSet<String>());

        // The set returned by SharedPreferences must not be modified, so work on a copy
        Set<String> newGeofencesSet = new HashSet<>(currentGeofenceIds);
        newGeofencesSet.removeAll(geofences);
        preferences.edit().putStringSet(GEOFENCES_KEY, newGeofencesSet).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns, in input order, the regions whose ids are absent from storage; duplicates in the
     * input stay duplicated.
     */
    static List<GeofenceRegion> filterNewGeofences(Context context, List<GeofenceRegion> geofences) {
        List<GeofenceRegion> newGeofences = new ArrayList<>(geofences.size());

        SharedPreferences preferences = getPreferences(context);
        Set<String> geofencesSet = preferences.getStringSet(GEOFENCES_KEY, new HashSet<String>());

        for (GeofenceRegion geofenceRegion : geofences) {
            if (!geofencesSet.contains(geofenceRegion.getId())) {
                newGeofences.add(geofenceRegion);
            }
        }

        return newGeofences;
    }
}
