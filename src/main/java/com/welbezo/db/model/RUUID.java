/*
 * Copies a BeaconUUID into a Realm object keyed by its numeric id, not by the uuid string, with
 * getters only.
 */
package com.welbezo.db.model;

import com.welbezo.service.model.web.BeaconUUID;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored copy of a BeaconUUID; identifier is the proximity UUID scanned for.
 */
public class RUUID extends RealmObject {

    @PrimaryKey
    private int id;
    /**
     * Copied as received with no case normalization. Only id is unique, so the same uuid string
     * may appear under several ids.
     */
    private String identifier;
    private String name;
    private String description;
    private String state;

    public RUUID() {

    }

    public RUUID(BeaconUUID beaconUUID) {
        this.id = beaconUUID.id;
        this.identifier = beaconUUID.identifier;
        this.name = beaconUUID.name;
        this.description = beaconUUID.description;
        this.state = beaconUUID.state;
    }

    public int getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getState() {
        return state;
    }
}
