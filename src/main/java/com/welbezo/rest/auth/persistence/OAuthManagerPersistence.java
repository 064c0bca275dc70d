package com.welbezo.rest.auth.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.model.oauth.AccessToken;

public class OAuthManagerPersistence {
    private SharedPreferences mSharedPreferences;
    private static String OAUTH_TOKEN_PROD_SHARED_PREFERENCE = "OAuth_token_prod";
    private static String OAUTH_TOKEN_STAGING_SHARED_PREFERENCE = "OAuth_token_staging";
    private static String OAUTH_DEMO_TOKEN_SHARED_PREFERENCE = "OAuth_demo_token";
    private static String OAUTH_DEMO_TOKEN_STAGING_SHARED_PREFERENCE = "OAuth_demo_token_staging";
    private static String PIN_SH_ENTRY = "pin sh entry";
    private static String NO_PIN = "no pin";

    public static String NO_TOKEN = "no token available";

    /**
     * constructor
     * @param context the application context
     */
    public OAuthManagerPersistence(Context context) {
        // All keys below live in the app's default preference file, so their names must not clash
        // with other preferences the app keeps there.
        this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Used to store the pin that the user enters to use toward server
     * @param pin the pin to be stored
     */
    public void storePin(String pin) {
            // apply() updates the in-memory value at once and writes to disk in the background, so
            // a following loadPin already sees the new pin.
            this.mSharedPreferences.edit().putString(PIN_SH_ENTRY, pin).apply();
    }

    /**
     * Used to read from memory the pin used
     * @return the pin
     */
    public String loadPin() {
            // Returns the string "no pin" rather than null when no pin was ever stored.
            return this.mSharedPreferences.getString(PIN_SH_ENTRY, NO_PIN);
    }

    /**
     * used to read from memory the access token
     * @param authenticationMode the mode that selects which key to read from
     * @return the stored access token, or null if none is stored
     */
    public AccessToken loadAccessToken(AuthenticationMode authenticationMode) {
        Gson gson = new Gson();
        // CLIENT_SECRET_BASED reads the prod key; every other mode, null included, reads the demo
        // key, matching storeAccessToken.
        String tokenAsString = this.mSharedPreferences
                .getString((authenticationMode == AuthenticationMode.CLIENT_SECRET_BASED) ? OAUTH_TOKEN_PROD_SHARED_PREFERENCE : OAUTH_DEMO_TOKEN_SHARED_PREFERENCE, NO_TOKEN);
        AccessToken accessToken = null;
        // Identity comparison works because getString hands back the very default object passed in
        // when the key is absent.
        if (tokenAsString != NO_TOKEN) {
            // Malformed stored JSON makes Gson throw JsonSyntaxException rather than return null.
            accessToken = gson.fromJson(tokenAsString, AccessToken.class);
        }
        return accessToken;
    }

    /**
     * used to register to memory the access token
     * @param authenticationMode the mode in which the user entered, to know which key to use for storing
     * @param AccessToken the token as a JSON string
     */
    public void storeAccessToken(AuthenticationMode authenticationMode, String AccessToken) {
            // The key choice must stay the same as in loadAccessToken. Passing a null token
            // removes the key, so the next load returns null.
            this.mSharedPreferences
                    .edit()
                    .putString(
                     (authenticationMode == AuthenticationMode.CLIENT_SECRET_BASED) ?
                             OAUTH_TOKEN_PROD_SHARED_PREFERENCE :
                             OAUTH_DEMO_TOKEN_SHARED_PREFERENCE, AccessToken)
                    .apply();
    }

}
