/*
 * Supplies Retrofit with its base URL by calling Utilities.getAPIEndpoint with the stored context
 * on every getUrl call, so the URL is looked up each time instead of fixed at construction.
 */
package com.welbezo.rest;

import android.content.Context;

import com.welbezo.utilities.Utilities;

import retrofit.Endpoint;

/**
 * Rest Api endpoint object
 *
 */
public class ApiEndpoint implements Endpoint {

    private Context mContext;

    /**
     * ApiEndPoint constructor
     * @param mContext Application context.
     */
    public ApiEndpoint(Context mContext){
        this.mContext = mContext;
    }

    @Override
    public String getUrl() {
        return Utilities.getAPIEndpoint(mContext);
    }

    @Override
    public String getName() {
        return "default";
    }
}
