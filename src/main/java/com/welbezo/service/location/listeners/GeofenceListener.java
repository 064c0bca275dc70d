package com.welbezo.service.location.listeners;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

/**
 * Geofence transitions: enter and exit give the geofence ids, dwell the geofences.
 */
public interface GeofenceListener {
    void onEnterGeofence(ArrayList<String> geofences);

    void onExitGeofence(ArrayList<String> geofences);

    void onDwellTimeGeofence(ArrayList<Geofence> geofences);
}
