/*
 * Plain position holder that can be copied from an RGeoLocation and printed as one line.
 */
package com.welbezo.service.model.web;

import com.welbezo.service.location.RGeoLocation;

public class GeoLocation {

    public double lat;
    public double lng;
    public float accuracy;
    public String provider;
    public double altitude;
    public float speed;

    public GeoLocation() {
    }

    public GeoLocation(RGeoLocation geoLocation) {
        // A null source leaves every field at its default: 0 for the numbers and null for
        // provider.
        if (geoLocation != null) {
            lat = geoLocation.getLat();
            lng = geoLocation.getLng();
            accuracy = geoLocation.getAccuracy();
            provider = geoLocation.getProvider();
            altitude = geoLocation.getAltitude();
            speed = geoLocation.getSpeed();
        }
    }

    @Override
    public String toString() {
        // Produces one line with each field labelled and separated by a vertical bar, in
        // declaration order.
        String stringValue = "lat: " + lat + " | lng: " + lng + " | accuracy: " + accuracy + " | provider: " + provider + " | altitude: " + altitude + " | speed: " + speed;
        return stringValue;
    }
}
