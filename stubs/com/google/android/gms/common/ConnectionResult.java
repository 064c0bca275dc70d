package com.google.android.gms.common;

/*
 * Stand-in for Google Play services (play-services-location): the served client needs the Play
 * services app, which no host here has; this stand-in is backed by Android's LocationManager.
 */
public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getErrorCode() {
        return mStatusCode;
    }

    /** There is no Play services app to offer a resolution. */
    public boolean hasResolution() {
        return false;
    }
}
