/*
 * Builds circular geofences without checking any field, unlike Play services, whose build() throws
 * IllegalArgumentException when the request id, transition types or circular region was not set.
 */
package com.google.android.gms.location;

/*
 * Stand-in for Google Play services (play-services-location): the served client needs the Play
 * services app, which no host here has; this stand-in is backed by Android's LocationManager.
 */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mTransitionTypes;
        private long mExpirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        public Geofence build() {
            return new CircularGeofence(mRequestId, mLatitude, mLongitude, mRadius, mTransitionTypes, mExpirationDuration);
        }
    }
}

final class CircularGeofence implements Geofence {
    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;
    final long expirationDuration;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes, long expirationDuration) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.expirationDuration = expirationDuration;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}
