package com.welbezo.service.account;

import android.content.Intent;

import com.welbezo.WelbeZoManager;
import com.welbezo.db.model.RBeacon;
import com.welbezo.db.model.RCMSLocation;
import com.welbezo.db.model.RCampaign;
import com.welbezo.db.model.RCoupon;
import com.welbezo.db.model.RTag;
import com.welbezo.db.model.RTimeframe;
import com.welbezo.db.model.RTrigger;
import com.welbezo.db.model.RUUID;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.rest.AccountApiManager;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.rest.model.Campaign;
import com.welbezo.rest.model.Coupon;
import com.welbezo.rest.model.Location;
import com.welbezo.rest.model.WelbeZo;
import com.welbezo.rest.model.Timeframe;
import com.welbezo.rest.model.Trigger;
import com.welbezo.rest.model.response.UserMetricsResponse;
import com.welbezo.service.SyviBex;
import com.welbezo.service.analytics.AnalyticsManager;
import com.welbezo.service.bluetooth.BleManager;
import com.welbezo.service.content.ContentManager;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.RegionActivity;
import com.welbezo.service.model.Tag;
import com.welbezo.service.model.beacon.IBeaconInfo;
import com.welbezo.service.model.web.AccountResponse;
import com.welbezo.service.model.web.BeaconUUID;
import com.welbezo.service.model.web.BluemixApp;
import com.welbezo.service.model.web.DeviceTokenResponse;
import com.welbezo.service.monitoring.RegionsMonitor;
import com.welbezo.utilities.Utilities;
import com.syvibex.Beacon;
import com.syvibex.Eddystone;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Account data that comes from the CMS.
 */
public class AccountManager {

    // instance of the singleton pattern
    private static AccountManager sInstance;

    private boolean rebindScanner = false;

    private boolean isAccountRequestInProgress = false;

    // set by the setup methods when a received change could not be stored, so that the etag is
    // not kept and the changes are delivered again by the next account request
    private boolean isAccountSetupFailed = false;

    // variable that marks if we should broadcast tags or not after getting them from the database
    private boolean requestTags = false;

    private RegionsMonitor mRegionsMonitor;

    private SyviBex mOnyxService;

    private WelbeZoManager mWelbeZoManager;

    private WelbeZoApiManager mWelbeZoApiManager;

    private AccountApiManager mAccountApiManager;

    private ContentManager mContentManager;

    private BleManager mBleManager;

    private BeaconConfigurator mBeaconConfigurator;

    private RealmConfiguration realmConfiguration;

    private Realm realm;

    private AnalyticsManager mAnalyticsManager;

    /**
     * Constructor for Accounts service
     */
    private AccountManager(RegionsMonitor regionsMonitor, SyviBex onyxService, WelbeZoManager welbeZoManager,
                           WelbeZoApiManager apiManager, ContentManager contentManager, BleManager bleManager) {
        this.mRegionsMonitor = regionsMonitor;
        this.mOnyxService = onyxService;
        this.mWelbeZoManager = welbeZoManager;
        this.mWelbeZoApiManager = apiManager;
        // apiManager must be non-null; the account API client is taken from it here.
        this.mAccountApiManager = mWelbeZoApiManager.getAccountApiManager();
        this.mContentManager = contentManager;
        this.mBleManager = bleManager;
        this.mBeaconConfigurator = new BeaconConfigurator(apiManager, onyxService, bleManager);

        // first initalization of the schema
        realmConfiguration = new RealmConfiguration.Builder(onyxService).name("library.realm")
                .setModules(new RLibraryModule())
                .deleteRealmIfMigrationNeeded().build();

        realm = Realm.getInstance(realmConfiguration);

        Log.i("SDKFlow", "Account Manager initialized");
    }

    /**
     * Get the singleton instance
     *
     * @param regionsMonitor  The regions monitor dependency
     * @param onyxService     The Onyx service dependency
     * @param welbeZoManager The WelbeZoManager dependency
     * @param apiManager      The Onyx API manager dependency
     * @param contentManager  The Onyx CMS content manager dependency
     * @param bleManager      The BLE manager dependency
     * @return Instance of this service
     */
    public static AccountManager getInstance(RegionsMonitor regionsMonitor, SyviBex onyxService,
                                             WelbeZoManager welbeZoManager, WelbeZoApiManager apiManager,
                                             ContentManager contentManager, BleManager bleManager) {
        // Only the first call builds the instance. The dependencies passed to later calls are
        // ignored.
        if (sInstance == null) {
            sInstance = new AccountManager(regionsMonitor, onyxService, welbeZoManager,
                    apiManager, contentManager, bleManager);
        }
        return sInstance;
    }


    // ====================================================================
    // Lifecycle
    // ====================================================================

    /**
     * This method will be called from the service and will retrieve data that is quickly accessed
     * from the database (no server request) such as UUIDs
     */
    public void initialize() {
        try {
            Log.i("SDKFlow", "Account Manager -> quick data setup");
            // The scanner is fed the UUIDs already stored, with no server request, so scanning can
            // start before the first account sync finishes.
            registerUuidsForScanner(getProximityUUIDList());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
        }
    }

    /**
     * Stores the UUIDs received from the CMS and registers them for scanning.
     *
     * @param uuids List of beacon UUIDs
     */
    private void setupUuids(ArrayList<BeaconUUID> uuids) {
        try {
            if (uuids != null) {

                // Each method fetches the Realm again instead of reusing the field, and closes it
                // when done. A Realm instance can only be used on the thread that opened it, and
                // these methods can run from network callbacks as well as from the service.
                realm = Realm.getInstance(realmConfiguration);

                realm.beginTransaction();

                try {

                    ArrayList<RUUID> uuidsForUpdateOrCreate = new ArrayList<>();
                    for (BeaconUUID beaconUUID : uuids) {
                        // Only "created" and "updated" are upserted and only "deleted" is removed;
                        // any other state is ignored. A null state throws inside the transaction,
                        // the catch logs it, and the commit still keeps whatever was applied
                        // before the failure.
                        if (beaconUUID.state.equals("created") || beaconUUID.state.equals("updated")) {
                            uuidsForUpdateOrCreate.add(new RUUID(beaconUUID));
                        } else if (beaconUUID.state.equals("deleted")) {
                            // delete this uuid from db
                            RealmResults<RUUID> beaconToDeleteResult = realm.where(RUUID.class)
                                    .equalTo("id", beaconUUID.id)
                                    .findAll();
                            // need to delete uuid
                            if (beaconToDeleteResult.size() > 0)
                                beaconToDeleteResult.remove(0);
                        }
                    }
                    realm.copyToRealmOrUpdate(uuidsForUpdateOrCreate);
                } catch (Exception ex) {
                    isAccountSetupFailed = true;
                    ex.printStackTrace();
                    Log.e("Exception", ex.getMessage(), ex);
                }
                // The commit sits outside the inner try, so a failure in the loop still closes the
                // transaction.
                realm.commitTransaction();
                realm.close();

                // The UUIDs are read back from the database rather than taken from the received
                // list. This way the scanner is given every stored UUID, not just the changed
                // ones.
                ArrayList<BeaconUUID> rangeUuids = getProximityUUIDList();

                registerUuidsForScanner(rangeUuids);
            } else {
                Log.w("SDKFlow", "Uuids not setup");
            }
        } catch (Exception ex) {
            isAccountSetupFailed = true;
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
        }
    }

    /**
     * Stores the campaigns received from the CMS.
     *
     * @param campaigns List of WelbeZo campaigns
     */
    private void setupCampaigns(ArrayList<Campaign> campaigns) {
        try {
            Log.d("CampaignsSetup", "Received the following campaigns from CMS " + campaigns);
            if (campaigns != null) {

                realm = Realm.getInstance(realmConfiguration);

                ArrayList<RCampaign> campaignsForUpdateOrCreate = new ArrayList<>();
                for (Campaign campaign : campaigns) {
                    if (campaign.state.equals("created") || campaign.state.equals("updated")) {
                        campaignsForUpdateOrCreate.add(new RCampaign(campaign));
                    } else if (campaign.state.equals("deleted")) {
                        // Each deletion is committed in its own transaction. The created and
                        // updated campaigns are then written together in one transaction below.
                        realm.beginTransaction();
                        try {
                            // delete this campaign from db
                            RCampaign campaignToDelete = realm.where(RCampaign.class)
                                    .equalTo("id", campaign.id)
                                    .findFirst();
                            // need to delete campaign
                            if (campaignToDelete != null)
                                campaignToDelete.removeFromRealm();
                        } catch (Exception ex) {
                            isAccountSetupFailed = true;
                            Log.e("SDKFlow", "Delete campaign transaction failed", ex);
                        }
                        realm.commitTransaction();
                    }
                }

                realm.beginTransaction();
                try {
                    realm.copyToRealmOrUpdate(campaignsForUpdateOrCreate);
                } catch (Exception ex) {
                    isAccountSetupFailed = true;
                    ex.printStackTrace();
                    Log.e("SDKFlow", "Update/create campaign transaction failed", ex);
                }
                realm.commitTransaction();
                realm.close();

                // The full received list is passed on, including entries whose state is "deleted".
                mContentManager.updateCampaigns(campaigns);


            } else {
                Log.w("SDKFlow", "No campaign data received from CMS");
            }
        } catch (Exception ex) {
            isAccountSetupFailed = true;
            Log.e("SDKFlow", "Setup campaigns failed", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Stores the content received from the CMS.
     *
     * @param contents List of WelbeZo content
     */
    private void setupContents(ArrayList<Coupon> contents) {
        try {
            Log.d("ContentSetup", "Content received from CMS is " + contents);
            if (contents != null) {

                realm = Realm.getInstance(realmConfiguration);

                ArrayList<RCoupon> couponsToUpdateOrCreate = new ArrayList<>();
                for (Coupon coupon : contents) {
                    if (coupon.state.equals("created") || coupon.state.equals("updated")) {
                        couponsToUpdateOrCreate.add(new RCoupon(coupon));
                    } else if (coupon.state.equals("deleted")) {
                        realm.beginTransaction();
                        try {
                            // delete this coupon from db
                            RCoupon couponToDelete = realm.where(RCoupon.class)
                                    .equalTo("id", Long.valueOf(coupon.couponId))
                                    .findFirst();
                            // need to delete coupon
                            if (couponToDelete != null)
                                couponToDelete.removeFromRealm();
                        } catch (Exception ex) {
                            isAccountSetupFailed = true;
                            Log.e("SDKFlow", "Delete content transaction failed", ex);
                        }
                        realm.commitTransaction();
                    }
                    // This runs once for every received item and writes the list gathered so far,
                    // so the last pass writes all of them. With an empty input list, no
                    // transaction is opened at all.
                    realm.beginTransaction();
                    try {
                        realm.copyToRealmOrUpdate(couponsToUpdateOrCreate);
                    } catch (Exception ex) {
                        isAccountSetupFailed = true;
                        Log.e("SDKFlow", "Update/create transaction failed", ex);
                    }
                    realm.commitTransaction();
                }
                realm.close();
            } else {
                Log.w("SDKFlow", "No content data received from the CMS");
            }
        } catch (Exception ex) {
            isAccountSetupFailed = true;
            Log.e("SDKFlow", "Setup contents failed", ex);
        }
    }

    /**
     * Stores the triggers received from the CMS.
     *
     * @param triggers List of WelbeZo triggers
     */
    private void setupTriggers(ArrayList<Trigger> triggers) {
        try {
            Log.d("TriggerSetup", "Triggers received from CMS are " + triggers);
            if (triggers != null) {

                realm = Realm.getInstance(realmConfiguration);

                ArrayList<RTrigger> triggersToUpdateOrCreate = new ArrayList<>();
                for (Trigger trigger : triggers) {
                    if (trigger.state.equals("created") || trigger.state.equals("updated")) {
                        triggersToUpdateOrCreate.add(new RTrigger(trigger));
                    } else if (trigger.state.equals("deleted")) {
                        realm.beginTransaction();
                        try {
                            // delete this trigger from db
                            RTrigger triggerToDelete = realm.where(RTrigger.class)
                                    .equalTo("id", trigger.getId())
                                    .findFirst();
                            // need to delete trigger
                            if (triggerToDelete != null)
                                triggerToDelete.removeFromRealm();
                        } catch (Exception ex) {
                            isAccountSetupFailed = true;
                            Log.e("SDKFlow", "Delete trigger transaction failed", ex);
                        }
                        realm.commitTransaction();
                    }
                    // As with contents, this runs once per received trigger and rewrites the
                    // accumulated list each time.
                    realm.beginTransaction();
                    try {
                        realm.copyToRealmOrUpdate(triggersToUpdateOrCreate);
                    } catch (Exception ex) {
                        isAccountSetupFailed = true;
                        Log.e("SDKFlow", "Update/create triggers transaction failed");
                    }
                    realm.commitTransaction();
                }
                realm.close();
            } else {
                Log.w("SDKFlow", "No trigger data received from CMS");
            }
        } catch (Exception ex) {
            isAccountSetupFailed = true;
            Log.e("SDKFlow", "Setup triggers failed", ex);
            ex.printStackTrace();
        }
    }

    public void registerUuidsForScanner(ArrayList<BeaconUUID> beaconUUIDs) {

        try {
            if (beaconUUIDs != null) {
                ArrayList<RegionActivity> regionActivityList = new ArrayList<>();
                for (BeaconUUID uuid : beaconUUIDs) {
                    // The UUID identifier is used for both of the first two Region arguments. One
                    // region is registered per stored UUID.
                    regionActivityList.add(new RegionActivity(new Region(uuid.identifier, uuid.identifier, null, null)));
                }
                mRegionsMonitor.registerRegions(regionActivityList);

                // registering proximity UDIDs for register
                mOnyxService.registerProximityUUDIDs(isRebindScanner());

                // if active unregister now because we will search again for matches on register uuid

                if (mOnyxService.isBeaconReceiverRegistered()) {
                    // The flag is cleared before unregistering so that isBeaconReceiverRegistered
                    // reports false from here on.
                    mOnyxService.setBeaconReceiver(false);
                    mOnyxService.unregisterReceiver(mOnyxService.getBeaconReceiver());
                }
            } else {
                // A null list registers no regions and leaves the receiver as it is.
                Log.e("SDKFlow", "Uuids not registered");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
        }
    }

    /**
     * Stores the tags received from the CMS.
     * Send to view when the tags from the CMS have been changed
     *
     * @param tags List of WelbeZo tags
     */
    private void setupTags(ArrayList<Tag> tags) {
        try {
            realm = Realm.getInstance(realmConfiguration);
            if (tags != null) {

                realm.beginTransaction();
                try {
                    for (Tag tag : tags) {
                        if (tag.state.equals("created") || tag.state.equals("updated")) {
                            RTag rTag = new RTag(tag);
                            realm.copyToRealmOrUpdate(rTag);
                        } else if (tag.state.equals("deleted")) {
                            // delete this tag from db
                            RealmResults<RTag> tagToDelete = realm.where(RTag.class)
                                    .equalTo("id", tag.id)
                                    .findAll();
                            // need to delete tag
                            if (tagToDelete.size() > 0)
                                tagToDelete.remove(0);
                        }
                    }
                    // The commit is inside the try, so it only runs when every tag was applied
                    // without throwing; otherwise the catch cancels the transaction.
                    realm.commitTransaction();
                } catch (Exception ex) {
                    isAccountSetupFailed = true;
                    realm.cancelTransaction();
                    Log.e("Exception", ex.getMessage(), ex);
                }
            }

            // send to app that tags have been changed
            RealmResults<RTag> allRealmTags = realm.where(RTag.class).findAll();
            ArrayList<Tag> allTags = convertRealmTags(allRealmTags);
            realm.close();

            // requestTags is set only by retrieveTags when the database had no tags; that deferred
            // request is answered once, so later account syncs do not broadcast the tags again.
            if (requestTags) {
                sendTags(allTags);
                requestTags = false;
            }
        } catch (Exception ex) {
            isAccountSetupFailed = true;
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
        }
    }

    public void retrieveTags() {
        try {
            ArrayList<Tag> tags = getTagsList();
            // An empty database defers the broadcast until the next setupTags run. If getTagsList
            // returned null, the exception is caught and logged and nothing is sent.
            if (tags.size() > 0) {
                sendTags(tags);
            } else {
                requestTags = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
        }
    }


    /**
     * Stores the beacons received from the CMS.
     *
     * @param beacons List of WelbeZo beacons
     */
    private void setupBeacons(ArrayList<WelbeZo> beacons) {
        if (beacons != null) {
            try {
                realm = Realm.getInstance(realmConfiguration);
                // One transaction covers every deletion and the bulk upsert of beacons.
                realm.beginTransaction();
                ArrayList<RBeacon> rBeaconsToUpdateOrCreate = new ArrayList<>();
                ArrayList<WelbeZo> beaconsToUpdateOrCreate = new ArrayList<>();
                ArrayList<WelbeZo> addToBleManager = new ArrayList<>();
                try {

                    Map<String, IBeaconInfo> beaconMap = mOnyxService.getBeaconMap();

                    for (WelbeZo beacon : beacons) {
                        // Created and updated beacons go to three places: the database, the
                        // analytics list, and the in-memory beacon map.
                        if (beacon.state.equals("created") || beacon.state.equals("updated")) {
                            rBeaconsToUpdateOrCreate.add(new RBeacon(beacon));
                            // update same for analytics
                            beaconsToUpdateOrCreate.add(beacon);

                            // now update UI model based on created or updated CMS model
                            updateBeaconModel(beacon);
                        } else if (beacon.state.equals("deleted")) {
                            // delete this beacon from db
                            RealmResults<RBeacon> beaconToDeleteResult = realm.where(RBeacon.class)
                                    .equalTo("id", beacon.id)
                                    .findAll();
                            // need to delete beacon
                            if (beaconToDeleteResult.size() > 0)
                                beaconToDeleteResult.remove(0);
                        }
                    }
                    realm.copyToRealmOrUpdate(rBeaconsToUpdateOrCreate);


                } catch (Exception ex) {
                    isAccountSetupFailed = true;
                    Log.e("Exception", ex.getMessage(), ex);
                }
                // The commit runs even when the loop threw. Rows deleted or upserted before the
                // failure are kept, and the bulk upsert is skipped.
                realm.commitTransaction();
                realm.close();

                for (WelbeZo beacon : beaconsToUpdateOrCreate) {
                    // mAnalyticsManager must be set through setAnalyticsManager before beacons
                    // arrive. Otherwise this call throws after the commit above, the outer catch
                    // logs it, and analytics timings for the remaining beacons are skipped.
                    mAnalyticsManager.setTagsForBeaconTimings(beacon.major, beacon.minor, beacon.tagIds, beacon.uuid);
                }


            } catch (Exception ex) {
                isAccountSetupFailed = true;
                ex.printStackTrace();

                Log.e("Exception", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Stores the locations received from the CMS.
     *
     * @param locations List of Onyx locations
     */
    private void setupLocations(ArrayList<Location> locations) {

        if (locations != null) {
            try {
                realm = Realm.getInstance(realmConfiguration);
                // Deletions and the bulk upsert of locations share one transaction. It is
                // committed even when the loop threw.
                realm.beginTransaction();
                ArrayList<RCMSLocation> rLocationsToCreateOrUpdate = new ArrayList<>();
                try {
                    for (Location location : locations) {
                        if (location.state.equals("created") || location.state.equals("updated")) {
                            rLocationsToCreateOrUpdate.add(new RCMSLocation(location));
                        } else if (location.state.equals("deleted")) {
                            // delete this location from db
                            RCMSLocation rLocation = realm.where(RCMSLocation.class)
                                    .equalTo("id", location.id)
                                    .findFirst();
                            // need to delete location
                            if (rLocation != null)
                                rLocation.removeFromRealm();
                        }
                    }
                    realm.copyToRealmOrUpdate(rLocationsToCreateOrUpdate);


                } catch (Exception ex) {
                    isAccountSetupFailed = true;
                    Log.e("Exception", ex.getMessage(), ex);
                }
                realm.commitTransaction();
                realm.close();
            } catch (Exception ex) {
                isAccountSetupFailed = true;
                ex.printStackTrace();
                Log.e("Exception", ex.getMessage(), ex);
            }
        }

    }

    public void setupTimeframes(ArrayList<Timeframe> timeframes) {
        if (timeframes != null) {
            try {
                realm = Realm.getInstance(realmConfiguration);

                ArrayList<RTimeframe> timefreamesToUpdateOrCreate = new ArrayList<>();
                // Deleted timeframes are removed and created or updated ones upserted in one
                // transaction, which is committed even when the loop threw.
                realm.beginTransaction();
                try {
                    for (Timeframe tf : timeframes) {
                        if (tf.state.equals("created") || tf.state.equals("updated")) {
                            timefreamesToUpdateOrCreate.add(new RTimeframe(tf));
                        } else if (tf.state.equals("deleted")) {
                            // delete this timeframe from db
                            RTimeframe rTimeframe = realm.where(RTimeframe.class)
                                    .equalTo("id", tf.id)
                                    .findFirst();
                            // need to delete timeframe
                            if (rTimeframe != null)
                                rTimeframe.removeFromRealm();
                        }
                    }
                    realm.copyToRealmOrUpdate(timefreamesToUpdateOrCreate);
                } catch (Exception ex) {
                    isAccountSetupFailed = true;
                    Log.e("Exception", ex.getMessage(), ex);
                }
                realm.commitTransaction();
                realm.close();
            } catch (Exception ex) {
                isAccountSetupFailed = true;
                ex.printStackTrace();

                Log.e("Exception", ex.getMessage(), ex);
            }
        }
    }


    public void updateBeaconModel(IBeaconInfo beaconInfo) {
        realm = Realm.getInstance(realmConfiguration);

         // This looks up the stored beacon by major, minor and lowercased UUID. The stored uuid
         // must be lowercase for a match. getBeacon() must not return null.
         RBeacon rBeacon = realm.where(RBeacon.class)
                 .equalTo("major", beaconInfo.getBeacon().getMajor())
                 .equalTo("minor", beaconInfo.getBeacon().getMinor())
                 .equalTo("uuid", beaconInfo.getBeacon().getProximityUuid().toLowerCase())
                .findFirst();

        // With no stored match, beaconInfo is left unchanged.
        if (rBeacon != null) {
            beaconInfo.setMajor(rBeacon.getMajor());
            beaconInfo.setMinor(rBeacon.getMinor());
            beaconInfo.setUuid(rBeacon.getUuid());
            beaconInfo.setBatteryRaw(rBeacon.getBatteryRaw());
            beaconInfo.setFrequency(rBeacon.getFrequencyId());
            beaconInfo.setFirmwareVersion(rBeacon.getFirmwareVersion());
            beaconInfo.setHardwareVersion(rBeacon.getHardwareVersion());
            beaconInfo.setPowerId(rBeacon.getPowerId());
            beaconInfo.setSystemId(rBeacon.getSystemId());
            beaconInfo.setId(rBeacon.getId());
            beaconInfo.setName(rBeacon.getName());
            beaconInfo.setDelay(rBeacon.getDelay());
            beaconInfo.setUuidId(rBeacon.getUuidId());
            beaconInfo.setRevision(rBeacon.getRev());
            beaconInfo.setLat(rBeacon.getLat());
            beaconInfo.setLng(rBeacon.getLng());
            // Stored tag ids are converted back to the plain array form that IBeaconInfo holds.
            beaconInfo.setTagIds(Utilities.convertArraysToNormal(rBeacon.getTagIds()));
            beaconInfo.setBattery(rBeacon.getBattery());
            beaconInfo.setEncrypted(rBeacon.getEncrypted());
            beaconInfo.setHaveNewConfig(rBeacon.getHaveNewConfig());
            beaconInfo.setDescription(rBeacon.getDescription());
            beaconInfo.setLocationId(rBeacon.getLocationId());
            beaconInfo.setIsSyncRequired(rBeacon.isSyncRequired());
        }
        realm.close();
    }

    public void addBeaconForConfig(IBeaconInfo beaconInfo) {
        mBeaconConfigurator.addNewBeaconForConfig(beaconInfo);
    }

    public void addBeaconForSync(IBeaconInfo beaconInfo) {
        mBeaconConfigurator.addNewSyncForBeacon(beaconInfo);
    }

    private void updateBeaconModel(WelbeZo beacon) {

        // create new beacon info object where we store the new beacon
        // check if beacon already is in memory

        Map<String, IBeaconInfo> beaconMap = mOnyxService.getBeaconMap();

        // The map key is major, minor and the lowercased UUID joined by "/". For example, major 1,
        // minor 23 and UUID "AB-CD" give "1/23/ab-cd". Lookups elsewhere in the map must build the
        // key the same way, or the existing entry will not be found and a second one is added.
        String beaconIdentifier = String.valueOf(beacon.major) + "/" + String.valueOf(beacon.minor) + "/" + beacon.uuid.toLowerCase();

        IBeaconInfo beaconInfo = beaconMap.get(beaconIdentifier);

        // Reusing the existing map entry keeps any state already on that object that is not
        // overwritten below.
        if (beaconInfo == null)
            beaconInfo = new IBeaconInfo();

        // update values
        beaconInfo.setId(beacon.id);
        beaconInfo.setMajor(beacon.major);
        beaconInfo.setMinor(beacon.minor);
        beaconInfo.setUuid(beacon.uuid);
        beaconInfo.setName(beacon.name);
        beaconInfo.setUuidId(beacon.uuidId);
        beaconInfo.setDelay(beacon.delay);
        beaconInfo.setRevision(beacon.revision);
        beaconInfo.setLat(beacon.lat);
        beaconInfo.setLng(beacon.lng);
        beaconInfo.setTagIds(beacon.tagIds);

        beaconInfo.setIsSyncRequired(beacon.isSyncRequired);

        beaconInfo.setSystemId(beacon.systemId);
        beaconInfo.setBattery(beacon.battery);
        beaconInfo.setBatteryRaw(beacon.batteryRaw);
        beaconInfo.setFrequency(beacon.frequencyId);
        beaconInfo.setFirmwareVersion(beacon.firmwareVersion);
        beaconInfo.setHardwareVersion(beacon.hardwareVersion);
        beaconInfo.setPowerId(beacon.powerId);
        beaconInfo.setEncrypted(beacon.encrypted);
        beaconInfo.setHaveNewConfig(beacon.haveNewConfig);
        beaconInfo.setDescription(beacon.description);
        beaconInfo.setLocationId(beacon.locationId);

        // save again
        beaconMap.put(beaconIdentifier, beaconInfo);
    }

    /**
     * Get all the tags stored in the database.
     *
     * @return ArrayList of Tag
     */
    public ArrayList<Tag> getTagsList() {
        // This returns null if reading or converting fails, and an empty list when no tags are
        // stored.
        ArrayList<Tag> tags = null;
        try {
            realm = Realm.getInstance(realmConfiguration);
            RealmResults<RTag> allRealmTags = realm.where(RTag.class).findAll();
            tags = convertRealmTags(allRealmTags);
            realm.close();
            Log.d("Tags", "Tags from Db are " + tags);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
            tags = null;
        }
        return tags;
    }

    /**
     * Helper method that is returning a list of {@link BeaconUUID}
     *
     * @return {@link ArrayList <BeaconUUID>} stored in the database
     */
    public ArrayList<BeaconUUID> getProximityUUIDList() {
        // This returns null if reading fails. registerUuidsForScanner then logs and registers
        // nothing.
        ArrayList<BeaconUUID> uuids = null;
        try {
            realm = Realm.getInstance(realmConfiguration);

            RealmResults<RUUID> allRealmUuids = realm.where(RUUID.class).findAll();
            uuids = convertRealmUuids(allRealmUuids);
            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
        return uuids;
    }


    /**
     * Send to view when the tags from the CMS have been changed
     *
     * @param tags ArrayList of {@link com.welbezo.service.model.Tag}
     */
    private void sendTags(ArrayList<Tag> tags) {
        try {
            // Tags and push credentials share the action "<package>.content". Receivers tell them
            // apart by the "tags_type" extra, which is "tag_type" here and "push_type" for
            // credentials.
            Intent intent = new Intent(mOnyxService.getPackageName() + ".content");
            intent.putExtra("tags_type", "tag_type");
            intent.putParcelableArrayListExtra("extra_tags", tags);
            mOnyxService.sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
        }
    }


    /**
     * Helper method that will convert a result of Realm memory tags and return an {@link ArrayList<Tag>}
     *
     * @param realmTags realmTags
     * @return a list of {@link Tag}
     */
    private ArrayList<Tag> convertRealmTags(RealmResults<RTag> realmTags) {
        // A failure part-way through discards the partial list and returns null.
        ArrayList<Tag> tags = null;
        try {
            tags = new ArrayList<>();
            for (RTag rTag : realmTags) {
                tags.add(new Tag(rTag));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
            tags = null;
        }
        return tags;
    }

    /**
     * A failure part-way through discards the partial list and returns null.
     */
    private ArrayList<BeaconUUID> convertRealmUuids(RealmResults<RUUID> ruuids) {
        ArrayList<BeaconUUID> uuids = null;
        try {
            uuids = new ArrayList<>();
            for (RUUID ruuid : ruuids) {
                uuids.add(new BeaconUUID(ruuid));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
            uuids = null;
        }
        return uuids;
    }

    /**
     * Helper method verifying if a beacon belongs to this Onyx account
     *
     * @return true if the beacon is stored in the database
     */
    public boolean isMyBeacon(IBeacon beacon) {

        boolean isWelbeZo = false;
        try {
            // now filter beacons based on ones that belong to ONYX from our list
            realm = Realm.getInstance(realmConfiguration);
            RealmResults<RBeacon> results = realm.where(RBeacon.class).findAll();

            // This returns true if at least one stored beacon has the same major, minor and
            // lowercased UUID. Any exception gives false.
            RealmResults<RBeacon> beaconResult = realm.where(RBeacon.class)
                    .equalTo("major", beacon.getMajor())
                    .equalTo("minor", beacon.getMinor())
                    .equalTo("uuid", beacon.getProximityUuid().toLowerCase())
                    .findAll();

            isWelbeZo = beaconResult.size() > 0;
            realm.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
        }
        return isWelbeZo;
    }

    /**
     * Request to add the user profile metrics to the Onyx CMS
     *
     * @param userProfile Custom data to be sent to the server
     */
    public void sendGenericUserProfile(HashMap<String, Object> userProfile) {
        try {
            mWelbeZoApiManager.executeRequest(mAccountApiManager.postGenericUserProfile(userProfile, new Callback<UserMetricsResponse>() {
                @Override
                public void success(UserMetricsResponse userMetricsResponse, Response response) {
                    // A response with result false is only logged; it is not retried.
                    if (userMetricsResponse.userMetrics.result) {
                        Log.v("Account", "Post user profile success");
                    } else {
                        Log.w("Account", "Post user profile failed with status " + userMetricsResponse.userMetrics.result +
                                " and message " + userMetricsResponse.userMetrics.msg);
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("SDKFlow", "Error post generic user metrics", error);
                    error.printStackTrace();
                }
            }));
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
        }
    }

    /**
     * Request to send the GCM and BLUEMIX device id to the Onyx server
     *
     * @param gcmDeviceId     GCM device id
     * @param bluemixDeviceId BLUEMIX device id
     */
    public void sendPushDeviceId(final String gcmDeviceId, String bluemixDeviceId) {
        try {
            mWelbeZoApiManager.executeRequest(mAccountApiManager.postPushDeviceId(gcmDeviceId, bluemixDeviceId, new Callback<DeviceTokenResponse>() {
                @Override
                public void success(DeviceTokenResponse deviceTokenResponse, Response response) {
                    if (deviceTokenResponse.status.equals("success")) {
                        // The credentials are broadcast only when the push id is non-empty and the
                        // response contains a bluemix_app. A null or empty push id only logs success.
                        if (gcmDeviceId != null && !gcmDeviceId.equals("")) {
                            if (deviceTokenResponse.bluemix_app != null) {
                                Log.i("Account", "Post push blumix id success");
                                // get the credentials and send them over broadcast
                                sendBluemixCredentials(deviceTokenResponse.bluemix_app);
                            }
                        } else {
                            Log.i("Account", "Post push device id success");
                        }
                    } else {
                        Log.w("Account", "Post push device id failed with status " + deviceTokenResponse.status + " and message " +
                                deviceTokenResponse.message);
                    }
                }

                @Override
                public void failure(RetrofitError e) {
                    Log.e("Account", "Post push device id failed", e);
                }
            }));
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
        }
    }

    private void sendBluemixCredentials(BluemixApp bluemixApp) {
        try {
            Intent intent = new Intent(mOnyxService.getPackageName() + ".content");
            // This uses the same action as sendTags; "push_type" marks the payload as credentials
            // in "extra_bluemix".
            intent.putExtra("tags_type", "push_type");
            intent.putExtra("extra_bluemix", bluemixApp);
            mOnyxService.sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Exception", ex.getMessage(), ex);
        }
    }


    /**
     * Method that returns if the scanner should be rebinded or no
     *
     * @return boolean
     */
    public boolean isRebindScanner() {
        // This value is passed to registerProximityUUDIDs each time UUIDs are registered.
        return rebindScanner;
    }

    public void setAnalyticsManager(AnalyticsManager analyticsManager) {
        mAnalyticsManager = analyticsManager;
    }

    /**
     * Sets the variable responsible if the scanner should be rebinded next time or no
     *
     * @param rebind boolean
     */
    public void setRebindScanner(boolean rebind) {
        this.rebindScanner = rebind;
    }

    public void reInitializeContent() {

        // populate schema objects
        realm = Realm.getInstance(realmConfiguration);

        RealmResults<RUUID> rUuids = realm.where(RUUID.class).findAll();

        RealmResults<RTag> rTags = realm.where(RTag.class).findAll();

        RealmResults<RBeacon> rBeacons = realm.where(RBeacon.class).findAll();

        RealmResults<RCampaign> rCampaigns = realm.where(RCampaign.class).findAll();

        RealmResults<RCoupon> rCoupons = realm.where(RCoupon.class).findAll();

        RealmResults<RTrigger> rTriggers = realm.where(RTrigger.class).findAll();

        RealmResults<RCMSLocation> rLocations = realm.where(RCMSLocation.class).findAll();

        RealmResults<RTimeframe> rTimeframes = realm.where(RTimeframe.class).findAll();

        // remove model
        realm.beginTransaction();
        try {
            // The queries were made before the transaction began. Clearing them inside one
            // transaction empties all eight tables together.
            rUuids.clear();
            rTags.clear();
            rBeacons.clear();
            rCampaigns.clear();
            rCoupons.clear();
            rTriggers.clear();
            rLocations.clear();
            rTimeframes.clear();
        } catch (Exception ex) {
            Log.e("Exception", ex.getMessage(), ex);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Perform the request to get all the account information
     * such as tags, uuids, contents, triggers, campaigns and others.
     *
     * @param isRefresh boolean
     */
    public void getAccountData(boolean isRefresh) {
        try {
            Log.d("Account", "Make get account data request");

            // The flag is set before the request is built. It is cleared on success, on failure,
            // and when building or sending the request throws.
            isAccountRequestInProgress = true;

            // isRefresh is passed straight to the request builder.
            mWelbeZoApiManager.executeRequest(mAccountApiManager.getAccountDataRequest(isRefresh, new Callback<AccountResponse>() {
                @Override
                public void success(AccountResponse accountData, Response response) {

                    // The flag is cleared before any data is applied. This lets checkAccountData
                    // start a new request while the setup calls below are still running.
                    isAccountRequestInProgress = false;
                    isAccountSetupFailed = false;

                    // Any status other than 200 leaves the database, the scanner regions and the
                    // etag untouched.
                    if (accountData.status_code == 200) {
                        // When init is set, all eight stored tables are emptied first. The lists
                        // that follow then rebuild the database from nothing instead of being
                        // applied as changes on top of it.
                        if (accountData.init) {
                            // execute reinitialize db
                            reInitializeContent();
                        }

                        // Call setup UUIDs
                        setupUuids(accountData.account.uuids);

                        // Call setup tags
                        setupTags(accountData.account.tags);

                        // Call setup beacons
                        setupBeacons(accountData.account.beacons);

                        // Call setup campaigns
                        setupCampaigns(accountData.account.campaigns);

                        // Call setup contents
                        setupContents(accountData.account.contents);

                        // Call setup triggers
                        setupTriggers(accountData.account.triggers);

                        // Call setup locations
                        setupLocations(accountData.account.locations);

                        // Call setup Timeframes
                        setupTimeframes(accountData.account.timeframes);

                        // asign etag if everything was ok with the request
                        if (!isAccountSetupFailed)
                            mAccountApiManager.setAccountDataEtag(accountData.etag);
                    }
                }

                @Override
                public void failure(RetrofitError e) {
                    isAccountRequestInProgress = false;
                    Log.e("SDKFlow", "Account data error " + e.getMessage());
                }
            }));
        } catch (Exception ex) {
            isAccountRequestInProgress = false;
            ex.printStackTrace();

            Log.e("Exception", ex.getMessage(), ex);
        }
    }

    public BeaconConfigurator getBeaconConfigurator() {
        return mBeaconConfigurator;
    }

    public ArrayList<Beacon> beaconsFromMyAccount(List<Beacon> beacons) {

        realm = Realm.getInstance(realmConfiguration);
        RealmResults<RBeacon> allBeacons = realm.where(RBeacon.class).findAll();

        ArrayList<Beacon> myBeacons = new ArrayList<Beacon>();

        RealmResults<RBeacon> results = realm.where(RBeacon.class).findAll();

        for (Beacon beacon : beacons) {
            // Only IBeacon instances can match a stored beacon. Eddystone and any other Beacon
            // type are never added to the result.
            if (beacon instanceof IBeacon) {
                IBeacon iBeacon = (IBeacon) beacon;
                // The query runs on the already-loaded result set and matches major, minor and
                // lowercased UUID, as isMyBeacon does.
                RBeacon rBeacon = allBeacons.where()
                        .equalTo("major", iBeacon.getMajor())
                        .equalTo("minor", iBeacon.getMinor())
                        .equalTo("uuid", iBeacon.getProximityUuid().toLowerCase())
                        .findFirst();
                if (rBeacon != null) {
                    myBeacons.add(iBeacon);
                }
            } else if (beacon instanceof Eddystone) {
            }
        }
        realm.close();

        // An empty input list gives an empty result, not null.
        return myBeacons;
    }

    public void checkAccountData() {
        // This prevents overlapping sync requests. A check always asks for a normal request, not a
        // refresh.
        if (!isAccountRequestInProgress)
            getAccountData(false);
    }
}
