/*
 * Stand-in for Google Play services (see README): receives the fixes of the fused provider.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
