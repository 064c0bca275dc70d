package com.welbezo.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * used to mark the model response sent from server containing the information for the beacon's monitored
 * - coupons, beacons, triggers
 */
public class ContentResponse {
    /**
     * Only etag_state is renamed; beacons is read from the JSON key of the same name.
     */
    @SerializedName("etag_state")
    public int etagState;

    public ArrayList<CouponsForBeacon> beacons;
}
