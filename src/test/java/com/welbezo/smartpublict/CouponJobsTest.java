/*
 * Runs the app's coupon paths in Robolectric: delivery when a checked bus's beacon is in range,
 * the delivered list and its expiry, the coupon details screen, the image download's connection,
 * listener cleanup when MainActivity goes away, coupon metrics and the SDK's content switches.
 * Each test builds its own Host from an account file, puts beacons into host.radio and asserts on
 * the rendered screen text, on the bodies the Host's backend recorded per kind, or on
 * ContentReceiver's listeners. Some tests shorten SPTConfig's static timings; the defaults are
 * saved in constants when the class loads and written back in stop() after every test, so a
 * shortened value never carries into the next one.
 */
package com.welbezo.smartpublict;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.syvibex.Beacon;
import com.syvibex.IBeacon;
import com.welbezo.CouponDetailsActivity;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.listeners.OnyxCouponsListener;
import com.welbezo.rest.DrawableManager;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.rest.model.Coupon;
import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.activity.MainActivity;
import com.welbezo.smartpublict.db.model.RBusBeacon;
import com.welbezo.smartpublict.fragments.BusesFragment;
import com.welbezo.smartpublict.receivers.ContentReceiver;
import com.welbezo.smartpublict.utils.SPTConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import host.Host;
import host.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The coupon jobs, each from the app's start or from WelbeZoManager. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {
    /**
     * Radio line for bus 12's beacon: major 100 comes back in the coupon metrics, and the stored
     * beacon id is uuid/100/12.
     */
    private static final String BUS_12 = "2e86da97-2a2a-4b91-8f44-4a65ffbf310c 100 12 -60 -59";
    /**
     * Message of coupon 101 as screens show it; coupon() puts it inside single quotes, so it must
     * not contain one.
     */
    private static final String CARD = "Bus 12 is at your stop";
    /**
     * Read once when the class loads, before any test changes these static fields, and restored
     * after each test.
     */
    private static final long ON_SCREEN = SPTConfig.NOTIFICATION_AVAILABLE_ON_SCREEN, LAST_SEEN = SPTConfig.BEACON_LAST_SEEN,
            CLEAR_DB = SPTConfig.CLEAR_DB_INTERVAL;
    private static final int BUZZ = SPTConfig.BUZZ_DELAY;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    private Host start(File account) throws Exception {
        host = new Host(account, tmp.newFolder());
        return host;
    }

    @After
    public void stop() {
        SPTConfig.NOTIFICATION_AVAILABLE_ON_SCREEN = ON_SCREEN;
        SPTConfig.BEACON_LAST_SEEN = LAST_SEEN;
        SPTConfig.CLEAR_DB_INTERVAL = CLEAR_DB;
        SPTConfig.BUZZ_DELAY = BUZZ;
        if (host != null) {
            host.stop();
        }
    }

    private void until(Callable<Boolean> condition) throws Exception {
        // At most 45000 ms per wait; a false result fails the test.
        assertTrue(host.runUntil(45000, condition));
    }

    /**
     * Counts lines that contain every part; with no parts every line counts. A metric line with
     * "couponid":101 and "couponaction":"sent" counts once for those two parts.
     */
    private int count(List<String> lines, String... parts) {
        int n = 0;
        for (String line : lines) {
            boolean all = true;
            for (String p : parts) {
                all &= line.contains(p);
            }
            n += all ? 1 : 0;
        }
        return n;
    }

    /** Launches the app with bus 12 in the air and checks "Bus 12" once the buses show. */
    private MainActivity launchWithBus12Checked() throws Exception {
        MainActivity main = host.launch(MainActivity.class);
        // Taps "Bus 12" again and again until a tap succeeds, which happens once the buses are
        // listed.
        until(() -> host.tap(main.getWindow().getDecorView(), "Bus 12"));
        return main;
    }

    @Test
    public void couponDelivery() throws Exception {
        SPTConfig.BUZZ_DELAY = 1;
        start(Host.stubs("backend/sample-account.json"));
        Radio.Beacon bus = host.radio.add(BUS_12);
        MainActivity main = launchWithBus12Checked();
        // Toasts show as "toast: " lines; next the card must sit under Routes right before the All
        // buses row, and the notification reads "Bus 12 | " followed by the message.
        until(() -> host.screen(main).contains("toast: " + CARD));
        String screen = host.screen(main);
        assertTrue(screen, screen.contains("Routes\n" + CARD + "\n[ ] All buses"));
        assertTrue(screen, screen.contains("notification: Bus 12 | " + CARD));
        // Exactly one "sent" metric for coupon 101 at major 100.
        assertEquals(1, count(host.backend.posted("coupon-metrics"), "\"couponid\":101", "\"couponaction\":\"sent\"", "\"major\":100"));
        // Last, waits until the app has written something to that beacon in host.radio.
        until(() -> !bus.written.isEmpty());
    }

    @Test
    public void deliveredCouponsAndExpiry() throws Exception {
        // Short timings so the expiry cycle finishes within the waits.
        SPTConfig.NOTIFICATION_AVAILABLE_ON_SCREEN = 1000;
        SPTConfig.BEACON_LAST_SEEN = 6000;
        SPTConfig.CLEAR_DB_INTERVAL = 1000;
        start(Host.stubs("backend/sample-account.json"));
        Radio.Beacon bus = host.radio.add(BUS_12);
        MainActivity main = launchWithBus12Checked();
        until(() -> card(main));
        // A screen opened later lists the delivered coupon (getDeliveredCoupons on resume).
        MainActivity again = host.launch(MainActivity.class);
        until(() -> card(again));
        // 3000 ms more with the bus still in range: the card stays.
        host.run(3000);
        assertTrue(card(again));
        // The bus leaves: the alarm's check deletes the coupon and its card.
        bus.inAir = false;
        until(() -> !card(again));
        // Deleted, so delivered again when the bus is back.
        bus.inAir = true;
        // A second "sent" metric shows the coupon was delivered anew, not just shown again.
        until(() -> count(host.backend.posted("coupon-metrics"), "\"couponaction\":\"sent\"") == 2);
        until(() -> card(again));
    }

    /** A coupon card shows (toasts and notifications are listed with a prefix). */
    private boolean card(MainActivity main) {
        // Requiring the message between two newlines leaves out the "toast: " and "notification: "
        // lines, whose message follows a prefix.
        return host.screen(main).contains("\n" + CARD + "\n");
    }

    @Test
    public void couponScreen() throws Exception {
        // The account and a 4×4 PNG share one folder; the image coupon below fetches the PNG from
        // host.backend at files/offer.png.
        File data = tmp.newFolder();
        File account = new File(data, "account.json");
        Files.copy(Host.stubs("backend/sample-account.json").toPath(), account.toPath());
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(data, "offer.png"));
        start(account);

        // A type 3 coupon with no image and no URL shows its name and message as text, and opening
        // it posts an "opened" metric.
        CouponDetailsActivity message = open(coupon(101, 3, "", ""));
        String screen = host.screen(message);
        assertTrue(screen, screen.contains("Bus 12\n") && screen.contains(CARD + "\n"));
        until(() -> count(host.backend.posted("coupon-metrics"), "\"couponid\":101", "\"couponaction\":\"opened\"") == 1);
        // The home item is handled and finishes the screen.
        assertTrue(message.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(message.isFinishing());

        // A type 1 coupon: an ImageView whose background is set once the PNG arrives; a click
        // replaces the content with a WebView loading the coupon URL.
        CouponDetailsActivity image = open(coupon(102, 1, host.backend.getUrl() + "files/offer.png", "http://offers.invalid/31"));
        ImageView view = (ImageView) content(image);
        until(() -> view.getBackground() != null);
        view.performClick();
        assertEquals("http://offers.invalid/31", shadowOf((WebView) content(image)).getLastLoadedUrl());

        // A type 2 coupon loads its URL in a WebView right away.
        CouponDetailsActivity web = open(coupon(103, 2, "", "http://offers.invalid/7"));
        assertEquals("http://offers.invalid/7", shadowOf((WebView) content(web)).getLastLoadedUrl());

        // A null coupon finishes the screen.
        assertTrue(open(null).isFinishing());
    }

    @Test
    public void imageDownloadClosesItsConnection() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is encoded first, so the reply can carry its exact Content-Length.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 takes a free port; the loopback address and a backlog of 1 serve the single
        // connection this test makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // fetchDrawable runs on its own thread because accept() and the reply below block this
            // one.
            Thread download = new Thread(() -> new DrawableManager().fetchDrawable("http://127.0.0.1:" + server.getLocalPort() + "/offer.png"));
            download.start();
            try (Socket s = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads the request up to the blank line that ends its headers.
                while (!request.readLine().isEmpty()) {
                }
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + png.size() + "\r\n\r\n").getBytes());
                s.getOutputStream().write(png.toByteArray());
                // Waits up to 10 s for the download; then a 5 s timeout makes the read fail rather
                // than hang if the client keeps the socket open, and -1 means it was closed.
                download.join(10000);
                // The client closes its end once the image is read.
                s.setSoTimeout(5000);
                assertEquals(-1, s.getInputStream().read());
            }
        }
    }

    private Coupon coupon(int id, int type, String image, String url) {
        // Gson reads this string leniently, so unquoted names and single-quoted values are
        // accepted.
        Coupon c = new Gson().fromJson("{id:" + id + ", type_id:" + type + ", name:'Bus 12', message:'" + CARD + "'}", Coupon.class);
        c.image = image;
        c.couponURL = url;
        return c;
    }

    private CouponDetailsActivity open(Coupon coupon) {
        // A plain Activity acts as caller, so the Intent that startCouponDetailActivity starts can
        // be read from its shadow and used to build the details screen.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WelbeZoApplication.startCouponDetailActivity(caller, coupon);
        return Robolectric.buildActivity(CouponDetailsActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private static View content(CouponDetailsActivity activity) {
        // First child of the content frame, that is, the view the screen set as its content.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void leavingTheScreen() throws Exception {
        start(Host.stubs("backend/sample-account.json"));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        host.step();
        BusesFragment buses = ReflectionHelpers.getField(first.get(), "mBusesFragment");
        // The coupon is handed, with no beacon, to the fragment read by reflection from
        // mBusesFragment.
        buses.onCouponReceived(coupon(101, 3, "", ""), null);
        // Left for another screen, and destroyed, before the coupon's toast is due.
        first.pause().stop();
        // The second screen is set up before the first is destroyed, so the check below shows that
        // destroying the first leaves the second's fragment as ContentReceiver's tags listener.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        first.destroy();
        host.run(1500);
        ContentReceiver receiver = ContentReceiver.getInstance();
        assertSame(ReflectionHelpers.getField(second.get(), "mBusesFragment"), ReflectionHelpers.getField(receiver, "mOnyxTagsListener"));
        // Once the second screen is destroyed too, all three listener fields are null.
        second.pause().stop().destroy();
        for (String listener : new String[]{"mWelbeZoListener", "mOnyxCouponsListener", "mOnyxTagsListener"}) {
            assertNull(listener, ReflectionHelpers.getField(receiver, listener));
        }
        // Ranged beacons that cannot be stored (here: no list) are logged.
        ShadowLog.clear();
        // The log was cleared just before, so only this broadcast's entries are searched; any
        // ERROR entry carrying a NullPointerException counts.
        receiver.onReceive(host.app, new Intent(host.app.getPackageName() + ".content").putExtra("tags_type", "beacon_type"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.type == Log.ERROR && item.throwable instanceof NullPointerException;
        }
        assertTrue("the failure is logged", logged);
    }

    @Test
    public void couponEvents() throws Exception {
        start(Host.stubs("backend/sample-account.json"));
        WelbeZoManager manager = WelbeZoApplication.getWelbeZoManager(host.app);
        manager.markAsOpened(101);
        until(() -> count(host.backend.posted("coupon-metrics"), "\"couponid\":101", "\"couponaction\":\"opened\"") == 1);
        manager.markAsTapped(102);
        until(() -> count(host.backend.posted("coupon-metrics"), "\"couponid\":102", "\"couponaction\":\"tapped\"") == 1);
    }

    @Test
    public void sdkContentSwitches() throws Exception {
        start(Host.stubs("backend/sample-account.json"));
        host.radio.add(BUS_12);
        final List<List<Beacon>> ranged = new ArrayList<>();
        final List<Coupon> received = new ArrayList<>(), delivered = new ArrayList<>();
        final List<String> tags = new ArrayList<>();
        ContentReceiver receiver = ContentReceiver.getInstance();
        // Each listener only records what it gets, so the test can count ranged batches, received
        // and delivered coupons and tag names.
        receiver.setOnyxBeaconsListener(ranged::add);
        receiver.setOnyxTagsListener(list -> {
            for (Tag t : list) {
                tags.add(t.name);
            }
        });
        receiver.setOnyxCouponsListener(new OnyxCouponsListener() {
            public void onDeliveredCouponsReceived(ArrayList<Coupon> coupons) {
                delivered.addAll(coupons);
            }

            public void onCouponReceived(Coupon coupon, IBeacon beacon) {
                received.add(coupon);
            }
        });
        // Registered for the package's ".content" action, the action ContentReceiver handles in
        // leavingTheScreen.
        host.app.registerReceiver(receiver, new IntentFilter(host.app.getPackageName() + ".content"));
        WelbeZoManager manager = WelbeZoApplication.getWelbeZoManager(host.app);
        manager.initSDK(AuthenticationMode.CLIENT_SECRET_BASED);
        manager.setForegroundMode(true);

        // API content alone: beacons are ranged and bus 12 is stored in Realm under uuid/100/12,
        // yet 3000 ms later no coupon has arrived.
        manager.setAPIContentEnabled(true);
        until(() -> ranged.size() > 0);
        assertNotNull(((SPTApplication) host.app).getRealmInstance().where(RBusBeacon.class)
                .equalTo("id", "2e86da97-2a2a-4b91-8f44-4a65ffbf310c/100/12").findFirst());
        host.run(3000);
        assertEquals(0, received.size());

        // With coupons on, the coupon for bus 12 arrives once.
        manager.setCouponEnabled(true);
        until(() -> received.size() == 1);
        // API content off, 1500 ms to settle, then the number of ranged batches must not change
        // over 3000 ms more.
        manager.setAPIContentEnabled(false);
        host.run(1500);
        int heard = ranged.size();
        host.run(3000);
        assertEquals(heard, ranged.size());

        // getTags reports all three bus names, and getDeliveredCoupons lists coupon 101 while
        // received still holds one.
        manager.getTags();
        until(() -> tags.containsAll(Arrays.asList("Bus 12", "Bus 31", "Bus 7")));
        manager.getDeliveredCoupons();
        until(() -> delivered.size() == 1 && delivered.get(0).couponId == 101);
        assertEquals(1, received.size());
        // Deleting coupon 101 with the beacon id its delivered copy carries lets it be delivered
        // again, so received reaches 2.
        manager.deleteCoupon(101, delivered.get(0).beaconId);
        until(() -> received.size() == 2);
    }
}
