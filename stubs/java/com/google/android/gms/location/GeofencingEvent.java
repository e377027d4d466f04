/*
 * Stand-in for Google Play services' geofencing event (see stubs/README.md). Play services fills these
 * extras into the geofence PendingIntent's intent; a run or test that delivers an event sets the same:
 *   EXTRA_ERROR_CODE        int, a GeofenceStatusCodes value (the event then has an error and nothing else)
 *   EXTRA_TRANSITION        int, Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL
 *   EXTRA_GEOFENCE_IDS      String[], the request ids of the triggering fences
 *   EXTRA_LOCATION          android.location.Location, where the transition was seen
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    public static final String EXTRA_ERROR_CODE = "stub.geofencing.error_code";
    public static final String EXTRA_TRANSITION = "stub.geofencing.transition";
    public static final String EXTRA_GEOFENCE_IDS = "stub.geofencing.fence_ids";
    public static final String EXTRA_LOCATION = "stub.geofencing.location";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();
    private final Location triggeringLocation;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (final String id : ids) {
                triggeringGeofences.add(() -> id);
            }
        }
        triggeringLocation = intent.getParcelableExtra(EXTRA_LOCATION);
    }

    /** Null for an intent that carries no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_ERROR_CODE) || intent.hasExtra(EXTRA_TRANSITION))) {
            return null;
        }
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
