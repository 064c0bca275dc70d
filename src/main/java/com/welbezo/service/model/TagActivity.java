/*
 * Maps each beacon seen for one tag id to the time it was last recorded. updateBeaconsHash
 * overwrites that beacon's entry with the current time, and getBeaconsHash returns the live map,
 * not a copy.
 */
package com.welbezo.service.model;

import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.Calendar;
import java.util.HashMap;

public class TagActivity {

    private Integer mTagId;
    private HashMap<IBeacon, Calendar> mBeaconsHash;

    public TagActivity(Integer tagId) {
        mBeaconsHash = new HashMap<>();
        mTagId = tagId;
    }

    public void updateBeaconsHash(IBeacon beacon, Region region) {
        this.getBeaconsHash().put(beacon, Calendar.getInstance());
    }

    public Integer getTag() {
        return mTagId;
    }

    public HashMap<IBeacon, Calendar> getBeaconsHash() {
        return mBeaconsHash;
    }
}
