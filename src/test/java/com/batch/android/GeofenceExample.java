/*
 * Runs the geofence flow from the command line under Robolectric. It reads the regions and the
 * device position from system properties, prepares a compatible device, gives it a fix, registers
 * the regions and prints the first list of monitored geofences. When a moved position is given, it
 * hands the transitions service a refresh-region exit at that spot and prints the next list. Each
 * print waits at most five seconds on the listener's queue.
 */
package com.batch.android;

import static org.junit.Assert.assertNotNull;

import com.batch.android.geofence.GeofenceManager;
import com.batch.android.geofence.GeofenceRegion;
import com.batch.android.geofence.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The example app: mvn test -Dtest=GeofenceExample -Dregions="id,lat,lng,radius;..."
 * -Dlocation=lat,lng [-Dmoved=lat,lng]
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceExample {

    private static final int WAIT_SECONDS = 5;

    @Test
    public void run() throws Exception {
        String regionsArg = System.getProperty("regions");
        String locationArg = System.getProperty("location");
        assertNotNull("give -Dregions=\"id,lat,lng,radius;...\"", regionsArg);
        assertNotNull("give -Dlocation=lat,lng", locationArg);

        List<GeofenceRegion> regions = new ArrayList<>();
        // Entries are separated by semicolons and each reads id,lat,lng,radius, so
        // "home,48.85,2.35,150" becomes region home with a 150 m radius; an entry with fewer than
        // four fields or a bad number throws and fails the run.
        for (String region : regionsArg.split(";")) {
            String[] parts = region.trim().split(",");
            regions.add(new GeofenceRegion(parts[0].trim(), Double.parseDouble(parts[1].trim()),
                    Double.parseDouble(parts[2].trim()), Float.parseFloat(parts[3].trim())));
        }

        // prepare comes first: it resets the manager and installs the listener that fills this
        // queue, before the fix and the registration that follow.
        BlockingQueue<List<GeofenceRegion>> lists = TestDevice.prepare();
        double[] at = parseLatLng(locationArg);
        TestDevice.fix(at[0], at[1]);
        GeofenceManager.getInstance().registerGeofences(RuntimeEnvironment.getApplication(), regions);
        print(lists);

        String movedArg = System.getProperty("moved");
        if (movedArg != null && !movedArg.isEmpty()) {
            double[] moved = parseLatLng(movedArg);
            System.out.println("Leaving the refresh region at " + movedArg);
            Robolectric.buildIntentService(GeofenceTransitionsIntentService.class,
                    TestDevice.refreshRegionExit(TestDevice.location(moved[0], moved[1]))).create().handleIntent();
            print(lists);
        }
    }

    private static double[] parseLatLng(String value) {
        String[] parts = value.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static void print(BlockingQueue<List<GeofenceRegion>> lists) throws InterruptedException {
        // A null from poll means the timeout passed with no list, which is reported instead of
        // failing the test.
        List<GeofenceRegion> list = lists.poll(WAIT_SECONDS, TimeUnit.SECONDS);
        if (list == null) {
            System.out.println("No monitored geofences came within " + WAIT_SECONDS + " s.");
            return;
        }
        System.out.println("Monitored geofences:");
        for (GeofenceRegion region : list) {
            System.out.printf("  %s %.6f,%.6f radius %.1f m%n",
                    region.getId(), region.getLatitude(), region.getLongitude(), region.getRadius());
        }
    }
}
