/*
 * Keeps geofences by request id, checks each location fix against them, and sends each geofence's
 * PendingIntent on entry or exit, with transition, ids and location as extras.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Stand-in for Google Play services (play-services-location): the served client needs the Play
 * services app, which no host here has; this stand-in is backed by Android's LocationManager.
 * Keeps the geofences by request id with their PendingIntent and checks every fix of Android's
 * providers against them (the last known fix too, when geofences are added). Entering or leaving
 * one sends its PendingIntent, filled in with the extras GeofencingEvent reads; a geofence the
 * device is in when added counts as entered. With every provider off, each PendingIntent gets
 * GEOFENCE_NOT_AVAILABLE and all geofences are dropped.
 */
public class GeofencingApi {
    private final Map<String, Kept> mKept = new LinkedHashMap<>();
    private Context mContext;

    private final android.location.LocationListener mFixes = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            check(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            LocationManager manager = LocationServices.manager(mContext);
            for (String p : LocationServices.providers(manager)) {
                if (manager.isProviderEnabled(p)) {
                    return;
                }
            }
            Set<PendingIntent> intents = new LinkedHashSet<>();
            for (Kept kept : mKept.values()) {
                intents.add(kept.intent);
            }
            mKept.clear();
            manager.removeUpdates(this);
            for (PendingIntent intent : intents) {
                send(intent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
            }
        }
    };

    /**
     * Returns nothing, unlike Play services, whose addGeofences returns a PendingResult carrying
     * the status; here a client that is not connected throws instead.
     */
    public void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        use(client);
        long now = SystemClock.elapsedRealtime();
        for (Geofence geofence : geofences) {
            CircularGeofence fence = (CircularGeofence) geofence;
            Kept kept = new Kept(fence, pendingIntent, fence.expirationDuration < 0 ? Long.MAX_VALUE : now + fence.expirationDuration);
            Kept old = mKept.put(fence.requestId, kept);
            if (old != null) {
                kept.inside = old.inside;
            }
        }
        LocationServices.listen(mContext, 0, mFixes);
        final Location last = LocationServices.lastKnown(mContext);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    check(last);
                }
            });
        }
    }

    /**
     * Returns nothing, unlike Play services, where removeGeofences returns a PendingResult.
     */
    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        use(client);
        mKept.values().removeIf(kept -> kept.intent.equals(pendingIntent));
        stopWhenEmpty();
    }

    /** Geofences belong to one application; a new one (a new run) starts with none. */
    private void use(GoogleApiClient client) {
        LocationServices.requireConnected(client);
        Context application = client.getContext().getApplicationContext();
        if (application != mContext) {
            mKept.clear();
            mContext = application;
        }
    }

    private void stopWhenEmpty() {
        if (mKept.isEmpty()) {
            LocationServices.manager(mContext).removeUpdates(mFixes);
        }
    }

    private void check(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        long now = SystemClock.elapsedRealtime();
        float[] distance = new float[1];
        for (Iterator<Kept> it = mKept.values().iterator(); it.hasNext(); ) {
            Kept kept = it.next();
            if (now > kept.until) {
                it.remove();
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    kept.fence.latitude, kept.fence.longitude, distance);
            boolean inside = distance[0] <= kept.fence.radius;
            // Only enter and exit are worked out, so a geofence asking only for
            // GEOFENCE_TRANSITION_DWELL never fires here, unlike Play services, which sends dwell
            // transitions after the loitering delay.
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((kept.inside == null ? inside : inside != kept.inside) && (kept.fence.transitionTypes & transition) != 0) {
                Map<PendingIntent, ArrayList<String>> byIntent = inside ? entered : exited;
                if (!byIntent.containsKey(kept.intent)) {
                    byIntent.put(kept.intent, new ArrayList<String>());
                }
                byIntent.get(kept.intent).add(kept.fence.requestId);
            }
            kept.inside = inside;
        }
        stopWhenEmpty();
        fire(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        fire(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private void fire(Map<PendingIntent, ArrayList<String>> byIntent, int transition, Location location) {
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : byIntent.entrySet()) {
            send(entry.getKey(), new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, entry.getValue())
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
        }
    }

    /** A cancelled PendingIntent drops its geofences. */
    private void send(PendingIntent intent, Intent fillIn) {
        try {
            intent.send(mContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            mKept.values().removeIf(kept -> kept.intent.equals(intent));
        }
    }

    private static final class Kept {
        final CircularGeofence fence;
        final PendingIntent intent;
        final long until;
        Boolean inside;

        Kept(CircularGeofence fence, PendingIntent intent, long until) {
            this.fence = fence;
            this.intent = intent;
            this.until = until;
        }
    }
}
