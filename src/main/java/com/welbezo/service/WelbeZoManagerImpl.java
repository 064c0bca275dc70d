/*
 * Turns each SDK call into an explicit Intent aimed at the SyviBex service and starts it with
 * startService, so the work is done by that service. Every intent carries one integer action code
 * under EXTRA_ACTION, plus action-specific extras under fixed string keys that the receiving side
 * must read with the same names and types. A single lazily created instance holds the application
 * context. Its only field changed after construction is the foreground flag, which
 * setForegroundMode compares against so it sends IN_FOREGROUND or IN_BACKGROUND only when the mode
 * changes.
 */
package com.welbezo.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welbezo.WelbeZoManager;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.Tag;
import com.syvibex.IBeacon;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class contains the constants and helper methods that send intents to the beacon service. It also provides the
 * action codes for external usage.
 */
public class WelbeZoManagerImpl implements WelbeZoManager {

	// Log Identifier / Tag
	public static final String TAG = "WelbeZoManagerImpl";

	// Intent Extra Code
	public static final String EXTRA_ACTION = "extra_action";

	// Preference keys
	public static final String KEY_API_ENABLED = "api_mode";
	public static final String KEY_COUPON_ENABLED = "coupon_mode";
	public static final String KEY_TAG_ENABLED = "tag_mode";

	// Intent Action Codes
	public static final int IN_FOREGROUND = 1;
	/**
	 * Codes travel as the int EXTRA_ACTION extra and are not consecutive: the full set in this
	 * class covers 1 to 29 with gaps at 2, 3, 14 and 18, and it has no duplicates. A new code must
	 * avoid every existing value, or two actions would be indistinguishable in that extra.
	 */
	public static final int BEACON_BUZZ = 9;
	public static final int START_SCAN = 10;
	public static final int STOP_SCAN = 11;
	public static final int LOCATION_TRACKING = 12;
	public static final int RESTART_LOCATION_TRACKING = 13;
	public static final int BACKGROUND_BETWEEN_SCAN_PERIOD = 15;
	public static final int PUSH_DEVICE_TOKEN = 16;
	public static final int GEOFENCING = 17;
	public static final int BEACON_BUZZ_EXT = 20;
	public static final int INIT = 21;
	public static final int PIN_LOG_OUT = 22;
	public static final int TAGS_FILTER = 23;
	public static final int GET_TAGS = 24;
	public static final int API_ENDPOINT = 25;
    public static final int INSTALL_ID = 26;
	/**
	 * These two sit out of numeric order; setAuthExtraData sends SET_AUTHENTICATION_PIN, and
	 * setForegroundMode sends IN_BACKGROUND.
	 */
	public static final int SET_AUTHENTICATION_PIN = 19;
	public static final int IN_BACKGROUND = 4;

	// Events actions
	public static final int COUPON_EVENT = 7;
	/**
	 * Event codes 5 to 8 share the same EXTRA_ACTION value space as the scan and location codes
	 * above.
	 */
	public static final int DELETE_COUPON = 8;
	public static final int LOGS = 6;
    public static final int USER_PROFILE = 5;

	// Coupons Flag
	public static final int BEACONS_FLAG = 27;
	/**
	 * BEACONS_FLAG is sent by setAPIContentEnabled and COUPONS_FLAG by setCouponEnabled, each with
	 * its own boolean status extra.
	 */
	public static final int COUPONS_FLAG = 28;

	/**
	 * Sent with no extras by getDeliveredCoupons.
	 */
	public static final int GET_DELIVERED_COUPONS_FLAG = 29;

    /**
     * The app's default shared preferences, a separate file from the private one
     * SyviBexPersistance opens.
     */
    private SharedPreferences mPreferences;
	/**
	 * Set on the first getInstance call and reused by every later call.
	 */
	private static WelbeZoManagerImpl sInstance;
	private Context mContext;
    /**
     * Starts false, so the first setForegroundMode(true) triggers init, while an initial
     * setForegroundMode(false) sends nothing.
     */
    private boolean mIsInForeground = false;

    /**
     * Private, so instances come only from getInstance; keeping the application context stops the
     * long-lived singleton from holding whatever Activity or Service was passed in.
     */
    private WelbeZoManagerImpl(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The context argument only matters on the first call, and later calls return the existing
     * instance and ignore their context.
     */
    public static WelbeZoManagerImpl getInstance(Context context){
        if(sInstance == null){
            sInstance = new WelbeZoManagerImpl(context);
        }
        return sInstance;
    }

    @Override
	public void initSDK(AuthenticationMode authenticationMode) {
		try {
			Intent bcnScanIntent = new Intent(mContext, SyviBex.class);
			bcnScanIntent.putExtra(EXTRA_ACTION, INIT);
			// The enum goes in as a Serializable extra under authentication_mode, and any
			// exception from building or starting the intent is logged and swallowed, so the
			// caller gets no failure signal.
			bcnScanIntent.putExtra("authentication_mode", authenticationMode);
			mContext.startService(bcnScanIntent);
		} catch (Exception e) {
			Log.e("Exception", e.getMessage(), e);
		}
	}

	/**
	 * Reached only through setForegroundMode on a false-to-true change, and it always sends
	 * service_scanner_rebind as false.
	 */
	protected void init() {
		try {
			Intent bcnScanIntent = new Intent(mContext, SyviBex.class);
			bcnScanIntent.putExtra(EXTRA_ACTION, IN_FOREGROUND);
			bcnScanIntent.putExtra("service_scanner_rebind", false);
			mContext.startService(bcnScanIntent);
		} catch (Exception e) {
			Log.e("Exception", e.getMessage(), e);
		}
	}

	/**
	 * Helper method to send a Logout action to the service.
	 */
	@Override
	public void logOut() {
		try {
			Intent bcnScanIntent = new Intent(mContext, SyviBex.class);
			bcnScanIntent.putExtra(EXTRA_ACTION, PIN_LOG_OUT);
			mContext.startService(bcnScanIntent);
		} catch (Exception e) {
			Log.e("Exception", e.getMessage(), e);
		}
	}

	@Override
	public void setCouponEnabled(boolean isCouponEnabled) {
        // This method has no try/catch, unlike initSDK, logOut, getTags and getDeliveredCoupons,
        // so an exception from startService reaches the caller; the same holds for every later
        // method in this class.
        Intent bcnScanIntent = new Intent(mContext, SyviBex.class);
        bcnScanIntent.putExtra(EXTRA_ACTION, COUPONS_FLAG);
        bcnScanIntent.putExtra("coupons_flag_status", isCouponEnabled);
        mContext.startService(bcnScanIntent);

    }

    @Override
    public void getTags() {
		try {
			// Sends GET_TAGS with no extras; the method returns nothing itself and only asks the
			// service to act.
			Intent bcnScanIntent = new Intent(mContext, SyviBex.class);
			bcnScanIntent.putExtra(EXTRA_ACTION, GET_TAGS);
			mContext.startService(bcnScanIntent);
		} catch (Exception e) {
			Log.e("Exception", e.getMessage(), e);
		}
	}
	
	@Override
	public void getDeliveredCoupons() {
		try {
			Intent bcnScanIntent = new Intent(mContext, SyviBex.class);
			bcnScanIntent.putExtra(EXTRA_ACTION, GET_DELIVERED_COUPONS_FLAG);
			mContext.startService(bcnScanIntent);
		} catch (Exception e) {
			Log.e("Exception", e.getMessage(), e);
		}
	}

	/**
	 * Helper method to send a Stop Scan action to the service.
	 */
	@Override
	public void stopScan() {
		Intent bcnScanIntent = new Intent(mContext, SyviBex.class);
		bcnScanIntent.putExtra(EXTRA_ACTION, STOP_SCAN);
		mContext.startService(bcnScanIntent);
	}

	/**
	 * Helper method to send a Start Scan action to the service.
	 */
	@Override
	public void startScan() {
		Intent bcnScanIntent = new Intent(mContext, SyviBex.class);
		bcnScanIntent.putExtra(EXTRA_ACTION, START_SCAN);
		mContext.startService(bcnScanIntent);
	}

    /**
     * Sends the beacons API content flag to the service.
     * @param isAPIEnabled
     */
	@Override
	public void setAPIContentEnabled(boolean isAPIEnabled) {
		Intent bcnScanIntent = new Intent(mContext, SyviBex.class);
		bcnScanIntent.putExtra(EXTRA_ACTION, BEACONS_FLAG);
		// The flag travels as beacons_flag_status with action BEACONS_FLAG.
		bcnScanIntent.putExtra("beacons_flag_status", isAPIEnabled);
		mContext.startService(bcnScanIntent);
	}

    @Override
	public void sendGenericUserProfile(HashMap<String, Object> profileInfo) {
		Intent bcnScanIntent = new Intent(mContext, SyviBex.class);
		bcnScanIntent.putExtra(EXTRA_ACTION, USER_PROFILE);
		// The map goes in as a Serializable extra, so each value in it must be serializable or
		// startService fails when the intent is parceled.
		bcnScanIntent.putExtra("profile_info", profileInfo);
		mContext.startService(bcnScanIntent);
	}

    /**
     * Switches the SDK between foreground and background mode when the mode changes.
     */
	@Override
	public void setForegroundMode(boolean foreground) {
        // Only changes send intents. false then true calls init (IN_FOREGROUND), and true then
        // false sends IN_BACKGROUND. Repeating the current mode sends nothing, so the calls true,
        // true, false send IN_FOREGROUND once and then IN_BACKGROUND once.
        if (mIsInForeground == false && foreground) {
            init();
        } else if (mIsInForeground && foreground == false) {
            Intent bcnScanIntent = new Intent(mContext, SyviBex.class);
            bcnScanIntent.putExtra(EXTRA_ACTION, IN_BACKGROUND);
            mContext.startService(bcnScanIntent);
        }
       // Set after the comparison on every call, so the next call compares against this one.
       mIsInForeground = foreground;
	}

    /**
     * Return true if SDK in foreground mode
     * @return True/False
     */
    @Override
	public boolean isInForeground() {
		return mIsInForeground;
	}

    /**
     * Sends a tapped event for the coupon
     * @param couponid long
     */
    @Override
	public void markAsTapped(long couponid) {
		Intent couponEventIntent = new Intent(mContext, SyviBex.class);
		couponEventIntent.putExtra(EXTRA_ACTION, COUPON_EVENT);
		// coupon_id is a long extra, and the event name string alone tells this intent apart from
		// the one markAsOpened sends.
		couponEventIntent.putExtra("coupon_id", couponid);
		couponEventIntent.putExtra("coupon_event_name", "coupon_event_type_tapped");

		mContext.startService(couponEventIntent);
	}

    /**
     * Sends an opened event for the coupon
     * @param couponid long
     */
    @Override
	public void markAsOpened(long couponid) {
		Log.v("WelbeZoManagerImpl" , "CE ManagerImpl send intent - coupon " + couponid + " event coupon_event_type_opened");
		Intent couponEventIntent = new Intent(mContext, SyviBex.class);
		couponEventIntent.putExtra(EXTRA_ACTION, COUPON_EVENT);
		couponEventIntent.putExtra("coupon_id", couponid);
		couponEventIntent.putExtra("coupon_event_name", "coupon_event_type_opened");

		mContext.startService(couponEventIntent);
	}

	/**
	 * Sends a Buzz Action to the service for the given beacon.
	 * 
	 * @param beacon
	 *            The Beacon to buzz
	 */
    @Override
	public void buzz(IBeacon beacon) {
		Intent bcnBuzzIntent = new Intent(mContext, SyviBex.class);
		bcnBuzzIntent.putExtra(EXTRA_ACTION, BEACON_BUZZ);
		// beacon must be non-null because its Bluetooth address is read here, and only that
		// address string goes to the service, not the beacon object.
		bcnBuzzIntent.putExtra("beacon_address", beacon.getBluetoothAddress());

		mContext.startService(bcnBuzzIntent);
	}

	/**
	 * Sends a Buzz Action to the service with a customized pattern.
	 * 
	 * @param beacon
	 *            The Beacon to buzz
	 * @param pattern
	 *            The pattern to be used for the buzz
	 */
	@Override
	public void buzz(IBeacon beacon, byte[] pattern) {

		Intent bcnBuzzIntent = new Intent(mContext, SyviBex.class);
		// BEACON_BUZZ_EXT rather than BEACON_BUZZ marks that a buzz_pattern byte array comes with
		// the address.
		bcnBuzzIntent.putExtra(EXTRA_ACTION, BEACON_BUZZ_EXT);
		bcnBuzzIntent.putExtra("beacon_address", beacon.getBluetoothAddress());
		bcnBuzzIntent.putExtra("buzz_pattern", pattern);

		mContext.startService(bcnBuzzIntent);

	}

    /**
     * Asks the service to send the SDK logs
     * @param senderName String
     */
    @Override
    public void sendLogs(String senderName) {
        Log.v("WelbeZoManagerImpl", "LGS ManagerImpl Intent sent - > Logs");
    	Intent logsIntent = new Intent(mContext, SyviBex.class);
    	logsIntent.putExtra(EXTRA_ACTION, LOGS);
        // The sender name is forwarded as given under logs_sender_name.
        logsIntent.putExtra("logs_sender_name", senderName);

    	mContext.startService(logsIntent);
    }

    /**
     * Deletes coupon
     * @param couponId long
     * @param beaconId int
     */
    @Override
	public void deleteCoupon(long couponId,int beaconId) {
        Log.d( "DeleteCoupon", "OnyxManImpl couponId is "+ couponId  +  " and beaconId is " + beaconId );
		Intent couponDelIntent = new Intent(mContext, SyviBex.class);
		couponDelIntent.putExtra(EXTRA_ACTION, DELETE_COUPON);
		couponDelIntent.putExtra("coupon_id", couponId);
        // beacon_id is an int extra while coupon_id is a long, so the receiving side must read
        // each with the matching type or it gets the default value.
        couponDelIntent.putExtra( "beacon_id", beaconId );

		mContext.startService(couponDelIntent);
	}

	// Location calls
    /**
     * Set location tracking enabled / Disabled
     */
    @Override
	public void setLocationTrackingEnabled(Boolean enable) {
        Log.v("WelbeZoManagerImpl", "LOC Set location tracking enabled " + enable);
		Intent locBtnIntent = new Intent(mContext, SyviBex.class);
		locBtnIntent.putExtra(EXTRA_ACTION, LOCATION_TRACKING);
		// enable is a boxed Boolean, so this resolves to the Serializable putExtra overload, and a
		// null value is stored as null instead of throwing here.
		locBtnIntent.putExtra("location_tracking_flag", enable);

		mContext.startService(locBtnIntent);
	}

	@Override
	public void restartLocationTracking() {
		Intent locBtnIntent = new Intent(mContext, SyviBex.class);
		locBtnIntent.putExtra(EXTRA_ACTION, RESTART_LOCATION_TRACKING);
		mContext.startService(locBtnIntent);
	}

	@Override
	public void setBackgroundBetweenScanPeriod(long betweenScanPeriodMillis) {
		Intent bcnLocScanIntent = new Intent(mContext, SyviBex.class);
		bcnLocScanIntent.putExtra(EXTRA_ACTION, BACKGROUND_BETWEEN_SCAN_PERIOD);
		// Sent as a long number of milliseconds, with no range check in this method.
		bcnLocScanIntent.putExtra("background_between_scan_period", betweenScanPeriodMillis);
		mContext.startService(bcnLocScanIntent);
	}

    /**
     * Send Push Notification token to API (GCM or Bluemix)
     * @param GCMDeviceId String
     * @param bluemixDeviceId
     */
    @Override
	public void sendDeviceToken(String GCMDeviceId, String bluemixDeviceId) {
		Intent sendDeviceTokenIntent = new Intent(mContext, SyviBex.class);
		sendDeviceTokenIntent.putExtra(EXTRA_ACTION, PUSH_DEVICE_TOKEN);
        // Both ids are sent on every call, so a caller with only one token passes null for the
        // other.
        sendDeviceTokenIntent.putExtra("gcm_id", GCMDeviceId);
        sendDeviceTokenIntent.putExtra("bluemix_device_id", bluemixDeviceId);
		mContext.startService(sendDeviceTokenIntent);
	}

	@Override
	public void enableGeofencing(boolean enable) {
		Intent geofencingIntent = new Intent(mContext, SyviBex.class);
		geofencingIntent.putExtra(EXTRA_ACTION, GEOFENCING);
		geofencingIntent.putExtra("geofencing_enable", enable);
		mContext.startService(geofencingIntent);
	}

	@Override
	public void setAuthExtraData(String authenticationExtraData) {
		Intent authenticationExtraIntent = new Intent(mContext, SyviBex.class);
		authenticationExtraIntent.putExtra(EXTRA_ACTION, SET_AUTHENTICATION_PIN);
		// The extra data goes under action SET_AUTHENTICATION_PIN, and this class only forwards it
		// and stores nothing.
		authenticationExtraIntent.putExtra("authentication_extra_data", authenticationExtraData);
		mContext.startService(authenticationExtraIntent);
    }

    @Override
    public void setTagsFilterForCoupons(ArrayList<Tag> selectedTags) {
    	Intent startFilterIntent = new Intent(mContext, SyviBex.class);
    	startFilterIntent.putExtra(EXTRA_ACTION, TAGS_FILTER);
    	// The list is passed as a Serializable extra, so each Tag must serialize when the intent
    	// is parceled.
    	startFilterIntent.putExtra("tags_list" , selectedTags );
		mContext.startService(startFilterIntent);
	}

    @Override
	public void setAPIEndpoint(String endPoint) {
        Intent i = new Intent(mContext, SyviBex.class);
		i.putExtra(EXTRA_ACTION, API_ENDPOINT);
		// The endpoint string is forwarded unchanged under api_endpoint_url.
		i.putExtra("api_endpoint_url", endPoint);
		mContext.startService(i);
	}

    @Override
    public void setInstallID(String installID) {
        Intent i = new Intent(mContext, SyviBex.class);
        i.putExtra(EXTRA_ACTION, INSTALL_ID);
        // The install id is forwarded unchanged under install_id with action INSTALL_ID.
        i.putExtra("install_id", installID);
        mContext.startService(i);
    }
}
