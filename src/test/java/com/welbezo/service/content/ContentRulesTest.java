/*
 * Checks the coupon rules under ContentManager, NotifRVAdapter, ContentReceiver and the metric
 * models. start rewrites the sample account into a temporary file, adding a location, two
 * contents, six campaigns, five triggers and a past timeframe. It then boots the SDK on a Host
 * with bus 12 in the air and waits until that beacon is ranged with id 11. Finally it gets
 * ContentManager through getInstance with null arguments, and tests call onBeaconDetected or
 * entryTriggerForTag themselves and compare the delivered ids. Other tests skip start, build
 * Coupons with delivered and IBeacons with iBeacon, and check expiry, serialization, printing and
 * the card list. Realm is read through config, which must name the same library realm the SDK
 * uses.
 */
package com.welbezo.service.content;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvibex.IBeacon;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.db.model.RCampaign;
import com.welbezo.db.model.RCouponMetrics;
import com.welbezo.db.model.RTrigger;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.rest.model.Campaign;
import com.welbezo.rest.model.Coupon;
import com.welbezo.service.SyviBex;
import com.welbezo.service.model.Tag;
import com.welbezo.service.model.analytics.CouponMetrics;
import com.welbezo.service.model.beacon.IBeaconInfo;
import com.welbezo.smartpublict.SPTApplication;
import com.welbezo.smartpublict.adapter.NotifRVAdapter;
import com.welbezo.smartpublict.db.model.RBeaconApp;
import com.welbezo.smartpublict.db.model.RBusBeacon;
import com.welbezo.smartpublict.model.BusListContainer;
import com.welbezo.smartpublict.receivers.ContentReceiver;
import com.welbezo.smartpublict.utils.SPTConfig;
import com.welbezo.utilities.Utilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import host.Host;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the coupon jobs: delivery checks, valid campaigns, expiry, the card list and metric resend. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {
    /**
     * The proximity UUID of the radio beacon and of the coupons built by delivered.
     */
    private static final String UUID = "2e86da97-2a2a-4b91-8f44-4a65ffbf310c";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private WelbeZoManager manager;
    /**
     * Set by start; null in tests that do not call it.
     */
    private ContentManager content;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private void until(Callable<Boolean> condition) throws Exception {
        // Allows 45000 ms here, longer than the 30 s the other test classes use.
        assertTrue(host.runUntil(45000, condition));
    }

    /**
     * JsonParser.parseString parses leniently, which the inline snippets need for their unquoted
     * keys and single-quoted strings.
     */
    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /**
     * Each call makes a new folder with a unique name and stores the Host in the field, so stop()
     * shuts it down.
     */
    private Host host(File account) throws Exception {
        host = new Host(account, tmp.newFolder());
        return host;
    }

    /**
     * The sample account with bus 12 (beacon 11, tag 1, location 1, delay 2 s), six campaigns
     * (1 valid everywhere, 2 disabled, 3 ended, 4 not started, 5 at location 2, 6 at location 1),
     * beacon entry triggers 201 (tag 1), 202 (no tag, past timeframe 2), 203 (no tag, timeframes
     * 1 and 2), 204 (tag 2) and a tag entry trigger 205 (tag 3), for coupons 101..105. The SDK is
     * started with bus 12 in the air and coupons off, so only the test asks for delivery.
     */
    private IBeaconInfo start() throws Exception {
        // Works on a copy of the sample in a fresh file, so the stub itself is never changed.
        File file = tmp.newFile("account.json");
        JsonObject data = json(new String(Files.readAllBytes(Host.stubs("backend/sample-account.json").toPath()), "UTF-8"));
        JsonObject account = data.getAsJsonObject("account");
        // A delay of 2 on the first beacon is the wait before a deleted coupon may be delivered
        // again, which deliveredOnceUntilDeletedAndNextDeliveryDate measures with a 2500 ms run.
        account.getAsJsonArray("beacons").get(0).getAsJsonObject().addProperty("delay", 2);
        account.getAsJsonArray("locations").add(json("{id:2, state:'created', name:'Depot'}"));
        // Contents 104 and 105 are added so that triggers 204 and 205 point at coupons that exist.
        for (int id = 104; id <= 105; id++) {
            account.getAsJsonArray("contents").add(json("{id:" + id + ", name:'Offer', message:'Offer " + id
                    + "', type_id:3, image:'', image_thumb:'', url:'', expires:'2099-12-31T23:59:59+0000', state:'created'}"));
        }
        // Each row holds id, enabled, start year, end year and location ids. Each campaign runs
        // from January 1 of the start year to the end of December of the end year, and an empty
        // location list is the campaign valid everywhere.
        String[][] campaigns = {{"1", "true", "2020", "2099", ""}, {"2", "false", "2020", "2099", ""},
                {"3", "true", "2020", "2021", ""}, {"4", "true", "2098", "2099", ""}, {"5", "true", "2020", "2099", "2"},
                {"6", "true", "2020", "2099", "1"}};
        // JsonObject.add replaces any existing campaigns and triggers arrays, so only these rows
        // exist.
        account.add("campaigns", JsonParser.parseString("[]"));
        for (String[] c : campaigns) {
            account.getAsJsonArray("campaigns").add(json("{id:" + c[0] + ", state:'created', enabled:" + c[1] + ", name:'C', description:'',"
                    + " location_ids:[" + c[4] + "], start_time:'" + c[2] + "-01-01T00:00:00+0000', end_time:'" + c[3] + "-12-31T23:59:59+0000'}"));
        }
        // Each row holds id, trigger_entity_id (1 for the beacon entry triggers, 0 for the tag
        // trigger), tag_id (0 for none) and timeframe ids. Every trigger belongs to campaign 1,
        // and its content id is the trigger id minus 100, so 201 gives coupon 101.
        String[][] triggers = {{"201", "1", "1", ""}, {"202", "1", "0", "2"}, {"203", "1", "0", "1,2"}, {"204", "1", "2", ""},
                {"205", "0", "3", ""}};
        account.add("triggers", JsonParser.parseString("[]"));
        for (String[] t : triggers) {
            account.getAsJsonArray("triggers").add(json("{id:" + t[0] + ", state:'created', campaign_id:1, content_id:" + (Integer.parseInt(t[0]) - 100)
                    + ", trigger_entity_id:" + t[1] + ", trigger_name_id:0, tag_id:" + t[2] + ", dwell_time:0, timeframe_ids:[" + t[3]
                    + "], social_profiles_ids:[], visit_number:0}"));
        }
        // Timeframe 2 covers one day in 2020, so a trigger limited to it alone, 202, never passes
        // now.
        account.getAsJsonArray("timeframes").add(json("{id:2, state:'created', days:'1', name:'Past', description:'',"
                + " start_time:'2020-01-01T00:00:00+0000', end_time:'2020-01-02T00:00:00+0000'}"));
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));

        // The radio beacon has major 100 and minor 12, which the map lookup below builds into the
        // key "100/12/" + UUID.
        host(file).radio.add(UUID + " 100 12 -60 -59");
        manager = WelbeZoApplication.getWelbeZoManager(host.app);
        manager.initSDK(AuthenticationMode.CLIENT_SECRET_BASED);
        manager.setForegroundMode(true);
        final IBeaconInfo[] bus = new IBeaconInfo[1];
        // Waits until the entry is the account's beacon (id 11) and is also ranged (a beacon is
        // attached); before that the entry can exist with no beacon.
        until(() -> {
            SyviBex service = host.service(SyviBex.class);
            bus[0] = service == null ? null : service.getBeaconMap().get("100/12/" + UUID);
            return bus[0] != null && bus[0].getId() == 11 && bus[0].getBeacon() != null;
        });
        content = ContentManager.getInstance(null, null, null);
        return bus[0];
    }

    /**
     * A TreeSet, so comparisons ignore delivery order.
     */
    private Set<Long> delivered() {
        Set<Long> ids = new TreeSet<>();
        for (Coupon c : content.getDeliveredCoupons()) {
            ids.add(c.couponId);
        }
        return ids;
    }

    private static Set<Long> ids(long... ids) {
        Set<Long> s = new TreeSet<>();
        for (long id : ids) {
            s.add(id);
        }
        return s;
    }

    /**
     * Builds tag objects with the given ids and a fixed name, for setTagsFilter.
     */
    private static ArrayList<Tag> tags(int... ids) {
        ArrayList<Tag> list = new ArrayList<>();
        for (int id : ids) {
            Tag t = new Tag();
            t.id = id;
            t.name = "Bus";
            list.add(t);
        }
        return list;
    }

    /**
     * Picks out the coupon sends, marked by tags_type, from every broadcast Robolectric recorded
     * for the app. The list only grows, so tests compare counts taken before and after.
     */
    private List<Intent> couponBroadcasts() {
        List<Intent> list = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if ("coupon_type".equals(i.getStringExtra("tags_type"))) {
                list.add(i);
            }
        }
        return list;
    }

    @Test
    public void tagFilterTimeframesAndTags() throws Exception {
        IBeaconInfo bus = start();
        // Tag 3 belongs only to the tag trigger 205, so a beacon detection under this filter
        // delivers nothing.
        content.setTagsFilter(tags(3));
        content.onBeaconDetected(bus);
        assertEquals(ids(), delivered());
        // Tag 1 is both the bus's tag and trigger 201's, so coupon 101 goes out.
        content.setTagsFilter(tags(1));
        content.onBeaconDetected(bus);
        assertEquals(ids(101), delivered());
        // No filter: 203 passes by its current timeframe; 202 (past timeframe) and 204 (tag the bus lacks) never.
        content.setTagsFilter(tags());
        content.onBeaconDetected(bus);
        assertEquals(ids(101, 103), delivered());
    }

    @Test
    public void deliveredOnceUntilDeletedAndNextDeliveryDate() throws Exception {
        IBeaconInfo bus = start();
        content.onBeaconDetected(bus);
        assertEquals(ids(101, 103), delivered());
        int sent = couponBroadcasts().size();
        // A second detection while both coupons are still delivered sends no new broadcast.
        content.onBeaconDetected(bus);
        assertEquals(sent, couponBroadcasts().size());
        // Deleted: undelivered, but not again before the beacon's delay (2 s) has passed.
        content.deleteContents(101, 11);
        content.onBeaconDetected(bus);
        assertEquals(ids(103), delivered());
        // 2500 ms is past the beacon's 2 s delay, so 101 may be delivered again.
        host.run(2500);
        content.onBeaconDetected(bus);
        assertEquals(ids(101, 103), delivered());
    }

    @Test
    public void detectionAndTriggerChecksCloseTheRealmsTheyOpen() throws Exception {
        IBeaconInfo bus = start();
        // Counts the open instances of the library realm, so an unchanged count afterwards shows
        // both calls closed every instance they opened.
        int open = Realm.getGlobalInstanceCount(config());
        content.onBeaconDetected(bus);
        content.entryTriggerForTag(3);
        assertEquals(open, Realm.getGlobalInstanceCount(config()));
        // 105 comes from the tag trigger and the other two from the beacon.
        assertEquals(ids(101, 103, 105), delivered());
    }

    @Test
    public void validCampaigns() throws Exception {
        IBeaconInfo bus = start();
        // The bus is at location 1, which gives campaigns 1 and 6; 2 is disabled, 3 has ended, 4
        // has not started and 5 is at location 2.
        assertEquals(ids(1, 6), campaigns(bus));
        IBeaconInfo elsewhere = new IBeaconInfo();
        elsewhere.setBeacon(bus.getBeacon());
        // The same beacon placed at location 2 gets 5 instead of 6, and at location 0 only the
        // campaign with no locations.
        elsewhere.setLocationId(2);
        assertEquals(ids(1, 5), campaigns(elsewhere));
        elsewhere.setLocationId(0);
        assertEquals(ids(1), campaigns(elsewhere));
        // An IBeaconInfo with no beacon gives null rather than an empty list.
        assertNull(content.getValidCampaigns(new IBeaconInfo()));
    }

    @Test
    public void contentReplyFindsTheRangedBeaconAmongBeaconsNotRanged() throws Exception {
        // getBeaconInfo has to skip the entries whose beacon is still null and return the very
        // instance held in the map.
        IBeaconInfo bus = start();
        // The account's buses 31 and 7 are in the map too, with no beacon yet.
        assertSame(bus, Utilities.getBeaconInfo(100, 12, host.service(SyviBex.class).getBeaconMap()));
    }

    @Test
    public void couponExpiryIsReadAfterJavaSerialization() throws Exception {
        // The expiry is set after the Gson parse, and the check is that getExpiresAsDate gives the
        // same date on the copy read back through Java serialization.
        Coupon coupon = delivered(101, 12, 0);
        coupon.expires = "2099-12-31T23:59:59+0000";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(coupon);
        out.close();
        Coupon read = (Coupon) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(coupon.getExpiresAsDate(), read.getExpiresAsDate());
    }

    @Test
    public void campaignWithoutLocationIdsPrints() {
        // location_ids is absent from the JSON, so the field stays null and toString still prints
        // it.
        Campaign campaign = new Gson().fromJson("{id:7, state:'created', enabled:true, name:'C'}", Campaign.class);
        assertTrue(campaign.toString(), campaign.toString().contains("locations ids = null"));
    }

    /**
     * Collects the ids of the valid campaigns; a null result from getValidCampaigns would throw
     * here, so validCampaigns asserts that case directly instead.
     */
    private Set<Long> campaigns(IBeaconInfo beaconInfo) {
        Set<Long> s = new TreeSet<>();
        for (RCampaign c : content.getValidCampaigns(beaconInfo)) {
            s.add((long) c.getId());
        }
        return s;
    }

    @Test
    public void tagTriggerIsDeliveredWithNoBeaconInfo() throws Exception {
        start();
        content.entryTriggerForTag(3);
        assertEquals(ids(105), delivered());
        // The broadcast carries no beacon extra, because no beacon triggered this coupon.
        Intent sent = couponBroadcasts().get(0);
        assertNull(sent.getParcelableExtra("extra_beacon"));
        until(() -> host.backend.posted("coupon-metrics").size() == 1);
        String metric = host.backend.posted("coupon-metrics").get(0);
        // The sent metric names coupon 105, the sent action and trigger 205, and contains no uuid
        // field.
        assertTrue(metric, metric.contains("\"couponid\":105") && metric.contains("\"couponaction\":\"sent\"")
                && metric.contains("\"triggerid\":205") && !metric.contains("uuid"));
        // A tag trigger is stored with no beacon, not with a made-up one.
        assertNull(Realm.getInstance(config()).where(RTrigger.class).equalTo("id", 205).findFirst().getBeacon());
        // The broadcast is handed to the receiver by hand, and exactly one notification results.
        ContentReceiver.getInstance().onReceive(host.app, sent);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void expiredCouponsAreDeleted() throws Exception {
        // No start here: only the Host and the app's realm are needed.
        host(Host.stubs("backend/sample-account.json"));
        Realm realm = ((SPTApplication) host.app).getRealmInstance();
        long now = System.currentTimeMillis();
        realm.copyToRealmOrUpdate(new RBusBeacon(new RBeaconApp(iBeacon(12)), now));
        // Bus 12 was seen now, and bus 31 was seen BEACON_LAST_SEEN plus one second ago, just
        // outside that window.
        realm.copyToRealmOrUpdate(new RBusBeacon(new RBeaconApp(iBeacon(31)), now - SPTConfig.BEACON_LAST_SEEN - 1000));
        final List<Long> deleted = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getLongExtra(SPTConfig.ACTION_COUPON_ID, -1));
            }
        }, new IntentFilter(SPTConfig.DELETE_NOTIFICATION_INTENT));
        // One second past NOTIFICATION_AVAILABLE_ON_SCREEN, so coupons shown at this time have
        // been on screen long enough.
        long shown = now - SPTConfig.NOTIFICATION_AVAILABLE_ON_SCREEN - 1000;
        // 101: bus seen now; 102: bus seen too long ago; 103: bus never seen; 104: shown too shortly.
        ArrayList<Coupon> coupons = new ArrayList<>(Arrays.asList(delivered(101, 12, shown), delivered(102, 31, shown),
                delivered(103, 7, shown), delivered(104, 7, now)));
        Intent intent = new Intent(host.app.getPackageName() + ".content").putExtra("tags_type", "coupons_delivered_type")
                .putParcelableArrayListExtra("extra_coupons", coupons);
        ContentReceiver.getInstance().onReceive(host.app, intent);
        List<Long> deletions = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getAllStartedServices()) {
            if (i.hasExtra("coupon_id")) {
                deletions.add(i.getLongExtra("coupon_id", -1));
            }
        }
        // Deletions go out first as started service intents carrying coupon_id, in list order, and
        // after a step as local DELETE_NOTIFICATION_INTENT broadcasts.
        assertEquals(Arrays.asList(102L, 103L), deletions);
        host.step();
        assertEquals(Arrays.asList(102L, 103L), deleted);
    }

    /**
     * Builds a coupon as if it had been delivered by the beacon with major 100 and the given minor
     * at time at; name, message and type come from the JSON.
     */
    private static Coupon delivered(long id, int minor, long at) {
        Coupon c = new Gson().fromJson("{id:" + id + ", name:'Bus', message:'Bus at your stop', type_id:3}", Coupon.class);
        c.beaconUuid = UUID;
        c.beaconMajor = 100;
        c.beaconMinor = minor;
        c.deliveryDate = at;
        return c;
    }

    /**
     * Builds an IBeacon through its Parcelable CREATOR, so the writes must follow the order and
     * types createFromParcel reads, and setDataPosition(0) rewinds the parcel before the read.
     */
    private static IBeacon iBeacon(int minor) {
        Parcel p = Parcel.obtain();
        p.writeString(UUID);
        p.writeInt(100);
        p.writeInt(minor);
        p.writeInt(2);
        p.writeDouble(1.0);
        p.writeInt(-60);
        p.writeInt(-59);
        p.writeString(null);
        p.writeValue(null);
        p.setDataPosition(0);
        return IBeacon.CREATOR.createFromParcel(p);
    }

    @Test
    public void cardListSkipsDuplicatesAndDeletesById() {
        // Built straight on the application context, with no Host.
        NotifRVAdapter adapter = new NotifRVAdapter(RuntimeEnvironment.getApplication());
        final int[] inserted = new int[1];
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        BusListContainer buses = new BusListContainer();
        // The bus list goes in first, and coupons added at the front push it down to index 2.
        adapter.addItem(buses);
        adapter.addItemAtFirst(delivered(101, 12, 0));
        adapter.addItemAtFirst(delivered(102, 31, 0));
        // Coupon 101 comes again with another delivery date and is skipped, so inserted ends at 2
        // rather than 3.
        adapter.addItemAtFirst(delivered(101, 12, 1));
        assertEquals(2, inserted[0]);
        assertEquals(Arrays.asList(102L, 101L), couponIds(adapter));
        assertEquals(buses, adapter.notifications.get(2));
        // Deleting 999, which is not in the list, changes nothing; the item count of 2 is coupon
        // 102 plus the bus list.
        adapter.deleteItem(101L);
        adapter.deleteItem(999L);
        assertEquals(Collections.singletonList(102L), couponIds(adapter));
        assertEquals(2, adapter.getItemCount());
    }

    private static List<Long> couponIds(NotifRVAdapter adapter) {
        List<Long> ids = new ArrayList<>();
        for (Coupon c : adapter.getBusNotifications()) {
            ids.add(c.couponId);
        }
        return ids;
    }

    @Test
    public void storedMetricIsResentAsEventLog() throws Exception {
        start();
        String backend = host.backend.getUrl();
        // Opening and closing a server socket on port 0 yields a local port with nothing
        // listening, so the opened metric cannot be sent and is stored.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        manager.setAPIEndpoint("http://127.0.0.1:" + closed + "/");
        manager.markAsOpened(101);
        until(() -> stored() == 1);
        manager.setAPIEndpoint(backend);
        manager.setForegroundMode(false);
        // In background with the real endpoint, the stored metric is resent as one event-log post
        // and the row is deleted. Event 2 matches action 2, which metricsWithoutADatePrint shows
        // printing as opened.
        until(() -> host.backend.posted("event-log").size() == 1 && stored() == 0);
        String event = host.backend.posted("event-log").get(0);
        assertTrue(event, event.contains("\"contentid\":101") && event.contains("\"event\":2"));
        assertTrue(host.backend.posted("coupon-metrics").isEmpty());
        // A second switch to background sends nothing more, since the stored row is gone.
        manager.setForegroundMode(false);
        host.run(2000);
        assertEquals(1, host.backend.posted("event-log").size());
    }

    private int stored() {
        return Realm.getInstance(config()).where(RCouponMetrics.class).findAll().size();
    }

    /**
     * Uses the library realm's name and module; deleteRealmIfMigrationNeeded lets it open even
     * when the stored schema differs.
     */
    private RealmConfiguration config() {
        return new RealmConfiguration.Builder(host.app).name("library.realm")
                .setModules(new RLibraryModule()).deleteRealmIfMigrationNeeded().build();
    }

    /** Metrics built from an action id have no date and still print. */
    @Test
    public void metricsWithoutADatePrint() {
        // Action id 2 prints as opened, and 100 and 12 print as major and minor, even though no
        // date was given.
        assertTrue(new CouponMetrics(101, 2, 100, 12, UUID).toString().contains("coupon action = opened | beacon major = 100 | beacon minor = 12"));
    }
}
