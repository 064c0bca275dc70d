/*
 * Plain holder for a beacon UUID record, filled either field by field or by copying a stored
 * RUUID.
 */
package com.welbezo.service.model.web;

import com.welbezo.db.model.RUUID;

public class BeaconUUID {

    public int id;
    public String identifier;
    public String name;
    public String description;
    public String state;

    public BeaconUUID() {
    }

    /**
     * Copies every field from ruuid, which must not be null.
     */
    public BeaconUUID(RUUID ruuid) {

        this.id = ruuid.getId();
        this.identifier = ruuid.getIdentifier();
        this.name = ruuid.getName();
        this.description = ruuid.getDescription();
        this.state = ruuid.getState();

    }

    @Override
    public String toString() {
        return "UUID={ id = " + id + " | uuid = " + identifier + " | name = " + name + " | description = " + description + " state = " + state;
    }
}
