package de.zalnono.bswpartnergeofences.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's current location through android.location: the newest position that an enabled provider
 * knows. Reports failure without location permission or when no provider knows a position.
 */
public class LegacyLocationProvider {

    public interface Callback {
        void onFinished(boolean success, Location location);
    }

    @SuppressWarnings("MissingPermission")
    public void getLocation(Context context, Callback callback) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !LocationProvider.hasPermission(context)) {
            callback.onFinished(false, null);
            return;
        }
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        callback.onFinished(newest != null, newest);
    }
}
