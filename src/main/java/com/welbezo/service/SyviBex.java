/*
 * Runs as an Android service that takes numbered commands through start intents and turns beacon
 * ranging results into content, analytics, location and account updates. onStartCommand reads the
 * "extra_action" integer and calls serviceSetup, which creates and cross-links the manager
 * singletons the first time any of them is missing. It then runs the matching command. Ranging
 * results arrive through onBeaconsRangedInRegion, either as RangeListener callbacks or through the
 * broadcast receiver. They fill mBeaconMap, and a periodic sweep evicts entries that have not been
 * seen recently. Flags stored in SyviBexPersistance gate scanning and content retrieval, and that
 * persistence must exist, with an authentication mode stored, before serviceSetup can run.
 */
package com.welbezo.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import com.google.gson.Gson;
import com.welbezo.db.model.RTag;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.rest.model.Coupon;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.analytics.AnalyticsManager;
import com.welbezo.service.bluetooth.BleManager;
import com.welbezo.service.bluetooth.BleStackHealth;
import com.welbezo.service.bluetooth.BleStackHealthListener;
import com.welbezo.service.content.ContentManager;
import com.welbezo.service.interfaces.NetworkStateListener;
import com.welbezo.service.location.LocationManager;
import com.welbezo.service.logs.Log;
import com.welbezo.service.logs.LogsManager;
import com.welbezo.service.model.Tag;
import com.welbezo.service.model.beacon.IBeaconInfo;
import com.welbezo.service.model.web.BeaconUUID;
import com.welbezo.service.monitoring.RegionsListener;
import com.welbezo.service.monitoring.RegionsMonitor;
import com.welbezo.service.receivers.NetworkStateReceiver;
import com.welbezo.utilities.Utilities;
import com.syvibex.Beacon;
import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.client.IBeaconApplication;
import com.syvibex.client.IBeaconManager;
import com.syvibex.client.RangeListener;
import com.syvibex.utils.IBeaconUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The service registers itself as the scanner's range listener in registerProximityUUDIDs and as
 * the BLE stack health listener in serviceSetup. onBind returns null, so callers reach it only
 * through start intents.
 */
public class SyviBex extends Service implements RangeListener, NetworkStateListener, BleStackHealthListener {
    private IBeaconManager mIBeaconManager;
    private WelbeZoManagerImpl mWelbeZoManager;
    private RegionsMonitor mRegionsMonitor;
    private AnalyticsManager mAnalyticsManager;
    private BleManager mBleManager;
    private LocationManager mLocationManager;
    private AccountManager mAccountManager;
    private ContentManager mContentManager;
    private LogsManager mLogsManager;
    private WelbeZoApiManager mWelbeZoApiManager;
    private NetworkStateReceiver mNetworkStateReceiver;
    private BleStackHealth mBleStackHealth;
    /**
     * Created in onCreate on API 18 and later. It holds the authentication mode and extra data,
     * the stop-scan state and the beacons and coupons retrieval flags, and these are read again on
     * every check rather than cached here.
     */
    private SyviBexPersistance mSyviBexPersistance;

    private Gson gson = new Gson();

    /**
     * Set to true only at the end of a successful initialize, so a non-forced initialize after
     * that does nothing.
     */
    private boolean isSDKInitialized = false;
    /**
     * Starts false and changes only through the two network callbacks. When Bluetooth turns on,
     * its value chooses between a full forced initialize and a scanner-only restart.
     */
    private boolean isNetworkConnected = false;

    /**
     * Keys are major, minor and lower-cased proximity UUID joined by "/". For example, major 1,
     * minor 23 and UUID "AB-CD" give "1/23/ab-cd". COUPON_EVENT builds the same key to look up an
     * entry, so both places must stay in step.
     */
    private Map<String, IBeaconInfo> mBeaconMap = new HashMap<>();
    /**
     * Milliseconds of the last unseen-beacon sweep. It starts at construction time, so the first
     * sweep can happen no sooner than 30 s after the service object is created.
     */
    private long lastBeaconsCheck = new Date().getTime();
    /**
     * cleanUpBeaconsMap compares elapsed milliseconds against 30 * 1000 = 30000.
     */
    private final int BEACONS_CHECK_INTERVAL = 30; // In seconds
    /**
     * An entry is evicted when its last sighting is more than 10000 ms old at sweep time. Sweeps
     * run at most every 30 s and only from ranging callbacks, so an entry can stay about 40 s or
     * longer after the beacon was last seen.
     */
    private final int BEACON_UNSEEN_PERIOD = 10; // In seconds

    /**
     * logBeaconActivity stays quiet until 30 * 1000 ms after its window start.
     */
    private static final int BEACON_ACTIVITY_LOG_INTERVAL = 30; // In seconds
    /**
     * Lists with fewer than 10 beacons are logged in full, and longer ones as a count. It also
     * caps how many throttled activity logs are written per window.
     */
    private static final int LOG_ACTIVITY_TRESHOLD = 10;

    /**
     * On devices below API 18 no persistence is created, and onStartCommand then returns
     * START_NOT_STICKY without touching any manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mSyviBexPersistance = new SyviBexPersistance(this);
            Log.i("SDKFlow", "SyviBex -> SDK Service initialized (onCreate)");
            Utilities.logDeviceInfo(this);
        }
    }

    /**
     * Only logs the level the system reports; nothing is released here.
     */
    @Override
    public void onTrimMemory(int level) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.i("SDKFlow", "Memory level is " + level);
        }
    }

    /**
     * Undoes what serviceSetup and registerProximityUUDIDs set up: the Bluetooth receiver, the
     * range listener, the scanner binding, and the network and geofence receivers. It relies on
     * serviceSetup having assigned those fields.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.i("SDKFlow", "SyviBex -> SDK Service is destroyed");
            getBleManager().unregisterBluetoothReceiver();
            mIBeaconManager.removeRangeListener(this);
            mIBeaconManager.unBind(this);
            unregisterReceiver(mNetworkStateReceiver);
            unregisterReceiver(mLocationManager.getGeofenceEventsReceiver());
        }
    }

    /**
     * Intents without "extra_action" are ignored, and an unknown command value matches no case.
     * Each command runs serviceSetup inside its own try block, so a failing command is only logged
     * and the service still returns START_STICKY. A null intent, which the system delivers when it
     * recreates a sticky service, takes the restart path in the else branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("TargetVersion", "Device OS Version is " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // A fresh local on every call; only IN_FOREGROUND overwrites it from the intent.
            boolean rebindScanner = false;

            if (intent != null) {
                if (intent.hasExtra("extra_action")) {
                    int command = intent.getIntExtra("extra_action", 0);
                    intent.getParcelableArrayListExtra("extra_ibeacons");
                    switch (command) {
                        // The rebind flag reaches the account manager before initialize(false)
                        // runs, and the scanner switches to foreground mode only after both. The
                        // non-forced initialize does work only on the first call in this service's
                        // life.
                        case WelbeZoManagerImpl.IN_FOREGROUND:
                            try {
                                Log.i("SDKFlow", "Service command -> Go in foreground");
                                serviceSetup();
                                rebindScanner = intent.getBooleanExtra("service_scanner_rebind", false);
                                mAccountManager.setRebindScanner(rebindScanner);
                                initialize(false);
                                mIBeaconManager.toForeground(SyviBex.this);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command in foreground: " + e.getMessage(), e);
                            }
                            break;
                        // The metrics flush here runs on every background command, even when
                        // initialize(false) skips its own flush. On the very first command the
                        // flush therefore runs twice in a row.
                        case WelbeZoManagerImpl.IN_BACKGROUND:
                            try {
                                Log.i("SDKFlow", "Service command -> Go in background");
                                serviceSetup();
                                initialize(false);
                                // Check if there are local metrics (data that has failed to be delivered to the OCMS) and send it
                                mContentManager.saveLocalContentMetricsInCMS();
                                mIBeaconManager.toBackground(SyviBex.this);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command in background: " + e.getMessage());
                            }
                            break;
                        case WelbeZoManagerImpl.START_SCAN:
                            try {
                                Log.i("SDKFlow", "Service command -> Start scan for beacons");
                                serviceSetup();
                                // Clearing the stored stop-scan state must come first.
                                // registerProximityUUDIDs does nothing while that state is true.
                                // rebindScanner is a fresh local on every call, so it is false
                                // here.
                                mSyviBexPersistance.storeBeaconsRcvState(false);
                                registerProximityUUDIDs(rebindScanner);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command start scan: " + e.getMessage(), e);
                            }
                            break;
                        case WelbeZoManagerImpl.STOP_SCAN:
                            try {
                                Log.i("SDKFlow", "Service command -> Stop scan for beacons");
                                serviceSetup();
                                // Storing true makes later registerProximityUUDIDs calls and
                                // Bluetooth-ON events skip ranging until START_SCAN clears it.
                                mSyviBexPersistance.storeBeaconsRcvState(true);
                                unregisterProximityUUIDs();
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command stop scan: " + e.getMessage(), e);
                            }
                            break;
                        // The nearest beacon is chosen from the current map, and its info is
                        // fetched again by the same major/minor/UUID key. When the map yields no
                        // beacon, the event is still processed with a null beacon info.
                        case WelbeZoManagerImpl.COUPON_EVENT:
                            try {
                                Log.i("SDKFlow", "Service command -> Register coupon event");
                                serviceSetup();
                                // The long extra is narrowed to int: -1 stays -1, but a value such
                                // as 4294967297 keeps only its low 32 bits and becomes 1.
                                int couponId = (int) intent.getLongExtra("coupon_id", -1);
                                String eventName = intent.getStringExtra("coupon_event_name");
                                IBeacon beacon = Utilities.findNearbyBeacon(getBeaconMap());
                                IBeaconInfo beaconInfo = null;
                                if (beacon == null) {
                                    beaconInfo = null;
                                } else {
                                    String beaconId = String.valueOf(beacon.getMajor()) + "/" + String.valueOf(beacon.getMinor()) + "/" + beacon.getProximityUuid().toLowerCase();
                                    beaconInfo = mBeaconMap.get(beaconId);
                                }
                                mContentManager.processContentEvent(couponId, eventName, -1, beaconInfo);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command coupon event: " + e.getMessage(), e);
                            }
                            break;
                        case WelbeZoManagerImpl.USER_PROFILE:
                            try {
                                Log.i("SDKFlow", "Service command -> Send user profile");
                                serviceSetup();
                                // A serializable extra that is not a HashMap throws
                                // ClassCastException here, which the catch below logs.
                                HashMap<String, Object> userProfile = (HashMap) intent.getSerializableExtra("profile_info");
                                mAccountManager.sendGenericUserProfile(userProfile);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command user profile " + e.getMessage(), e);
                            }
                            break;
                        case WelbeZoManagerImpl.LOGS:
                            try {
                                Log.i("SDKFlow", "Service command -> Send logs");
                                serviceSetup();
                                String senderName = intent.getStringExtra("logs_sender_name");
                                mLogsManager.sendLogs(senderName);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command logs: " + e.getMessage(), e);
                            }
                            break;
                        case WelbeZoManagerImpl.DELETE_COUPON:
                            try {
                                Log.i("SDKFlow", "Service command -> Delete coupon");
                                serviceSetup();
                                // Unlike COUPON_EVENT, the coupon id stays a long here. A missing
                                // beacon_id defaults to 0.
                                long couponId = intent.getLongExtra("coupon_id", -1);
                                int beaconId = intent.getIntExtra("beacon_id", 0);
                                Log.d("DeleteCoupon", "OnyxService delete coupon id " + couponId + " beaconId " + beaconId);
                                mContentManager.deleteContents(couponId, beaconId);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command delete coupon: " + e.getMessage(), e);
                            }
                            break;
                        // The address is looked up only in mBeaconMap, so only beacons still held
                        // in the map can be buzzed; others log a warning.
                        case WelbeZoManagerImpl.BEACON_BUZZ:
                            try {
                                Log.i("SDKFlow", "Service command -> Beacon buzz");
                                serviceSetup();
                                String address = intent.getStringExtra("beacon_address");
                                IBeaconInfo beaconToBuzz = Utilities.findBeaconByAddress(address, getBeaconMap());
                                Log.i("SDKFlow", "Beacon to buzz is " + beaconToBuzz);
                                if (beaconToBuzz != null) {
                                    getBleManager().buzzBeacon(beaconToBuzz);
                                } else {
                                    Log.w("SDKFlow", "Couldn't find beacons to buzz");
                                }
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command beacon buzz: " + e.getMessage(), e);
                            }
                            break;
                        // Same address lookup as BEACON_BUZZ, but the raw pattern bytes are passed
                        // through unchanged, and nothing is logged when no beacon matches.
                        case WelbeZoManagerImpl.BEACON_BUZZ_EXT:
                            try {
                                Log.i("SDKFlow", "Service command -> Beacon buzz custom");
                                serviceSetup();
                                String address = intent.getStringExtra("beacon_address");
                                IBeaconInfo beaconToBuzzCustom = Utilities.findBeaconByAddress(address, getBeaconMap());
                                byte[] pattern = intent.getByteArrayExtra("buzz_pattern");
                                Log.i("SDKFlow", "Beacon to buzz is " + beaconToBuzzCustom);
                                if (beaconToBuzzCustom != null) {
                                    getBleManager().makeBeaconBuzz(beaconToBuzzCustom, pattern);
                                }
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command beacon buzz extended: " + e.getMessage());
                            }
                            break;
                        // Both identifiers are passed as read, so a missing extra arrives as null.
                        case WelbeZoManagerImpl.PUSH_DEVICE_TOKEN:
                            try {
                                Log.i("SDKFlow", "Service command -> Register device token for push");
                                serviceSetup();
                                String gcmDeviceId = intent.getStringExtra("gcm_id");
                                String bluemixDevId = intent.getStringExtra("bluemix_device_id");
                                mAccountManager.sendPushDeviceId(gcmDeviceId, bluemixDevId);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command push device token: " + e.getMessage(), e);
                            }
                            break;
                        case WelbeZoManagerImpl.LOCATION_TRACKING:
                            try {
                                Log.i("SDKFlow", "Service command -> Set location tracking status");
                                serviceSetup();
                                Boolean locationTrackingEnabled = intent.getBooleanExtra("location_tracking_flag", false);
                                mLocationManager.setLocationTrackingEnabled(locationTrackingEnabled);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command location tracker: " + e.getMessage(), e);
                            }
                            break;
                        case WelbeZoManagerImpl.RESTART_LOCATION_TRACKING:
                            try {
                                Log.i("SDKFlow", "Service command -> Restart location tracking");
                                serviceSetup();
                                mLocationManager.restartLocationTracking();
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command restart location tracking: " + e.getMessage(), e);
                            }
                            break;
                        // When the extra is absent, the period passed to the scanner is 5000.
                        case WelbeZoManagerImpl.BACKGROUND_BETWEEN_SCAN_PERIOD:
                            try {
                                Log.i("SDKFlow", "Service command -> Set between scans period");
                                serviceSetup();
                                long newVal = intent.getLongExtra("background_between_scan_period", 5000L);
                                mIBeaconManager.setBackgroundBetweenScanPeriod(newVal);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command background between scan period: " + e.getMessage(), e);
                            }
                            break;
                        case WelbeZoManagerImpl.GEOFENCING:
                            try {
                                Log.i("SDKFlow", "Service command -> Set geofencing status");
                                serviceSetup();
                                Boolean geofencingFlag = intent.getBooleanExtra("geofencing_enable", false);
                                mLocationManager.setGeofencingEnabled(geofencingFlag);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command geofencing: " + e.getMessage(), e);
                            }
                            break;
                        // The mode must be stored before serviceSetup, because the first wiring
                        // reads it and calls toString on it. Once the service is wired,
                        // serviceSetup does not read the mode again.
                        case WelbeZoManagerImpl.INIT:
                            try {
                                Log.i("SDKFlow", "Service command -> Initialization");
                                AuthenticationMode authenticationMode = (AuthenticationMode) intent.getSerializableExtra("authentication_mode");
                                mSyviBexPersistance.storeAuthenticationMode(authenticationMode);
                                serviceSetup();
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command init: " + e.getMessage(), e);
                            }
                            break;
                        // The new extra data is stored first, then pushed into the API manager if
                        // the stored mode is PIN_BASED. A forced initialize then reruns the
                        // account flow with it.
                        case WelbeZoManagerImpl.SET_AUTHENTICATION_PIN:
                            try {
                                serviceSetup();
                                String webServicesPass = intent.getStringExtra("authentication_extra_data");
                                mSyviBexPersistance.storeAuthenticationExtraData(webServicesPass);
                                setupWebServiceCredentials();
                                initialize(true);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command set authentication pin: " + e.getMessage(), e);
                            }
                            break;
                        // After the API manager logs out, clearCache resets content and forces a
                        // fresh account data fetch.
                        case WelbeZoManagerImpl.PIN_LOG_OUT:
                            try {
                                Log.i("SDKFlow", "Service command -> Log out from pin based authentication");
                                serviceSetup();
                                mWelbeZoApiManager.logOut();
                                clearCache();
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command pin log out: " + e.getMessage());
                            }
                            break;
                        case WelbeZoManagerImpl.TAGS_FILTER:
                            try {
                                Log.i("SDKFlow", "Command tags filter");
                                serviceSetup();
                                // The list is null when the extra is missing, and it is passed on
                                // as is.
                                ArrayList<Tag> tagList = intent.getParcelableArrayListExtra("tags_list");
                                mContentManager.setTagsFilter(tagList);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command tags filter: " + e.getMessage(), e);
                            }
                            break;
                        case WelbeZoManagerImpl.GET_TAGS:
                            try {
                                Log.i("SDKFlow", "Command get tags");
                                serviceSetup();
                                mAccountManager.retrieveTags();
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command get tags: " + e.getMessage(), e);
                            }
                            break;
                        case WelbeZoManagerImpl.API_ENDPOINT:
                            try {
                                Log.i("SDKFlow", "Command api endpoint");
                                serviceSetup();
                                String apiEndoint = intent.getStringExtra("api_endpoint_url");
                                Utilities.setAPIEndpoint(apiEndoint, this);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command api endpoint: " + e.getMessage(), e);
                            }
                            break;
                        case WelbeZoManagerImpl.INSTALL_ID:
                            try {
                                Log.i("SDKFlow", "Command installID");
                                serviceSetup();
                                String installID = intent.getStringExtra("install_id");
                                Utilities.setInstallID(installID, this);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command installID " + e.getMessage(), e);
                            }
                            break;
                        // isBeaconsRetrievalEnabled reads this flag on every ranging callback, so
                        // the raw beacon broadcast starts or stops on the next callback.
                        case WelbeZoManagerImpl.BEACONS_FLAG:
                            try {
                                Log.i("SDKFlow", "Setup beacons flag");
                                serviceSetup();
                                boolean beaconsFlogStatus = intent.getBooleanExtra("beacons_flag_status", false);
                                mSyviBexPersistance.storeBeaconsFlag(beaconsFlogStatus);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command beacons flag " + e.getMessage(), e);
                            }
                            break;
                        // This flag gates onBeaconDetected, proximity-change content for already
                        // known beacons, and the checkAccountData call in the ranging handler. It
                        // is read fresh on each check.
                        case WelbeZoManagerImpl.COUPONS_FLAG:
                            try {
                                Log.i("SDKFlow", "Setup coupons flag");
                                serviceSetup();
                                boolean couponsFlogStatus = intent.getBooleanExtra("coupons_flag_status", false);
                                mSyviBexPersistance.storeCouponsFlag(couponsFlogStatus);
                            } catch (Exception e) {
                                Log.e("SDKFlow", "Command coupons flag " + e.getMessage(), e);
                            }
                            break;
                        // The coupons are read from the content manager and broadcast back by the
                        // same manager.
                        case WelbeZoManagerImpl.GET_DELIVERED_COUPONS_FLAG:
                            try {
                                Log.i("SDKFlow", "Get delivered coupons");
                                serviceSetup();
                                ArrayList<Coupon> deliveredCoupons = mContentManager.getDeliveredCoupons();
                                mContentManager.broadcastDeliveredCoupons(deliveredCoupons);
                            } catch (Exception e) {
                                Log.e("Exception", "Command get delivered coupons flag " + e.getMessage(), e);
                            }
                            break;
                    }
                }
            } else {
                // Restart path: full wiring, stored credentials, a non-forced initialize, then
                // background scanning mode.
                serviceSetup();
                setupWebServiceCredentials();
                initialize(false);
                mIBeaconManager.toBackground(SyviBex.this);
            }
            // START_STICKY asks the system to recreate the service after it is killed, and that
            // recreation arrives here as a null intent.
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    /**
     * Stored extra data reaches the API manager only in PIN_BASED mode; other modes leave it
     * untouched. mWelbeZoApiManager must already be set by serviceSetup.
     */
    private void setupWebServiceCredentials() {
        String authenticationExtraData = mSyviBexPersistance.loadAuthenticationExtraData();
        AuthenticationMode authenticationMode = mSyviBexPersistance.loadAuthenticationMode();
        if (authenticationMode == AuthenticationMode.PIN_BASED) {
            mWelbeZoApiManager.setAuthExtraData(authenticationExtraData);
        }
    }

    /**
     * Runs the full wiring whenever any manager field is null. It needs
     * mSyviBexPersistance, which onCreate creates only on API 18+. It also needs a
     * stored authentication mode, because toString is called on it. Once the service is wired, a
     * newly stored mode has no effect here.
     */
    private void serviceSetup() {
        if (mIBeaconManager == null || mRegionsMonitor == null || mWelbeZoManager == null ||
                mAnalyticsManager == null || getBleManager() == null || mLocationManager == null ||
                mAccountManager == null || mContentManager == null || mLogsManager == null ||
                mNetworkStateReceiver == null || mWelbeZoApiManager == null ||
                mAccountManager == null || mBleStackHealth == null) {
            AuthenticationMode authenticationMode = mSyviBexPersistance.loadAuthenticationMode();
            Log.i("SDKFlow", "Setup service. With authenticate mode " + authenticationMode.toString());
            // Construction order follows the dependencies. The API manager comes first because
            // almost every manager takes it, the BLE manager before content and account, and
            // content before account. The setter calls below then add the back-links that
            // constructor arguments cannot.
            mIBeaconManager = IBeaconApplication.getIBeaconManager(getApplicationContext());
            mWelbeZoApiManager = WelbeZoApiManager.getInstance(this, authenticationMode);
            Log.d("RestCalls", "Rest API initialized");
            mRegionsMonitor = RegionsMonitor.getInstance(regionsListener, this);
            mWelbeZoManager = WelbeZoManagerImpl.getInstance(this);
            mBleManager = BleManager.getInstance(this, mWelbeZoApiManager);
            getBleManager().registerBluetoothReceiver();
            mContentManager = ContentManager.getInstance(this, getBleManager(), mWelbeZoApiManager);
            mAccountManager = AccountManager.getInstance(mRegionsMonitor, this, mWelbeZoManager, mWelbeZoApiManager, mContentManager, getBleManager());
            mAnalyticsManager = AnalyticsManager.getInstance(this, mAccountManager, mWelbeZoApiManager);
            mAccountManager.setAnalyticsManager(mAnalyticsManager);
            getBleManager().setBeaconConfigurator(mAccountManager.getBeaconConfigurator());
            mLocationManager = LocationManager.getInstance(this, this, mWelbeZoApiManager);
            mLogsManager = LogsManager.getInstance(this, mWelbeZoApiManager);
            mNetworkStateReceiver = NetworkStateReceiver.getInstance(this);
            mBleStackHealth = BleStackHealth.getInstance(this);
            // This service becomes the health object's listener, which is how onBleStackEvent
            // receives threshold events.
            mBleStackHealth.setBleStackHealthListener(this);
            mContentManager.setAccountManager(mAccountManager);
            mContentManager.setAnalyticsManager(mAnalyticsManager);

            // Setup network state listener
            registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Setup geofence transitions receiver
            IntentFilter filter = new IntentFilter();
            // The actions carry the app's package name as a prefix, so only geofence broadcasts
            // sent with these exact enter, exit and dwell actions reach the location manager's
            // receiver.
            filter.addAction(getPackageName() + ".geofence.transition.enter");
            filter.addAction(getPackageName() + ".geofence.transition.exit");
            filter.addAction(getPackageName() + ".geofence.transition.dwell");
            registerReceiver(mLocationManager.getGeofenceEventsReceiver(), filter);
        }
    }

    // Will go through all SDK flow
    public void initialize(boolean forceInitialization) {
        Log.i("SDKFlow", "Initialize SDK flow. Is initialized " + isSDKInitialized);
        if (!isSDKInitialized || forceInitialization) {
            mAccountManager.initialize();
            mAccountManager.getAccountData(false);
            // Check if there are local metrics (data that has failed to be delivered to the OCMS) and send it
            mContentManager.saveLocalContentMetricsInCMS();
            isSDKInitialized = true;
        }
    }

    /**
     * Does nothing while Bluetooth is off or the stored stop-scan state is true. Otherwise it
     * attaches the listener and binds the scanner, then replaces the ranged set. Every ranged
     * region is stopped, and one region per account proximity UUID is started, using the
     * identifier as both unique id and UUID with no major or minor.
     */
    public void registerProximityUUDIDs(boolean rebindScanner) {
        if (getBleManager().isBluetoothTurnedOn()) {
            Log.i("SDKFlow", "Register scanner to listen for the following UUIDs " + mAccountManager.getProximityUUIDList().toString());
            if (mSyviBexPersistance.loadBeaconsRcvState()) {
                Log.i("SDKFlow", "Stop Scan ACTIVATED !");
            } else {
                mIBeaconManager.addRangeListener(this, this);
                mIBeaconManager.bind(this, rebindScanner);
                try {
                    // Stopping first drops regions whose UUID is no longer in the account list. If
                    // an exception occurs partway, the UUIDs after it are not ranged until the
                    // next call.
                    for (Region region : mIBeaconManager.getRangedRegions()) {
                        mIBeaconManager.stopRangingBeaconsInRegion(region);
                    }
                    for (BeaconUUID beaconUUID : mAccountManager.getProximityUUIDList()) {
                        Region eventRegion = new Region(beaconUUID.identifier, beaconUUID.identifier, null, null);
                        mIBeaconManager.startRangingBeaconsInRegion(eventRegion);
                    }
                } catch (Exception e) {
                    Log.e("SDKFlow", "Exception " + e.getMessage() + " in registerProximityUUDIDs", e);
                }
            }
        }
    }

    /**
     * Stops every ranged region and removes the listener, but leaves the scanner bound and the
     * stored stop-scan state unchanged. It is used by STOP_SCAN and by Bluetooth turning off.
     */
    public void unregisterProximityUUIDs() {
        Log.i("SDKFlow", "Unregister scanner from the following UUIDs list with size : " + mIBeaconManager.getRangedRegions().size());
        for (Region region : mIBeaconManager.getRangedRegions()) {
            mIBeaconManager.stopRangingBeaconsInRegion(region);
        }
        mIBeaconManager.removeRangeListener(this);
    }

    /**
     * Handed to RegionsMonitor in serviceSetup. Region exits send visit analytics, region entries
     * are only logged, and tag entries and exits become content triggers.
     */
    private RegionsListener regionsListener = new RegionsListener() {
        @Override
        public void onExitRegion(Region region) {
            Log.i("BeaconActivity", "Exit region " + region.getUniqueId());
            mAnalyticsManager.sendVisitData(region);
        }

        @Override
        public void onEnterRegion(Region region) {
            Log.i("BeaconActivity", "Enter region " + region.getUniqueId());
        }

        @Override
        public void onEnterTag(Integer tagId) {
            mContentManager.entryTriggerForTag(tagId);
        }

        @Override
        public void onExitTag(Integer tagId) {
            mContentManager.exitTriggerForTag(tagId);
        }
    };

    public void onError(int errorCode, Exception ex) {
    }

    /**
     * Each callback updates the BLE health counters and the region monitor; a null list is
     * ignored. For beacons that belong to the account, it creates or refreshes their map entries,
     * feeds content, analytics and sync, and may broadcast the raw list. The sweep runs last. One
     * try block covers everything, so an exception skips the remaining beacons and the sweep for
     * that callback.
     */
    @Override
    public void onBeaconsRangedInRegion(List<Beacon> beacons, Region region) {
        if (beacons != null) {
            try {
                // Consecutive empty scans accumulate in the health object, and any non-empty scan
                // resets that count.
                if (beacons.size() == 0) {
                    mBleStackHealth.incrementEmptyScanCounter();
                } else {
                    mBleStackHealth.resetEmptyScanCounter();
                }
                // Written on every callback. The retrieval flags appear only in the long form
                // because they sit inside the ternary. For example, 12 beacons print "more than 10
                // beacons" with both flags, while 3 beacons print the list only.
                Log.i("BeaconActivity", "No of beacons found in region " + region.getProximityUuid() + " is " + beacons.size() + " -> " + (beacons.size() < LOG_ACTIVITY_TRESHOLD ? beacons.toString() : " more than " + LOG_ACTIVITY_TRESHOLD + " beacons " + " | Flag Beacon retrieval is " + isBeaconsRetrievalEnabled() + " | Flag Coupon retrieval is " + isCouponsRetrievalEnabled()));
                logBeaconActivity(beacons, region);
                // Empty lists reach the region monitor too, not only non-empty ones.
                mRegionsMonitor.updateRegionActivity(region, beacons);

                long now = new Date().getTime();
                if (beacons.size() > 0) {
                    mAnalyticsManager.updateBeaconsTimingsForRegion(region, beacons);
                    // Collects clones of beacons that are due a content request; below, only
                    // whether it is empty is read.
                    List<IBeacon> requestBeacons = new ArrayList<>();
                    // Only beacons the account manager keeps from the ranged list are tracked, and
                    // the location manager sees that filtered list.
                    ArrayList<Beacon> myBeacons = mAccountManager.beaconsFromMyAccount(beacons);
                    mLocationManager.onBeaconsFound(myBeacons, region);
                    Log.d("ContentReq", "No of beacons from my account is " + myBeacons.size());
                    for (Beacon beacon : myBeacons) {
                        // Beacons that are not IBeacon instances are skipped and never enter the
                        // map.
                        if (beacon instanceof IBeacon) {
                            IBeacon iBeacon = (IBeacon) beacon;
                            String beaconId = String.valueOf(iBeacon.getMajor()) + "/" + String.valueOf(iBeacon.getMinor()) + "/" + iBeacon.getProximityUuid().toLowerCase();
                            if (getBeaconMap().get(beaconId) == null) {
                                Log.v("BeaconActivity", "New beacon found " + iBeacon.getMajor() + "/" + iBeacon.getMinor());
                                IBeaconInfo beaconInfo = new IBeaconInfo();

                                beaconInfo.setRegion(region);
                                // Setting the request time to now makes the repeat delay for this
                                // beacon count from its first sighting.
                                beaconInfo.setLastContentRequestedTime(now);
                                beaconInfo.setLastSeenTime(now);
                                // A reading with the invalid RSSI marker leaves the proximity
                                // unset and counts toward the invalid-RSSI health event instead.
                                if (beacon.getRssi() != IBeaconUtils.LOLLIPOP_INVALID_RSSI) {
                                    beaconInfo.getProximity().setProximity(beacon.getProximity());
                                }
                                beaconInfo.setBeacon(iBeacon);

                                getBeaconMap().put(beaconId, beaconInfo);

                                // A first sighting always queues a content request, whatever the
                                // beacon's delay.
                                requestBeacons.add((IBeacon) iBeacon.clone());
                                if (beacon.getRssi() != IBeaconUtils.LOLLIPOP_INVALID_RSSI) {
                                    // For a new beacon with valid RSSI this call is made whatever
                                    // the coupons flag says, unlike the known-beacon path.
                                    mContentManager.onBeaconChangedProximity(beaconInfo);
                                } else {
                                    mBleStackHealth.incrementInvalidRssiBeaconCounter();
                                }
                                // Check flag before checking it !!!
                                if (isCouponsRetrievalEnabled()) mContentManager.onBeaconDetected(beaconInfo);

                                mAccountManager.updateBeaconModel(beaconInfo);
                                if (beaconInfo.isSyncRequired()) {
                                    mAccountManager.addBeaconForSync(beaconInfo);
                                }
                            } else {
                                // A known beacon's info keeps its timing and proximity history,
                                // but its beacon object and region are replaced by the latest
                                // sighting. An info whose id is still -1 is passed to
                                // updateBeaconModel again on each sighting.
                                IBeaconInfo beaconInfo = getBeaconMap().get(beaconId);
                                beaconInfo.setBeacon(iBeacon);
                                beaconInfo.setRegion(region);
                                beaconInfo.setLastSeenTime(now);
                                if (beaconInfo.getId() == -1) mAccountManager.updateBeaconModel(beaconInfo);

                                if (beacon.getRssi() != IBeaconUtils.LOLLIPOP_INVALID_RSSI) {
                                    beaconInfo.getProximity().setProximity(beacon.getProximity());
                                } else {
                                    mBleStackHealth.incrementInvalidRssiBeaconCounter();
                                }

                                // Request content again once the beacon's delay has passed
                                if ((now - beaconInfo.getLastContentRequestedTime()) >= (beaconInfo.getDelay() * 1000)) {
                                    requestBeacons.add((IBeacon) iBeacon.clone());
                                    beaconInfo.setLastContentRequestedTime(now);
                                    if (beaconInfo.isSyncRequired()) mAccountManager.addBeaconForSync(beaconInfo);
                                }

                                // Send real time data for beacon(Will send only if it's proper)
                                // and update proximity.
                                if (beaconInfo.getProximity().getLastProximity() != beaconInfo.getProximity().getCurrentProximity()) {
                                    // Check flag before checking it
                                    if (isCouponsRetrievalEnabled())
                                        mContentManager.onBeaconChangedProximity(beaconInfo);
                                    // Checked only on a proximity change, because isBeaconRealtime
                                    // opens the tag database on each call.
                                    if (isBeaconRealtime(beaconInfo)) {
                                        mAnalyticsManager.sendRealTimeDataForBeacon(iBeacon, region);
                                    }
                                }

                                // Check flag before checking it
                                if (isCouponsRetrievalEnabled()) mContentManager.onBeaconDetected(beaconInfo);

                                // Config beacon and add it to pending config queue if needed
                                if (beaconInfo.isHaveNewConfig()) {
                                    mAccountManager.addBeaconForConfig(beaconInfo);
                                }
                            }
                        }
                    }

                    // A tag-library or account refresh is requested only when at least one beacon
                    // was due a content request during this callback.
                    if (isCouponsRetrievalEnabled() && requestBeacons.size() > 0)
                        mAccountManager.checkAccountData();

                    // The broadcast uses the action package name + ".content" and carries every
                    // ranged beacon, not only account beacons. The cast needs the incoming list to
                    // be an ArrayList; otherwise the exception is caught below and logged.
                    if (isBeaconsRetrievalEnabled()) {
                        Intent intent = new Intent(getPackageName() + ".content");
                        intent.putExtra("tags_type", "beacon_type");
                        List<Beacon> list = beacons;
                        intent.putParcelableArrayListExtra("extra_ibeacons", (ArrayList<Beacon>) list);
                        sendBroadcast(intent);
                    }
                }

                // Runs after every non-null callback, including empty scans, but sweeps at most
                // once per 30 s.
                cleanUpBeaconsMap();
            } catch (Exception e) {
                Log.e("Exception", "Exception in onBeaconsRangedInRegion ", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The throttled log window starts at construction, so nothing is written through
     * logBeaconActivity during the first 30 s.
     */
    private Date beaconActivityLogDate = new Date();
    private int logActivityIndex = 0;
    /**
     * Once 30 s have passed since the window start, every callback logs and increments the index.
     * On the 11th such log the index exceeds 10, so the window restarts at that moment and the
     * index returns to 0. The result is bursts of 11 lines separated by 30 s of silence.
     */
    private void logBeaconActivity(List<Beacon> beacons, Region region) {
        Date nowDate = new Date();
        Date eligibleDate = new Date(beaconActivityLogDate.getTime() + BEACON_ACTIVITY_LOG_INTERVAL * 1000);

        if (nowDate.compareTo(eligibleDate) > 0) {
            Log.i("BeaconActivity", "No of beacons found in region " + region.getProximityUuid() + " is " + beacons.size() + " -> " + (beacons.size() < LOG_ACTIVITY_TRESHOLD ? beacons.toString() : " more than " + LOG_ACTIVITY_TRESHOLD + " beacons " + " | Flag Beacon retrieval is " + isBeaconsRetrievalEnabled() + " | Flag Coupon retrieval is " + isCouponsRetrievalEnabled()));
            logActivityIndex++;
            if (logActivityIndex > LOG_ACTIVITY_TRESHOLD) {
                beaconActivityLogDate = nowDate;
                logActivityIndex = 0;
            }
        }
    }

    /**
     * Content is reset before the forced account data fetch; PIN_LOG_OUT uses it after logging
     * out.
     */
    public void clearCache() {
        mAccountManager.reInitializeContent();
        mAccountManager.getAccountData(true);
    }

    /**
     * Opens the "library.realm" file with the library module; deleteRealmIfMigrationNeeded makes
     * Realm delete the file instead of migrating when the schema differs. It returns true at the
     * first tag whose type is REALTIME_TAG. Null tag ids or no matching tag give false. The
     * finally block closes the instance on both paths.
     */
    public boolean isBeaconRealtime(IBeaconInfo beaconInfo) {
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder(this)
                .name("library.realm")
                .setModules(new RLibraryModule())
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm realm = Realm.getInstance(realmConfiguration);
        try {
            if (beaconInfo.getTagIds() != null) {
                for (int tagId : beaconInfo.getTagIds()) {
                    RTag rTag = realm.where(RTag.class).equalTo("id", tagId).findFirst();
                    // A tag id missing from the tag library is skipped.
                    if (rTag != null && rTag.getTypeId() == Utilities.REALTIME_TAG) return true;
                }
            }
        } finally {
            realm.close();
        }
        return false;
    }

    /**
     * Returning null refuses binding, so start intents are the only way in.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The comparison is strict: exactly 30000 ms elapsed does not sweep yet.
     */
    private void cleanUpBeaconsMap() {
        long now = new Date().getTime();
        if ((now - lastBeaconsCheck) > BEACONS_CHECK_INTERVAL * 1000) {
            checkForUnseenBeacons();
            lastBeaconsCheck = now;
        }
    }

    /**
     * Removal goes through the iterator, which lets entries be deleted while iterating the
     * HashMap. The content manager hears about each beacon before its entry goes. For example, a
     * last sighting 12000 ms ago is evicted, while one exactly 10000 ms ago stays. Entries whose
     * beacon is null are never evicted.
     */
    public void checkForUnseenBeacons() {
        Iterator it = getBeaconMap().entrySet().iterator();
        long now = new Date().getTime();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            IBeaconInfo beaconInfo = (IBeaconInfo) pair.getValue();
            if (beaconInfo.getBeacon() != null && (now - beaconInfo.getLastSeenTime()) > BEACON_UNSEEN_PERIOD * 1000) {
                mContentManager.onBeaconUnseen(beaconInfo);
                it.remove();
            }
        }
    }

    /**
     * Reads persistence on every call, so a changed flag applies at once.
     */
    private boolean isBeaconsRetrievalEnabled() {
        return mSyviBexPersistance.loadBeaconsFlag();
    }

    private boolean isCouponsRetrievalEnabled() {
        return mSyviBexPersistance.loadCouponsFlag();
    }

    /**
     * Returns the live map itself. The command handlers search it for nearby or buzzable beacons.
     */
    public Map<String, IBeaconInfo> getBeaconMap() {
        return mBeaconMap;
    }

    /**
     * Only this accessor pair reads or writes it; nothing else in the service changes it.
     */
    private boolean isReceiverRegistered = false;

    public boolean isBeaconReceiverRegistered() {
        return isReceiverRegistered;
    }

    public void setBeaconReceiver(boolean isRegistered) {
        isReceiverRegistered = isRegistered;
    }

    public BroadcastReceiver getBeaconReceiver() {
        return receiver;
    }

    /**
     * Replaces the receiver that getBeaconReceiver returns from then on.
     */
    public void setReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Feeds beacon broadcasts into the same handler as scanner callbacks; broadcasts without a
     * beacon list are dropped. A missing region makes the handler throw on its first log line, and
     * that exception is caught there, so none of the beacons are processed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("BeaconActivity", "Beacons received in SDK in BroadcastReceiver");
            ArrayList<Beacon> beaconList = intent.getParcelableArrayListExtra("extra_ibeacons");
            Region region = intent.getParcelableExtra("extra_region");
            if (beaconList != null) {
                onBeaconsRangedInRegion(beaconList, region);
            }
        }
    };

    /**
     * Stored location data is sent first, then the flag is set, and every reconnect forces the
     * full initialize, including the metrics flush.
     */
    @Override
    public void onNetworkConnected() {
        Log.i("SDKFlow", "Network connected.");
        mLocationManager.sendStoredLocationInformation();
        isNetworkConnected = true;
        initialize(true);
    }

    /**
     * Only clears the flag; scanning and managers are left as they are.
     */
    @Override
    public void onNetworkDisconnected() {
        Log.w("SDKFlow", "Network disconnected.");
        isNetworkConnected = false;
    }

    /**
     * Each threshold event reported by the health object is handed back to the same object's
     * matching trigger method.
     */
    @Override
    public void onBleStackEvent(int event) {
        // Other values are ignored.
        switch (event) {
            case BleStackHealth.BLE_EVENT_EMPTY_SCANS:
                Log.e("SDKFlow", "Many empty scans occured in a short time. Possible due to a bluetooth stack crash. Event triggered.");
                mBleStackHealth.triggerEmptyScansEvent();
                break;
            case BleStackHealth.BLE_EVENT_INVALID_RSSI:
                Log.e("SDKFlow", "Many beacons with invalid rssi received in a short time. Event triggered.");
                mBleStackHealth.triggerInvalidRssiEvent();
                break;
            default:
                break;
        }
    }

    /**
     * Turning off stops ranging without touching the stored stop-scan state, so ranging can resume
     * when Bluetooth comes back. Turning on does nothing while stop-scan is stored. Otherwise a
     * connected network gets a forced initialize, while without network the scanner restarts with
     * the account's current UUID list.
     */
    @Override
    public void onBluetoothStateChanged(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                Log.i("SDKFlow", "Bluetooth state changed to OFF");
                unregisterProximityUUIDs();
                break;
            case BluetoothAdapter.STATE_ON:
                Log.i("SDKFlow", "Bluetooth state changed to ON");
                if (!mSyviBexPersistance.loadBeaconsRcvState()) {
                    if (isNetworkConnected()) {
                        boolean FORCE_INIT = true;
                        Log.i("SDKFlow", "Re-initialize sdk. Network + Bluetooth ON");
                        initialize(FORCE_INIT);
                    } else {
                        boolean REBIND_SCANNER = false;
                        Log.i("SDKFlow", "Start scanner. Bluetooth ON. Network OFF");
                        registerProximityUUDIDs(REBIND_SCANNER);
                    }
                } else {
                    Log.i("SDKFlow", "Stop scan is activated !");
                }
                break;
            default:
                break;
        }
    }

    public boolean isNetworkConnected() {
        return isNetworkConnected;
    }

    /**
     * Null until serviceSetup assigns it, and serviceSetup itself checks for null through this
     * getter.
     */
    public BleManager getBleManager() {
        return mBleManager;
    }
}
