package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for Google Play services (play-services-location): the served client needs the Play
 * services app, which no host here has; this stand-in is backed by Android's LocationManager.
 * Reads back the extras GeofencingApi puts in the intents it sends. The triggering geofences
 * carry their request ids only.
 */
public class GeofencingEvent {
    static final String EXTRA_ERROR = "com.google.android.gms.location.ERROR_CODE";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.REQUEST_IDS";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.TRIGGERING_LOCATION";

    private int mErrorCode;
    private int mTransition;
    private List<Geofence> mGeofences;
    private Location mLocation;

    public static GeofencingEvent fromIntent(Intent intent) {
        GeofencingEvent event = new GeofencingEvent();
        event.mErrorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        event.mTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        event.mLocation = intent.getParcelableExtra(EXTRA_LOCATION);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            event.mGeofences = new ArrayList<>();
            for (String id : ids) {
                event.mGeofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return event;
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }

    public Location getTriggeringLocation() {
        return mLocation;
    }
}
