package com.welbezo.rest;

import android.content.Context;

import com.welbezo.rest.model.response.TimingsResponse;
import com.welbezo.rest.service.IAnalyticsWebService;
import com.welbezo.service.Config;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.analytics.RealtimeData;
import com.welbezo.service.model.analytics.TimingsMetrics;

import java.util.AbstractMap;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RestAdapter;

/**
 * Manager for Analytics web service requests
 */
public class AnalyticsApiManager {
    private Context mContext;
    private final IAnalyticsWebService mAnalyticsWebService;
    private RestAdapter mRestAdapter;

    /**
     * AnalyticsAPIManager constructor
     * @param mRestAdapter RestAdapter instance.
     * @param mContext Application context.
     */
    public AnalyticsApiManager(RestAdapter mRestAdapter, Context mContext){
        this.mContext = mContext;
        this.mRestAdapter = mRestAdapter;
        // The service proxy is created once, and every request built here goes through it.
        mAnalyticsWebService = mRestAdapter.create(IAnalyticsWebService.class);
    }

    /**
     * Method creates an analytics timings request
     * @param timings Timings object
     * @param callback Retrofit callback object
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> postBeaconsTimings(final TimingsMetrics timings, final Callback<TimingsResponse> callback) {
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("AnalyticsAPIManager", "Execute post beacons timings");
            // The key is fixed per request type, so repeated calls produce entries with the same
            // key.
            final String REQUEST_KEY = "POST_BEACONS_TIMINGS";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // timings is captured by reference, so changes made to it before the callable
                    // runs are what gets sent.
                    mAnalyticsWebService.postBeaconsTimings(Config.API_VERSION, timings, callback);
                    return 1;
                }
            };
            result = new AbstractMap.SimpleEntry<>(REQUEST_KEY, request);
        }catch (Exception e){
            // Failures while building the entry are only logged, and the method returns null,
            // which callers must check.
            Log.e("Exception", e.getMessage(), e);
            result = null;
        }
        return result;
    }

    /***
     * Method creates an analytics realtime timings request
     * @param realtimePayload Realtime timings object
     * @param callback Retrofit callback
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> postBeaconsRealtimeTimings(final RealtimeData realtimePayload, final Callback<TimingsResponse> callback) {
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("Analytics", "Execute post realtime timings");
            final String REQUEST_KEY = "POST_BEACONS_REALTIME_TIMINGS";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // The 1 only confirms hand-off to Retrofit; the server's answer or error
                    // arrives in the callback.
                    mAnalyticsWebService.postBeaconsRealtimeTimings(Config.API_VERSION, realtimePayload, callback);
                    return 1;
                }
            };
            result = new AbstractMap.SimpleEntry<>(REQUEST_KEY, request);
        }catch (Exception e){
            Log.e("Exception", e.getMessage(), e);
            result = null;
        }
        return result;
    }
}
