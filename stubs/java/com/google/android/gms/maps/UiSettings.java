/* Stand-in for Google Play services' maps API (see stubs/README.md): map controls, logged only. */
package com.google.android.gms.maps;

import android.util.Log;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
        Log.i("GoogleMap", "zoom controls enabled: " + enabled);
    }
}
