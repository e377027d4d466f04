/* Stand-in for Google Play services' maps API (see stubs/README.md): a camera move, kept as asked for. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /** Set by newLatLngZoom, else null. */
    public final LatLng target;
    public final float zoom;
    /** Set by newLatLngBounds, else null. */
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    @Override
    public String toString() {
        return bounds != null ? "fit " + bounds + " padding " + padding : "zoom " + zoom + " on " + target;
    }
}
