package com.welbezo.db.model;

import io.realm.RealmObject;

/**
 * Realm-stored int, the element of the id lists (tag ids, location ids, timeframe ids).
 */
public class RInteger extends RealmObject {

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
