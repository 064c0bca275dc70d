/*
 * Defines the string keys, event names and intent-extra names that the SDK shares, plus two static
 * helpers. One helper returns the manager from WelbeZoManagerImpl.getInstance. The other starts
 * CouponDetailsActivity with a coupon as its extra.
 */
package com.welbezo;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.welbezo.rest.model.Coupon;
import com.welbezo.service.WelbeZoManagerImpl;

/**
 * Abstract and made only of static members, so it serves as a namespace and is never instantiated.
 */
public abstract class WelbeZoApplication {

    public static final String BUZZ_PATTERN = "buzz_pattern";

    /* Event Types Constants */
    public static final String COUPON_EVENT_TYPE_OPENED = "coupon_event_type_opened";
    public static final String COUPON_EVENT_TYPE_TAPPED = "coupon_event_type_tapped";
    public static final String COUPON_EVENT_TYPE_DELIVERED = "coupon_event_type_sent";

    public static final String PAYLOAD_TYPE = "tags_type";

    public static final String SCAN_EVENT = "scan_event";

    public static final String BEACONS_FLAG_STATUS = "beacons_flag_status";
    public static final String COUPONS_FLAG_STATUS = "coupons_flag_status";
    public static final String WEB_REQUEST_TYPE = "web_requests_type";
    public static final String COUPONS_DELIVERED_TYPE = "coupons_delivered_type";
    public static final String PUSH_TYPE = "push_type";
    public static final String PROFILE_INFO = "profile_info";
    public static final String LOCATION_TRACKING_FLAG = "location_tracking_flag";
    public static final String API_ENDPOINT_URL = "api_endpoint_url";

    public static final String GCM_DEVICE_ID = "gcm_id";
    public static final String BLUEMIX_DEVICE_ID = "bluemix_device_id";

    public static final String REQUEST_UNAUTHORIZED = "request_unauthorized";
    public static final String REQUEST_AUTHORIZED = "request_authorized";

    public static final String COUPON_EVENT_NAME = "coupon_event_name";

    public static final String BACKGROUND_BETWEEN_SCAN_PERIOD = "background_between_scan_period";
    public static final String INACTIVE_TIME = "inactive_time";
    public static final String EMPTY_SCANS = "empty_scans";
    public static final String SERVICE_SCANNER_REBIND = "service_scanner_rebind";
    public static final String INVALID_RSSI = "invalid_rssi";

    public static final String AUTHENTICATION_EXTRA_DATA = "authentication_extra_data";
    public static final String AUTHENTICATION_MODE = "authentication_mode";

    public static final String INSTALL_ID = "install_id";
    public static final String TAG_TYPE = "tag_type";
  public static final String BEACON_TYPE = "beacon_type";
  public static final String BEACON_ID = "beacon_id";
  public static final String COUPON_ID = "coupon_id";
  public static final String TAGS_LIST = "tags_list";
  public static final String GEOFENCING_ENABLE = "geofencing_enable";
  public static final String BEACON_ADDRESS = "beacon_address";
  public static final String COUPON_TYPE = "coupon_type";
  public static final String LOGS_SENDER_NAME = "logs_sender_name";

  /* Intent Constants */
  public static final String EXTRA_BEACONS = "extra_ibeacons";
  /**
   * Intent-extra names, kept apart from the keys above.
   */
  public static final String EXTRA_TAGS = "extra_tags";
  public static final String EXTRA_COUPONS = "extra_coupons";
  public static final String EXTRA_BLUEMIX = "extra_bluemix";
 
  public static final String EXTRA_BEACON = "extra_beacon";
  public static final String EXTRA_COUPON = "extra_coupon";
  
  public static final String EXTRA_INFO = "extra_info";

  /**
   * Delegates to WelbeZoManagerImpl.getInstance. The activity in this package calls it once per
   * onCreate.
   */
  public static WelbeZoManager getWelbeZoManager(Context context){
      return WelbeZoManagerImpl.getInstance(context);
  }
  
  /**
   * Opens the detail screen for one coupon; a null coupon reaches the activity as a missing extra,
   * and the activity then finishes immediately.
   */
  public static void startCouponDetailActivity(Context context, Coupon coupon) {
      Intent i = new Intent(context, CouponDetailsActivity.class);
      // The cast needs Coupon to be Parcelable, which is how CouponDetailsActivity reads it back
      // with getParcelableExtra under the same key.
      i.putExtra(CouponDetailsActivity.COUPON_OBJECT, (Parcelable) coupon);
      context.startActivity(i);
  }
}
