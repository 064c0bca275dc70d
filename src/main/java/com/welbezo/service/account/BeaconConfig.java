/*
 * Holds a beacon's configuration response from the server as deserialized by Gson, plus a local
 * apply status that Gson skips because the field is transient.
 */
package com.welbezo.service.account;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BeaconConfig {

    /**
     * Starts as UNAPPLIED, so the periodic check will try to apply the configs; it returns to
     * UNAPPLIED when the beacon cannot be found.
     */
    public transient int status = UNAPPLIED;

    public static final transient int UNAPPLIED = 0;
    public static final transient int PENDING = 1;
    public static final transient int APPLIED = 2;


    @SerializedName("etag_state")
    public int etagState;
    @SerializedName("status_code")
    public int statusCode;
    @SerializedName("status_text")
    public String statusText;
    @SerializedName("status")
    public String serverStatus;
    public ArrayList<ConfigData> configs;


}
