/*
 * Drives GeofenceManager on a device that TestDevice prepares before each test, with a fresh
 * manager whose listener fills a queue. Tests register regions, simulate fixes and advance the
 * main looper by hand, then check the lists that reach the queue, the ids GeofenceStorage keeps
 * and the Batch log tag. They cover the order and cap of the list, the refresh region's centre and
 * radius, timeouts and failed connections that must not stall later registrations, a refused add,
 * the permission gate and the compatibility checks.
 */
package com.batch.android.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.batch.android.GeofenceTransitionsIntentService;
import com.batch.android.g.a.Region;
import com.batch.android.geofence.GeofenceManager.GeofenceStatus;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest {

    private static final double LAT = 48.8566;
    private static final double LNG = 2.3522;

    // About 5 km, 500 m and 2 km north of the device, in that input order.
    private final GeofenceRegion far = new GeofenceRegion("far", LAT + 0.045, LNG, 100f);
    private final GeofenceRegion near = new GeofenceRegion("near", LAT + 0.0045, LNG, 100f);
    private final GeofenceRegion mid = new GeofenceRegion("mid", LAT + 0.018, LNG, 100f);
    /**
     * One degree of latitude is about 111.2 km with the 6371 km radius GeoUtils uses, so far, near
     * and mid sit about 5004 m, 500 m and 2002 m away; the input order far, near, mid differs from
     * the distance order near, mid, far, which lets the tests tell the two apart.
     */
    private final List<GeofenceRegion> regions = Arrays.asList(far, near, mid);

    private Application app;
    private GeofenceManager manager;
    private BlockingQueue<List<GeofenceRegion>> lists;

    @Before
    public void setUp() throws Exception {
        lists = TestDevice.prepare();
        app = RuntimeEnvironment.getApplication();
        manager = GeofenceManager.getInstance();
    }

    /**
     * Waits up to five seconds for the next list delivered to the listener and fails the test if
     * none comes, so a missing registration fails instead of hanging.
     */
    private List<GeofenceRegion> nextList() throws InterruptedException {
        List<GeofenceRegion> list = lists.poll(5, TimeUnit.SECONDS);
        assertNotNull("no list reached the listener", list);
        return list;
    }

    /**
     * Expects the refresh region centred on the given position with a radius of the distance to
     * the farthest kept region minus 100 m, never below 300 m, within 1 m; for the first test that
     * is about 5004 minus 100, so 4904 m.
     */
    private static void assertRefreshRegion(GeofenceRegion refresh, double lat, double lng, GeofenceRegion farthest) {
        assertEquals(GeofenceManager.GLOBAL_REFRESH_REQUEST_ID, refresh.getId());
        assertEquals(lat, refresh.getLatitude(), 1e-9);
        assertEquals(lng, refresh.getLongitude(), 1e-9);
        double radius = Math.max(300, GeoUtils.distance(lat, lng, farthest.getLatitude(), farthest.getLongitude()) - 100);
        assertEquals(radius, refresh.getRadius(), 1);
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Batch")) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls the log every 20 ms for up to five seconds, for messages written after the call under
     * test has returned.
     */
    private static void awaitLog(String message) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!logged(message)) {
            assertTrue("not logged: " + message, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void registersRefreshRegionThenRegionsInInputOrder() throws Exception {
        TestDevice.fix(LAT, LNG);
        manager.registerGeofences(app, regions);

        List<GeofenceRegion> list = nextList();
        // The refresh region comes first and the regions keep their input order, not distance
        // order; storage holds the three region ids but not the refresh id.
        assertEquals(Arrays.asList(GeofenceManager.GLOBAL_REFRESH_REQUEST_ID, "far", "near", "mid"), Region.getIds(list));
        assertRefreshRegion(list.get(0), LAT, LNG, far);
        assertEquals(new HashSet<>(Arrays.asList("far", "near", "mid")),
                new HashSet<>(GeofenceStorage.getStoredGeofences(app)));
    }

    @Test
    public void capKeepsOnlyTheClosestRegionsAndLogsTheCut() throws Exception {
        // The cap counts the refresh region, so a cap of 3 keeps two regions, the closest ones
        // near (500 m) and mid (2002 m), and drops far; the refresh radius then follows mid, about
        // 1902 m.
        GeofenceManager.setMaxGeofences(3);
        TestDevice.fix(LAT, LNG);
        manager.registerGeofences(app, regions);

        List<GeofenceRegion> list = nextList();
        assertEquals(Arrays.asList(GeofenceManager.GLOBAL_REFRESH_REQUEST_ID, "near", "mid"), Region.getIds(list));
        assertRefreshRegion(list.get(0), LAT, LNG, mid);
        assertTrue(logged("Adding only 2 of them."));
    }

    @Test
    public void locationBeforeFirstRegistrationDoesNothing() throws Exception {
        // A fix before any registration gives no list within a second and stores nothing.
        manager.onLocationReceived(app, TestDevice.fix(LAT, LNG));

        assertNull(lists.poll(1, TimeUnit.SECONDS));
        assertTrue(GeofenceStorage.getStoredGeofences(app).isEmpty());
    }

    @Test
    public void refreshRegionExitReRegistersAroundTriggeringLocation() throws Exception {
        TestDevice.fix(LAT, LNG);
        manager.registerGeofences(app, regions);
        nextList();

        // From LAT + 0.03 the regions lie about 1668 m (far), 2836 m (near) and 1334 m (mid) away,
        // so near is now the farthest and the expected radius is about 2736 m; the list keeps
        // input order.
        Intent exit = TestDevice.refreshRegionExit(TestDevice.location(LAT + 0.03, LNG));
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, exit).create().handleIntent();

        List<GeofenceRegion> list = nextList();
        assertEquals(Arrays.asList(GeofenceManager.GLOBAL_REFRESH_REQUEST_ID, "far", "near", "mid"), Region.getIds(list));
        assertRefreshRegion(list.get(0), LAT + 0.03, LNG, near);
    }

    @Test
    public void withoutLastKnownFixTheFusedFixLeadsToRegistration() throws Exception {
        manager.registerGeofences(app, regions);
        // No fix exists at registration; the looper runs the queued work, then the fix at LAT +
        // 0.01 is delivered. far is then about 3892 m away, so the expected radius is about 3792
        // m.
        shadowOf(Looper.getMainLooper()).idle();
        TestDevice.fix(LAT + 0.01, LNG);
        shadowOf(Looper.getMainLooper()).idle();

        assertRefreshRegion(nextList().get(0), LAT + 0.01, LNG, far);
    }

    @Test
    public void withoutAnyFixTheTaskFailsAfter30sAndTheQueueGoesOn() throws Exception {
        manager.registerGeofences(app, regions);
        // The second registration waits behind the first; with no fix at all the first ends after
        // 30 s of looper time without a list, and the fix given next completes the second, which
        // lists only near.
        manager.registerGeofences(app, Arrays.asList(near));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(logged("FusedLocationApi timeout"));
        assertNull(lists.poll());

        TestDevice.fix(LAT, LNG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(GeofenceManager.GLOBAL_REFRESH_REQUEST_ID, "near"), Region.getIds(nextList()));
    }

    @Test
    public void unconnectedClientFailsOnceAndTheQueueGoesOn() throws Exception {
        manager.registerGeofences(app, regions);
        manager.registerGeofences(app, regions);
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        // The first task times out, then the second one cannot connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(logged("GoogleApiClient not connected"));

        // Reinstalling a current Play services package lets the third registration connect; it
        // lists only near once the fix arrives.
        TestDevice.installPlayServices(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        manager.registerGeofences(app, Arrays.asList(near));
        shadowOf(Looper.getMainLooper()).idle();
        TestDevice.fix(LAT, LNG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(GeofenceManager.GLOBAL_REFRESH_REQUEST_ID, "near"), Region.getIds(nextList()));
        // The second task's timeout passes without touching its unconnected client.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    @Test
    public void refusedAddIsLoggedAndTheNextRegistrationRuns() throws Exception {
        // Another component of the app already holds the device's 100 geofences.
        List<Geofence> others = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            others.add(new Geofence.Builder().setRequestId("other" + i).build());
        }
        // Its own request code and action make a separate PendingIntent, so
        // removeGeofences(otherIntent) below drops only these 100.
        PendingIntent otherIntent = PendingIntent.getBroadcast(app, 1, new Intent("other"), PendingIntent.FLAG_IMMUTABLE);
        GeofencingClient client = LocationServices.getGeofencingClient(app);
        client.addGeofences(new GeofencingRequest.Builder().addGeofences(others).build(), otherIntent);

        TestDevice.fix(LAT, LNG);
        manager.registerGeofences(app, regions);
        // The refused add is reported with the 1001 message and nothing is stored; awaitLog waits
        // because the refusal may be logged after registerGeofences returns.
        awaitLog("Too many geofences are registered.");
        assertTrue(GeofenceStorage.getStoredGeofences(app).isEmpty());

        client.removeGeofences(otherIntent);
        manager.registerGeofences(app, regions);
        // Four entries, the refresh region and three regions, show the refused registration did
        // not block the next one.
        assertEquals(4, nextList().size());
    }

    @Test
    public void withoutPermissionNothingRunsUntilGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestDevice.fix(LAT, LNG);
        manager.registerGeofences(app, regions);

        // Without the permission registration stops at the compatibility check: its message is
        // logged, registerIfCompatible reports false and no list comes; once granted, the same
        // call registers the earlier regions without passing them again.
        assertTrue(logged(GeofenceStatus.PERMISSION_NOT_GRANTED.getMessage()));
        assertFalse(manager.registerIfCompatible(app));
        assertNull(lists.poll(1, TimeUnit.SECONDS));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(manager.registerIfCompatible(app));
        assertEquals(4, nextList().size());
    }

    @Test
    public void compatibilityFollowsTheDevice() {
        // Each step adds a fault while keeping the earlier ones, so the expected statuses show
        // that the Play services checks come before the location mode; 11000000 is below the
        // built-in GOOGLE_PLAY_SERVICES_VERSION_CODE of 12451000.
        assertEquals(GeofenceStatus.COMPATIBLE, manager.checkCompatibility(app));

        shadowOf(TestDevice.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(GeofenceStatus.INVALID_DEVICE_LOCATION_MODE, manager.checkCompatibility(app));

        TestDevice.installPlayServices(11000000);
        assertEquals(GeofenceStatus.DEVICE_MUST_UPDATE_PLAY_SERVICE_VERSION, manager.checkCompatibility(app));

        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        assertEquals(GeofenceStatus.DEVICE_NOT_SUPPORT_PLAY_SERVICE_VERSION, manager.checkCompatibility(app));
    }
}
