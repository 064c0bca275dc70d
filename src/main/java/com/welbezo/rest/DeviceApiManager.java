package com.welbezo.rest;

import android.content.Context;

import com.welbezo.rest.service.IDeviceWebService;
import com.welbezo.service.Config;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.web.DeviceInfoResponse;
import com.welbezo.service.model.web.GeofenceInfo;

import java.util.AbstractMap;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RestAdapter;

/**
 * Manager for Device web service requests
 */
public class DeviceApiManager {
    private Context mContext;
    private final IDeviceWebService mDeviceWebService;
    private RestAdapter mRestAdapter;

    /**
     * DeviceAPIManager constructor
     * @param mRestAdapter RestAdapter instance.
     * @param mContext Application context.
     */
    public DeviceApiManager(RestAdapter mRestAdapter, Context mContext){
        this.mContext = mContext;
        this.mRestAdapter = mRestAdapter;
        // The service proxy is created once from the given adapter.
        mDeviceWebService = mRestAdapter.create(IDeviceWebService.class);
    }

    /**
     * Method creates a request to send device information with geofences
     * @param deviceInfo Geofence device information
     * @param callback Retrofit callback object
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> postDeviceInfo(final GeofenceInfo deviceInfo, final Callback<DeviceInfoResponse> callback) {
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("DeviceAPIManager", "Execute post device info request");
            final String REQUEST_KEY = "POST_DEVICE_INFO";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // deviceInfo is captured by reference, so it is read when the callable runs,
                    // not when the entry is built. The 1 returned only confirms hand-off; the
                    // response arrives in the callback.
                    mDeviceWebService.postDeviceInfo(Config.API_VERSION, deviceInfo, callback);
                    return 1;
                }
            };
            result = new AbstractMap.SimpleEntry<>(REQUEST_KEY, request);
        }catch (Exception e){
            // On failure the error is only logged and the entry is null.
            Log.e("Exception", e.getMessage(), e);
            result = null;
        }
        return result;
    }
}
