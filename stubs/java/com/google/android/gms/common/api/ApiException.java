/*
 * Stand-in for Google Play services (this file and all of stubs/java/com/google/android/gms): the real
 * library talks to the Play services app of a device, which these machines lack. Only the members that
 * the app calls are here.
 */
package com.google.android.gms.common.api;

/** A failed Play services call, with its status code (e.g. GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE). */
public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
