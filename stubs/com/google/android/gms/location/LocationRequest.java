package com.google.android.gms.location;

/*
 * Stand-in for Google Play services (play-services-location): the served client needs the Play
 * services app, which no host here has; this stand-in is backed by Android's LocationManager.
 * Fixes come from every Android provider whatever the priority; the fastest interval (or the
 * interval when none is set) becomes Android's minimum time between updates.
 */
public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval = 3600000L;
    private long mFastestInterval = -1L;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    long minTime() {
        return mFastestInterval >= 0 ? mFastestInterval : mInterval;
    }
}
