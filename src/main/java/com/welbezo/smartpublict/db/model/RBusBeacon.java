package com.welbezo.smartpublict.db.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A bus beacon with the time it was last seen, stored in the app's default realm.
 */
public class RBusBeacon extends RealmObject {

    /**
     * The lowercased uuid, major and minor joined by "/", as ContentReceiver looks it up.
     */
    @PrimaryKey
    private String id;
    private RBeaconApp beacon;
    private long timestamp;

    public RBusBeacon() {

    }

    public RBusBeacon(RBeaconApp beacon, long timestamp) {
        this.id = beacon.getUuid().toLowerCase() + "/" + beacon.getMajor() + "/" + beacon.getMinor();
        this.beacon = beacon;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
