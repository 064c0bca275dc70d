/*
 * Dispatches broadcasts by their "tags_type" extra: a coupon is shown as a notification and passed
 * to the coupons listener, and a delayed beacon buzz is scheduled; ranged iBeacons are written to
 * Realm with the time they were seen; delivered coupon lists are forwarded and then pruned; tags
 * and push credentials go to their listeners. One shared instance comes from getInstance, and
 * listeners are attached to it by setters. checkExpiredCoupons reads the beacon rows written in
 * the beacon case, so a coupon whose beacon was never stored there is deleted once it is old
 * enough.
 */
package com.welbezo.smartpublict.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.listeners.OnyxBeaconsListener;
import com.welbezo.listeners.OnyxCouponsListener;
import com.welbezo.listeners.OnyxPushListener;
import com.welbezo.listeners.OnyxTagsListener;
import com.welbezo.rest.model.Coupon;
import com.welbezo.service.model.Tag;
import com.welbezo.service.model.web.BluemixApp;
import com.welbezo.smartpublict.R;
import com.welbezo.smartpublict.SPTApplication;
import com.welbezo.smartpublict.activity.MainActivity;
import com.welbezo.smartpublict.db.model.RBeaconApp;
import com.welbezo.smartpublict.db.model.RBusBeacon;
import com.welbezo.smartpublict.utils.SPTConfig;
import com.syvibex.Beacon;
import com.syvibex.IBeacon;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Broadcast receiver to get content from beacons
 */
public class ContentReceiver extends BroadcastReceiver {
    /**
     * The first getInstance call creates it, and every later call returns the same object.
     */
    private static ContentReceiver sInstance;
    /**
     * Each listener is optional: onReceive checks for null and skips that callback when none is
     * set.
     */
    private OnyxBeaconsListener mWelbeZoListener;
    private OnyxCouponsListener mOnyxCouponsListener;
    private OnyxTagsListener mOnyxTagsListener;
    private OnyxPushListener mOnyxPushListener;
    private SharedPreferences mSharedPref;
    private static final String SHARED_PREF_NO_ENTRY = "noEntry";
    private static final String COUPONS_LIST_ENTRY = "couponsList";
    private static final String COUPONS_NEW_COUNTER = "couponsNewCounter";
    private static String COUPONS_TAG = "coupons_tag";


    /**
     * A single thread runs every delayed buzz task, one after another, each SPTConfig.BUZZ_DELAY
     * seconds after its coupon broadcast arrived.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);
    private HashMap<IBeacon, Integer> buzzMap = new HashMap<>();
    private Gson gson = new Gson();

    Runnable persistBeacons = new Runnable()
    {
        public void run() {
        }
    };

    /**
     * Both branches return the same field; only the first call allocates.
     */
    public static ContentReceiver getInstance() {
        if(sInstance == null) {
            sInstance = new ContentReceiver();
            return sInstance;
        } else {
            return sInstance;
        }
    }

    public void setOnyxBeaconsListener(OnyxBeaconsListener onyxBeaconsListener) {
        this.mWelbeZoListener = onyxBeaconsListener;
    }

    public void setOnyxCouponsListener(OnyxCouponsListener onyxCouponsListener) {
        this.mOnyxCouponsListener = onyxCouponsListener;
    }

    public void setOnyxTagsListener(OnyxTagsListener onyxTagsListener) {
        this.mOnyxTagsListener = onyxTagsListener;
    }

    public void setOnyxPushListener(OnyxPushListener onyxPushListener) {
        this.mOnyxPushListener = onyxPushListener;
    }

    /**
     * Drops the beacons, coupons and tags listeners that are this object, and leaves those another
     * object has set since.
     */
    public void removeListeners(Object listener) {
        if (mWelbeZoListener == listener) mWelbeZoListener = null;
        if (mOnyxCouponsListener == listener) mOnyxCouponsListener = null;
        if (mOnyxTagsListener == listener) mOnyxTagsListener = null;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // This extra chooses the case below; a value that matches no case leaves the broadcast
        // ignored.
        String payloadType = intent.getStringExtra("tags_type");
        switch (payloadType) {
            case "coupon_type":
                final Coupon coupon = intent.getParcelableExtra("extra_coupon");
                final IBeacon beacon = intent.getParcelableExtra("extra_beacon");
                Log.d("DeleteCoupon", "Received coupon " + ((coupon != null )?coupon.name + " / " + coupon.couponId:"No coupon") + " beacon " + ((beacon != null) ? beacon.getMajor() + "/" + beacon.getMinor() : "none"));
                // The buzz is scheduled before the coupon null check, so it is queued even when no
                // coupon came with the beacon; it runs later on the scheduler thread with the
                // context captured here.
                scheduler.schedule(new Runnable()
                {
                    public void run() {
                        Log.d("BuzzBeacon", "Make beacon buzz");
                        WelbeZoApplication.getWelbeZoManager(context).buzz(beacon);
                    }
                }, SPTConfig.BUZZ_DELAY, TimeUnit.SECONDS);
                // The notification and the listener both need the coupon; the beacon handed to the
                // listener may still be null.
                if (coupon != null) {
                    displayNotification(context, coupon);

                    if(mOnyxCouponsListener != null) {
                        mOnyxCouponsListener.onCouponReceived(coupon, beacon);
                    }
                }
                break;
            case "beacon_type":
                try {
                    // Beacons that are not IBeacon are skipped when storing, but the listener
                    // still receives the full list.
                    ArrayList<Beacon> beacons = intent.getParcelableArrayListExtra("extra_ibeacons");
                    // One timestamp serves the whole batch, so every beacon from this broadcast is
                    // stored with the same seen time, in milliseconds.
                    Date timestamp = new Date();
                    SPTApplication app = (SPTApplication) (context.getApplicationContext());
                    Realm realm = app.getRealmInstance();

                    // Store each ranged iBeacon with the time it was seen
                    realm.beginTransaction();
                    for (Beacon bcn : beacons) {
                        if (bcn instanceof IBeacon) {
                            IBeacon beaconBus = (IBeacon) bcn;
                            RBeaconApp busBeaconApp = new RBeaconApp(beaconBus);
                            RBusBeacon busBeacon = new RBusBeacon(busBeaconApp, timestamp.getTime());
                            // copyToRealmOrUpdate replaces a stored row with the same primary key,
                            // so a beacon seen again gets its time overwritten instead of gaining
                            // a second row.
                            realm.copyToRealmOrUpdate(busBeacon);
                        }
                    }
                    // The commit comes before the listener call, so anything the listener reads
                    // from Realm already includes this batch.
                    realm.commitTransaction();

                    System.out.println("Received beacons");
                    if (mWelbeZoListener != null) {
                        mWelbeZoListener.didRangeBeaconsInRegion(beacons);
                    }
                } catch (Exception e) {
                    Log.e("Beacons", "Could not store the ranged beacons", e);
                }
                break;
            case "coupons_delivered_type":
                // The listener gets the full delivered list first; the same list is then pruned by
                // checkExpiredCoupons.
                ArrayList<Coupon> coupons = intent.getParcelableArrayListExtra("extra_coupons");
                Log.d("DelivC", "Coupons delivered are no " + coupons.size());
                if(mOnyxCouponsListener != null) {
                    mOnyxCouponsListener.onDeliveredCouponsReceived(coupons);
                }
                checkExpiredCoupons(coupons, context);
                break;

            case "tag_type":
                ArrayList<Tag> tags = intent.getParcelableArrayListExtra("extra_tags");
                Log.d("Tags", "Received tags. Listener is " + mOnyxTagsListener);
                if(mOnyxTagsListener != null) {
                    mOnyxTagsListener.onTagsReceived(tags);
                }
                break;

            case "push_type":
                // The credentials object is passed on as received; nothing here reads it.
                BluemixApp app = intent.getParcelableExtra("extra_bluemix");
                System.out.println("PUSH Received bluemix credentials");
                if(mOnyxPushListener != null) {
                    mOnyxPushListener.onBluemixCredentialsReceived(app);
                }
                break;

            case "web_requests_type":
                String info = intent.getStringExtra("extra_info");
                System.out.println("AUTH Web reguest info " + info);
                if(info.equals("request_unauthorized")) {

                }
                break;

        }
    }

    /**
     * Shows one coupon as a system notification whose tap opens MainActivity through a
     * TaskStackBuilder back stack.
     */
    private void displayNotification(Context context, Coupon coupon) {
        NotificationManager manager;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every coupon reuse one PendingIntent, and
        // its extras are updated each time.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The sound is a raw resource of this package, addressed by its android.resource URI.
        Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound);

        // The vibrate array alternates wait and vibrate times: wait 500 ms, vibrate 500 ms, wait
        // 500 ms, vibrate 500 ms. The lights blink 500 ms on and 500 ms off.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(coupon.name)
                .setContentText(coupon.message)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setAutoCancel(true)
                .setVibrate(new long[]{500, 500, 500, 500})
                .setLights(Color.BLACK, 500, 500)
                .setSound(alarmSound);
        builder.setContentIntent(resultPendingIntent);

        // Tag and id are always COUPONS_TAG and 1, so each new coupon notification replaces the
        // previous one instead of adding another.
        manager.notify(COUPONS_TAG, 1, builder.build());
    }

    /**
     * Deletes delivered coupons whose bus seems gone. A coupon that is past the on-screen
     * threshold is deleted when no stored beacon matches it, or when its match was last seen
     * before the beacon threshold. Each deletion is followed by a local broadcast carrying the
     * coupon id.
     */
    private void checkExpiredCoupons(ArrayList<Coupon> coupons, Context context) {
        SPTApplication app = (SPTApplication) (context.getApplicationContext());
        Realm realm = app.getRealmInstance();
        Date now = new Date();
        // Both thresholds are now minus a configured duration, which is treated as milliseconds.
        // With now = 100000 and NOTIFICATION_AVAILABLE_ON_SCREEN = 60000, the threshold is 40000:
        // a coupon delivered at 30000 is checked, and one delivered at 50000 is skipped.
        Date notificationTreshold = new Date(now.getTime() - SPTConfig.NOTIFICATION_AVAILABLE_ON_SCREEN);
        Date beaconTreshold = new Date(now.getTime() - SPTConfig.BEACON_LAST_SEEN);
        WelbeZoManager manager = WelbeZoApplication.getWelbeZoManager(context);
        for(Coupon coupon : coupons) {
            //Only coupons delivered before the on-screen threshold are checked
            Log.d("DelCo", "Cupon deliv date " + coupon.deliveryDate + " --- treshold " + notificationTreshold.getTime());
            if(coupon.deliveryDate < notificationTreshold.getTime()) {
                // The key is the lowercased UUID, major and minor joined by "/". For example, "abc",
                // 12 and 3 give "abc/12/3". Only rows whose id has exactly this form are found.
                String beaconKey = coupon.beaconUuid.toLowerCase() + "/" + Integer.toString(coupon.beaconMajor) + "/" + Integer.toString(coupon.beaconMinor);
                Log.d("DelCo", "Beacon notif id " + beaconKey);
                // findFirst gives null when no row has this id, which leads to the deletion branch
                // below; the findAll on the next line only feeds the log count.
                RBusBeacon rBusBeacon = realm.where(RBusBeacon.class).equalTo("id", beaconKey).findFirst();
                RealmResults<RBusBeacon> results = realm.where(RBusBeacon.class).equalTo("id", beaconKey).findAll();
                Log.d("Realm", "All the results for bus are " + results.size());
                Log.d("DelCo", "Beacon found is " + rBusBeacon);

                //A stored bus beacon: the coupon is deleted only if the beacon was last seen before beaconTreshold
                Log.d("DeleteCoupon", "For beacon with uuid " + coupon.beaconUuid + " major " + coupon.beaconMajor + " minor = " + coupon.beaconMinor + " no of entries expired are " + rBusBeacon);
                if (rBusBeacon != null) {
                    // With beaconTreshold at 40000, a beacon last seen at 35000 gets its coupon
                    // deleted, and one seen at 45000 keeps it.
                    if (rBusBeacon.getTimestamp() < beaconTreshold.getTime()) {
                        // The manager gets both the coupon id and the beacon id; the local
                        // broadcast then lets in-app receivers of DELETE_NOTIFICATION_INTENT drop
                        // that coupon by its id.
                        manager.deleteCoupon(coupon.couponId, coupon.beaconId);
                        Log.d("DeleteCoupon", "Coupon to be delete is " + coupon.couponId);
                        Intent deleteIntent = new Intent(SPTConfig.DELETE_NOTIFICATION_INTENT);
                        deleteIntent.putExtra(SPTConfig.INTENT_ACTION, SPTConfig.ACTION_DELETE_NOTIFICATION);
                        deleteIntent.putExtra(SPTConfig.ACTION_COUPON_ID, coupon.couponId);
                        // LocalBroadcastManager delivers only to receivers registered within this
                        // app's process.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(deleteIntent);
                    }
                } else {
                    //No stored beacon for this coupon, meaning this bus isn't near
                    manager.deleteCoupon(coupon.couponId, coupon.beaconId);
                    Log.d("DeleteCoupon", "Coupon to be delete is " + coupon.couponId);
                    Intent deleteIntent = new Intent(SPTConfig.DELETE_NOTIFICATION_INTENT);
                    deleteIntent.putExtra(SPTConfig.INTENT_ACTION, SPTConfig.ACTION_DELETE_NOTIFICATION);
                    deleteIntent.putExtra(SPTConfig.ACTION_COUPON_ID, coupon.couponId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(deleteIntent);
                }
            }
        }
    }
}
