package com.welbezo.rest;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbezo.rest.model.response.SysInfoResponse;
import com.welbezo.rest.model.response.UserMetricsResponse;
import com.welbezo.rest.service.IAccountWebService;
import com.welbezo.service.Config;
import com.welbezo.service.account.BeaconConfig;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.web.AccountResponse;
import com.welbezo.service.model.web.DeviceTokenResponse;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RestAdapter;

/**
 * Manager for Account web service requests
 */
public class AccountApiManager {
    /**
     * Preferences file and entry that hold the account data etag. NO_ETAG is returned while
     * nothing has been stored.
     */
    private static final String ACCOUNT_API_SH = "AccountApiSh";
    private static final String NO_ETAG = "NO_ETAG";
    private static final String ETAG_SH_ENTRY = "ETAG_SH_ENTRY";

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private final IAccountWebService mAccountWebService;
    private RestAdapter mRestAdapter;

    /**
     * AccountAPIManager constructor
     * @param restAdapter RestAdapter instance.
     * @param context Application context.
     */
    public AccountApiManager(RestAdapter restAdapter, Context context){
        this.mContext = context;
        // The preferences are opened once here in private mode, so the context must be non-null.
        mSharedPreferences = mContext.getSharedPreferences(ACCOUNT_API_SH, Context.MODE_PRIVATE);
        mRestAdapter = restAdapter;
        mAccountWebService = mRestAdapter.create(IAccountWebService.class);    }

    /**
     * Method creates an Account/Data request
     * @param fetchAll Boolean if getting all account information
     * @param callback Retrofit callback object
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> getAccountDataRequest(boolean fetchAll, Callback<AccountResponse> callback) {
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("AccountAPIManager","Execute get account data request");
            // The key is fixed, so every entry built by this method carries the same key.
            final String REQUEST_KEY = "Account_Data_Request";
            // The etag is read now, when the entry is built, and not when the callable runs. With
            // fetchAll the etag is null; otherwise it is the stored value, or NO_ETAG if none is
            // stored.
            final String etag = fetchAll ? null : getAccountDataEtag();
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call(){
                    // Retrofit methods that take a Callback run asynchronously. The 1 returned
                    // only means the request was handed off, and the response or error arrives
                    // through the callback.
                    mAccountWebService.getAccountData(Config.API_VERSION, etag, callback);
                    return 1;
                }
            };
            result = new AbstractMap.SimpleEntry<>(REQUEST_KEY, request);
        }catch (Exception e){
            // Any exception while building the entry is logged and turned into a null result, so
            // callers must check for null before running it.
            Log.e("Exception", e.getMessage(), e);
            result = null;
        }
        return result;
    }

    /**
     * Method creates a generic user profile request
     * @param userProfile User profile information
     * @param callback Retrofit callback object
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> postGenericUserProfile(final HashMap<String, Object> userProfile, final Callback<UserMetricsResponse> callback) {
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("AccountAPIManager", "Execute post generic user profile");
            final String REQUEST_KEY = "POST_GENERIC_USER_PROFILE";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    mAccountWebService.postGenericUserProfile(Config.API_VERSION, userProfile, callback);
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
     * Method creates a push notification device registration request
     * @param deviceToken Device push notification token
     * @param ibmDeviceId Bluemix device ID
     * @param callback Retrofit callback object
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> postPushDeviceId(final String deviceToken, final String ibmDeviceId, final Callback<DeviceTokenResponse> callback) {
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("AccountAPIManager", "Execute post push device id");
            final String REQUEST_KEY = "POST_PUSH_DEVICE_ID";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // The payload is rebuilt on every run from the captured values. A null token
                    // or id goes into the map as a null value.
                    HashMap<String,String> pushPayload = new HashMap<>();
                    pushPayload.put("ibm_device_id", ibmDeviceId);
                    pushPayload.put("device_token", deviceToken);
                    mAccountWebService.postPushDeviceId(Config.API_VERSION, pushPayload, callback);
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
     * Method creates an Account sysinfo request
     * @param sysId Device system ID.
     * @param sysInfo Device information.
     * @param callback Retrofit callback object
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> postSysInfo(final String sysId, final HashMap<String, HashMap<String, HashMap<String,String>>> sysInfo, final Callback<SysInfoResponse> callback){
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("AccountAPIManager", "Execute post sys info");
            final String REQUEST_KEY = "POST_SYS_INFO";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    mAccountWebService.postSysInfo(Config.API_VERSION, sysId, sysInfo, callback);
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
     * Method creates an Account postbeaconconfig request
     * @param sysId Device system ID.
     * @param rev Beacon revision information.
     * @param beaconDetail Beacon detail information
     * @param callback Retrofit callback object
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> postBeaconConfig(final String sysId, final int rev, final HashMap<String, HashMap<String,String>> beaconDetail, final Callback<ArrayList<BeaconConfig>> callback){
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("AccountAPIManager", "Execute post beacon config");
            final String REQUEST_KEY = "POST_BEACON_CONFIG";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // rev and beaconDetail are passed through as given. No range or emptiness
                    // check is made here.
                    mAccountWebService.postBeaconConfig(Config.API_VERSION, sysId, rev, beaconDetail, callback);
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
     * Method get beacon configuration from server.
     * @param sysId Device system ID.
     * @param callback Retrofit callback object
     * @return Request key and callable, or null on failure
     */
    public AbstractMap.SimpleEntry<String, Callable<Integer>> getBeaconConfigs(final String sysId, final Callback<BeaconConfig> callback){
        AbstractMap.SimpleEntry<String, Callable<Integer>> result;
        try {
            Log.i("AccountAPIManager", "Execute get beacon configs");
            final String REQUEST_KEY = "GET_BEACON_CONFIG";
            Callable<Integer> request = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    mAccountWebService.getBeaconConfigs(Config.API_VERSION, sysId, callback);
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
     * Method set account data Etag in SharedPreferences.
     * @param etagValue Etag value to persist
     */
    public void setAccountDataEtag(String etagValue){
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A null value removes the entry, so later reads return NO_ETAG.
        mSharedPreferences.edit().putString(ETAG_SH_ENTRY,etagValue).apply();
    }

    /**
     * Method get account data Etag from SharedPreferences.
     *
     * @return Etag value
     */
    public String getAccountDataEtag(){
        // Returns NO_ETAG, never null, when no etag is stored.
        return mSharedPreferences.getString(ETAG_SH_ENTRY,NO_ETAG);
    }
}
