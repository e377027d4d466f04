/*
 * Stand-in for Google Play services' map (see stubs/README.md). It renders nothing: it keeps and logs the
 * markers, circles and camera moves that it is asked for, so that a run or test can see them.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private static final String TAG = "GoogleMap";

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<CircleOptions> circles = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(Context context) {
        this.context = context;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        Log.i(TAG, "camera: " + update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** As with the real map, the location layer needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        Log.i(TAG, "my location enabled: " + enabled);
    }

    public void clear() {
        markers.clear();
        circles.clear();
        Log.i(TAG, "cleared");
    }

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        Log.i(TAG, "marker: " + marker);
    }

    public void addCircle(CircleOptions circle) {
        circles.add(circle);
        Log.i(TAG, "circle: " + circle);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<CircleOptions> getCircles() {
        return circles;
    }

    public CameraUpdate getCamera() {
        return camera;
    }
}
