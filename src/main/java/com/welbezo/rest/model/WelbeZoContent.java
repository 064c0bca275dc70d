/*
 * Holds a beacon entry as Gson reads it inside a content response, with most fields taken from
 * same-named JSON keys. A field whose key is absent keeps its default, so dbid stays -1 and
 * numbers stay 0.
 */
package com.welbezo.rest.model;

import com.google.gson.annotations.SerializedName;
import com.welbezo.service.model.Tag;
import com.welbezo.service.model.web.GeoLocation;

import java.util.ArrayList;

/**
 * Onyx BeaconContent
 */
public class WelbeZoContent {
    public long dbid = -1;
    public int id;
    public String name;
    public int major;
    public int rev;
    public int minor;
    public int delay;
    public float lat;
    public float lng;
    public String state;
    /**
     * Read from JSON key sync_required.
     */
    @SerializedName("sync_required")
    public boolean isSyncRequired;
    /**
     * range is read from the range_id key, not from a key named range.
     */
    @SerializedName("range_id")
    public int range;
    public ArrayList<Integer> tag_ids;
    public String status;
    public String uuid;
    public double distance;
    public int rssi;
    public int realtime;
    public ArrayList<Tag> tagsObj;
    public GeoLocation location;
    public int proximity;

    @Override
    public String toString() {
        // Null tagsObj or location print as empty text instead of calling toString on null; other
        // fields print as they are.
        String stringValue = "Id: " + id + " | state: " + state + " | name: " +
                name + " | uuid: " + uuid + " | major: " + major + " | minor: " + minor +
                " | delay: " + delay + " | range: " + range + " | revision: " + rev + " | lat: " + lat +
                " | lng: " + lng + " | status: " + status + " | tags: " + ((tagsObj != null) ? tagsObj.toString() : "") +
                " | isSyncRequired: " + isSyncRequired +
                " | realtime: " + realtime + " | rssi: " + rssi + " | distance: " + distance +
                " | location: " + ((location != null) ? location.toString() : "") +
                " | proximity: " + proximity;
        return stringValue;
    }
}
