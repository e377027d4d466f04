/* Stand-in for Google Play services' location API (see stubs/README.md). */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;
    public static final int INITIAL_TRIGGER_DWELL = 4;

    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public static final class Builder {

        private final List<Geofence> geofences = new ArrayList<>();

        /**
         * The trigger is ignored in this stub, unlike Play services, which stores it in the built
         * request.
         */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(new ArrayList<>(geofences));
        }
    }
}
