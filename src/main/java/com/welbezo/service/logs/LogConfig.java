/*
 * Holds shared string constants: a log file name and the tag strings passed as the first argument
 * to Log calls, such as those in LogsManager. Messages from one area of the service can then be
 * filtered by tag, and changing a value changes the tag under which every existing call site logs.
 */
package com.welbezo.service.logs;

public class LogConfig {

    public static final String LOG_FILENAME = "logFile.log";

    /**
     * Marks lifecycle steps of the SDK; LogsManager logs its initialization under this tag.
     */
    public static final String SDK_FLOW_TAG = "SDKFlow";

    public static final String ANALYTICS_TAG = "Analytics";
    public static final String ACCOUNT_TAG = "Account";
    public static final String REST_API_TAG = "RestApiCalls";
    /**
     * LogsManager logs caught exceptions and failed uploads under this tag.
     */
    public static final String EXCEPTION_TAG = "Exception";
    public static final String COUPON_DETAILS_ACTIVITY = "CouponDetailsActivity";
    public static final String BLUETOOTH_CONNECTION_TAG = "BluetoothConn";

    public static final String BLUETOOTH_CRASH_RESOLVER = "BluetoothCrashResolver";
    public static final String SCANNER_TAG = "Scanner";
    public static final String SCANNER_CLIENT_TAG = "ClientScanner";
    public static final String LOCATION_TAG = "Location";

    public static final String AUTHENTICATE_TAG = "Authentication";
    public static final String CONTENT_TAG = "Content";

    public static final String BEACON_ACTIVITY_TAG = "BeaconActivity";

    public static final String BEACON_CONFIGURATOR_TAG = "BeaconConfigurator";
    public static final String ANALYTICS_API_MANAGER = "AnalyticsAPIManager";
    public static final String ACCOUNT_API_MANAGER = "AccountAPIManager";
    public static final String CONTENT_API_MANAGER = "ContentApiManager";
    public static final String DEVICE_API_MANAGER = "DeviceAPIManager";
    public static final String LOCATION_API_MANAGER = "LocationAPIManager";
    public static final String LOGS_API_MANAGER = "AnalyticsAPIManager";

}
