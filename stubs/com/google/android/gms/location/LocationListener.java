package com.google.android.gms.location;

import android.location.Location;

/*
 * Stand-in for Google Play services (play-services-location): the served client needs the Play
 * services app, which no host here has; this stand-in is backed by Android's LocationManager.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
