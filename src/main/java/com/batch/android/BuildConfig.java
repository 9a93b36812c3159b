package com.batch.android;

/**
 * The build's settings.
 */
public final class BuildConfig {

    public static final boolean ENABLE_GEOFENCES = true;

    private BuildConfig() {
    }
}
