package com.welbezo;

import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.model.Tag;
import com.syvibex.IBeacon;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SDK entry point, obtained through WelbeZoApplication.getWelbeZoManager.
 */
public interface WelbeZoManager {

    /**
     * Init WelbeZo SDK
     */
    
    void initSDK(AuthenticationMode initMode);

    /**
     * Check if App is in the foreground
     * 
     * @return true if the app is in the foreground
     */
    boolean isInForeground();

    /**
     * Send token(registration id) for GCM
     * 
     * @param token
     * @param type
     */
    void sendDeviceToken(String token, String type);

    /**
     * Send information for Generic User Profile
     * 
     * @param map
     */
    void sendGenericUserProfile(HashMap<String, Object> map);

    /**
     * Set Foreground mode
     * 
     * @param foreground
     */
    void setForegroundMode(boolean foreground);
	
	/**
	 * <pre>
	 * Set Tag filter for coupons
	 * App receive messages for selected tags
	 * </pre>
	 * 
	 * @param selectedTags - list of selected tags(Tag object)
	 */
	void setTagsFilterForCoupons(ArrayList<Tag> selectedTags);
	
	/**
	 * Buzzes the given beacon with an explicit byte pattern. The overload below takes no pattern.
	 */
	void buzz(IBeacon beaconObject, byte[] pattern);

	void buzz(IBeacon beaconObject);
	  
	void restartLocationTracking();
    
    void sendLogs(String subject);

    void setAPIEndpoint(String endpoint);

    void getTags();

    void getDeliveredCoupons();

    /**
     * Takes a boxed Boolean, so callers can pass null. What null means is left to the
     * implementation.
     */
    void setLocationTrackingEnabled(Boolean enable);
    
    void setInstallID(String id);
    
    /**
     * isMaster is an int flag, not a boolean.
     */
    void deleteCoupon(long id, int isMaster);
	
	void logOut();

    void setCouponEnabled(boolean enable);

    void enableGeofencing(boolean enable);
    
    /**
     * CouponDetailsActivity calls this for message coupons as soon as they are displayed.
     */
    void markAsOpened(long couponId);
    
    void markAsTapped(long couponId);

    void startScan();

    void stopScan();
    
    void setAuthExtraData(String extraInfo);
    
    void setBackgroundBetweenScanPeriod(long newValue);
    
    void setAPIContentEnabled (boolean enabled);

}
