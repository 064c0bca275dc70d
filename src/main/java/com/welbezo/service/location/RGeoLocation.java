/*
 * Realm-persisted copy of one geographic fix. The GeoLocation constructor copies its six public
 * fields once, and the getters read them back. The no-argument constructor lets Realm create
 * instances when loading.
 */
package com.welbezo.service.location;

import com.welbezo.service.model.web.GeoLocation;

import io.realm.RealmObject;

/**
 * Realm-stored copy of a GeoLocation fix, kept inside an RBeaconLocation.
 */
public class RGeoLocation extends RealmObject {

    private double lat;
    private double lng;
    private float accuracy;
    private String provider;
    private double altitude;
    private float speed;

    public RGeoLocation() {

    }

    /**
     * Needs a non-null fix: a null argument fails with a NullPointerException on the first field
     * read.
     */
    public RGeoLocation(GeoLocation geoLocation) {
        this.lat = geoLocation.lat;
        this.lng = geoLocation.lng;
        this.accuracy = geoLocation.accuracy;
        this.provider = geoLocation.provider;
        this.altitude = geoLocation.altitude;
        this.speed = geoLocation.speed;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getProvider() {
        return provider;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }
}
