/*
 * Builds one shared Retrofit adapter whose interceptor adds a bearer token and a User-Agent to
 * each request, then creates the auth manager and the per-area API managers on top of it. Requests
 * come in as key/Callable pairs: executeRequest runs them when a valid token is stored, or else
 * queues them by key and starts authentication. When a token arrives, the auth manager calls
 * onAuthorized, which replays the queue through executeRequest. The request queue doubles as the
 * lock for both paths.
 */
package com.welbezo.rest;

import android.content.Context;

import com.welbezo.rest.auth.TheOAuthManager;
import com.welbezo.rest.auth.listener.AuthListener;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.logs.Log;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Onyx Beacon Api manager
 */
public class WelbeZoApiManager implements AuthListener{

    /**
     * Created lazily by getInstance; later calls get this same object back.
     */
    private static WelbeZoApiManager sInstance;

    private AccountApiManager mAccountApiManager;

    private ContentApiManager mContentApiManager;

    private LocationApiManager mLocationApiManager;

    private DeviceApiManager mDeviceApiManager;

    private AnalyticsApiManager mAnalyticsApiManager;

    private LogsApiManager mLogsApiManager;

    private TheOAuthManager mAuthManager;

    private RestAdapter mRestAdapter;

    private Context mContext;

    /**
     * Holds requests waiting for a token, at most one Callable per key, and also serves as the
     * monitor shared by executeRequest and onAuthorized.
     */
    private ConcurrentHashMap<String, Callable<Integer>> requestQueue=new ConcurrentHashMap<String, Callable<Integer>>();

    /**
     * WelbeZoApiManager get instance method
     * @param context - the context
     * @param authMode - the authentication mode
     * @return - the WelbeZoApiManager instance
     */
    public static WelbeZoApiManager getInstance(Context context, AuthenticationMode authMode){
        // The first call fixes the context and authentication mode; a later call with a different
        // mode still returns the manager built with the first one.
        if(sInstance == null){
            sInstance = new WelbeZoApiManager(context, authMode);
        }

        return sInstance;
    }

    /**
     * The WelbeZoApiManager manager constructor
     * @param context - context
     * @param authMode - auth mode
     */
    private WelbeZoApiManager(Context context, AuthenticationMode authMode) {

        mContext = context;

        ApiEndpoint apiEndpoint = new ApiEndpoint(context);

        mRestAdapter = new RestAdapter.Builder().setEndpoint(apiEndpoint)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // mAuthManager is read each time a request is sent, not when the adapter
                        // is built, so assigning it after build below works as long as no request
                        // runs inside this constructor.
                        if (mAuthManager.isAuthorized()) {
                            String headVal = "Bearer " + mAuthManager.getAccessToken().getAccessToken();
                            request.addHeader("Authorization", headVal);
                        }

                        // Uses the http.agent system property, or "Android" when that property is
                        // null.
                        String userAgent = System.getProperty("http.agent");

                        if(userAgent==null){
                            userAgent = "Android";
                        }

                        request.addHeader("User-Agent", userAgent);

                    }
                }).setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        mAuthManager = new TheOAuthManager(mRestAdapter, mContext, authMode);

        // Registering here is what makes a successful token response call onAuthorized and replay
        // queued requests.
        mAuthManager.addAuthListener(this);

        // Every sub-manager gets the same adapter, so all their calls pass through the interceptor
        // above.
        mAccountApiManager = new AccountApiManager(mRestAdapter,mContext);

        mContentApiManager = new ContentApiManager(mRestAdapter,mContext);

        mLocationApiManager = new LocationApiManager(mRestAdapter,mContext);

        mDeviceApiManager = new DeviceApiManager(mRestAdapter,mContext);

        mAnalyticsApiManager = new AnalyticsApiManager(mRestAdapter,mContext);

        mLogsApiManager = new LogsApiManager(mRestAdapter, mContext);

        Log.i("SDKFlow", "WelbeZoApi Manager initialized");

    }

    /**
     * Sets the auth extra data
     * @param extra - the extra attributes
     */
    public void setAuthExtraData(String extra){
        mAuthManager.setAuthExtraData(extra);
    }

    /**
     * Logout method
     */
    public void logOut(){
        mAuthManager.logOut();
    }

    /**
     * Executes a request, or queues it and starts authentication when not authorized
     * @param simpleEntry - the request key and the request
     */
    public void executeRequest(AbstractMap.SimpleEntry<String,Callable<Integer>> simpleEntry){

        Log.d("RestApiCalls", "Execute request -> init");

        synchronized(requestQueue) {
            Callable<Integer> requestBody = simpleEntry.getValue();
            String requestKey = simpleEntry.getKey();
            // Authorized means a stored token has an expire date that is not yet past; a token
            // with no expire date counts as unauthorized.
            if(mAuthManager.isAuthorized()){

                try {
                    Log.d("RestApiCalls", "Execute request -> is authorized");
                    // An exception from the request is logged and swallowed, and the key is still
                    // removed below, so a failed request is not queued again.
                    requestBody.call();
                } catch (Exception e) {
                    Log.e("Exception", e.getMessage(), e);
                }

                // This removal is also what clears entries that onAuthorized replays.
                if (requestQueue.containsKey(requestKey)) {
                    requestQueue.remove(requestKey);
                }

            } else {

                Log.w("RestApiCalls", "Execute request -> unauthorized");

                // authenticate does nothing while an attempt is already in progress, so repeated
                // unauthorized calls start only one token request.
                mAuthManager.authenticate();

                // The first Callable queued for a key wins; for example, two "SEND_LOGS" requests
                // made before a token arrives send only the first file path.
                if (!requestQueue.containsKey(requestKey)) {
                    requestQueue.put(requestKey, requestBody);
                }
            }
        }
    }

    /**
     * onAuthorized from auth listener
     */
    @Override
    public void onAuthorized() {
        Log.d("RestApiCalls", "Token generated -> app authorized");
        // Java monitors are reentrant, so executeRequest can take this same lock from inside the
        // loop, and ConcurrentHashMap's weakly consistent iterator tolerates the removals it
        // makes.
        synchronized(requestQueue) {
            Iterator<Map.Entry<String, Callable<Integer>>> it = requestQueue.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String,Callable<Integer>> pair = it.next();

                AbstractMap.SimpleEntry<String,Callable<Integer>> simpleEntry = new AbstractMap.SimpleEntry<String, Callable<Integer>>(pair.getKey(), pair.getValue());

                // The token has just been stored, so this normally takes the authorized branch,
                // runs the request and removes its key.
                executeRequest(simpleEntry);

            }
        }
    }

    /**
     * onUnauthorized from auth listener
     */
    @Override
    public void onUnauthorized() {
        //NOOP
    }

    /**
     * Gets the accountApiManager intance
     * @return - the accountApiManager intance
     */
    public AccountApiManager getAccountApiManager() {
        // The getters return managers built in the constructor, so none is null once getInstance
        // has returned.
        return mAccountApiManager;
    }

    /**
     * Gets the contentApiManager intance
     * @return the contentApiManager intance
     */
    public ContentApiManager getContentApiManager() {
        return mContentApiManager;
    }

    /**
     * Gets the locationApiManager instance
     * @return the locationApiManager instance
     */
    public LocationApiManager getLocationApiManager() {
        return mLocationApiManager;
    }

    /**
     * Gets the deviceApiManager instance
     * @return the deviceApiManager instance
     */
    public DeviceApiManager getDeviceApiManager() {
        return mDeviceApiManager;
    }

    /**
     * Gets the analyticsApiManager instance
     * @return the analyticsApiManager instance
     */
    public AnalyticsApiManager getAnalyticsApiManager() {
        return mAnalyticsApiManager;
    }

    /**
     * Gets the logsApiManager instance
     * @return the logsApiManager instance
     */
    public LogsApiManager getLogsApiManager() {
        return mLogsApiManager;
    }
}
