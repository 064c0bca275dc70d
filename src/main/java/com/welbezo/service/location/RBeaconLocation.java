/*
 * Realm-persisted snapshot of one beacon sighting. The BeaconLocation constructor copies the
 * beacon's identity, its signal readings and its geographic fix; after that the object is only
 * read through getters. The empty constructor lets Realm build instances itself when it loads
 * them.
 */
package com.welbezo.service.location;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored copy of a BeaconLocation, keyed by its id (major + minor + uuid).
 */
public class RBeaconLocation extends RealmObject {

    /**
     * Primary key taken from the source's id, so Realm holds at most one row per value.
     */
    @PrimaryKey
    private String id;
    private int major;
    private int minor;
    private String uuid;
    private int rssi;
    private double distance;
    private int proximity;
    private RGeoLocation location;

    public RBeaconLocation() {

    }

    public RBeaconLocation(BeaconLocation beaconLocation) {
        this.id = beaconLocation.getId();
        this.major = beaconLocation.getMajor();
        this.minor = beaconLocation.getMinor();
        this.uuid = beaconLocation.getUuid();
        this.rssi = beaconLocation.rssi;
        this.distance = beaconLocation.distance;
        this.proximity = beaconLocation.proximity;
        // The fix is copied into its own RGeoLocation because a Realm object can only link to
        // other Realm objects, not to a plain GeoLocation.
        this.location = new RGeoLocation(beaconLocation.location);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }

    public int getRssi() {
        return rssi;
    }

    public double getDistance() {
        return distance;
    }

    public int getProximity() {
        return proximity;
    }

    public RGeoLocation getLocation() {
        return location;
    }
}
