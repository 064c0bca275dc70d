/*
 * Stores the authentication mode, the authentication extra data and three boolean flags in a
 * private SharedPreferences file named by SH_ONYX_SERVICE. Each store method writes one key with
 * apply, and each load reads it back with a fixed default. Values therefore survive process
 * restarts, and a key never written reads as CLIENT_SECRET_BASED, null or false.
 */
package com.welbezo.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbezo.rest.auth.util.AuthenticationMode;

/**
 * Keeps its own private preference file, separate from the default preferences used by
 * WelbeZoManagerImpl.
 */
public class SyviBexPersistance {

	private static final String SH_ONYX_SERVICE = "SH_ONYX_SERVICE";
	private static final String SH_AUTHENTICATION_MODE_ENTRY = "AUTHENTICATION_MODE";
	private static final String SH_AUTHENTICATION_EXTRA_DATA_ENTRY = "AUTHENTICATION_EXTRA_DATA";

	private static final String SH_BEACONS_FLAG_ENTRY = "BEACONS_FLAG_ENTRY";
	private static final String SH_COUPONS_FLAG_ENTRY = "COUPONS_FLAG_ENTRY";
	private static final String SH_BEACONSR_STATE = "SH_BEACONSR_STATE";

	private SharedPreferences mSharedPreferences;

	public SyviBexPersistance(Context context) {
		// MODE_PRIVATE limits the file to this app, and every instance built from any context of
		// the app opens the same file.
		mSharedPreferences = context.getSharedPreferences(SH_ONYX_SERVICE, Context.MODE_PRIVATE);
	}

	public void storeAuthenticationMode(AuthenticationMode authenticationMode) {
		// apply updates the in-memory copy at once and writes to disk in the background, so a load
		// right after this sees the new value; a null mode throws here when toString is called.
		mSharedPreferences.edit().putString(SH_AUTHENTICATION_MODE_ENTRY, authenticationMode.toString()).apply();
	}

	public AuthenticationMode loadAuthenticationMode() {
		// When nothing is stored, the default's string form is parsed back, so an install that was
		// never configured reads CLIENT_SECRET_BASED.
		String authenticationModeString = mSharedPreferences.getString(SH_AUTHENTICATION_MODE_ENTRY, AuthenticationMode.CLIENT_SECRET_BASED.toString());
		return AuthenticationMode.convertToEnum(authenticationModeString);
	}

	public void storeAuthenticationExtraData(String authenticationExtraData) {
		mSharedPreferences.edit().putString(SH_AUTHENTICATION_EXTRA_DATA_ENTRY, authenticationExtraData).apply();
	}

	public String loadAuthenticationExtraData() {
		// Returns null until storeAuthenticationExtraData has been called.
		return mSharedPreferences.getString(SH_AUTHENTICATION_EXTRA_DATA_ENTRY, null);
	}

	public void storeBeaconsFlag(boolean beaconsFlag) {
		mSharedPreferences.edit().putBoolean(SH_BEACONS_FLAG_ENTRY, beaconsFlag).apply();
	}

	public boolean loadBeaconsFlag() {
		// A flag that was never stored reads as false, so beacons stay off until they are enabled
		// explicitly.
		boolean beaconsFlag = mSharedPreferences.getBoolean(SH_BEACONS_FLAG_ENTRY, false);
		return beaconsFlag;
	}
	
	public void storeCouponsFlag(boolean couponsFlag) {
		mSharedPreferences.edit().putBoolean(SH_COUPONS_FLAG_ENTRY, couponsFlag).apply();
	}

	public boolean loadCouponsFlag() {
		boolean couponsFlag = mSharedPreferences.getBoolean(SH_COUPONS_FLAG_ENTRY, false);
		return couponsFlag;
	}

    public void storeBeaconsRcvState(boolean bcnRcvState) {
        mSharedPreferences.edit().putBoolean(SH_BEACONSR_STATE, bcnRcvState).apply();
    }

    public boolean loadBeaconsRcvState() {
        boolean bcnRcvState = mSharedPreferences.getBoolean(SH_BEACONSR_STATE, false);
        return bcnRcvState;
    }
}
