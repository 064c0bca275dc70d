/*
 * Gson data holder for an account's configuration, with one list for each JSON key named in the
 * @SerializedName annotations.
 */
package com.welbezo.service.model.web;

import com.google.gson.annotations.SerializedName;
import com.welbezo.rest.model.Campaign;
import com.welbezo.rest.model.Coupon;
import com.welbezo.rest.model.Location;
import com.welbezo.rest.model.WelbeZo;
import com.welbezo.rest.model.Timeframe;
import com.welbezo.rest.model.Trigger;
import com.welbezo.service.model.Tag;

import java.util.ArrayList;

public class Account {

    /**
     * A list whose key is missing from the JSON stays null, so readers must check it before
     * iterating.
     */
    @SerializedName("campaigns")
    public ArrayList<Campaign> campaigns;

    @SerializedName("locations")
    public ArrayList<Location> locations;

    @SerializedName("uuids")
    public ArrayList<BeaconUUID> uuids;

    @SerializedName("beacons")
    public ArrayList<WelbeZo> beacons;

    @SerializedName("device_names")
    public ArrayList<DeviceName> device_names;

    @SerializedName("tags")
    public ArrayList<Tag> tags;

    @SerializedName("triggers")
    public ArrayList<Trigger> triggers;

    @SerializedName("timeframes")
    public ArrayList<Timeframe> timeframes;

    /**
     * The contents key is read into Coupon objects.
     */
    @SerializedName("contents")
    public ArrayList<Coupon> contents;


}
