package com.welbezo.rest.auth;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.welbezo.rest.auth.listener.AuthListener;
import com.welbezo.rest.auth.persistence.OAuthManagerPersistence;
import com.welbezo.rest.auth.service.IAuthWebService;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.oauth.AccessToken;
import com.welbezo.utilities.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * TheOAuthMAnager class
 */
public class TheOAuthManager {

    private Context mContext;

    private IAuthWebService mAuthWebService;

    private RestAdapter mRestAdapter;

    private OAuthManagerPersistence mOAuthManagerPersistence;

    private AuthenticationMode mAuthenticationMode;

    private ArrayList<AuthListener> mAuthListeners=new ArrayList<AuthListener>();

    /**
     * Blocks parallel token requests; cleared only by the token callback's success or failure.
     */
    private Boolean authenticationInProgress=false;

    private Gson gson = new Gson();

    /**
     * TheOAuthManager's constructor
     * @param restAdapter - restAdapter
     * @param context - context
     * @param authenticationMode - auth mode
     */
    public TheOAuthManager(RestAdapter restAdapter, Context context, AuthenticationMode authenticationMode) {

        mContext = context;

        mAuthenticationMode = authenticationMode;

        mOAuthManagerPersistence = new OAuthManagerPersistence(context);

        mRestAdapter = restAdapter;

        mAuthWebService = mRestAdapter.create(IAuthWebService.class);

        Log.i("SDKFlow", "Authentication Manager initialized");

    }

    /**
     * Method to set extra data
     * @param extra - the extra attributes
     */
    public void setAuthExtraData(String extra){
        // In any other mode the value is ignored.
        if(mAuthenticationMode==AuthenticationMode.PIN_BASED){
            mOAuthManagerPersistence.storePin(extra);
        }
    }

    /**
     * Clears all persisted data, regarding authenticated user
     */
    public void logOut(){
        // Only the PIN-mode token is cleared, whatever mAuthenticationMode is.
        mOAuthManagerPersistence.storePin(null);
        mOAuthManagerPersistence.storeAccessToken(AuthenticationMode.PIN_BASED, null);
    }

    /**
     * Verifies if the stored token is invalid
     * @return true if the token is missing, has no expire date or is expired, false otherwise
     */
    public boolean isTokenInvalid(){
        // A missing token or one without an expire date counts as invalid; otherwise it is invalid
        // once the expire date is before now.
        boolean toReturn=true;
        AccessToken accessToken = mOAuthManagerPersistence.loadAccessToken(mAuthenticationMode);
        if(accessToken!=null){
            Calendar expireDate = accessToken.getExpireDate();
            if(expireDate!=null){
                Calendar currentDate = Calendar.getInstance();
                toReturn = expireDate.before(currentDate);
            }
        }

        return toReturn;
    }

    /**
     * Verifies if the access token is present and not expired
     * @return true if the access token is valid
     */
    public boolean isAuthorized(){
        return !isTokenInvalid();
    }

    /**
     * Authenticate method
     */
    public void authenticate(){
        Log.i("SDKFlow", "Authenticate. Mode: " + mAuthenticationMode + " .Is authentication in progress " + authenticationInProgress);
        // Repeat calls while a request is outstanding do nothing, not even the broadcast.
        if(!authenticationInProgress){
            authenticationInProgress=true;
            if(mAuthenticationMode== AuthenticationMode.CLIENT_SECRET_BASED) {
                authenticateBasedOnClientSecret();
            } else if(mAuthenticationMode==AuthenticationMode.PIN_BASED){
                authenticateBasedOnPin();
            } else {
                // Modes other than PIN_BASED use the client secret flow.
                authenticateBasedOnClientSecret();
            }
            //Enables unauthorized
            sendBroadcastRequestUnauthorized();
        }
    }

    /**
     * Authentication based on client secret
     */
    private void authenticateBasedOnClientSecret(){

        Log.i("SDKFlow", "Authenticate based on client secret");

        HashMap<String, String> authHeaders = Utilities.getAuthBodyForClientSecretBasedToken(getAuthClient(mContext),
                getAuthSecret(mContext), Utilities.getInstallId(mContext), "2.4", mContext.getPackageName(), "client_credentials");

        mAuthWebService.getAccessTokenBasedOnClientSecret(authHeaders, accessTokenCallback);
    }

    /**
     * Authentication based on pin
     */
    private void authenticateBasedOnPin(){

        Log.i("Authentication", "Authenticate based on pin");

        HashMap<String, String> authHeaders = Utilities.getAuthBodyForPinBasedToken(mOAuthManagerPersistence.loadPin(),
                Utilities.getInstallId(mContext), "2.4", mContext.getPackageName(), "client_credentials");

        mAuthWebService.getAccessTokenBasedOnPin(authHeaders, accessTokenCallback);
    }

    /**
     * Gets the auth client
     * @param context - the application context
     * @return - the developer's client
     */
    public static String getAuthClient(Context context){
        return Utilities.getAppMetaData(context, "clientid");
    }

    /**
     * Gets the auth secret
     * @param context - the application context
     * @return - the developer's secret key
     */
    public static String getAuthSecret(Context context){
        return Utilities.getAppMetaData(context, "secret");
    }

    /**
     * Adds the auth listener
     * @param authListener - the auth listener
     */
    public void addAuthListener(AuthListener authListener){
        mAuthListeners.add(authListener);
    }

    /**
     * Gets the access token
     * @return - the access token
     */
    public AccessToken getAccessToken(){
        return mOAuthManagerPersistence.loadAccessToken(mAuthenticationMode);
    }

    /**
     * Retrofit callback for access token
     */
    Callback<AccessToken> accessTokenCallback = new Callback<AccessToken>() {
        @Override
        public void success(AccessToken accessToken, Response response) {

            if(accessToken!=null){
                // An expiresIn of 0 is treated as a rejected token: nothing is stored and
                // listeners are not notified.
                if(accessToken.getExpiresIn()==0){
                    Log.e("SDKFlow", "Token obtained from CMS is invalid");
                    sendBroadcastRequestUnauthorized();
                } else {
                    //Sets the expire date to the access token
                    //Stores the access token
                    accessToken.setExpireDate();
                    Log.i("SDKFlow", "Token is valid.");
                    // Must be stored before notifying listeners: onAuthorized replays requests
                    // through isAuthorized, which reads the stored token, so reversing the order
                    // would requeue everything.
                    mOAuthManagerPersistence.storeAccessToken(mAuthenticationMode, gson.toJson(accessToken));
                    for(AuthListener authListener:mAuthListeners){
                        authListener.onAuthorized();
                    }
                    //Enables authorized
                    sendBroadcastRequestAuthorized();
                }
            } else {
                // A null body only logs; no broadcast is sent.
                Log.e("Exception", "Token obtained from CMS is invalid");
            }

            // Cleared after the listeners run, so an authenticate call made from a listener is
            // ignored.
            authenticationInProgress=false;

        }

        @Override
        public void failure(RetrofitError retrofitError) {
            Log.e("SDKFlow", "Request for new access token failed");
            // Clearing the flag lets the next unauthorized request start a new attempt; no
            // broadcast is sent on failure.
            authenticationInProgress=false;
        }
    };

    /**
     * Sends the broadcast request unauthorized notification
     */
    private void sendBroadcastRequestUnauthorized() {
        // The action is the app's package name plus ".content"; receivers match on it and on these
        // extras, so both must stay in step.
        Intent intent = new Intent(mContext.getPackageName() + ".content");
        intent.putExtra("tags_type", "web_requests_type");
        intent.putExtra("extra_info", "request_unauthorized");
        mContext.sendBroadcast(intent);
    }

    /**
     * Sends the broadcast request authorized notification
     */
    private void sendBroadcastRequestAuthorized() {
        Intent intent = new Intent(mContext.getPackageName() + ".content");
        intent.putExtra("tags_type", "web_requests_type");
        intent.putExtra("extra_info", "request_authorized");
        mContext.sendBroadcast(intent);
    }
}
