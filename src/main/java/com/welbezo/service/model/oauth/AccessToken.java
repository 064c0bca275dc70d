package com.welbezo.service.model.oauth;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

/**
 * OAuth token as sent by the server; stored as Gson JSON together with its expire date.
 */
public class AccessToken {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("token_type")
    private String tokenType;
    /** Lifetime in seconds. */
    @SerializedName("expires_in")
    private long expiresIn;
    @SerializedName("expire_date")
    private Calendar expireDate;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    /**
     * Sets the expire date to now plus expires_in seconds.
     */
    public void setExpireDate() {
        expireDate = Calendar.getInstance();
        expireDate.add(Calendar.SECOND, (int) expiresIn);
    }

    public Calendar getExpireDate() {
        return expireDate;
    }
}
