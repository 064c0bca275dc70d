/*
 * Keeps beacon-driven coupons ("content"), their triggers, the tag filter and unsent metrics in a
 * local Realm database, and decides when a coupon is delivered. fetchCoupons asks the server for
 * content for seen beacons, one request at a time, and contentForBeaconsListener stores the
 * coupons and triggers it returns. Beacon events (detected, proximity changed, unseen) select
 * triggers of campaigns valid for that beacon and run each through
 * checkIfTriggerShouldDeliverContent, which checks that the coupon is due, a timeframe is open and
 * the tag is allowed. displayContent then marks the coupon delivered, posts a "sent" metric and
 * broadcasts the coupon to the host app. Metrics whose post fails are stored and re-sent in one
 * batch when the instance is created.
 */
package com.welbezo.service.content;

import android.content.Intent;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.welbezo.db.model.RBeacon;
import com.welbezo.db.model.RCampaign;
import com.welbezo.db.model.RCoupon;
import com.welbezo.db.model.RCouponMetrics;
import com.welbezo.db.model.RInteger;
import com.welbezo.db.model.RTag;
import com.welbezo.db.model.RTimeframe;
import com.welbezo.db.model.RTrigger;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.rest.ContentApiManager;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.rest.model.Campaign;
import com.welbezo.rest.model.ContentResponse;
import com.welbezo.rest.model.Coupon;
import com.welbezo.rest.model.CouponsForBeacon;
import com.welbezo.rest.model.WelbeZo;
import com.welbezo.rest.model.Trigger;
import com.welbezo.rest.model.response.CouponMetricsResponse;
import com.welbezo.rest.model.response.EventLogResponse;
import com.welbezo.service.SyviBex;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.analytics.AnalyticsManager;
import com.welbezo.service.bluetooth.BleManager;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.ContentEvent;
import com.welbezo.service.model.Tag;
import com.welbezo.service.model.analytics.CouponMetrics;
import com.welbezo.service.model.beacon.IBeaconInfo;
import com.welbezo.utilities.Utilities;
import com.syvibex.IBeacon;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A single instance per process comes from getInstance. The realm field is shared and reassigned
 * by most methods, so each method works on the instance it last opened.
 */
public class ContentManager {

    private static final String TAG = "ContentManager";

    /**
     * Values of RTrigger.triggerEntity: a trigger tied to a beacon or to a tag.
     */
    private static final int ENTITY_BEACON = 1;
    private static final int ENTITY_TAG = 0;

    /**
     * Values of RTrigger.triggerType. Entry, exit and the dwell types are matched in
     * onBeaconDetected, onBeaconUnseen and the tag entry and exit methods. The transition types 2
     * to 5 are chosen in onBeaconChangedProximity from the last and current proximity.
     */
    private final int TYPE_ENTRY = 0;
    private final int TYPE_EXIT = 1;
    private final int TYPE_FAR_NEAR = 2;

    private final int TYPE_DWELL_TIME = 6;
    private final int TYPE_DWELL_TIME_FAR = 7;
    private final int TYPE_DWELL_TIME_NEAR = 8;
    private final int TYPE_DWELL_TIME_IMMEDIATE = 9;

    private final int TYPE_NEAR_IMMEDIATE = 3;
    private final int TYPE_IMMEDIATE_NEAR = 4;
    private final int TYPE_NEAR_FAR = 5;

    /**
     * Proximity levels as read from the beacon info. A larger value means farther, and 0 means
     * unknown, which is why an exit is any drop to 0 from a positive value.
     */
    private final int PROXIMITY_FAR = 3;
    private final int PROXIMITY_NEAR = 2;
    private final int PROXIMITY_IMMEDIATE = 1;
    private final int PROXIMITY_UNKNOWN = 0;

    /**
     * States of ContentResponse.etagState; only ETAG_MODIFIED changes behaviour, by reloading
     * account data.
     */
    private final int ETAG_INVALID = 0;
    private final int ETAG_NOT_MODIFIED = 1;
    private final int ETAG_MODIFIED = 2;

    /**
     * Wait, in seconds, that deleteContents applies before a coupon may be delivered again when
     * the beacon id has no stored RBeacon row.
     */
    private static final int DEFAULT_COUPON_DELIVERY_INTERVAL = 60; //seconds

    private Gson gson = new Gson();

    /**
     * Used as the Android context for the Realm file, as the package-name prefix of the broadcast
     * action, and for its beacon map when content arrives.
     */
    private SyviBex mOnyxService;
    private AccountManager mAccountManager;
    private AnalyticsManager mAnalyticsManager;
    private BleManager mBleManager;
    private WelbeZoApiManager mWelbeZoApiManager;
    private ContentApiManager mContentApiManager;

    private static ContentManager sInstance;
    /**
     * Reassigned from Realm.getInstance at the start of most methods; realmConfiguration is fixed
     * once in the constructor.
     */
    private Realm realm;
    private RealmConfiguration realmConfiguration;
    /**
     * True while a content request is in flight; set by fetchCoupons and cleared by both callbacks
     * of contentForBeaconsListener.
     */
    private boolean mIsContentRequestGoing = false;

    /**
     * Beacons asked for while a request was in flight, kept without duplicates by equals; merged
     * into the next request and then cleared.
     */
    private ArrayList<WelbeZo> mRequestBeaconQueue = new ArrayList<WelbeZo>();

    private ContentManager(SyviBex service, BleManager bleMgr, WelbeZoApiManager apiMgr) {
        super();
        mOnyxService = service;
        mBleManager = bleMgr;
        mWelbeZoApiManager = apiMgr;
        mContentApiManager = mWelbeZoApiManager.getContentApiManager();
        // The file is deleted rather than migrated when the schema changes, so stored coupons,
        // triggers, tags and unsent metrics are lost at that point.
        this.realmConfiguration = new RealmConfiguration.Builder(service)
                .name("library.realm")
                .setModules(new RLibraryModule())
                .deleteRealmIfMigrationNeeded()
                .build();
        realm = Realm.getInstance(realmConfiguration);
        // Sends any metrics that earlier failed posts left in the database, once each time an
        // instance is created.
        saveLocalContentMetricsInCMS();
    }

    /**
     * Only the first call constructs; later calls return that instance and ignore their arguments.
     */
    public static ContentManager getInstance(SyviBex service, BleManager bleMgr, WelbeZoApiManager apiMgr) {
        if (sInstance == null) {
            sInstance = new ContentManager(service, bleMgr, apiMgr);
            return sInstance;
        } else {
            return sInstance;
        }
    }

    /**
     * Needed by tag dwell-time triggers and by content responses with a modified ETag. The
     * constructor does not set it, so it must be set before those paths run.
     */
    public void setAccountManager(AccountManager accountMgr) {
        mAccountManager = accountMgr;
    }

    /**
     * Needed by every dwell-time trigger. Like the account manager, it must be set after
     * getInstance.
     */
    public void setAnalyticsManager(AnalyticsManager analyticsMgr) {
        mAnalyticsManager = analyticsMgr;
    }

    /**
     * Replaces the whole tag filter. Every stored tag is cleared first, then each listed tag is
     * marked, and a listed tag not yet stored is inserted already marked. An empty list leaves no
     * tag marked, which checkIfTriggerShouldDeliverContent treats as no filter at all.
     */
    public void setTagsFilter(ArrayList<Tag> tagsList) {
        try {
            realm = Realm.getInstance(realmConfiguration);
            // Clearing and marking share one transaction. The inner catch only logs, so the
            // transaction is still committed with whatever was written before an exception.
            realm.beginTransaction();
            try {
                RealmResults<RTag> tagsResult = realm.where(RTag.class).findAll();
                for (int i = 0; i < tagsResult.size(); i++) {
                    // Cleared by index inside the transaction. The result set stays the same size
                    // because the query has no condition on isFilter.
                    tagsResult.get(i).setIsFilter(false);
                }

                for (Tag tag : tagsList) {
                    RealmResults<RTag> rTagResult = realm.where(RTag.class).equalTo("id", tag.id).findAll();
                    Log.d("TagRealm", "For tag with id " + tag.id + " no of results in db are " + rTagResult.size());
                    if (rTagResult.size() > 0) {
                        // An existing row keeps its other fields; only the flag changes.
                        rTagResult.first().setIsFilter(true);
                    } else {
                        // New rows are built from the Tag and written with copyToRealmOrUpdate, so
                        // a row with the same primary key is overwritten.
                        RTag rTag = new RTag(tag);
                        rTag.setIsFilter(true);
                        realm.copyToRealmOrUpdate(rTag);
                    }

                }
                RealmResults<RTag> res = realm.where(RTag.class).findAll();
                Log.d("TagRealm", "Tags actually written in db are " + res);
            } catch (Exception e) {
                Log.e("Exception", e.getMessage(), e);
                e.printStackTrace();
            }
            realm.commitTransaction();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Converts each server trigger to an RTrigger and upserts them all in one call. A stored
     * trigger with the same primary key is replaced, and stored triggers missing from the list are
     * left as they are; only updateCampaigns removes triggers.
     */
    public void addTriggers(ArrayList<Trigger> triggers) {
        try {
            Log.i("Content", "Triggers received from CMS are: " + triggers.toString());
            realm = Realm.getInstance(realmConfiguration);
            ArrayList<RTrigger> triggersToCreateOrUpdate = new ArrayList<RTrigger>();
            for (Trigger trigger : triggers) {
                RTrigger rTrigger = new RTrigger(trigger);
                triggersToCreateOrUpdate.add(rTrigger);
            }
            realm.beginTransaction();
            try {
                realm.copyToRealmOrUpdate(triggersToCreateOrUpdate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            realm.commitTransaction();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Upserts coupons from the server. For a coupon already stored, only its content fields are
     * rewritten, and its delivered flag, next delivery date and delivery stamp are left alone, so
     * a delivered coupon stays blocked after a content refresh. Unknown coupons are inserted
     * whole.
     */
    public void addContents(ArrayList<Coupon> coupons) {
        try {
            Log.i("Content", "Content received from CMS is " + coupons.toString());
            realm = Realm.getInstance(realmConfiguration);
            Date now = new Date();
            // All coupons share one transaction. Each coupon has its own try, so a failing coupon
            // is logged and skipped while the others are still written.
            realm.beginTransaction();
            for (Coupon coupon : coupons) {
                try {

                    RCoupon currentRCoupon;
                    RCoupon rCouponResult = realm.where(RCoupon.class).equalTo("id", coupon.couponId).findFirst();
                    if (rCouponResult != null) {
                        currentRCoupon = rCouponResult;
                        currentRCoupon.setName(coupon.name);
                        currentRCoupon.setType(coupon.type);
                        // Null strings from the server are stored as empty strings, so these
                        // fields are not set to null here.
                        currentRCoupon.setImage(coupon.image == null ? "" : coupon.image);
                        currentRCoupon.setImageThumb(coupon.imageThumb == null ? "" : coupon.imageThumb);
                        currentRCoupon.setDescription(coupon.description == null ? "" : coupon.description);
                        currentRCoupon.setMessage(coupon.message == null ? "" : coupon.message);
                        currentRCoupon.setCouponURL(coupon.couponURL == null ? "" : coupon.couponURL);
                        // A missing expiry is stored as the earliest Date a long can express
                        // instead of null; any other value is parsed by
                        // Utilities.convertStringDateAsDate.
                        currentRCoupon.setExpires(coupon.expires == null ? new Date(Long.MIN_VALUE) : Utilities.convertStringDateAsDate(coupon.expires));
                    } else {
                        RCoupon newRCoupon = new RCoupon(coupon);
                        realm.copyToRealmOrUpdate(newRCoupon);
                    }

                    realm.where(RCoupon.class).findAll();

                } catch (Exception e) {
                    Log.e("Exception", "Exception " + e.getMessage(), e);
                    e.printStackTrace();

                }
            }

            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Acts only on campaigns whose state equals "deleted". Their triggers are removed, and a
     * coupon is removed together with the last trigger that refers to it. Other states are
     * ignored, and campaign rows themselves are not touched here.
     */
    public void updateCampaigns(ArrayList<Campaign> campaigns) {
        realm = Realm.getInstance(realmConfiguration);
        for (Campaign campaign : campaigns) {
            // equals is called on the state, so the state must not be null.
            if (campaign.state.equals("deleted")) {
                RealmResults<RTrigger> triggersToBeDeleted = realm.where(RTrigger.class)
                        .equalTo("campaignId", campaign.id)
                        .findAll();
                // One transaction per deleted campaign. The inner catch logs, and the removals
                // made before a failure are still committed.
                realm.beginTransaction();
                try {
                    // Backwards, because each removal shrinks the results.
                    for (int i = triggersToBeDeleted.size() - 1; i >= 0; i--) {
                        RTrigger trigger = triggersToBeDeleted.get(i);
                        //count of triggers that are assigned to the coupon to be deleted
                        RealmResults<RTrigger> triggersWithSameCoupon = realm.where(RTrigger.class)
                                .equalTo("couponId", trigger.getCouponId())
                                .findAll();
                        // A size of 1 means this trigger is the only one left for the coupon, so
                        // the coupon goes too. Example: coupon 5 used by trigger A of this
                        // campaign and trigger B of another gives size 2, so only A is removed and
                        // the coupon stays.
                        if (triggersWithSameCoupon.size() == 1) {
                            RCoupon rCoupon = realm.where(RCoupon.class)
                                    .equalTo("id", trigger.getCouponId())
                                    .findFirst();
                            if (rCoupon != null) {
                                rCoupon.removeFromRealm();
                            }
                        }
                        // Removed after the coupon check, so the count above still includes this
                        // trigger.
                        trigger.removeFromRealm();
                    }

                } catch (Exception e) {
                    Log.e("Exception", "Campaign update failed. Operation triggers delete.", e);
                }
                realm.commitTransaction();
            }
        }
        realm.close();
    }

    /**
     * Keeps the coupon row. It clears the delivered flag and sets the next delivery date to now
     * plus the beacon's delay in seconds, so the coupon becomes deliverable again once that time
     * has passed.
     */
    public void deleteContents(long couponId, int beaconId) {
        try {
            final long SECOND_IN_MILLIS = 1000;
            realm = Realm.getInstance(realmConfiguration);
            realm.beginTransaction();
            try {
                RCoupon deleteCoupon = realm.where(RCoupon.class).equalTo("id", couponId).findFirst();
                RBeacon beacon = realm.where(RBeacon.class).equalTo("id", beaconId).findFirst();
                Log.d("DeleteCoupon", "Beacon that dictates the message frequency is " + beacon);
                if (deleteCoupon != null) {
                    Date now = new Date();
                    long time = now.getTime();
                    // Example: a delay of 30 and now = 1,000,000 ms gives 1,030,000 ms. With no
                    // RBeacon for beaconId, the default of 60 s gives 1,060,000 ms.
                    long delay = (beacon != null) ? beacon.getDelay() : DEFAULT_COUPON_DELIVERY_INTERVAL;
                    // delay is a long, so the multiplication by 1000 is done in long arithmetic.
                    Date nextDeliveryDate = new Date((delay * SECOND_IN_MILLIS) + time);
                    deleteCoupon.setNextDeliveryDate(nextDeliveryDate);

                    // Clearing the flag lets checkIfTriggerShouldDeliverContent consider the
                    // coupon again. The date then holds it back until that date is strictly in the
                    // past.
                    deleteCoupon.setDelivered(false);
                    Log.d("DeleteCoupon", "Updated status for coupon " + deleteCoupon.getId() + " | delivered state " + deleteCoupon.isDelivered() + " | next delivery date = " + deleteCoupon.getNextDeliveryDate().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            realm.commitTransaction();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Runs the entry and dwell-time triggers of every campaign valid for this beacon. Each
     * candidate must pass checkIfTriggerShouldDeliverContent before its type-specific handler
     * runs. Entry delivers at once; the dwell types deliver only when the measured dwell reaches
     * the trigger value.
     */
    public void onBeaconDetected(IBeaconInfo beaconInfo) {
        try {
            realm = Realm.getInstance(realmConfiguration);
            Date now = new Date();
            Log.d("CoupDvl", "Beacon info onBeaconDetected:" + beaconInfo.toString());
            // getValidCampaigns filters campaigns by enabled state, time window and location.
            ArrayList<RCampaign> campaignsValidForBeacon = getValidCampaigns(beaconInfo);
            for (RCampaign rCampaign : campaignsValidForBeacon) {
                // Two groups joined by or: beacon triggers of the dwell types or entry, and tag
                // triggers of the total dwell type, both limited to this campaign.
                RealmResults<RTrigger> rTriggers = realm.where(RTrigger.class)
                        .beginGroup()
                        .equalTo("campaignId", rCampaign.getId())
                        .equalTo("triggerEntity", ENTITY_BEACON)
                        .beginGroup()
                        .equalTo("triggerType", TYPE_DWELL_TIME_FAR)
                        .or()
                        .equalTo("triggerType", TYPE_DWELL_TIME_NEAR)
                        .or()
                        .equalTo("triggerType", TYPE_DWELL_TIME_IMMEDIATE)
                        .or()
                        .equalTo("triggerType", TYPE_DWELL_TIME)
                        .or()
                        .equalTo("triggerType", TYPE_ENTRY)
                        .endGroup()
                        .endGroup()
                        .or()
                        .beginGroup()
                        .equalTo("campaignId", rCampaign.getId())
                        .equalTo("triggerEntity", ENTITY_TAG)
                        .equalTo("triggerType", TYPE_DWELL_TIME)
                        .endGroup()
                        .findAll();

                Log.v("Content", "Execute onBeaconDetected for " + beaconInfo.getBeacon().toString());
                for (RTrigger rTrigger : rTriggers) {
                    boolean deliverContent = checkIfTriggerShouldDeliverContent(rTrigger, beaconInfo);
                    if (deliverContent) {
                        Trigger trigger = new Trigger(rTrigger);
                        // Beacon triggers dispatch on type. TYPE_DWELL_TIME here means the total
                        // dwell computed by the analytics manager across proximity bands.
                        if (trigger.getTriggerEntity() == ENTITY_BEACON) {

                            if (trigger.getTriggerType() == TYPE_DWELL_TIME_FAR) {
                                farDwellTimeTriggerForBeacon(trigger, beaconInfo);
                            
                            } else if (trigger.getTriggerType() == TYPE_ENTRY) {
                                entryTriggerForBeacon(trigger, beaconInfo);
                            
                            } else if (trigger.getTriggerType() == TYPE_DWELL_TIME_NEAR) {
                                nearDwellTimeTriggerForBeacon(trigger, beaconInfo);
                            
                            } else if (trigger.getTriggerType() == TYPE_DWELL_TIME_IMMEDIATE) {
                                immediateDwellTimeTriggerForBeacon(trigger, beaconInfo);

                            } else if (trigger.getTriggerType() == TYPE_DWELL_TIME) {
                                totalDwellTimeTriggerForBeacon(trigger, beaconInfo);
                            }

                        } else if (trigger.getTriggerEntity() == ENTITY_TAG) {

                            // The only tag triggers this query returns are of the total dwell
                            // type, and that type ignores the beacon and measures dwell per tag.
                            if (trigger.getTriggerType() == TYPE_DWELL_TIME) {
                                totalDwellTimeTriggerForTag(trigger);
                            }
                        }
                    }
                }
            }
            realm.close();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a trigger may deliver its coupon now, in three stages: coupon due, timeframe
     * open, tag allowed. Each stage starts from false and runs only if the previous one passed,
     * and any exception yields false. Example: an undelivered coupon with no next date, timeframe
     * ids [5, 7] where only 7 covers now, trigger tag 0 and no marked tags gives true.
     */
    private boolean checkIfTriggerShouldDeliverContent(RTrigger trigger, IBeaconInfo beaconInfo) {
        boolean deliverContent = false;
        try {
            realm = Realm.getInstance(realmConfiguration);
            // No coupon row means false, because the first stage can only set true inside the null
            // check.
            RCoupon rCoupon = realm.where(RCoupon.class).equalTo("id", trigger.getCouponId()).findFirst();
            Date now = new Date();

            /**
             * Check coupon Delivery Date
             */
            if (rCoupon != null) {
                // A delivered coupon is refused until deleteContents clears the flag.
                if (!rCoupon.isDelivered()) {
                    if (rCoupon.getNextDeliveryDate() != null) {
                        // The date must be strictly before now, so a next delivery date equal to
                        // now does not yet pass. A coupon with no date passes.
                        int result = rCoupon.getNextDeliveryDate().compareTo(now);
                        if (result < 0) {
                            deliverContent = true;
                        }
                    } else {
                        deliverContent = true;
                    }
                }
            }

            /**
             * Check timeframe ids
             */
            if (deliverContent) {
                deliverContent =  false;
                // A null or empty timeframe list means no time restriction.
                if (trigger.getTimeframeIds() != null) {
                    if (trigger.getTimeframeIds().size() > 0) {
                        RealmList<RTimeframe> rTimeframes = new RealmList<>();
                        for (RInteger ri : trigger.getTimeframeIds()) {
                            // A timeframe counts when now lies between startTime and endTime, both
                            // ends inclusive. One open timeframe among the listed ids is enough.
                            RTimeframe rTimeframe = realm.where(RTimeframe.class)
                                    .equalTo("id", ri.getValue())
                                    .lessThanOrEqualTo("startTime", now)
                                    .greaterThanOrEqualTo("endTime", now)
                                    .findFirst();
                            if (rTimeframe != null) {
                                // Only the count of collected timeframes is used afterwards.
                                rTimeframes.add(rTimeframe);
                            }
                        }
                        if (rTimeframes.size() > 0) {
                            deliverContent = true;
                        }
                    } else {
                        deliverContent = true;
                    }
                } else {
                    deliverContent = true;
                }
            }

            /**
             * Check tags
             */
            if (deliverContent) {
                deliverContent = false;

                // A trigger tag id above 0 must be among the tag ids on the beacon info, which the
                // content response fills in. A tag id of 0 or below matches any beacon.
                if (trigger.getTagId() > 0) {

                    if (beaconInfo.getTagIds() != null) {
                        for (Integer tagId : beaconInfo.getTagIds()) {
                            if (tagId == trigger.getTagId()) {
                                deliverContent = true;
                            }
                        }
                    } else {
                        // A beacon without tag ids never matches a tagged trigger.
                        deliverContent = false;
                    }
                } else {
                    deliverContent = true;
                }

                /**
                 * The trigger passed its tag check; it must also pass the SDK tag filter
                 */
                if (deliverContent) {
                    // The filter is looked up with the trigger's own tag id. A trigger with tag 0
                    // therefore passes this step only through the empty-filter case below, unless
                    // a tag with id 0 is marked.
                    RTag filterTag = realm.where(RTag.class)
                            .equalTo("id", trigger.getTagId())
                            .equalTo("isFilter", true)
                            .findFirst();
                    deliverContent = false;
                    if (filterTag != null) {
                        deliverContent = true;
                    } else {
                        RealmResults<RTag> filterTags = realm.where(RTag.class)
                                .equalTo("isFilter", true)
                                .findAll();
                        // No marked tags means the filter is off and every trigger passes. Once
                        // any tag is marked, only triggers whose tag is marked pass. Example: with
                        // filter {3}, a trigger with tag 3 passes and one with tag 4 fails.
                        if (filterTags.size() == 0) {
                            deliverContent = true;
                        }
                    }
                }
            }
            realm.close();

        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
            deliverContent = false;
        }
        return deliverContent;
    }


    /**
     * Maps the change from last to current proximity onto one transition trigger type, then runs
     * matching beacon triggers of valid campaigns through the delivery check. Example: last FAR
     * (3) and current NEAR (2) give TYPE_FAR_NEAR. Last IMMEDIATE (1) and current FAR (3) match no
     * branch.
     */
    public void onBeaconChangedProximity(IBeaconInfo beaconInfo) {
        try {
            // Stays -1 when no branch matches. -1 is not one of the TYPE_ constants, so the query
            // below then selects only triggers stored with that value.
            int beaconTrigger = -1;

            if (beaconInfo.getProximity().getLastProximity() == PROXIMITY_IMMEDIATE &&
                    beaconInfo.getProximity().getCurrentProximity() == PROXIMITY_NEAR) {
                beaconTrigger = TYPE_IMMEDIATE_NEAR;
            
            } else if (beaconInfo.getProximity().getLastProximity() == PROXIMITY_NEAR &&
                    beaconInfo.getProximity().getCurrentProximity() == PROXIMITY_IMMEDIATE) {
                beaconTrigger = TYPE_NEAR_IMMEDIATE;
            
            } else if (beaconInfo.getProximity().getLastProximity() == PROXIMITY_NEAR &&
                    beaconInfo.getProximity().getCurrentProximity() == PROXIMITY_FAR) {
                beaconTrigger = TYPE_NEAR_FAR;
            
            } else if (beaconInfo.getProximity().getLastProximity() == PROXIMITY_FAR &&
                    beaconInfo.getProximity().getCurrentProximity() == PROXIMITY_NEAR) {
                beaconTrigger = TYPE_FAR_NEAR;
            
            } else if (beaconInfo.getProximity().getCurrentProximity() == PROXIMITY_UNKNOWN && beaconInfo.getProximity().getLastProximity() > PROXIMITY_UNKNOWN) {
                beaconTrigger = TYPE_EXIT;
            }

            realm = Realm.getInstance(realmConfiguration);
            Log.d("CoupDvl", "Beacon info onBeaconChangedProximity:" + beaconInfo.toString());

            ArrayList<RCampaign> campaignsValidForBeacon = getValidCampaigns(beaconInfo);
            for (RCampaign rCampaign : campaignsValidForBeacon) {
                RealmResults<RTrigger> rTriggers = realm.where(RTrigger.class)
                        .equalTo("campaignId", rCampaign.getId())
                        .equalTo("triggerEntity", ENTITY_BEACON)
                        .equalTo("triggerType", beaconTrigger)
                        .findAll();
                // Each trigger is checked separately. After displayContent marks a coupon
                // delivered, later checks of triggers for that coupon refuse it.
                for (RTrigger rt : rTriggers) {
                    if (rt != null) {
                        boolean deliverContent = checkIfTriggerShouldDeliverContent(rt, beaconInfo);
                        if (deliverContent) {
                            Trigger trigger = new Trigger(rt);

                            // This path reaches exit through a proximity drop; onBeaconUnseen
                            // reaches the same handler when the beacon is lost.
                            if (trigger.getTriggerType() == TYPE_EXIT) {
                                exitTriggerForBeacon(trigger, beaconInfo, false);

                            } else if (trigger.getTriggerType() == TYPE_FAR_NEAR) {
                                farNearTriggerForBeacon(trigger, beaconInfo);
                            
                            } else if (trigger.getTriggerType() == TYPE_NEAR_IMMEDIATE) {
                                nearImmediateTriggerForBeacon(trigger, beaconInfo);
                            
                            } else if (trigger.getTriggerType() == TYPE_IMMEDIATE_NEAR) {
                                immediateNearTriggerForBeacon(trigger, beaconInfo);
                            
                            } else if (trigger.getTriggerType() == TYPE_NEAR_FAR) {
                                nearFarTriggerForBeacon(trigger, beaconInfo);
                            }
                        }
                    } else {
                        Log.v("Content", "No trigger found");
                    }
                }
            }
            realm.close();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Returns plain Coupon objects for every row marked delivered. On any failure it returns an
     * empty list, never null.
     */
    public ArrayList<Coupon> getDeliveredCoupons() {
        ArrayList<Coupon> list;
        try {
            realm = Realm.getInstance(realmConfiguration);
            RealmResults<RCoupon> results = realm.where(RCoupon.class).equalTo("delivered", true).findAll();
            list = new ArrayList<Coupon>();
            for (RCoupon rCoupon : results) {
                Coupon c = new Coupon(rCoupon);
                Log.d("DeliveredCoupon", "Delivered coupon is " + c.toString());
                list.add(c);
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
            list = new ArrayList<Coupon>();
        }
        return list;
    }

    /**
     * Uses the same broadcast action as single-coupon delivery; receivers tell the two apart by
     * the tags_type extra.
     */
    public void broadcastDeliveredCoupons(ArrayList<Coupon> coupons) {
        Intent intent = new Intent(mOnyxService.getPackageName() + ".content");
        intent.putExtra("tags_type", "coupons_delivered_type");
        intent.putParcelableArrayListExtra("extra_coupons", coupons);
        mOnyxService.sendBroadcast(intent);
    }

    /**
     * Returns enabled campaigns whose window contains now, inclusive at both ends, narrowed by
     * location. A campaign with a null or empty location list applies everywhere; otherwise the
     * beacon's location id must be positive and listed. Returns null, not an empty list, when the
     * beacon info holds no beacon.
     */
    public ArrayList<RCampaign> getValidCampaigns(IBeaconInfo beaconInfo) {
        realm = Realm.getInstance(realmConfiguration);
        Date now = new Date();
        RealmResults<RCampaign> rCampaigns = realm.where(RCampaign.class)
                .equalTo("enabled", true)
                .lessThanOrEqualTo("startTime", now)
                .greaterThanOrEqualTo("endTime", now)
                .findAll();
        ArrayList<RCampaign> list = null;
        if (beaconInfo.getBeacon() != null) {
            list = new ArrayList<RCampaign>();
            for (RCampaign rCampaign : rCampaigns) {
                // Example: with campaign locations [4, 9], beacon location 9 adds the campaign,
                // while beacon location 0 skips it because the list is not empty.
                if (rCampaign.getLocationIds() != null) {
                    if (rCampaign.getLocationIds().size() > 0) {
                        if (beaconInfo.getLocationId() > 0) {
                            for (RInteger locId : rCampaign.getLocationIds()) {
                                // There is no break after a match, so a campaign that lists the
                                // same location id twice is added twice.
                                if (locId.getValue() == beaconInfo.getLocationId()) {
                                    list.add(rCampaign);
                                }
                            }
                        }
                    } else {
                        list.add(rCampaign);
                    }
                } else {
                    list.add(rCampaign);
                }
            }
            Log.d("CoupDvl", "Campaigns valid for beacon " + list.toString());
        }
        realm.close();

        return list;
    }

    /**
     * Fires the exit triggers of valid campaigns when the beacon is no longer seen, with the same
     * delivery check as the proximity path. The coupon's delivered flag keeps the two paths from
     * delivering one coupon twice.
     */
    public void onBeaconUnseen(IBeaconInfo beaconInfo) {
        try {
            Log.d("CoupDvl", "Beacon info onBeaconUnseen:" + beaconInfo.toString());
            realm = Realm.getInstance(realmConfiguration);
            ArrayList<RCampaign> campaignsValidForBeacon = getValidCampaigns(beaconInfo);
            for (RCampaign rCampaign : campaignsValidForBeacon) {
                RealmResults<RTrigger> rTriggers = realm.where(RTrigger.class)
                        .equalTo("triggerEntity", ENTITY_BEACON)
                        .equalTo("triggerType", TYPE_EXIT)
                        .equalTo("campaignId", rCampaign.getId())
                        .findAll();

                for (RTrigger rTrigger : rTriggers) {
                    if (rTrigger != null) {
                        boolean deliverContent = checkIfTriggerShouldDeliverContent(rTrigger, beaconInfo);
                        if (deliverContent) {
                            Trigger trigger = new Trigger(rTrigger);
                            exitTriggerForBeacon(trigger, beaconInfo, true);
                        }
                    }
                }
            }
            realm.close();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Runs tag entry triggers for the given tag and those with tag id 0, which apply to any tag.
     * Campaigns and checkIfTriggerShouldDeliverContent are not consulted here; every match goes
     * straight to displayContent with no beacon info.
     */
    public void entryTriggerForTag(int tagId) {
        try {
            realm = Realm.getInstance(realmConfiguration);
            // triggerEntity is ANDed with the group (entry and (tagId or 0)). Example: tagId 7
            // selects tag entry triggers whose tagId is 7 or 0.
            RealmResults<RTrigger> rTriggerResults = realm.where(RTrigger.class)
                    .equalTo("triggerEntity", ENTITY_TAG)
                    .beginGroup()
                    .equalTo("triggerType", TYPE_ENTRY)
                    .beginGroup()
                    .equalTo("tagId", tagId)
                    .or()
                    .equalTo("tagId", 0)
                    .endGroup()
                    .endGroup()
                    .findAll();
            for (RTrigger rTrigger : rTriggerResults) {
                Trigger trigger = new Trigger(rTrigger);
                displayContent(trigger, null);

            }
            realm.close();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Does for exit triggers what entryTriggerForTag does for entry triggers, also without
     * campaign or delivery checks.
     */
    public void exitTriggerForTag(int tagId) {
        try {
            realm = Realm.getInstance(realmConfiguration);
            RealmResults<RTrigger> rTriggerResults = realm.where(RTrigger.class)
                    .equalTo("triggerEntity", ENTITY_TAG)
                    .beginGroup()
                    .equalTo("triggerType", TYPE_EXIT)
                    .beginGroup()
                    .equalTo("tagId", tagId)
                    .or()
                    .equalTo("tagId", 0)
                    .endGroup()
                    .endGroup()
                    .findAll();
            for (RTrigger rTrigger : rTriggerResults) {
                Trigger trigger = new Trigger(rTrigger);
                displayContent(trigger, null);
            }
            realm.close();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Tag id 0 means any of the account's tags: the first tag whose total dwell reaches the
     * trigger value delivers once and ends the loop. Example: a value of 120 with tag dwells of 50
     * and 130 delivers at the second tag. Any other tag id measures only that tag.
     */
    private void totalDwellTimeTriggerForTag(Trigger trigger) {
        try {
            if (trigger.getTagId() == 0) {
                ArrayList<Tag> tags = mAccountManager.getTagsList();
                for (Tag tag : tags) {
                    int totalDwellTimePerTag = mAnalyticsManager.computeTotalDwellTimeForTag(tag.id);
                    if (totalDwellTimePerTag >= trigger.getTriggerValue()) {
                        displayContent(trigger, null);
                        return;
                    }
                }
            } else {
                int totalDwellTimePerTag = mAnalyticsManager.computeTotalDwellTimeForTag(trigger.getTagId());
                if (totalDwellTimePerTag >= trigger.getTriggerValue()) {
                    displayContent(trigger, null);
                }
            }

        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Entry needs no measurement beyond the delivery check the caller has already made.
     */
    private void entryTriggerForBeacon(Trigger trigger, IBeaconInfo beaconInfo) {
        try {
            displayContent(trigger, beaconInfo);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * The flag shows the caller, false from a proximity drop and true from onBeaconUnseen;
     * delivery is the same for both.
     */
    private void exitTriggerForBeacon(Trigger trigger, IBeaconInfo beaconInfo, boolean triggerFromOnExit) {
        try {
            displayContent(trigger, beaconInfo);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * The transition handlers deliver at once, because the transition itself was the condition.
     */
    private void farNearTriggerForBeacon(Trigger trigger, IBeaconInfo beaconInfo) {

        try {
            displayContent(trigger, beaconInfo);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    private void nearImmediateTriggerForBeacon(Trigger trigger, IBeaconInfo beaconInfo) {
        try {
            displayContent(trigger, beaconInfo);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    private void immediateNearTriggerForBeacon(Trigger trigger, IBeaconInfo beaconInfo) {

        try {
            displayContent(trigger, beaconInfo);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    private void nearFarTriggerForBeacon(Trigger trigger, IBeaconInfo beaconInfo) {
        try {
            displayContent(trigger, beaconInfo);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Measures the beacon's total dwell through the analytics manager, passing the lower-cased
     * proximity UUID and the coupon's next delivery date, and delivers when it reaches the trigger
     * value. Example: a value of 300 with a dwell of 320 delivers; 290 does not.
     */
    private void totalDwellTimeTriggerForBeacon(Trigger trigger, IBeaconInfo beaconInfo) {
        try {
            RCoupon rCoupon = getCouponForTrigger(trigger);
            int totalDwellTime = mAnalyticsManager.computeTotalDwellTimeForBeacon(beaconInfo.getBeacon(), beaconInfo.getBeacon().getProximityUuid().toLowerCase(), rCoupon.getNextDeliveryDate());
            if (totalDwellTime >= trigger.getTriggerValue()) {
                displayContent(trigger, beaconInfo);
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Looks up the stored coupon row for the trigger's coupon id; returns null when none is
     * stored.
     */
    private RCoupon getCouponForTrigger(Trigger trigger) {
        realm = Realm.getInstance(realmConfiguration);
        RCoupon rCoupon = realm.where(RCoupon.class).equalTo("id", trigger.getCouponId()).findFirst();
        realm.close();
        return rCoupon;
    }

    /**
     * Same check as total dwell, limited to the far band.
     */
    private void farDwellTimeTriggerForBeacon(Trigger trigger, IBeaconInfo beaconInfo) {
        try {
            RCoupon rCoupon = getCouponForTrigger(trigger);
            int farDwellTime = mAnalyticsManager.computeFarDwellTimeForBeacon(beaconInfo.getBeacon(), beaconInfo.getBeacon().getProximityUuid().toLowerCase(), rCoupon.getNextDeliveryDate());
            if (farDwellTime >= trigger.getTriggerValue()) {
                displayContent(trigger, beaconInfo);
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Same check, limited to the near band.
     */
    private void nearDwellTimeTriggerForBeacon(Trigger trigger, IBeaconInfo beaconInfo) {
        try {
            RCoupon rCoupon = getCouponForTrigger(trigger);
            int nearDwellTime = mAnalyticsManager.computeNearDwellTimeForBeacon(beaconInfo.getBeacon(), beaconInfo.getBeacon().getProximityUuid().toLowerCase(), rCoupon.getNextDeliveryDate());
            if (nearDwellTime >= trigger.getTriggerValue()) {
                displayContent(trigger, beaconInfo);
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Same check, limited to the immediate band.
     */
    private void immediateDwellTimeTriggerForBeacon(Trigger trigger, IBeaconInfo beaconInfo) {
        try {
            RCoupon rCoupon = getCouponForTrigger(trigger);
            int immediateDwellTime = mAnalyticsManager.computeImmediateDwellTimeForBeacon(beaconInfo.getBeacon(), beaconInfo.getBeacon().getProximityUuid().toLowerCase(), rCoupon.getNextDeliveryDate());
            if (immediateDwellTime >= trigger.getTriggerValue()) {
                displayContent(trigger, beaconInfo);
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Marks the coupon delivered and stamps it with the delivery time and, when beacon info is
     * given (tag triggers give none), with the beacon. From then on
     * checkIfTriggerShouldDeliverContent refuses it until deleteContents resets the flag. The
     * order is persist, then report the "sent" metric, then broadcast to the host app.
     */
    private void displayContent(final Trigger trigger, final IBeaconInfo beaconInfo) {
        try {
            realm = Realm.getInstance(realmConfiguration);
            // Re-read by coupon id, because the trigger carries only the id.
            final RCoupon rCoupon = realm.where(RCoupon.class).equalTo("id", trigger.getCouponId()).findFirst();
            Log.d("FakeTrigger", "Coupon is " + rCoupon);
            // Only logs, for coupons whose message is "on exit"; delivery is unaffected.
            if (rCoupon != null && rCoupon.getMessage().equals("on exit")) {
                Log.d("FakeTrigger", "Trigger for onExit is " + trigger.toString());
                Log.d("FakeTrigger", "Beacon is " + beaconInfo);
            }
            final Date now = new Date();
            if (rCoupon == null) {
                Log.e("Content", "No coupon has to be sent");
            } else {
                if (beaconInfo != null) Log.d("DelCo", "Content manager beacon info Deliv true beacon uuid " + beaconInfo.getUuid() + " major " + beaconInfo.getMajor() + " minor " + beaconInfo.getMinor() + " beaconId " + beaconInfo.getId());
                // The plain copy is taken before the transaction, so the delivery date and beacon
                // fields are set on it again below for the broadcast.
                final Coupon coupon = new Coupon(rCoupon);

                // executeTransaction commits the flag and stamp before the metric and the
                // broadcast, so a trigger checked later sees the coupon as delivered.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        try {
                            rCoupon.setDelivered(true);
                            rCoupon.setDeliveryDate(now.getTime());
                            if (beaconInfo != null) {
                                rCoupon.setBeaconUuid(beaconInfo.getUuid());
                                rCoupon.setBeaconMajor(beaconInfo.getMajor());
                                rCoupon.setBeaconMinor(beaconInfo.getMinor());
                                rCoupon.setBeaconId(beaconInfo.getId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                coupon.deliveryDate = now.getTime();
                IBeacon beacon = null;
                if (beaconInfo != null) {
                    coupon.beaconId = beaconInfo.getId();
                    coupon.beaconMajor = beaconInfo.getMajor();
                    coupon.beaconMinor = beaconInfo.getMinor();
                    coupon.beaconUuid = beaconInfo.getUuid();
                    beacon = beaconInfo.getBeacon();
                }

                Log.d("Content", "Coupon is  " + coupon + " beacon is : " + beacon);

                // Reports "sent" for the trigger's coupon; with no beacon info, the metric carries
                // no beacon fields.
                processContentEvent(trigger.getCouponId(), "coupon_event_type_sent", trigger.getId(), beaconInfo);

                // beacon is null for tag triggers.
                broadcastContents(coupon, beacon);
            }
            realm.close();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * The action is the service's package name plus ".content". The coupon goes as a Parcelable
     * extra, with the beacon, which may be null, alongside it.
     */
    private void broadcastContents(Coupon coupon, IBeacon beacon) {
        Intent intent = new Intent(mOnyxService.getPackageName() + ".content");
        Log.v("Content", "Broadcast content package to " + mOnyxService.getPackageName() + ".content");
        intent.putExtra("tags_type", "coupon_type");
        intent.putExtra("extra_coupon", (Parcelable) coupon);
        intent.putExtra("extra_beacon", beacon);
        mOnyxService.sendBroadcast(intent);
    }

    /**
     * Event names other than opened and tapped, unknown ones included, are reported as "sent".
     * With a beacon, the metric carries major, minor and the region's UUID in lower case; without
     * one, only coupon, event, trigger and location id, the latter only when beacon info is given.
     */
    public void processContentEvent(long contentId, String contentEvent, int triggerId, IBeaconInfo beaconInfo) {
        try {
            Log.d("StoreMetrics", "Coupon event trigger id is " + triggerId);
            String couponEventName;
            // Event strings are compared with equals, so contentEvent must not be null.
            if (contentEvent.equals("coupon_event_type_opened")) {
                couponEventName = "opened";
            
            } else if (contentEvent.equals("coupon_event_type_tapped")) {
                couponEventName = "tapped";
            
            } else if (contentEvent.equals("coupon_event_type_sent")) {
                couponEventName = "sent";
            
            } else {
                couponEventName = "sent";
            }

            CouponMetrics couponMetrics;
            // The beacon form needs both the beacon info and its beacon.
            if (beaconInfo != null && beaconInfo.getBeacon() != null) {
                Log.d("StoreMetrics", "Beacon is not null");
                couponMetrics = new CouponMetrics(contentId, couponEventName, beaconInfo.getBeacon().getMajor(), beaconInfo.getBeacon().getMinor(), beaconInfo.getRegion().getProximityUuid().toLowerCase(), beaconInfo.getLocationId());
                couponMetrics.setTriggerid(triggerId);
                Log.v("Content", "ContentManager process, event " + couponEventName + " | for beacon " + beaconInfo.getBeacon().getMajor() + "/" + beaconInfo.getBeacon().getMinor() + " from region " + beaconInfo.getRegion().getUniqueId());
            } else {
                couponMetrics = new CouponMetrics(contentId, couponEventName);
                couponMetrics.setTriggerid(triggerId);
                if (beaconInfo != null) couponMetrics.setLocationId(beaconInfo.getLocationId());
                Log.v("Content", "ContentManager process, event " + couponEventName);
            }
            // Posted at once; if the post fails, the metric is kept in the database for
            // saveLocalContentMetricsInCMS.
            saveContentMetricsInCMS(couponMetrics);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Posts one metric wrapped under the key couponMetrics. A reply with result false is only
     * logged and the metric is dropped. Only a transport failure stores it locally for the batch
     * resend.
     */
    private void saveContentMetricsInCMS(final CouponMetrics couponMetrics) {
        try {
            Log.d("SaveCoup", "Store coupon metrics in db " + couponMetrics.toString());
            HashMap<String, CouponMetrics> couponMetricsWrapper = new HashMap<>();
            couponMetricsWrapper.put("couponMetrics", couponMetrics);

            mWelbeZoApiManager.executeRequest(mContentApiManager.postCouponMetrics(couponMetricsWrapper, new retrofit.Callback<CouponMetricsResponse>() {
                @Override
                public void success(CouponMetricsResponse couponMetricsResponse, Response response) {
                    if (couponMetricsResponse.couponMetrics.result) {
                        Log.i("Content", "Coupon metrics successfully sent for coupon " + couponMetrics.getCouponId());
                    } else {
                        Log.w("Content", "Coupon metrics failed with status " + couponMetricsResponse.couponMetrics.result + " and message " + couponMetricsResponse.couponMetrics.msg);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Stored so that the next saveLocalContentMetricsInCMS sends it.
                    storeContentMetrics(couponMetrics);
                    Log.d("StoreMetrics", "Coupon metrics, trigger id is " + couponMetrics.getTriggerid());
                    Log.e("Content", "Coupon metrics failed. Saved in db", error);
                    error.printStackTrace();

                }
            }));
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Upserts by the metric's primary key, so storing the same metric twice keeps one row.
     */
    private void storeContentMetrics(CouponMetrics couponMetrics) {
        Log.d("CpMetr", "Store the following coupon metrics " + couponMetrics);
        realm = Realm.getInstance(realmConfiguration);
        RCouponMetrics rCouponMetrics = new RCouponMetrics(couponMetrics);
        realm.beginTransaction();
        try {
            realm.copyToRealmOrUpdate(rCouponMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
        realm.commitTransaction();
    }

    /**
     * Reads every stored metric into plain CouponMetrics objects, in result order, for the batch
     * post and the later delete.
     */
    private ArrayList<CouponMetrics> loadAllContentMetrics() {
        realm = Realm.getInstance(realmConfiguration);
        RealmResults<RCouponMetrics> rCouponMetricsList = realm.where(RCouponMetrics.class).findAll();
        Log.d("CpMetr", "All coupon metrics in db " + rCouponMetricsList);
        ArrayList<CouponMetrics> couponMetricsList = new ArrayList<>();
        for (RCouponMetrics rCouponMetrics : rCouponMetricsList) {
            Log.d("CpMetr", "Coupon metr realm vers " + rCouponMetrics.getDate().getTime());
            CouponMetrics couponMetrics = new CouponMetrics(rCouponMetrics);
            Log.d("CpMetr", "Coupon metr cp id " + couponMetrics.getCouponId() + " with date " + couponMetrics.getDate().getTime());
            couponMetricsList.add(couponMetrics);
        }
        return couponMetricsList;
    }

    /**
     * Deletes the rows matching the given metrics in one transaction and skips metrics that have
     * no row. Only these metrics are removed, so rows stored after the list was loaded survive.
     */
    private void deleteContentMetrics(ArrayList<CouponMetrics> contentMetricsList) {
        realm = Realm.getInstance(realmConfiguration);
        realm.beginTransaction();
        try {
            for (CouponMetrics couponMetrics : contentMetricsList) {
                String metricsId;
                // For metrics whose id is "no_id", the key is rebuilt by joining coupon id, major,
                // minor, UUID and date in milliseconds with no separator. Example: coupon 12,
                // major 3, minor 4, UUID "ab" and date 1000 give "1234ab1000". A row is removed
                // only if its stored id equals that string.
                if (couponMetrics.getId().equals("no_id")) {
                    metricsId = String.valueOf(couponMetrics.getCouponId()) + String.valueOf(couponMetrics.getMajor()) + String.valueOf(couponMetrics.getMinor()) + couponMetrics.getUuid() + String.valueOf(couponMetrics.getDate().getTime());
                } else {
                    metricsId = couponMetrics.getId();
                }

                RCouponMetrics rCouponMetrics = realm.where(RCouponMetrics.class).equalTo("id", metricsId).findFirst();
                RealmResults<RCouponMetrics> results = realm.where(RCouponMetrics.class).findAll();
                Log.d("CpMetr", "All coupon metrics are " + results.toString());
                Log.d("CpMetr", "Coupon metrics to delete is " + rCouponMetrics + " for id " + metricsId);
                if (rCouponMetrics != null) {
                    rCouponMetrics.removeFromRealm();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        realm.commitTransaction();
    }

    /**
     * Maps each metric one-to-one onto a ContentEvent, with the coupon action id as the event,
     * keeping the order.
     */
    private ArrayList<ContentEvent> convertCouponMetricsToEvents(ArrayList<CouponMetrics> couponMetricsList) {
        ArrayList<ContentEvent> contentEventsList = new ArrayList<>();
        for (CouponMetrics cm : couponMetricsList) {
            ContentEvent ce = new ContentEvent();
            ce.contentid = cm.getCouponId();
            ce.date = cm.getDate();
            ce.event = cm.getCouponActionId();
            ce.date = cm.getDate();
            ce.major = cm.getMajor();
            ce.minor = cm.getMinor();
            ce.uuid = cm.getUuid();
            ce.locationId = cm.getLocationId();
            ce.triggerid = cm.getTriggerid();
            contentEventsList.add(ce);
        }
        return contentEventsList;
    }

    /**
     * Sends every stored metric in one eventLog batch and deletes exactly those rows when the
     * server answers with result true. A false result or a transport failure leaves them for the
     * next call. When nothing is stored, no request is made.
     */
    public void saveLocalContentMetricsInCMS() {
        try {
            final ArrayList<CouponMetrics> couponMetricsList = loadAllContentMetrics();
            ArrayList<ContentEvent> contentEventsList = convertCouponMetricsToEvents(couponMetricsList);
            final String EVENTS_LOG_ENTRY = "eventLog";
            HashMap<String, ArrayList<ContentEvent>> eventsLog = new HashMap<>();
            eventsLog.put(EVENTS_LOG_ENTRY, contentEventsList);

            // couponMetricsList is never null here, because loadAllContentMetrics always returns a
            // list.
            if (couponMetricsList != null && couponMetricsList.size() > 0) {
                mWelbeZoApiManager.executeRequest(mContentApiManager.postCouponMetricsLogs(eventsLog, new retrofit.Callback<EventLogResponse>() {
                    @Override
                    public void success(EventLogResponse eventLogResponse, Response response) {
                        if (eventLogResponse.eventLog.result) {
                            Log.v("Content", "Post coupon metrics logs success");
                            // Deletes the list loaded above, not whatever is stored now, so
                            // metrics saved while the request was in flight stay queued.
                            deleteContentMetrics(couponMetricsList);
                            Log.v("Content", "Coupon metrics entry deleted from db");
                        } else {
                            Log.w("Content", "Post coupon metrics failed with status " + eventLogResponse.eventLog.result + " and message " + eventLogResponse.eventLog.msg);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("Content", "Post coupon metrics logs failed");
                    }
                }));
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Handles the reply to fetchCoupons. Both callbacks clear the in-flight flag first, so the
     * next fetchCoupons sends a new request. Beacons queued in the meantime are not sent from
     * here; they go out with the next fetchCoupons call.
     */
    private retrofit.Callback<ContentResponse> contentForBeaconsListener = new retrofit.Callback<ContentResponse>() {
        @Override
        public void success(ContentResponse contentResponse, Response responseRaw) {
            Log.d("CMSFetch", "Content received from cms is " + contentResponse);
            mIsContentRequestGoing = false;
            if (contentResponse != null) {
                // For each beacon, coupons are stored before triggers. The beacon's delay, tag ids
                // and sync flag are then copied onto the matching beacon info, found by major and
                // minor in the service's beacon map.
                for (CouponsForBeacon couponsForBeacon : contentResponse.beacons) {
                    addContents(couponsForBeacon.content);
                    addTriggers(couponsForBeacon.triggers);
                    IBeaconInfo beaconInfo = Utilities.getBeaconInfo(couponsForBeacon.beacon.major, couponsForBeacon.beacon.minor, mOnyxService.getBeaconMap());
                    if (beaconInfo != null) {
                        beaconInfo.setDelay(couponsForBeacon.beacon.delay);
                        // checkIfTriggerShouldDeliverContent matches tagged triggers against these
                        // tag ids.
                        beaconInfo.setTagIds(couponsForBeacon.beacon.tag_ids);
                        beaconInfo.setSyncRequired(couponsForBeacon.beacon.isSyncRequired);
                        // A sync request leads to a BLE read of the device's characteristics.
                        if (beaconInfo.getSyncRequired()) {
                            mBleManager.readCharacteristicsForDevice(beaconInfo);
                        }
                    }
                }
                Log.d("CMSContent", "ETag for content " + contentResponse.etagState);
                // A modified ETag calls getAccountData(false); other states do nothing more.
                if (contentResponse.etagState == ETAG_MODIFIED) {
                    mAccountManager.getAccountData(false);
                }
            }

        }

        @Override
        public void failure(RetrofitError error) {
            mIsContentRequestGoing = false;
            Log.e("Content", "Content request failed ");
            error.printStackTrace();
        }
    };

    /**
     * Allows one content request at a time. While one is in flight, the beacons are only queued.
     * Otherwise the queue and the new beacons are merged without duplicates, the queue is cleared,
     * the flag is set and one request is sent. Example: with queue [A, B] and the request
     * finished, a call with [B, C] sends [A, B, C].
     */
    public void fetchCoupons(ArrayList<WelbeZo> beaconsList) {
        try {
            Log.d("Content", "Entry - Fetch content for the following beacons " + beaconsList.toString() + " is request ongoing " + mIsContentRequestGoing);
            if (mIsContentRequestGoing) {
                for (WelbeZo b : beaconsList) {
                    // contains uses WelbeZo.equals, so duplicate detection follows that type's
                    // equality.
                    if (!mRequestBeaconQueue.contains(b)) {
                        mRequestBeaconQueue.add(b);
                    }
                }
                // The log names the beacons only when there are 10 or fewer.
                Log.v("Content", new StringBuilder().append("Content request is on-going. The next request queue is ").append((mRequestBeaconQueue.size() > 10) ? " more than 10 beacons " : mRequestBeaconQueue.toString()).toString());
            } else {
                // An empty list with no request in flight sends nothing and leaves the queue
                // waiting.
                if (beaconsList != null && beaconsList.size() != 0) {
                    ArrayList<WelbeZo> fBeaconsList = new ArrayList<>();
                    fBeaconsList.addAll(mRequestBeaconQueue);
                    for (WelbeZo b : beaconsList) {
                        if (!fBeaconsList.contains(b)) {
                            fBeaconsList.add(b);
                        }
                    }
                    Log.v("Content", new StringBuilder().append("Request content for the following beacons ").append((fBeaconsList.size() > 10) ? " more than 10 beacons" : fBeaconsList.toString()).toString());
                    // Cleared before sending. Neither callback refills it, so after a failure
                    // those beacons are requested again only when they are passed in again.
                    mRequestBeaconQueue.clear();
                    mIsContentRequestGoing = true;
                    mWelbeZoApiManager.executeRequest(mContentApiManager.getContentForBeaconsRequest(fBeaconsList, contentForBeaconsListener));
                }
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Only uuid, major and minor are carried over to WelbeZo; the work is done by the ArrayList
     * overload.
     */
    public void fetchCoupons(List<IBeacon> beaconsList) {
        try {
            Log.d("Content", "Entry - Fetch content for the following beacons " + beaconsList.toString());
            ArrayList<WelbeZo> fbeacons = new ArrayList<>();
            for (IBeacon beacon : beaconsList) {
                WelbeZo b = new WelbeZo();
                b.uuid = beacon.getProximityUuid();
                b.major = beacon.getMajor();
                b.minor = beacon.getMinor();
                fbeacons.add(b);
            }

            // fbeacons is declared as ArrayList<WelbeZo>, so this call resolves to the other
            // overload, not back to this one.
            fetchCoupons(fbeacons);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
            e.printStackTrace();
        }
    }

}
