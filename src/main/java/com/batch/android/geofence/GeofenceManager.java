/*
 * Holds the singleton that remembers the last geofence list, queues a GeofenceRegisterTask for it
 * and runs the queue only when checkCompatibility reports COMPATIBLE. registerGeofences stores a
 * copy of the list and queues a task that must fetch a location. onLocationReceived reuses that
 * stored list with a known location, so it does nothing before a first registerGeofences call.
 * Register tasks call back into getPendingIntent for the shared service intent and into
 * updateMonitoredGeofences, which forwards the monitored regions to the listener. The listener is
 * never null: a no-op listener is used until one is set, and again after setListener(null).
 */
package com.batch.android.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.batch.android.BuildConfig;
import com.batch.android.GeofenceTransitionsIntentService;
import com.batch.android.c.Logger;
import com.batch.android.g.a.GeofenceModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the geofences to register and queues the tasks that register them.
 */
public class GeofenceManager extends GeofenceModule {

    /**
     * Cap on geofences registered at once, counting the global refresh geofence; it is
     * package-visible so GeofenceRegisterTask can read it.
     */
    static int maxGeofences = 20;
    /**
     * Request id of the extra region centred on the device, which GeofenceRegisterTask adds with
     * an exit-only transition.
     */
    public static final String GLOBAL_REFRESH_REQUEST_ID = "GLOBAL_REFRESH_GEOFENCE";
    public static final String ENTER_SUFFIX = "_GEOFENCE_ENTER";
    public static final String EXIT_SUFFIX = "_GEOFENCE_EXIT";
    public static final String EXIT_META_SUFFIX = EXIT_SUFFIX + "_META";

    /**
     * Lowest Play Services version code accepted at compile time; checkCompatibility compares it
     * with GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE.
     */
    private static final int MIN_PLAY_SERVICES_VERSION = 11010000;
    /**
     * Created lazily by getInstance; GeofenceRegisterTask constructors and callbacks also reach
     * the manager through it.
     */
    private static GeofenceManager instance;

    private GeofenceListener listener;
    /**
     * Copy of the last list passed to registerGeofences; it stays null until then, which makes
     * onLocationReceived do nothing.
     */
    private List<GeofenceRegion> registeredGeofences;
    private List<GeofenceRegion> monitoredGeofences;

    /**
     * Created once by getPendingIntent and reused, so removing and adding geofences target the
     * same intent.
     */
    private PendingIntent pendingIntent;

    private GeofenceManager() {
        listener = new GeofenceListener() {
            @Override
            public void onGeofencesUpdated(List<GeofenceRegion> geofences) {
            }
        };
    }

    public static GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }

    /**
     * Clamps the cap to 0..100, so 150 becomes 100 and -3 becomes 0. A cap of 0 or 1 leaves no
     * room for regions once the refresh slot is reserved, so tasks then add nothing.
     */
    public static void setMaxGeofences(int nMaxGeofences) {
        maxGeofences = Math.max(0, Math.min(100, nMaxGeofences));
    }

    /**
     * Registers the known geofences again around the given location.
     */
    public void onLocationReceived(Context context, Location location) {
        // The new task carries the location, so execute skips fetching one and registers at once.
        if (registeredGeofences != null) {
            addOperation(new GeofenceRegisterTask(registeredGeofences, location));
            registerIfCompatible(context);
        }
    }

    /**
     * Register a list of geofences and starts monitoring them.
     *
     * @param context    The current application context.
     * @param geofences  The geofences to register.
     */
    public void registerGeofences(Context context, List<GeofenceRegion> geofences) {
        // Copied so that later changes to the caller's list do not change what onLocationReceived
        // registers.
        registeredGeofences = new ArrayList<>(geofences);
        // Queued without a location, so the task fetches one when it is executed.
        addOperation(new GeofenceRegisterTask(geofences));
        registerIfCompatible(context);
    }

    public void setListener(GeofenceListener geofenceListener) {
        // A null listener is replaced by a no-op, so updateMonitoredGeofences can call it without
        // a null check.
        if (geofenceListener != null) {
            this.listener = geofenceListener;
        } else {
            this.listener = new GeofenceListener() {
                @Override
                public void onGeofencesUpdated(List<GeofenceRegion> geofences) {

                }
            };
        }
    }

    /**
     * Called by a register task after a successful add; the listener gets a read-only view of a
     * private copy, so it cannot change the stored list.
     */
    public void updateMonitoredGeofences(List<GeofenceRegion> geofences) {
        monitoredGeofences = new ArrayList<>(geofences);
        listener.onGeofencesUpdated(Collections.unmodifiableList(monitoredGeofences));
    }

    /**
     * Answers the first status whose condition holds, in the order below; else COMPATIBLE.
     */
    public GeofenceStatus checkCompatibility(Context context) {
        // Checks go from build flags to device settings and the first failure wins; for example, a
        // device with outdated Play Services and no permission reports
        // DEVICE_MUST_UPDATE_PLAY_SERVICE_VERSION.
        if (!BuildConfig.ENABLE_GEOFENCES) {
            return GeofenceStatus.NOT_ENABLED_IN_BUILD_GRADLE;
        }
        try {
            // Probes for the location library by name, so its absence is reported as a status.
            Class.forName("com.google.android.gms.location.LocationServices");
        } catch (ClassNotFoundException e) {
            return GeofenceStatus.LOCATION_PLAY_SERVICES_NOT_COMPILED;
        }
        if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < MIN_PLAY_SERVICES_VERSION) {
            return GeofenceStatus.INVALID_PLAY_SERVICE_VERSION_IN_GRADLE;
        }
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // An outdated Play Services install gets its own status; any other result that is not
        // SUCCESS maps to DEVICE_NOT_SUPPORT_PLAY_SERVICE_VERSION.
        if (availability == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            return GeofenceStatus.DEVICE_MUST_UPDATE_PLAY_SERVICE_VERSION;
        }
        if (availability != ConnectionResult.SUCCESS) {
            return GeofenceStatus.DEVICE_NOT_SUPPORT_PLAY_SERVICE_VERSION;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return GeofenceStatus.PERMISSION_NOT_GRANTED;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // High Accuracy uses both the gps and the network providers.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return GeofenceStatus.INVALID_DEVICE_LOCATION_MODE;
        }
        return GeofenceStatus.COMPATIBLE;
    }

    /**
     * Targets GeofenceTransitionsIntentService with request code 0; FLAG_CANCEL_CURRENT only
     * applies on the first call, because the result is cached afterwards.
     */
    PendingIntent getPendingIntent(Context context) {
        if (pendingIntent == null) {
            Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Returns true after executeOperations runs; otherwise it only logs the status message and
     * returns false without executing anything.
     */
    public boolean registerIfCompatible(Context context) {
        GeofenceStatus status = checkCompatibility(context);

        if (status == GeofenceStatus.COMPATIBLE) {
            executeOperations(context);
            return true;
        }

        Logger.error(false, status.getMessage());
        return false;
    }

    /**
     * Outcome of checkCompatibility; each constant pairs a key equal to its own name with the
     * message that registerIfCompatible logs.
     */
    public enum GeofenceStatus {

        /** ACCESS_FINE_LOCATION not given. */
        PERMISSION_NOT_GRANTED("PERMISSION_NOT_GRANTED", "ACCESS_FINE_LOCATION permission is required."),
        /** Location disabled, or location mode not set to High Accuracy. */
        INVALID_DEVICE_LOCATION_MODE("INVALID_DEVICE_LOCATION_MODE", "Location must be enabled and Device->Location->Mode must be set to High Accuracy."),
        /** Can't load the version of Play Service set in build.gradle. */
        INVALID_PLAY_SERVICE_VERSION_IN_GRADLE("INVALID_PLAY_SERVICE_VERSION_IN_GRADLE", "Invalid Play Service is set in build.gradle."),
        /** The device does not support the wanted play service version. */
        DEVICE_NOT_SUPPORT_PLAY_SERVICE_VERSION("DEVICE_NOT_SUPPORT_PLAY_SERVICE_VERSION", "This device does not support this play service version."),
        /** You need to update Play Services application on your emulator/device. */
        DEVICE_MUST_UPDATE_PLAY_SERVICE_VERSION("DEVICE_MUST_UPDATE_PLAY_SERVICE_VERSION", "You must update Play Service Version on this device."),
        /** You need to compile Google Play Services location dependencies into your build.gradle. */
        LOCATION_PLAY_SERVICES_NOT_COMPILED("LOCATION_PLAY_SERVICES_NOT_COMPILED", "com.google.android.gms:play-services-location not referenced in build.gradle"),
        /** You need to add buildConfigField "boolean", "ENABLE_GEOFENCES", "true" in your build.gradle. */
        NOT_ENABLED_IN_BUILD_GRADLE("NOT_ENABLED_IN_BUILD_GRADLE", "You have do add buildConfigField \"boolean\", \"ENABLE_GEOFENCES\", \"true\" in your build.gradle."),
        /** The context is compatible. */
        COMPATIBLE("COMPATIBLE", "This device is compatible.");

        public static final String ERROR_TAG = "GEOFENCING_ERROR";
        private String key;
        private String message;


        GeofenceStatus(String key, String message) {
            this.key = key;
            this.message = message;
        }

        public String getKey() {
            return key;
        }

        public String getMessage() {
            return message;
        }
    }
}
