/*
 * Registers a batch of geofences with Play Services, closest to the device first, plus one
 * exit-only region around the device that serves as a refresh trigger. execute either uses the
 * location given at construction or gets one through fetchLocation, which tries last known fixes
 * and then a one-shot fused location request; both paths end in registerGeofences. That method
 * removes everything registered on the manager's pending intent and clears stored ids. Then, on a
 * background executor, it filters out ids already stored, caps the count, adds the rest and stores
 * their ids. Outcomes are reported through complete or fail from GeofenceOperation.
 */
package com.batch.android.geofence;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.batch.android.c.AsyncExecutors;
import com.batch.android.c.Logger;
import com.batch.android.g.a.GeofenceOperation;
import com.batch.android.g.a.Region;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GeofenceRegisterTask extends GeofenceOperation {

    /**
     * Dwell delay for region geofences: a dwell fires only after 10 s inside, and the initial
     * trigger is dwell as well.
     */
    private static final int LOITERING_DELAY_MS = 10 * 1000;
    /**
     * How long fetchLocation waits for a fused fix before the task fails.
     */
    private static final long TIMEOUT_MS = 30 * 1000;
    /**
     * Interval and fastest interval of the fused request; the listener keeps only the first fix.
     */
    private static final long LOCATION_INTERVAL_MS = 10 * 1000;
    private static final long FASTEST_INTERVAL_MS = 1666L;

    /**
     * Private copy of the caller's list; its order decides the order of the monitored regions
     * reported to the manager.
     */
    private List<GeofenceRegion> geofences;
    /**
     * Centre for distance sorting and for the refresh region. It is set by the constructor,
     * getBestLastKnownLocation or the fused listener, and it must be non-null before
     * registerGeofences runs, because that method dereferences it.
     */
    Location location;

    GeofenceRegisterTask(List<GeofenceRegion> geofences) {
        super(GeofenceManager.getInstance());
        this.geofences = new ArrayList<>(geofences);
    }

    GeofenceRegisterTask(List<GeofenceRegion> geofences, Location location) {
        super(GeofenceManager.getInstance());
        this.geofences = new ArrayList<>(geofences);
        this.location = location;
    }

    /**
     * Uses the most accurate last known fix if any provider has one. Otherwise it connects a
     * GoogleApiClient on the calling thread, blocking for up to 10 s, and requests fused updates
     * from the main looper.
     */
    private void fetchLocation(Context context) {
        location = getBestLastKnownLocation(context);

        if (location == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addApi(LocationServices.API);
            final GoogleApiClient client = builder.build();
            try {
                // blockingConnect reports a failed connection through its returned result rather
                // than by throwing, so such a failure is caught by the isConnected check further
                // down.
                client.blockingConnect(10L, TimeUnit.SECONDS);
            } catch (Exception e) {
                Logger.error("Google Api Client cannot connect.", e);
                fail(context);
                return;
            }
            // Updates are requested from the main looper's thread; the timeout Handler, created
            // without a looper inside this runnable, also posts there.
            Handler mainLooperHandler = new Handler(Looper.getMainLooper());

            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    final LocationRequest locationRequest = LocationRequest.create()
                            .setInterval(LOCATION_INTERVAL_MS)
                            .setFastestInterval(FASTEST_INTERVAL_MS)
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    // Shared by the listener, the timeout and the connection check. Whichever one
                    // first flips it from true acts, so a fix arriving after the timeout is
                    // ignored, and the reverse also holds.
                    final AtomicBoolean resultPending = new AtomicBoolean(true);

                    final LocationListener listener = new LocationListener() {

                        @Override
                        public void onLocationChanged(Location l) {
                            // The first fix wins: it becomes the task location, updates stop, the
                            // client disconnects and registration starts.
                            if (resultPending.compareAndSet(true, false)) {
                                location = l;
                                LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
                                client.disconnect();
                                registerGeofences(context);
                            }
                        }
                    };

                    // In case we don't get a location quickly enough
                    Handler timeoutHandler = new Handler();
                    // After 30 s without a fix, updates are removed, the client is disconnected and
                    // the task fails.
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (resultPending.compareAndSet(true, false)) {
                                LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
                                client.disconnect();
                                fail(context);
                                Logger.error("FusedLocationApi timeout. Can't get user location.", new IllegalStateException());
                            }
                        }
                    }, TIMEOUT_MS);

                    // If the client is not connected, the task fails and the flag is flipped, so
                    // the timeout already posted does nothing.
                    if (!client.isConnected()) {
                        resultPending.set(false);
                        fail(context);
                        Logger.error("GoogleApiClient not connected. Can't get user location.", new IllegalStateException());
                    } else {
                        LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, listener);
                    }
                }
            });
        } else {
            registerGeofences(context);
        }
    }

    /**
     * Picks the fix with the smallest accuracy value across enabled providers; for example, gps at
     * 12 and network at 40 gives the gps fix. Returns null when no enabled provider has a fix.
     */
    private Location getBestLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        List<String> allProviders = locationManager.getProviders(true);
        for (String provider : allProviders) {
            Location rawLocation = locationManager.getLastKnownLocation(provider);
            if (rawLocation != null && (bestLocation == null || rawLocation.getAccuracy() < bestLocation.getAccuracy())) {
                bestLocation = rawLocation;
            }
        }

        return bestLocation;
    }

    /**
     * Clears and then re-adds in two phases joined by a one-permit semaphore. The permit is taken
     * here and released by the removal callback, and the background worker waits up to 20 s to
     * take it again, so filtering only starts after removal has finished.
     */
    @SuppressWarnings("MissingPermission")
    final void registerGeofences(final Context context) {
        final Semaphore semaphore = new Semaphore(1, true);

        Logger.info("Cleaning previously registered geofences.");
        // Takes the only permit at once; this always succeeds on a freshly created semaphore.
        semaphore.tryAcquire();

        final Context appContext = context.getApplicationContext();
        OnCompleteListener<Void> clearListener = new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // On failure the task fails, but the permit is still released below, so the worker
                // does not wait out its 20 s.
                if (!task.isSuccessful()) {
                    String errorMessage = GeofenceErrors.getErrorMessage(task.getException());
                    Logger.error("Can't clear geofences list (error :" + errorMessage +
                            "), maybe Settings->Location->Mode is not set to High Accuracy");
                    GeofenceRegisterTask.this.fail(context);
                } else {
                    // Stored ids are cleared only after Play Services confirms the removal, which
                    // keeps storage in step with what is registered.
                    if (appContext != null) {
                        GeofenceStorage.clearGeofences(appContext);
                    } else {
                        Logger.error("Can't clear geofences list : Application Context is null");
                        GeofenceRegisterTask.this.fail(appContext);
                    }
                }
                semaphore.release();
            }
        };

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
        // Removes every geofence tied to the manager's shared pending intent, including the
        // previous refresh region.
        geofencingClient.removeGeofences(GeofenceManager.getInstance().getPendingIntent(context))
                .addOnCompleteListener(clearListener);

        // The rest runs on an executor thread because it blocks on the semaphore.
        AsyncExecutors.getExecutor(context).execute(new Runnable() {
            @Override
            public void run() {
                boolean aborted;
                try {
                    // Wait for the previous geofences to be cleared
                    boolean acquired = semaphore.tryAcquire(20, TimeUnit.SECONDS);
                    if (!acquired) {
                        fail(context);
                        return;
                    }
                    // Checked after the wait so that a task aborted in the meantime adds nothing;
                    // it then returns without calling complete or fail.
                    aborted = GeofenceRegisterTask.this.isAborted();
                } catch (Exception e) {
                    fail(context);
                    return;
                }

                if (aborted) {
                    return;
                }

                // Keeps, in input order, the regions whose ids are not stored; the stored count
                // below reduces the room left for them.
                List<GeofenceRegion> newGeofenceRegions = GeofenceStorage.filterNewGeofences(context, geofences);
                final int registeredGeofencesCount = GeofenceStorage.getStoredGeofences(context).size();

                // Each distance is computed once, so the comparator only looks it up.
                final Map<GeofenceRegion, Double> mapDistanceToGeofence = new HashMap<>(newGeofenceRegions.size());

                for (GeofenceRegion geofenceRegion : newGeofenceRegions) {
                    double distance = GeoUtils.distance(location.getLatitude(), location.getLongitude(), geofenceRegion.getLatitude(), geofenceRegion.getLongitude());
                    mapDistanceToGeofence.put(geofenceRegion, distance);
                }

                // Closest geofences first
                Collections.sort(newGeofenceRegions, new Comparator<GeofenceRegion>() {
                    @Override
                    public int compare(GeofenceRegion g1, GeofenceRegion g2) {
                        return Double.compare(mapDistanceToGeofence.get(g1), mapDistanceToGeofence.get(g2));
                    }
                });

                // One slot is kept for the global refresh geofence
                int maxGeofences = GeofenceManager.maxGeofences - 1;
                // Worked example with a cap of 20: 19 slots, 5 stored ids and 30 new regions keep
                // the 14 closest. With 19 or more ids stored, max(0, ...) keeps none.
                if (newGeofenceRegions.size() > (maxGeofences - registeredGeofencesCount)) {
                    String messageLog = registeredGeofencesCount == 0 ?
                            "You are trying to add more than " + maxGeofences + " geofences at the same time. " +
                                    "Adding only " + maxGeofences + " of them." :
                            "You are trying to add " + newGeofenceRegions.size() + " new geofences but there are " +
                                    " already " + registeredGeofencesCount + " registered geofences, " +
                                    "and the limit is " + maxGeofences + " at the same time." +
                                    "Adding only " + (maxGeofences - registeredGeofencesCount) + " of them.";

                    Logger.error(false, messageLog);
                    newGeofenceRegions = new ArrayList<>(newGeofenceRegions.subList(0, Math.max(0, maxGeofences - registeredGeofencesCount)));
                }

                // With nothing to add, whether every region is known or no room is left, the task
                // completes without adding the refresh region either.
                if (newGeofenceRegions.isEmpty()) {
                    complete(context);
                    return;
                }

                List<Geofence> geofenceList = new ArrayList<>(newGeofenceRegions.size());
                for (GeofenceRegion geofenceRegion : newGeofenceRegions) {
                    // Each region fires on exit, and on dwell after LOITERING_DELAY_MS; entering
                    // alone never fires.
                    Geofence geofence = new Geofence.Builder()
                            // The region id is used as the request id
                            .setRequestId(geofenceRegion.getId())
                            .setCircularRegion(
                                    geofenceRegion.getLatitude(),
                                    geofenceRegion.getLongitude(),
                                    geofenceRegion.getRadius()
                            )
                            .setTransitionTypes(
                                    Geofence.GEOFENCE_TRANSITION_EXIT |
                                            Geofence.GEOFENCE_TRANSITION_DWELL)
                            // The loitering delay : how long the user must stay in the geofence to trigger an event.
                            .setLoiteringDelay(LOITERING_DELAY_MS)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .build();
                    geofenceList.add(geofence);
                }

                // Extra region centered on the current location, reaching about the farthest registered geofence
                GeofenceRegion last = newGeofenceRegions.get(newGeofenceRegions.size() - 1);
                // The list is sorted by distance, so last is the farthest kept region; its
                // distance minus 100 becomes the radius, so 2000 gives 1900.
                double distanceToLastRegion = GeoUtils.distance(location.getLatitude(), location.getLongitude(), last.getLatitude(), last.getLongitude()) - 100;

                // A floor of 300 applies: a farthest distance of 250 gives 150, which is raised to
                // 300.
                double radiusForGlobalRefreshRegion = Math.max(300.0, distanceToLastRegion);

                GeofenceRegion refreshRegion =
                        new GeofenceRegion(GeofenceManager.GLOBAL_REFRESH_REQUEST_ID,
                                location.getLatitude(),
                                location.getLongitude(),
                                (float) radiusForGlobalRefreshRegion);

                // Exit-only, so leaving the area around the current fix is reported under
                // GLOBAL_REFRESH_REQUEST_ID.
                Geofence refreshGeofence = new Geofence.Builder()
                        .setRequestId(refreshRegion.getId())
                        .setCircularRegion(
                                refreshRegion.getLatitude(),
                                refreshRegion.getLongitude(),
                                refreshRegion.getRadius()
                        )
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setLoiteringDelay(LOITERING_DELAY_MS)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build();

                geofenceList.add(refreshGeofence);

                GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();
                // A region the device is already inside when it is added triggers a dwell event
                // after the loitering delay.
                requestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
                requestBuilder.addGeofences(geofenceList);

                GeofencingRequest request = requestBuilder.build();

                GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);

                // Used for membership tests, so it depends on GeofenceRegion's equals and
                // hashCode.
                Set<GeofenceRegion> newGeofencesSet = new HashSet<>(newGeofenceRegions);

                final List<GeofenceRegion> monitoredGeofenceRegions = new ArrayList<>(newGeofencesSet.size());

                // The refresh region comes first, followed by the kept regions in the order of the
                // task's original list rather than in distance order.
                monitoredGeofenceRegions.add(refreshRegion);

                for (GeofenceRegion geofenceRegion : GeofenceRegisterTask.this.geofences) {
                    if (newGeofencesSet.contains(geofenceRegion)) {
                        monitoredGeofenceRegions.add(geofenceRegion);
                    }
                }
                final Context applicationContext = context.getApplicationContext();
                OnCompleteListener<Void> addListener = new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Logger.debug("Geofences.OnComplete (Add)");
                        // On failure, the error is logged, no ids are stored and the task fails,
                        // so the next queued one can run.
                        if (!task.isSuccessful()) {
                            String errorMessage = GeofenceErrors.getErrorMessage(task.getException());
                            Logger.error(errorMessage);
                            GeofenceRegisterTask.this.fail(applicationContext);
                        } else {
                            if (applicationContext != null) {
                                // Stores ids only for the geofences kept under the cap.
                                GeofenceStorage.addGeofenceIds(
                                        applicationContext, Region.getIds(newGeofencesSet));
                                // The manager and its listener learn of the new set only after
                                // Play Services accepts the request.
                                GeofenceManager.getInstance().updateMonitoredGeofences(
                                        monitoredGeofenceRegions);
                                GeofenceRegisterTask.this.complete(applicationContext);
                            }
                        }
                    }
                };

                geofencingClient.addGeofences(request, GeofenceManager.getInstance().getPendingIntent(context))
                        .addOnCompleteListener(addListener);
            }
        });
    }

    /**
     * Both paths receive the application context, which the asynchronous callbacks then capture.
     */
    @Override
    public void execute(Context context) {
        Logger.info("Running RegisterGeofencesTask.");
        if (location == null) {
            Logger.info("Location is null. Load location and run task");
            fetchLocation(context.getApplicationContext());
        } else {
            Logger.info("Location found. Running task with location");
            registerGeofences(context.getApplicationContext());
        }
    }
}
