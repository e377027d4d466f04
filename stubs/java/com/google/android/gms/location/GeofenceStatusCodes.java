/* Stand-in for Google Play services' location API (see stubs/README.md). */
package com.google.android.gms.location;

public final class GeofenceStatusCodes {

    /** Geofencing is not available now, e.g. because the device's location is switched off. */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private GeofenceStatusCodes() {
    }
}
