/*
 * Stand-in for Google Play services' geofencing client (see stubs/README.md). It keeps the fences
 * registered under each PendingIntent for the whole process, as the Play services app keeps them for the
 * device, and answers through the returned task: GEOFENCE_NOT_AVAILABLE while the device's location is
 * switched off, else success. It tracks no position: a run or test delivers the transitions itself by
 * sending the registered PendingIntent with the extras that GeofencingEvent reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private static final String TAG = "GeofencingClient";
    private static final Map<PendingIntent, List<Geofence>> REGISTERED = new LinkedHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !locationManager.isLocationEnabled()) {
            return Task.forException(new ApiException(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, "location is off"));
        }
        synchronized (REGISTERED) {
            List<Geofence> fences = REGISTERED.get(pendingIntent);
            if (fences == null) {
                fences = new ArrayList<>();
                REGISTERED.put(pendingIntent, fences);
            }
            // a fence added again under its request id replaces the earlier one
            for (Geofence fence : request.getGeofences()) {
                removeById(fence.getRequestId());
                fences.add(fence);
                Log.i(TAG, "registered " + fence);
            }
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            REGISTERED.remove(pendingIntent);
        }
        return Task.forResult(null);
    }

    /** What a device's Play services would now watch for this app, in the order it was added. */
    public List<Geofence> getRegisteredGeofences() {
        List<Geofence> all = new ArrayList<>();
        synchronized (REGISTERED) {
            for (List<Geofence> fences : REGISTERED.values()) {
                all.addAll(fences);
            }
        }
        return all;
    }

    private static void removeById(String requestId) {
        for (List<Geofence> fences : REGISTERED.values()) {
            fences.removeIf(f -> f.getRequestId().equals(requestId));
        }
    }
}
