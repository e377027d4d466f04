/*
 * Stand-in for Google Play services' map fragment (see stubs/README.md): an AndroidX fragment with an
 * empty view, whose map (a GoogleMap stand-in) is handed to getMapAsync's callback on the main thread.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == null) {
                map = new GoogleMap(requireContext());
            }
            callback.onMapReady(map);
        });
    }
}
