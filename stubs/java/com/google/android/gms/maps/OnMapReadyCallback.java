/* Stand-in for Google Play services' maps API (see stubs/README.md). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
