package com.welbezo.smartpublict.utils;

/**
 * Class used for some configuration parameters for this app
 */
public class SPTConfig {

    /**
     * NOTIFICATION_AVAILABLE_ON_SCREEN - time to display coupon(notification) on the screen
     * NOTIFICATION_EXTRA_TIME - extra time to display coupon(notification)
     * CLEAR_DB_INTERVAL - interval for cleaning delivered coupons
     * BEACON_LAST_SEEN - time after which a beacon is removed from the list of nearby beacons
     */

    public static long NOTIFICATION_AVAILABLE_ON_SCREEN = 1*60000;
    public static long NOTIFICATION_EXTRA_TIME = 1*60000;
    /**
     * 10*1000 is 10 seconds between cleanups, and 30*1000 is 30 seconds before an unseen beacon is
     * dropped. These fields are public, static and not final, so any code can change them at
     * runtime.
     */
    public static long CLEAR_DB_INTERVAL = 10*1000;
    public static long BEACON_LAST_SEEN = 30*1000;

    public static int BUZZ_DELAY = 5;
    public static int NO_NOTIFICATIONS_TAG_ID = -1;

    public static String DELETE_NOTIFICATION_INTENT = "delete-notification-intent";
    public static String INTENT_ACTION = "action";
    public static String ACTION_COUPON_ID = "coupon-id";
    public static String ACTION_NOTIFICATION_ID = "notification-id";
    public static String ACTION_DELETE_NOTIFICATION = "delete-notification";

}
