/*
 * Pins the messages of GeofenceErrors.getErrorMessage: codes 1000 to 1002 each have their own text
 * and any other code, such as 13, gets the unknown message. With an exception, only an
 * ApiException's status code is looked up; any other exception, and null, also give the unknown
 * message.
 */
package com.batch.android.geofence;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.common.api.ApiException;

import org.junit.Test;

public class GeofenceErrorsTest {

    @Test
    public void codesAreNamedAndOthersAreUnknown() {
        assertEquals("Geofence not available.", GeofenceErrors.getErrorMessage(1000));
        assertEquals("Too many geofences are registered.", GeofenceErrors.getErrorMessage(1001));
        assertEquals("Too many geofence pending intents.", GeofenceErrors.getErrorMessage(1002));
        assertEquals("Unknown geofence error.", GeofenceErrors.getErrorMessage(13));
    }

    @Test
    public void onlyAnApiExceptionCarriesItsCode() {
        assertEquals("Too many geofence pending intents.", GeofenceErrors.getErrorMessage(new ApiException(1002)));
        assertEquals("Unknown geofence error.", GeofenceErrors.getErrorMessage(new IllegalStateException()));
        assertEquals("Unknown geofence error.", GeofenceErrors.getErrorMessage((Exception) null));
    }
}
