/*
 * Immutable circular region: the id kept by Region plus a centre in degrees and a radius in
 * metres, fixed at construction and read back through the getters by the tests and the example.
 */
package com.batch.android.geofence;

import com.batch.android.g.a.Region;

/**
 * A circular region to monitor: its centre, and its radius in metres.
 */
public class GeofenceRegion extends Region {

    private final double latitude;
    private final double longitude;
    private final float radius;

    public GeofenceRegion(String id, double latitude, double longitude, float radius) {
        super(id);
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
