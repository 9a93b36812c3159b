/*
 * Sets up the Robolectric device that GeofenceManagerTest and GeofenceExample use, and builds the
 * inputs they feed it. prepare must be called first; it leaves a compatible device and a fresh
 * manager whose listener fills the returned queue. fix drives location through the shadow
 * LocationManager, refreshRegionExit builds the Intent a geofencing event is read from, and
 * installPlayServices and locationManager let tests change the device afterwards.
 */
package com.batch.android.geofence;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the device and the app for the tests and the example.
 */
public final class TestDevice {

    private TestDevice() {
    }

    /**
     * A compatible device: the permission granted, gps and network on, a current Play services
     * package; and a new GeofenceManager whose listener puts every list in the returned queue.
     */
    public static BlockingQueue<List<GeofenceRegion>> prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Enabling both providers sets the location mode the manager checks; the compatibility
        // test turns the network provider off to get INVALID_DEVICE_LOCATION_MODE.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        installPlayServices(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);

        // Clearing the private static instance by reflection makes the next getInstance build a
        // new manager; setMaxGeofences is static, so the cap of 20 is set again separately.
        Field instance = GeofenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GeofenceManager.setMaxGeofences(20);
        BlockingQueue<List<GeofenceRegion>> lists = new LinkedBlockingQueue<>();
        GeofenceManager.getInstance().setListener(lists::add);
        return lists;
    }

    /**
     * Installs a Play services package record with the given version; the availability check
     * compares it with GOOGLE_PLAY_SERVICES_VERSION_CODE, so a lower version reports that an
     * update is required.
     */
    public static void installPlayServices(long versionCode) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.google.android.gms";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageInfo.packageName;
        packageInfo.setLongVersionCode(versionCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Gives the device a gps fix there.
     */
    public static Location fix(double latitude, double longitude) {
        Location location = location(latitude, longitude);
        // simulateLocation makes it the gps provider's last known location and passes it to gps
        // listeners, the provider that FusedLocationProviderApi forwards through.
        shadowOf(locationManager()).simulateLocation(location);
        return location;
    }

    /**
     * What the location service sends when the device leaves the refresh region at that location.
     */
    public static Intent refreshRegionExit(Location location) {
        // The extras hold an exit transition, the refresh id as the only triggering geofence and
        // the location, under GeofencingEvent's keys, so fromIntent in the transitions service
        // reads them back as a refresh-region exit.
        Intent intent = new Intent();
        intent.putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT);
        intent.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS,
                new ArrayList<>(Collections.singletonList(GeofenceManager.GLOBAL_REFRESH_REQUEST_ID)));
        intent.putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
        return intent;
    }
}
