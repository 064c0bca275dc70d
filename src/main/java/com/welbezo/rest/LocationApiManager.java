package com.welbezo.rest;

import android.content.Context;

import com.welbezo.rest.model.response.BeaconsLocationResponse;
import com.welbezo.rest.service.ILocationWebService;
import com.welbezo.service.Config;
import com.welbezo.service.location.BeaconLocation;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.web.NearbyGeofencesResponse;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RestAdapter;

/**
 * Manager for Location web service requests
 */
public class LocationApiManager {
    private Context mContext;
    private final ILocationWebService mLocationWebService;
    private RestAdapter mRestAdapter;

    /**
     * LocationAPIManager constructor
     * @param mRestAdapter RestAdapter instance.
     * @param mContext Application context.
     */
    public LocationApiManager(RestAdapter mRestAdapter, Context mContext){
        this.mContext = mContext;
        this.mRestAdapter = mRestAdapter;
        mLocationWebService = mRestAdapter.create(ILocationWebService.class);
    }

    /**
     * Method creates a nearby geofences request
     * @param locationData Location coordinates information
     * @param callback Retrofit callback object
     * @return Request key and callable
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> postQueryForNearbyGeofences(final HashMap<String, Double> locationData, final Callback<NearbyGeofencesResponse> callback){
        // There is no try/catch here, so this never returns null. An exception while building
        // propagates to the caller.
        Log.i("Location", "Execute post query for nearby geofences");
        final String REQUEST_KEY = "POST_QUERY_FOR_NEARBY_GEOFENCES";
        Callable<Integer> request = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // locationData is captured by reference and read when the callable runs. The 1
                // returned only confirms hand-off; the response arrives in the callback.
                mLocationWebService.postQueryForNearbyGeofences(Config.API_VERSION, locationData, callback);
                return 1;
            }
        };
        return new AbstractMap.SimpleEntry<>(REQUEST_KEY, request);
    }

    /**
     * Method creates a request to send beacon location information.
     * @param beaconsLocation Beacons location information
     * @param callback Retrofit callback object
     * @return Request key and callable
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> postBeaconsLocation(final ArrayList<BeaconLocation> beaconsLocation, final Callback<BeaconsLocationResponse> callback){
        // As above, nothing is caught, so the result is never null.
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
            Log.i("Location", "Execute post beacons location");
            final String REQUEST_KEY = "POST_BEACONS_LOCATION";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // beaconsLocation is read when the callable runs, so changes made to the list
                    // before then are sent.
                    mLocationWebService.postBeaconsLocation(Config.API_VERSION, beaconsLocation, callback);
                    return 1;
                }
            };
             result = new AbstractMap.SimpleEntry<>(REQUEST_KEY, request);
        return result;
    }

}
