/*
 * Holds a circular geofence: id, name, centre coordinates and an integer radius.
 */
package com.welbezo.service.model.web;

public class OnyxGeofence {

    public String id;
    public String name;
    public double lat;
    public double lng;
    public int radius;
    // Not serialized; 1 = enter transition, -1 = never expires
    public transient int transitionType = 1;
    public transient long expirationDuration = -1L;

    @Override
    public String toString() {
        return "Geofence={ id = " + id + " | name = " + name + " | lat = " + lat + " | lng = " + lng + " | radius = " + radius;
    }
}
