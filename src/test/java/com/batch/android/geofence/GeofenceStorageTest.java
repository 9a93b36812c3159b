/*
 * Checks GeofenceStorage's stored id set in the Robolectric application: filterNewGeofences keeps
 * the input order and drops ids already stored, adding unites new ids with stored ones, and
 * remove, contains and clear act on that set.
 */
package com.batch.android.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.batch.android.g.a.Region;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class GeofenceStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void filterKeepsInputOrderAndDropsStoredIds() {
        GeofenceRegion a = new GeofenceRegion("a", 0, 0, 100f);
        GeofenceRegion b = new GeofenceRegion("b", 0, 0, 100f);
        GeofenceRegion c = new GeofenceRegion("c", 0, 0, 100f);
        GeofenceStorage.addGeofenceIds(context, Arrays.asList("b"));

        // With b stored, the input c, b, a gives c, a: b is dropped and the rest stay in input
        // order, not sorted.
        assertEquals(Arrays.asList("c", "a"),
                Region.getIds(GeofenceStorage.filterNewGeofences(context, Arrays.asList(c, b, a))));
    }

    @Test
    public void addUnitesAndRemoveContainsClearFollow() {
        GeofenceStorage.addGeofenceIds(context, Arrays.asList("a", "b"));
        GeofenceStorage.addGeofenceIds(context, Arrays.asList("b", "c"));
        // b added twice appears once; comparing as sets ignores the order storage returns.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")),
                new HashSet<>(GeofenceStorage.getStoredGeofences(context)));

        GeofenceStorage.removeGeofenceIds(context, Arrays.asList("a"));
        assertFalse(GeofenceStorage.containsGeofence(context, "a"));
        assertTrue(GeofenceStorage.containsGeofence(context, "b"));

        GeofenceStorage.clearGeofences(context);
        assertTrue(GeofenceStorage.getStoredGeofences(context).isEmpty());
    }
}
