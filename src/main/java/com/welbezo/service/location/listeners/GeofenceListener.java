package com.welbezo.service.location.listeners;

import java.util.ArrayList;

/**
 * Geofence transitions: enter, exit and dwell give the geofence ids.
 */
public interface GeofenceListener {
    void onEnterGeofence(ArrayList<String> geofences);

    void onExitGeofence(ArrayList<String> geofences);

    void onDwellTimeGeofence(ArrayList<String> geofences);
}
