/*
 * Holds a timeframe read by Gson; fields map to same-named JSON keys except start_time and
 * end_time.
 */
package com.welbezo.rest.model;

import com.google.gson.annotations.SerializedName;

public class Timeframe {
    public int id;
    public String state;
    public String days;
    public String name;
    public String description;
    @SerializedName("start_time")
    public String startTime;
    @SerializedName("end_time")
    public String endTime;
}
