/*
 * Drives public calls of WelbeZoManager end to end on a Robolectric phone and checks what each
 * call causes. start builds a Host from the sample account, keeps its state in a temporary folder,
 * takes the manager from host.app and calls initSDK. Each test then makes its calls and polls with
 * until, which runs the Host until a condition holds. Results are read back from the bodies the
 * Host's backend recorded per endpoint name, from the regions the scanner ranges, from Realm and
 * from the log file. tearDown stops the Host and, where a test started one, the second
 * BackendServer, and every helper needs start to have run first.
 */
package com.welbezo.service;

import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvibex.IBeaconSettings;
import com.syvibex.Region;
import com.syvibex.client.IBeaconApplication;
import com.syvibex.client.IBeaconManager;
import com.syvibex.service.IBeaconService;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.db.model.RCouponMetrics;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.rest.auth.persistence.OAuthManagerPersistence;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.model.web.BluemixApp;
import com.welbezo.smartpublict.receivers.ContentReceiver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import host.Host;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each call of WelbeZoManager, through SyviBex, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
    /**
     * Tests compare rangedRegions() with this value, so a match means exactly one ranged region
     * with this UUID; two such regions would give the UUID twice over.
     */
    public static final String UUID = "2e86da97-2a2a-4b91-8f44-4a65ffbf310c";

    /**
     * Gives each test fresh folders: start's "state" folder holds the Host's files, which
     * uploadedLog reads back by path under the root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private WelbeZoManager manager;
    /**
     * Started only by apiEndpointAndInstallIdAreUsedByTheNextSignIn and null in every other test,
     * which is why tearDown checks it.
     */
    private BackendServer other;

    /**
     * The Host must exist before getWelbeZoManager, because the manager is taken from host.app.
     * This is called once per test, since an earlier Host is not stopped here before it is
     * replaced.
     */
    private void start(AuthenticationMode mode) throws Exception {
        host = new Host(Host.stubs("backend/sample-account.json"), tmp.newFolder("state"));
        manager = WelbeZoApplication.getWelbeZoManager(host.app);
        manager.initSDK(mode);
    }

    @After
    public void tearDown() {
        // Null when start never ran or threw before host was assigned.
        if (host != null) {
            host.stop();
        }
        if (other != null) {
            other.stop();
        }
    }

    /** Runs the phone until the condition holds, for up to 30 s. */
    private void until(Callable<Boolean> condition) throws Exception {
        // runUntil returns false when 30000 ms pass without the condition turning true, so a
        // timeout fails the test here and later asserts never run on stale state.
        assertTrue(host.runUntil(30000, condition));
    }

    private String rangedRegions() {
        return rangedRegions(host);
    }

    /** What the phone's log buffer holds. */
    public static String logcat() throws Exception {
        // Reads the whole Host.LOGCAT file on each call, so a condition polled through until sees
        // a line appear or vanish at the next check.
        return new String(Files.readAllBytes(Host.LOGCAT.toPath()), "UTF-8");
    }

    /** The UUIDs of the regions the SDK has the scanner range, run together. */
    public static String rangedRegions(Host host) {
        // The UUIDs are joined with no separator, so one ranged region gives exactly its UUID and
        // no ranged region gives the empty string, as the scan tests assert.
        StringBuilder uuids = new StringBuilder();
        for (Region r : IBeaconApplication.getIBeaconManager(host.app).getRangedRegions()) {
            uuids.append(r.getProximityUuid());
        }
        return uuids.toString();
    }

    /**
     * Each body posted to "logs" is JSON whose file field names a file under the state folder; i
     * is the upload's index in posting order, and this returns that file's text.
     */
    private String uploadedLog(int i) throws Exception {
        String file = JsonParser.parseString(host.backend.posted("logs").get(i)).getAsJsonObject().get("file").getAsString();
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "state/" + file).toPath()), "UTF-8");
    }

    @Test
    public void sendLogsUploadsTheLogAndClearsIt() throws Exception {
        start(AuthenticationMode.CLIENT_SECRET_BASED);
        manager.sendLogs("tester");
        // sendLogs posts asynchronously, so the test waits for the first upload before reading it.
        until(() -> host.backend.posted("logs").size() == 1);
        assertEquals("tester", JsonParser.parseString(host.backend.posted("logs").get(0)).getAsJsonObject().get("sender").getAsString());
        assertTrue(uploadedLog(0).contains("Log Manager initialized"));
        // A successful send shows a toast and clears the log, so the log file loses the line
        // written at init before the second send.
        until(() -> "Logs sent successfully!".equals(ShadowToast.getTextOfLatestToast())
                && !logcat().contains("Log Manager initialized"));
        manager.sendLogs("tester");
        until(() -> host.backend.posted("logs").size() == 2);
        // The second upload holds only what was logged since the clear, which includes the service
        // command for the send itself.
        assertFalse(uploadedLog(1).contains("Log Manager initialized"));
        assertTrue(uploadedLog(1).contains("Service command -> Send logs"));
    }

    @Test
    public void stopScanHoldsAcrossBluetoothRestartUntilStartScan() throws Exception {
        start(AuthenticationMode.CLIENT_SECRET_BASED);
        manager.setForegroundMode(true);
        until(() -> rangedRegions().equals(UUID));
        manager.stopScan();
        // One step lets the stop take effect, after which no region is ranged.
        host.step();
        assertEquals("", rangedRegions());
        // Turning the adapter off and on must not restart ranging by itself; the second of running
        // afterwards gives it the chance to.
        host.setBluetooth(false);
        host.setBluetooth(true);
        host.run(1000);
        assertEquals("", rangedRegions());
        // Only startScan brings the region back.
        manager.startScan();
        until(() -> rangedRegions().equals(UUID));
    }

    @Test
    public void foregroundModeMovesTheScannerAndBackgroundFlushesStoredMetrics() throws Exception {
        start(AuthenticationMode.CLIENT_SECRET_BASED);
        manager.setForegroundMode(true);
        // Both must hold: the region is ranged, and the scanner service lists this package as a
        // foreground client.
        until(() -> rangedRegions().equals(UUID) && scannerInForeground());
        // a coupon event the backend cannot be reached for is stored
        manager.setAPIEndpoint("http://127.0.0.1:1/");
        // With the endpoint unreachable the opened event cannot be sent, and the row waited for
        // below is where it ends up.
        manager.markAsOpened(7);
        // Opens the SDK's library realm with the same name and module, so the test sees the stored
        // RCouponMetrics rows.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder(host.app).name("library.realm")
                .setModules(new RLibraryModule()).build());
        until(() -> realm.where(RCouponMetrics.class).findAll().size() == 1);
        manager.setAPIEndpoint(host.backend.getUrl());
        // Switching to background with the real endpoint set again sends the stored metric as an
        // event-log post carrying the content id 7 given to markAsOpened, and then removes the
        // row.
        manager.setForegroundMode(false);
        until(() -> !scannerInForeground() && host.backend.posted("event-log").size() == 1);
        assertEquals(7, JsonParser.parseString(host.backend.posted("event-log").get(0)).getAsJsonObject().get("contentid").getAsInt());
        until(() -> realm.where(RCouponMetrics.class).findAll().size() == 0);
    }

    /**
     * IBeaconService keeps a client map keyed by package name; this reads the entry's value as the
     * foreground flag, and a missing entry counts as not in the foreground.
     */
    private boolean scannerInForeground() {
        IBeaconService scanner = host.service(IBeaconService.class);
        return scanner.getClients().containsKey(host.app.getPackageName())
                && scanner.getClients().get(host.app.getPackageName()).getValue();
    }

    @Test
    public void backgroundBetweenScanPeriodIsStoredAndPacesTheBackgroundCycle() throws Exception {
        start(AuthenticationMode.CLIENT_SECRET_BASED);
        manager.setForegroundMode(true);
        until(() -> rangedRegions().equals(UUID));
        // The period is set while in the foreground, and the next wait checks that background mode
        // has saved it to IBeaconSettings.
        manager.setBackgroundBetweenScanPeriod(500);
        manager.setForegroundMode(false);
        until(() -> IBeaconSettings.getBackgroundBetweenScanPeriod(host.app) == 500);
        // background cycles: 2 s of scanning, then 0.5 s of rest instead of the default 5 s
        final List<Long> cycles = new ArrayList<>();
        IBeaconManager scanner = IBeaconApplication.getIBeaconManager(host.app);
        scanner.addRangeListener(host.app, (beacons, region) -> {
            // Range callbacks come many times within one scan window, and a callback more than
            // 1000 ms after the last recorded one starts a new entry, so cycles holds one
            // timestamp per window.
            if (cycles.isEmpty() || System.currentTimeMillis() - cycles.get(cycles.size() - 1) > 1000) {
                cycles.add(System.currentTimeMillis());
            }
        });
        until(() -> cycles.size() == 4);
        // Two cycles with the default 5 s rest would span about 2 * (2000 + 5000) = 14000 ms, and
        // the bound is 11000 ms. With a 0.5 s rest they take about 2 * 2500 = 5000 ms. The span
        // runs from cycle 1 to cycle 3, so a partial first window does not count.
        assertTrue(cycles.toString(), cycles.get(3) - cycles.get(1) < 2 * (2000 + 5000) - 3000);
    }

    @Test
    public void apiEndpointAndInstallIdAreUsedByTheNextSignIn() throws Exception {
        start(AuthenticationMode.CLIENT_SECRET_BASED);
        File otherState = tmp.newFolder("other");
        // The second backend gets its own state folder and the same account stubs, so a sign-in
        // there succeeds.
        other = BackendServer.start(0, Host.stubs("backend/sample-account.json"), otherState);
        manager.setAPIEndpoint(other.getUrl());
        manager.setInstallID("install-7");
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("age", 30);
        // Sending the profile makes the SDK sign in, and the token request reaches the new server
        // carrying the install id set just before. The Host's backend sees no token request at
        // all.
        manager.sendGenericUserProfile(profile);
        until(() -> other.posted("user-profiles").size() == 1);
        assertEquals("install-7", JsonParser.parseString(other.posted("tokens").get(0)).getAsJsonObject().get("installid").getAsString());
        assertEquals(Collections.emptyList(), host.backend.posted("tokens"));
    }

    @Test
    public void pinSignInFetchesTheAccountAndLogOutForgetsIt() throws Exception {
        start(AuthenticationMode.PIN_BASED);
        // The PIN is passed as the auth extra data, and the sign-in it allows fetches the account,
        // which shows as the region being ranged.
        manager.setAuthExtraData("1234");
        until(() -> host.backend.posted("tokens").size() == 1 && rangedRegions().equals(UUID));
        OAuthManagerPersistence stored = new OAuthManagerPersistence(host.app);
        assertEquals("1234", stored.loadPin());
        // After logOut, loadPin returns the text "no pin" and no PIN-based access token is stored;
        // the tokens list still holds only the first request.
        manager.logOut();
        // the refetch signs in again, now without a PIN, and is refused
        until(() -> logcat().contains("Request for new access token failed"));
        assertEquals("no pin", stored.loadPin());
        assertNull(stored.loadAccessToken(AuthenticationMode.PIN_BASED));
        assertEquals(1, host.backend.posted("tokens").size());
    }

    @Test
    public void sendDeviceTokenPostsAndPushCredentialsReachThePushListener() throws Exception {
        start(AuthenticationMode.CLIENT_SECRET_BASED);
        final List<BluemixApp> received = new ArrayList<>();
        ContentReceiver receiver = ContentReceiver.getInstance();
        // The listener gets the push credentials the receiver reads from the package's ".content"
        // broadcast, so it is registered before either token call.
        receiver.setOnyxPushListener(received::add);
        host.app.registerReceiver(receiver, new IntentFilter(host.app.getPackageName() + ".content"));
        // an empty push id: saved, but no credentials handed on
        manager.sendDeviceToken("", "bm-1");
        until(() -> host.backend.posted("device-tokens").size() == 1);
        // A non-empty push id with a null second argument posts a body with only device_token, as
        // the exact string match below requires, and this call is the one that hands credentials
        // to the listener.
        manager.sendDeviceToken("gcm-1", null);
        until(() -> received.size() == 1);
        assertEquals("{\"device_token\":\"gcm-1\"}", host.backend.posted("device-tokens").get(1));
        assertEquals("spt-push", received.get(0).name);
        assertEquals("spt-push-key", received.get(0).app_key);
    }

    @Test
    public void sendGenericUserProfilePostsTheMap() throws Exception {
        start(AuthenticationMode.CLIENT_SECRET_BASED);
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("age", 30);
        profile.put("city", "Cluj");
        // Each map entry becomes a top-level field of the posted JSON, and the number stays a
        // number.
        manager.sendGenericUserProfile(profile);
        until(() -> host.backend.posted("user-profiles").size() == 1);
        JsonObject got = JsonParser.parseString(host.backend.posted("user-profiles").get(0)).getAsJsonObject();
        assertEquals(30, got.get("age").getAsInt());
        assertEquals("Cluj", got.get("city").getAsString());
    }
}
