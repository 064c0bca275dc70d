package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Stand-in for Google Play services (play-services-location): the served client needs the Play
 * services app, which no host here has; this stand-in is backed by Android's LocationManager.
 * Each listener gets the fixes of Android's providers on the main looper, and the last known fix
 * at once; asking again with the same listener replaces its request.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, Forwarder> mForwarders = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final Forwarder forwarder = new Forwarder(client, listener);
        mForwarders.put(listener, forwarder);
        LocationServices.listen(client.getContext(), request.minTime(), forwarder);
        final Location last = LocationServices.lastKnown(client.getContext());
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mForwarders.get(listener) == forwarder) {
                        listener.onLocationChanged(last);
                    }
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationServices.requireConnected(client);
        Forwarder forwarder = mForwarders.remove(listener);
        if (forwarder != null) {
            LocationServices.manager(forwarder.client.getContext()).removeUpdates(forwarder);
        }
    }

    /** Called by GoogleApiClient.disconnect: listener updates end with the connection. */
    public void clientDisconnected(GoogleApiClient client) {
        for (Iterator<Forwarder> it = mForwarders.values().iterator(); it.hasNext(); ) {
            Forwarder forwarder = it.next();
            if (forwarder.client == client) {
                LocationServices.manager(client.getContext()).removeUpdates(forwarder);
                it.remove();
            }
        }
    }

    private static final class Forwarder implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener target;

        Forwarder(GoogleApiClient client, LocationListener target) {
            this.client = client;
            this.target = target;
        }

        @Override
        public void onLocationChanged(Location location) {
            target.onLocationChanged(location);
        }
    }
}
