// Stand-in for Google Play services location (not served here): a circular region and the
// transitions it reports.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    final String requestId;
    double latitude;
    double longitude;
    float radius;
    int transitionTypes;
    int loiteringDelay;

    Geofence(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public static class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private int loiteringDelay;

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
         * The duration is ignored, so geofences here never expire, while Play services drops a
         * geofence once its expiration passes.
         */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            this.loiteringDelay = millis;
            return this;
        }

        public Geofence build() {
            // Only the request id is checked here; Play services also rejects a geofence whose
            // region, transition types or expiration were not set.
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            Geofence geofence = new Geofence(requestId);
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            geofence.transitionTypes = transitionTypes;
            geofence.loiteringDelay = loiteringDelay;
            return geofence;
        }
    }
}
