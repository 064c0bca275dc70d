/*
 * Drives the SDK on a simulated phone (Host) with simulated beacons (Radio) and a stubbed backend,
 * and checks what reaches the backend, the beacons and the local store. start builds the phone and
 * starts the SDK in foreground; account rewrites the sample account's JSON so a test can switch on
 * one behaviour; until, ranged and info poll the running SyviBex service's beacon map. Several
 * tests count the open Realm instances of the library store before and after a call to show that
 * the call closes what it opens, and visitFiles and open watch the visit files on disk.
 */
package com.welbezo.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvibex.Region;
import com.syvibex.Beacon;
import com.syvibex.client.IBeaconApplication;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.db.model.RBeacon;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.analytics.AnalyticsManager;
import com.welbezo.service.model.analytics.TimingsMetrics;
import com.welbezo.service.bluetooth.BleManager;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.model.beacon.IBeaconInfo;
import com.welbezo.service.monitoring.RegionsMonitor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Stream;

import host.Host;
import host.Radio;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Visits and realtime analytics, buzzing, beacon info and config, Bluetooth stack health: from the SDK's start. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndBeaconJobsTest {
    /**
     * Proximity UUID of the account beacons the tests put in the air.
     */
    static final String UUID = "2e86da97-2a2a-4b91-8f44-4a65ffbf310c";
    /**
     * The characteristic whose value the timed-out read test clears on the simulated beacon.
     */
    static final java.util.UUID FIRMWARE = java.util.UUID.fromString("2aaceb00-c5a5-44fd-0600-3fd42d703a4f");
    /**
     * Radio beacons as "uuid major minor rssi txPower systemId": both are major 100, rssi -60, tx
     * power -59, with minors 12 and 31; the system id is what the beacon-info test reads back.
     */
    static final String BUS_12 = UUID + " 100 12 -60 -59 00A0B0C0D012", BUS_31 = UUID + " 100 31 -60 -59 00A0B0C0D031";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by start and replaced on each call to it.
     */
    Host host;
    WelbeZoManager manager;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /** The sample account, changed by the test, as the backend's data file. */
    File account(Consumer<JsonObject> change) throws Exception {
        // The whole sample file is parsed, but only its "account" object is handed to the change,
        // and every call writes to a new temp file.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                Host.stubs("backend/sample-account.json").toPath()), "UTF-8")).getAsJsonObject();
        change.accept(data.getAsJsonObject("account"));
        File account = tmp.newFile();
        Files.write(account.toPath(), data.toString().getBytes("UTF-8"));
        return account;
    }

    /** A new phone with the SDK started and in foreground. */
    void start(File account) throws Exception {
        // Always the same folder under the temp root, so a second start in one test finds the
        // state the first one left; the stored-visit test rests on this.
        File state = new File(tmp.getRoot(), "state");
        host = new Host(account, state);
        manager = WelbeZoApplication.getWelbeZoManager(host.app);
        manager.initSDK(AuthenticationMode.CLIENT_SECRET_BASED);
        manager.setForegroundMode(true);
    }

    /** Runs the phone until the condition holds, for up to 30 s. */
    void until(Callable<Boolean> condition) throws Exception {
        assertTrue(host.runUntil(30000, condition));
    }

    /** The SDK's entry for the account beacon with this minor, once it has been ranged. */
    IBeaconInfo ranged(int minor) throws Exception {
        until(() -> info(host, minor) != null);
        return info(host, minor);
    }

    static IBeaconInfo info(Host host, int minor) {
        // Null until the phone has started the service; the empty list then makes info return null
        // and lets until keep polling.
        SyviBex sdk = host.service(SyviBex.class);
        for (IBeaconInfo i : sdk == null ? Collections.<IBeaconInfo>emptyList() : sdk.getBeaconMap().values()) {
            // The first entry with a ranged beacon of this minor wins; entries with no beacon yet
            // are skipped.
            if (i.getBeacon() != null && i.getBeacon().getMinor() == minor) {
                return i;
            }
        }
        return null;
    }

    String[] visitFiles() {
        // Only names ending in ".visit" in the app's files folder count as stored visits.
        return host.app.getFilesDir().list((dir, name) -> name.endsWith(".visit"));
    }

    @Test
    public void visitIsPostedWhenTheRegionIsLeft() throws Exception {
        start(Host.stubs("backend/sample-account.json"));
        Radio.Beacon bus = host.radio.add(BUS_12);
        ranged(12);
        // Two more seconds in range, to show that no visit is posted while the beacon is still
        // heard.
        host.run(2000);
        assertTrue(host.backend.posted("visits").isEmpty());
        // The beacon stops advertising, so the SDK sees the region left.
        bus.inAir = false;
        until(() -> host.backend.posted("visits").size() == 1);
        JsonObject visit = JsonParser.parseString(host.backend.posted("visits").get(0)).getAsJsonObject();
        assertEquals(UUID, visit.get("uuid").getAsString());
        JsonObject timings = visit.getAsJsonArray("timings").get(0).getAsJsonObject();
        assertEquals(12, timings.get("minor").getAsInt());
        assertTrue(timings.getAsJsonArray("timings").size() > 0);
        // A visit that was posted leaves no file behind.
        assertEquals(0, visitFiles().length);
    }

    @Test
    public void failedVisitIsKeptAndSentLater() throws Exception {
        File data = Host.stubs("backend/sample-account.json");
        start(data);
        Radio.Beacon bus = host.radio.add(BUS_12);
        ranged(12);
        // With the backend down the post fails, so the visit must end up in a file.
        host.backend.stop();
        bus.inAir = false;
        until(() -> visitFiles().length == 1);
        // The file's base name is the visit id, checked later against the posted body.
        String id = visitFiles()[0].replace(".visit", "");
        assertTrue(host.backend.posted("visits").isEmpty());
        // Next start of the app, with the backend back: PersistTimings sends the stored visit.
        host.stop();
        // The same account and, through start, the same state folder: a new app start over the old
        // files.
        start(data);
        until(() -> host.backend.posted("visits").size() == 1 && visitFiles().length == 0);
        assertEquals(id, JsonParser.parseString(host.backend.posted("visits").get(0)).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void realtimeDataForRealtimeTagsOnProximityChange() throws Exception {
        // Type 1 on the first tag is what makes it a realtime tag in this test.
        start(account(a -> a.getAsJsonArray("tags").get(0).getAsJsonObject().addProperty("type_id", 1)));
        Radio.Beacon bus12 = host.radio.add(BUS_12), bus31 = host.radio.add(BUS_31);
        ranged(12);
        ranged(31);
        // At a steady signal nothing realtime is posted.
        host.run(2000);
        assertTrue(host.backend.posted("realtime").isEmpty());
        bus12.rssi = -85;
        // Both beacons weaken, but every realtime line must be for minor 12 with proximity 3, so
        // the change of minor 31 must not be reported.
        bus31.rssi = -85;
        until(() -> !host.backend.posted("realtime").isEmpty());
        host.run(2000);
        for (String line : host.backend.posted("realtime")) {
            JsonObject t = JsonParser.parseString(line).getAsJsonObject().getAsJsonObject("timings");
            assertEquals(line, 12, t.get("minor").getAsInt());
            assertEquals(line, 3, t.get("proximity").getAsInt());
        }
    }

    @Test
    public void realtimeCheckSkipsTagsMissingFromTheLibraryAndClosesTheStore() throws Exception {
        start(account(a -> {
            a.getAsJsonArray("tags").get(0).getAsJsonObject().addProperty("type_id", 1);
            // Tag 9 is in no tag list of the account, so the check has to pass over it and still
            // find tag 1.
            a.getAsJsonArray("beacons").get(0).getAsJsonObject().add("tag_ids", JsonParser.parseString("[9, 1]"));
        }));
        Radio.Beacon bus = host.radio.add(BUS_12);
        ranged(12);
        host.run(2000);
        bus.rssi = -85;
        until(() -> !host.backend.posted("realtime").isEmpty());
        // Instances open before the call; the same count after shows isBeaconRealtime closed the
        // store it opened.
        int open = Realm.getGlobalInstanceCount(library());
        assertTrue(host.service(SyviBex.class).isBeaconRealtime(info(host, 12)));
        assertEquals(open, Realm.getGlobalInstanceCount(library()));
    }

    @Test
    public void beaconsWhoseNumbersRunTogetherKeepTheirOwnEntries() throws Exception {
        // Major 1 minor 23 and major 12 minor 3 both run together as "123", so a key built that
        // way would make the two beacons share one entry.
        start(account(a -> {
            JsonObject first = a.getAsJsonArray("beacons").get(0).getAsJsonObject(), second = a.getAsJsonArray("beacons").get(1).getAsJsonObject();
            first.addProperty("major", 1);
            first.addProperty("minor", 23);
            second.addProperty("major", 12);
            second.addProperty("minor", 3);
        }));
        host.radio.add(UUID + " 1 23 -60 -59");
        host.radio.add(UUID + " 12 3 -60 -59");
        until(() -> info(host, 23) != null && info(host, 3) != null);
        // Each minor keeps the entry of its own account beacon.
        assertEquals(11, info(host, 23).getId());
        assertEquals(12, info(host, 3).getId());
    }

    @Test
    public void tagEnterAndExitReachTheTagTriggers() throws Exception {
        // By the assertions below, trigger 301 (content 101) fires on entering the tag's region
        // and 302 (content 102) on leaving it.
        start(account(a -> a.add("triggers", JsonParser.parseString("["
                + "{id:301, state:'created', campaign_id:1, content_id:101, trigger_entity_id:0, trigger_name_id:0, tag_id:1, dwell_time:0, timeframe_ids:[]},"
                + "{id:302, state:'created', campaign_id:1, content_id:102, trigger_entity_id:0, trigger_name_id:1, tag_id:1, dwell_time:0, timeframe_ids:[]}]"))));
        Radio.Beacon bus = host.radio.add(BUS_12);
        until(() -> host.backend.posted("coupon-metrics").size() == 1);
        assertTrue(host.backend.posted("coupon-metrics").get(0).contains("\"couponid\":101"));
        bus.inAir = false;
        until(() -> host.backend.posted("coupon-metrics").size() == 2);
        assertTrue(host.backend.posted("coupon-metrics").get(1).contains("\"couponid\":102"));
    }

    @Test
    public void buzzWritesTheBuzzerAndThePatternTheExtendedBuzzer() throws Exception {
        start(Host.stubs("backend/sample-account.json"));
        Radio.Beacon bus = host.radio.add(BUS_12);
        // A buzz with no pattern: one write of 01 to one characteristic.
        manager.buzz(ranged(12).getBeacon());
        until(() -> bus.written.size() == 1);
        assertEquals("2aaceb00-c5a5-44fd-2002-3fd42d703a4f=01", bus.written.get(0));
        // With a pattern, the bytes 5, 6, 7 go as hex 050607 to another characteristic.
        manager.buzz(info(host, 12).getBeacon(), new byte[]{5, 6, 7});
        until(() -> bus.written.size() == 2);
        assertEquals("2aaceb00-c5a5-44fd-2003-3fd42d703a4f=050607", bus.written.get(1));
        // Each buzz took one connection, which was closed: nothing is written again.
        host.run(3000);
        assertEquals(2, bus.written.size());
        // One connection per buzz, and every GATT the device was given is closed.
        assertEquals(2, bus.connections);
        for (BluetoothGatt gatt : shadowOf(bus.device).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void beaconInfoIsReadAndPostedForASyncRequiredBeacon() throws Exception {
        // Only a beacon marked sync_required gets its info read and posted.
        start(account(a -> a.getAsJsonArray("beacons").get(0).getAsJsonObject().addProperty("sync_required", true)));
        Radio.Beacon bus = host.radio.add(BUS_12);
        until(() -> host.backend.posted("beacon-info").size() == 1);
        JsonObject info = JsonParser.parseString(host.backend.posted("beacon-info").get(0)).getAsJsonObject();
        assertEquals("00A0B0C0D012", info.get("system_id").getAsString());
        JsonObject read = info.getAsJsonObject("sysids").getAsJsonObject("00A0B0C0D012");
        // The values the simulated beacon answers with, as strings keyed by its system id.
        assertEquals("300", read.get("batt").getAsString());
        assertEquals("4.1.12", read.get("fwver").getAsString());
        assertEquals("1A2BF", read.get("hwver").getAsString());
        assertEquals("12", read.get("minor").getAsString());
        assertEquals(1, bus.connections);
        // One connection, read only: nothing was written to the beacon.
        assertTrue(bus.written.isEmpty());
        // Done: the beacon no longer asks for a sync, neither in memory nor in the store.
        assertFalse(info(host, 12).isSyncRequired());
        // Opens the library store directly to check the flag was also cleared there.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder(host.app).name("library.realm")
                .setModules(new RLibraryModule()).build());
        assertFalse(realm.where(RBeacon.class).equalTo("id", 11).findFirst().isSyncRequired());
    }

    @Test
    public void aReadAfterATimedOutOneIsDoneAndScansAndReadsCloseTheStore() throws Exception {
        start(Host.stubs("backend/sample-account.json"));
        Radio.Beacon bus = host.radio.add(BUS_12);
        IBeaconInfo info = ranged(12);
        // Instances open before a region activity update, which must leave the count unchanged.
        int open = Realm.getGlobalInstanceCount(library());
        RegionsMonitor.getInstance(null, null).updateRegionActivity(info.getRegion(), Arrays.<Beacon>asList(info.getBeacon()));
        assertEquals(open, Realm.getGlobalInstanceCount(library()));

        // No scans meanwhile (their store use is not counted here). The beacon never answers the
        // read of its firmware: the command ends by its timeout.
        manager.stopScan();
        BleManager ble = host.service(SyviBex.class).getBleManager();
        ble.readCharacteristicsForDevice(info);
        // The value is cleared through the shadow of the first GATT the device got, so the
        // firmware read never returns a value.
        for (BluetoothGattService s : ReflectionHelpers.<Set<BluetoothGattService>>getField(
                shadowOf(shadowOf(bus.device).getBluetoothGatts().get(0)), "discoverableServices")) {
            if (s.getCharacteristic(FIRMWARE) != null) {
                s.getCharacteristic(FIRMWARE).setValue((byte[]) null);
            }
        }
        // Sixteen seconds of phone time, in which the read must end without posting anything.
        host.run(16000);
        assertTrue(host.backend.posted("beacon-info").isEmpty());
        // The next read is done on its own connection, and closes the store it opens.
        open = Realm.getGlobalInstanceCount(library());
        ble.readCharacteristicsForDevice(info);
        until(() -> host.backend.posted("beacon-info").size() == 1);
        assertEquals(open, Realm.getGlobalInstanceCount(library()));
    }

    @Test
    public void beaconConfigFromTheBackendIsWrittenToTheBeacon() throws Exception {
        // Only a beacon flagged have_new_config gets a config written.
        start(account(a -> a.getAsJsonArray("beacons").get(0).getAsJsonObject().addProperty("have_new_config", true)));
        Radio.Beacon bus = host.radio.add(BUS_12);
        until(() -> bus.written.size() == 2);
        // The connection control characteristic opens the config, then the first 16 characters of
        // the sample's config for 00A0B0C0D012, {"power":2,"freq":10}, go to the init characteristic.
        assertEquals(Arrays.asList("2aaceb00-c5a5-44fd-2003-3fd42d703a4f=01",
                "2aaceb00-c5a5-44fd-0101-3fd42d703a4f=" + hex("{\"power\":2,\"freq")), bus.written);
        // Both writes went over a single connection.
        assertEquals(1, bus.connections);
    }

    static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte of the string, e.g. "{" gives "7b", so the expected
        // write matches how the beacon's written values are shown.
        for (byte b : s.getBytes()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void invalidRssiBeaconsAreReportedAndBluetoothOffStopsRanging() throws Exception {
        start(Host.stubs("backend/sample-account.json"));
        final List<String> events = new ArrayList<>();
        // Collects the scan_event extra of every broadcast on the package's ".scan" action.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("scan_event"));
            }
        }, new IntentFilter(host.app.getPackageName() + ".scan"));
        for (String minor : new String[]{"12", "31", "7"}) {
            // Three beacons with rssi 127, the value the test expects reported as invalid_rssi.
            host.radio.add(UUID + " 100 " + minor + " 127 -59");
        }
        until(() -> events.contains("invalid_rssi"));
        // Reporting the invalid beacons leaves the adapter on.
        assertTrue(host.adapter.isEnabled());

        assertFalse(ranging().isEmpty());
        host.setBluetooth(false);
        host.run(500);
        // Turning Bluetooth off must empty the ranged regions within half a second.
        assertTrue(ranging().isEmpty());
        host.setBluetooth(true);
        // Turning it back on must bring back ranging of exactly the account's UUID.
        until(() -> ranging().equals(UUID));
    }

    RealmConfiguration library() {
        // Same name and module as the SDK's library store, so instance counts and queries refer to
        // that store.
        return new RealmConfiguration.Builder(host.app).name("library.realm").setModules(new RLibraryModule()).build();
    }

    @Test
    public void tagWithNoStateKeepsTheRestOfTheAccountButNotTheEtag() throws Exception {
        // The first tag has no state field, which must not stop the rest of the account from being
        // stored.
        start(account(a -> a.getAsJsonArray("tags").get(0).getAsJsonObject().remove("state")));
        Realm realm = Realm.getInstance(library());
        // Beacon 11 in the store shows the account was saved despite the bad tag.
        until(() -> realm.where(RBeacon.class).equalTo("id", 11).findFirst() != null);
        host.run(1000);
        // No etag was kept, so the next sync asks for the whole account again.
        assertEquals("NO_ETAG", etag());
    }

    String etag() {
        // "NO_ETAG" is only the default returned when no etag has been stored.
        return host.app.getSharedPreferences("AccountApiSh", Context.MODE_PRIVATE).getString("ETAG_SH_ENTRY", "NO_ETAG");
    }

    @Test
    public void accountSyncAndLookupsCloseTheRealmsTheyOpen() throws Exception {
        start(Host.stubs("backend/sample-account.json"));
        // Three seconds for the first sync, so its own store use is over before counting.
        host.run(3000);
        AccountManager accounts = AccountManager.getInstance(null, null, null, null, null, null);
        // Instances open before a second sync and two lookups; the count must be the same after
        // them.
        int open = Realm.getGlobalInstanceCount(library());
        accounts.getAccountData(true);
        host.run(3000);
        accounts.getTagsList();
        accounts.beaconsFromMyAccount(Collections.emptyList());
        assertEquals(open, Realm.getGlobalInstanceCount(library()));
        // After a normal sync an etag of 40 characters is stored.
        assertEquals(40, etag().length());
    }

    /** The UUIDs the SDK has the scanner range, run together. */
    String ranging() {
        StringBuilder uuids = new StringBuilder();
        // The UUIDs are appended with no separator, so a single ranged region gives exactly its
        // UUID and none gives "".
        for (com.syvibex.Region r : IBeaconApplication.getIBeaconManager(host.app).getRangedRegions()) {
            uuids.append(r.getProximityUuid());
        }
        return uuids.toString();
    }

    /** Timings of a region whose unique id is not its UUID are found by the UUID. */
    @Test
    public void timingsOfARegionAreFoundByItsUuid() throws Exception {
        start(Host.stubs("backend/sample-account.json"));
        host.radio.add(BUS_12);
        IBeaconInfo bus = ranged(12);
        // A region whose UUID differs from that of the beacon it is given below.
        Region stop = new Region("bus stop", "20cae8a0-a9cf-11e3-a5e2-0800200c9a66", null, null);
        AnalyticsManager analytics = AnalyticsManager.getInstance(null, null, null);
        analytics.updateBeaconsTimingsForRegion(stop, Collections.singletonList(bus.getBeacon()));
        // The update and the lookup under the same region find one beacon's timings.
        assertEquals(1, analytics.getTimingsForRegion(stop).getBeaconTimings().size());
    }

    /** A visit file is closed once saved, and a truncated one once its read fails. */
    @Test
    public void visitFilesAreClosedAfterSaveAndFailedLoad() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // saveData gives the base name of the file it wrote; the test adds ".visit" itself.
        String name = new TimingsMetrics(UUID, context).saveData(context) + ".visit";
        assertFalse(open(name));
        Path file = new File(context.getFilesDir(), name).toPath();
        // Cuts the file to its first 10 bytes so loading it must fail.
        Files.write(file, Arrays.copyOf(Files.readAllBytes(file), 10));
        // A failed load gives null instead of a partial visit.
        assertNull(TimingsMetrics.loadData(name, context));
        assertFalse(open(name));
    }

    /** Whether this process holds a file of that name open (its link in /proc/self/fd). */
    static boolean open(String name) throws IOException {
        // Each entry in /proc/self/fd is a link to what that descriptor holds; a match on any part
        // of the link's target counts.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().contains(name);
                } catch (IOException e) {
                    // A descriptor that can't be read, such as one closed after the listing,
                    // counts as not holding the file.
                    return false;
                }
            });
        }
    }
}
