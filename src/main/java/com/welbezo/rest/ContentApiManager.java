package com.welbezo.rest;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbezo.rest.model.ContentResponse;
import com.welbezo.rest.model.WelbeZo;
import com.welbezo.rest.model.response.CouponMetricsResponse;
import com.welbezo.rest.model.response.EventLogResponse;
import com.welbezo.rest.service.IContentService;
import com.welbezo.service.Config;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.ContentEvent;
import com.welbezo.service.model.analytics.CouponMetrics;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RestAdapter;

/**
 * Manager for Content web service requests
 */
public class ContentApiManager {

    /**
     * Preferences file and entry holding the content etag. NO_ETAG is returned while none has been
     * stored.
     */
    private static final String ACCOUNT_API_SH = "AccountApiSh";
    private static final String NO_ETAG = "NO_ETAG";
    private static final String ETAG_SH_ENTRY = "ETAG_SH_ENTRY";

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private IContentService mContentService;
    private RestAdapter mRestAdapter;

    /**
     * ContentApiManager constructor
     * @param mRestAdapter RestAdapter instance.
     * @param mContext Application context.
     */
    public ContentApiManager(RestAdapter mRestAdapter, Context mContext){
        this.mContext = mContext;
        mSharedPreferences = mContext.getSharedPreferences(ACCOUNT_API_SH, Context.MODE_PRIVATE);
        this.mRestAdapter = mRestAdapter;
        // The service proxy is created once from the given adapter.
        mContentService = mRestAdapter.create(IContentService.class);
    }

    /**
     * Method creates a request for Content for a list of beacons
     * @param beacons List of visible beacons
     * @param callback Retrofit callback object
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> getContentForBeaconsRequest(final ArrayList<WelbeZo> beacons, final Callback<ContentResponse> callback) {
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("ContentApiManager", "Execute get content for beacons request");
            // The key is fixed, so every entry built by this method shares it.
            final String REQUEST_KEY = "Content_For_Beacons_Request";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // The body is rebuilt on each run and wraps the beacon list under the key
                    // "beacons". The list is captured by reference, so changes made before the run
                    // are sent.
                    HashMap<String, ArrayList<WelbeZo>> body = new HashMap<>();
                    body.put("beacons", beacons);
                    // The etag is read when the callable runs, not when the entry is built, so an
                    // etag stored in between is used.
                    mContentService.getContentForBeacons(Config.API_VERSION, getContentDataEtag(), body, callback);
                    return 1;
                }
            };
            result = new AbstractMap.SimpleEntry<>(REQUEST_KEY, request);
        }catch (Exception e){
            // Build failures are logged and yield null, which callers must check.
            Log.e("Exception", e.getMessage(), e);
            result = null;
        }
        return result;
    }

    /**
     * Method creates a request for post coupon metrics
     * @param couponMetrics Coupon metrics payload
     * @param callback Retrofit callback object
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> postCouponMetrics(final HashMap<String, CouponMetrics> couponMetrics, final Callback<CouponMetricsResponse> callback) {
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("ContentApiManager", "Execute post coupon metrics");
            final String REQUEST_KEY = "POST_COUPON_METRICS";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // Return value only confirms hand-off; the outcome arrives through the
                    // callback.
                    mContentService.postCouponMetrics(Config.API_VERSION, couponMetrics, callback);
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

    /**
     * Method creates a request for post coupon metrics logs
     * @param couponMetricsLogs Coupon event logs
     * @param callback Retrofit callback object
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> postCouponMetricsLogs(final HashMap<String,ArrayList<ContentEvent>> couponMetricsLogs, final Callback<EventLogResponse> callback) {
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("ContentApiManager", "Execute post coupon metrics logs");
            final String REQUEST_KEY = "POST_COUPON_METRICS_LOGS";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    mContentService.postCouponMetricsLogs(Config.API_VERSION, couponMetricsLogs, callback);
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

    /**
     * Method set content data Etag in SharedPreferences.
     *
     * @param etagValue Etag value to persist
     */
    public void setContentDataEtag(String etagValue){
        // apply() updates memory at once and writes to disk in the background. A null value
        // removes the entry, so reads fall back to NO_ETAG.
        mSharedPreferences.edit().putString(ETAG_SH_ENTRY,etagValue).apply();
    }

    /**
     * Method get content data Etag from SharedPreferences.
     *
     * @return Etag value
     */
    public String getContentDataEtag(){
        // Returns NO_ETAG rather than null when nothing is stored.
        return mSharedPreferences.getString(ETAG_SH_ENTRY,NO_ETAG);
    }
}
