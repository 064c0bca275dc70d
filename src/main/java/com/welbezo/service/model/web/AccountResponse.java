/*
 * Gson holder for a reply that carries an Account alongside status fields, an init flag and an
 * etag string.
 */
package com.welbezo.service.model.web;

import com.google.gson.annotations.SerializedName;

public class AccountResponse {

    @SerializedName("status_code")
    public int status_code;

    @SerializedName("status_text")
    public String status_text;

    @SerializedName("status")
    public String status;

    @SerializedName("init")
    public boolean init;

    @SerializedName("account")
    public Account account;

    @SerializedName("etag")
    public String etag;


}
