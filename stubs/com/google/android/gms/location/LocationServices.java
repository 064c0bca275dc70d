package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for Google Play services (play-services-location): the served client needs the Play
 * services app, which no host here has; this stand-in is backed by Android's LocationManager.
 * The static helpers below are the stand-in's own plumbing to Android's LocationManager.
 */
public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    /** Android's providers this stand-in listens to: all but the passive one. */
    public static List<String> providers(LocationManager manager) {
        List<String> providers = new ArrayList<>(manager.getAllProviders());
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static void requireConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /** Registers (or re-registers) the listener with every provider, on the main looper. */
    static void listen(Context context, long minTime, android.location.LocationListener listener) {
        LocationManager manager = manager(context);
        for (String provider : providers(manager)) {
            manager.requestLocationUpdates(provider, minTime, 0, listener, Looper.getMainLooper());
        }
    }

    /** The freshest last known fix of the providers, or null. */
    static Location lastKnown(Context context) {
        LocationManager manager = manager(context);
        Location last = null;
        for (String provider : providers(manager)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getElapsedRealtimeNanos() > last.getElapsedRealtimeNanos())) {
                last = location;
            }
        }
        return last;
    }
}
