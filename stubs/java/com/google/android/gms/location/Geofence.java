/* Stand-in for Google Play services' location API (see stubs/README.md). */
package com.google.android.gms.location;

/** A circular region whose transitions Play services reports to the app. */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * This stub ignores the duration, unlike Play services, which drops an expired fence.
         * setLoiteringDelay likewise ignores its delay, which the real API uses for DWELL
         * transitions.
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            return this;
        }

        /** As with the real builder, a fence needs an id, a region and its transitions. */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (radius <= 0) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            final String id = requestId;
            final String text = String.format(java.util.Locale.ENGLISH, "Geofence[%s %.6f, %.6f %.0fm transitions %d]",
                    requestId, latitude, longitude, radius, transitionTypes);
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public String toString() {
                    return text;
                }
            };
        }
    }
}
