package com.welbezo.db.model;

import com.welbezo.rest.model.Location;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored copy of a CMS Location of the account.
 */
public class RCMSLocation extends RealmObject {

    @PrimaryKey
    private int id;
    private String state;

    public RCMSLocation() {

    }

    public RCMSLocation(Location location) {
        this.id = location.id;
        this.state = location.state;
    }
}
