/*
 * Holds one campaign read from JSON by Gson, each field filled from the key named in its
 * SerializedName annotation. Start and end times stay as raw strings; nothing here parses them.
 */
package com.welbezo.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Campaign {
    @SerializedName("id")
    public int id;

    @SerializedName("state")
    public String state;

    @SerializedName("enabled")
    public boolean enabled;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("location_ids")
    public ArrayList<Integer> locationIds;

    @SerializedName("start_time")
    public String start_time;

    @SerializedName("end_time")
    public String end_time;

    /**
     * Joins every field with " | " separators in declaration order; numbers and booleans print
     * their defaults when the JSON omits them.
     */
    @Override
    public String toString() {
        // locationIds is null when the JSON lacks location_ids, and then prints as "null".
        String stringValue = "Campaign={ id = " + id + " | state = " + state + " | enabled = " + enabled +
                " | name = " + name + " | description = " + description +
                " | locations ids = " + locationIds +
                " | start time = " + start_time + " | end time = " + end_time;
        return stringValue;
    }
}
