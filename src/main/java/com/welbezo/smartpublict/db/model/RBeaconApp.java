/*
 * Realm-persisted identity of one iBeacon. The constructor copies the proximity uuid, major and
 * minor from a ranged IBeacon, and RBusBeacon builds its primary key from these three getters. The
 * empty constructor serves Realm.
 */
package com.welbezo.smartpublict.db.model;

import com.syvibex.IBeacon;

import io.realm.RealmObject;

/**
 * Realm-stored identity of a ranged iBeacon, kept inside an RBusBeacon.
 */
public class RBeaconApp extends RealmObject {

    private String uuid;
    private int major;
    private int minor;

    public RBeaconApp() {

    }

    public RBeaconApp(IBeacon beacon) {
        this.uuid = beacon.getProximityUuid();
        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
