/*
 * Drives location tracking and geofencing end to end inside Robolectric. start() builds a Host
 * from the sample account and sets up the SDK; fix() feeds GPS fixes through the shadow
 * LocationManager; host.radio adds beacon sightings; assertions read what the Host's backend
 * recorded under each kind. Tests wait with until(), often on fusedListeners(), to know that the
 * app has asked for or dropped location updates before they act. host, manager and restarted are
 * set per test and stopped in tearDown, and at is the clock that fix() advances. LocationRulesTest
 * drives an instance of this class, so its helpers stay package-visible.
 */
package com.welbezo.service.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.activity.LocationActivity;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.SyviBex;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Callable;

import backend.BackendServer;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location tracking and geofencing through WelbeZoManager, SyviBex and the Play services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    /**
     * Beacon uuid shared by every sighting here and by LocationRulesTest; a sighting is this uuid
     * followed by space-separated fields, of which the tests read back 100 in the beacon key and
     * 12 or 31 as the minor.
     */
    static final String UUID = "2e86da97-2a2a-4b91-8f44-4a65ffbf310c";

    /**
     * Holds the state folder made by start(); LocationRulesTest registers this same object as its
     * own rule, so the folder is created and deleted around its tests too.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Host host;
    WelbeZoManager manager;
    /**
     * Second backend started on the first one's port; kept as a field so tearDown stops it even
     * when an assertion fails.
     */
    BackendServer restarted;
    /**
     * Fix clock in milliseconds, advanced by fix(); starting at 1,000,000, the first fix is
     * stamped 1,010,000.
     */
    private long at = 1000000;

    void start() throws Exception {
        // The state folder gets a fixed name so a backend started later can be pointed at the same
        // folder through tmp.getRoot().
        host = new Host(Host.stubs("backend/sample-account.json"), tmp.newFolder("state"));
        manager = WelbeZoApplication.getWelbeZoManager(host.app);
        manager.initSDK(AuthenticationMode.CLIENT_SECRET_BASED);
        manager.setForegroundMode(true);
    }

    @After
    public void tearDown() {
        // Either field is null when a test failed, or never got as far as creating it, so each is
        // checked before stopping.
        if (host != null) {
            host.stop();
        }
        if (restarted != null) {
            restarted.stop();
        }
    }

    JsonObject line(String kind, int i) throws Exception {
        // Returns the i-th body host.backend recorded under kind, parsed as a JSON object; get(i)
        // throws if fewer than i + 1 were recorded.
        return JsonParser.parseString(host.backend.posted(kind).get(i)).getAsJsonObject();
    }

    void until(Callable<Boolean> condition) throws Exception {
        // Runs the host for at most 30000 ms until the condition holds and fails the test
        // otherwise, so no wait is unbounded.
        assertTrue(host.runUntil(30000, condition));
    }

    ShadowLocationManager locations() {
        return shadowOf((android.location.LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** A GPS fix, each later than the last by more than the requests' 2 s fastest interval. */
    void fix(double lat, double lng) {
        Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        // Steps of 10,000 ms: fixes at 1,010,000, then 1,020,000 and so on, with elapsed realtime
        // set to the same instant in nanoseconds (1,010,000 × 1,000,000).
        at += 10000;
        l.setTime(at);
        l.setElapsedRealtimeNanos(at * 1000000);
        locations().simulateLocation(l);
    }

    /** Location updates the app asked of the Play services stand-in (its geofence checks aside). */
    int fusedListeners() {
        int n = 0;
        for (android.location.LocationListener l : locations().getLocationUpdateListeners()) {
            // Counts only listeners whose class name ends in FusedLocationProviderApi$Forwarder
            // and ignores any other listener on the shadow LocationManager; 0 means the updates
            // were removed, 1 that one request is active.
            n += l.getClass().getName().endsWith("FusedLocationProviderApi$Forwarder") ? 1 : 0;
        }
        return n;
    }

    void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a Wi-Fi network, connected or disconnected, as the shadow's active network before
        // broadcasting, so a receiver reading the network on that broadcast sees the new state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Tracking on: the next beacon sighting is sent with the fix; off: updates end and sightings are not sent. */
    @Test
    public void trackingSendsTheFixWithBeaconSightingsUntilTurnedOff() throws Exception {
        start();
        // The fix comes before tracking is turned on, so a location is already there when updates
        // start.
        fix(52.52, 13.405);
        manager.setLocationTrackingEnabled(true);
        until(() -> fusedListeners() == 1);
        // Gives the app 500 ms with the listener in place before the beacon is seen.
        host.run(500);
        // Sighting of major 100, minor 12; the update posted for it must carry that minor and the
        // fix's coordinates.
        host.radio.add(UUID + " 100 12 -60 -59");
        until(() -> host.backend.posted("location-updates").size() == 1);
        JsonObject sent = line("location-updates", 0);
        assertEquals(12, sent.get("minor").getAsInt());
        assertEquals(52.52, sent.getAsJsonObject("location").get("lat").getAsDouble(), 1e-9);
        assertEquals(13.405, sent.getAsJsonObject("location").get("lng").getAsDouble(), 1e-9);

        manager.setLocationTrackingEnabled(false);
        until(() -> fusedListeners() == 0);
        host.radio.add(UUID + " 100 31 -60 -59");
        // Waiting until the beacon map holds 100/31 proves SyviBex saw the second sighting, so a
        // count still at 1 one second later means it was not sent, not merely not yet seen.
        until(() -> host.service(SyviBex.class).getBeaconMap().containsKey("100/31/" + UUID));
        host.run(1000);
        assertEquals(1, host.backend.posted("location-updates").size());
    }

    /** An update that fails while the backend is down is kept and sent when the network comes back. */
    @Test
    public void failedUpdateIsSentWhenTheNetworkReturns() throws Exception {
        start();
        fix(52.52, 13.405);
        manager.setLocationTrackingEnabled(true);
        // Also waits for the tokens post, so authentication is done before the backend goes down
        // and only the location update fails.
        until(() -> fusedListeners() == 1 && host.backend.posted("tokens").size() == 1);
        host.run(500);
        // The port is kept so the restarted backend answers at the URL the app already uses.
        int port = URI.create(host.backend.getUrl()).getPort();
        host.backend.stop();
        network(false);
        host.radio.add(UUID + " 100 12 -60 -59");
        // One row in LocationDb shows the failed update was kept.
        until(() -> new LocationDb(host.app).loadAllBeaconsLocationData().size() == 1);
        // Same stubs and same state folder as start().
        restarted = BackendServer.start(port, Host.stubs("backend/sample-account.json"), new File(tmp.getRoot(), "state"));
        network(true);
        until(() -> restarted.posted("location-updates").size() == 1);
        assertEquals(52.52, line("location-updates", 0).getAsJsonObject("location").get("lat").getAsDouble(), 1e-9);
    }

    /** restartLocationTracking forgets the sent beacons: the next sighting of one is sent again. */
    @Test
    public void restartSendsEachBeaconAgain() throws Exception {
        start();
        manager.setLocationTrackingEnabled(true);
        host.radio.add(UUID + " 100 12 -60 -59");
        until(() -> host.backend.posted("location-updates").size() == 1);
        final long seen = host.service(SyviBex.class).getBeaconMap().get("100/12/" + UUID).getLastSeenTime();
        // Needs a later lastSeenTime for the same beacon, so it has been sighted again; the count
        // still at 1 shows a repeat sighting is not sent.
        until(() -> host.service(SyviBex.class).getBeaconMap().get("100/12/" + UUID).getLastSeenTime() > seen);
        host.run(1000);
        assertEquals(1, host.backend.posted("location-updates").size());
        // After the restart the same beacon, minor 12, is posted a second time.
        manager.restartLocationTracking();
        until(() -> host.backend.posted("location-updates").size() == 2);
        assertEquals(12, line("location-updates", 1).get("minor").getAsInt());
    }

    /**
     * Geofencing: the regions near the fix are checked and registered, the one the device is in is
     * posted as entered; with tracking off, location updates stop once that is set up.
     */
    @Test
    public void geofencingPostsTheEnteredRegion() throws Exception {
        start();
        // The fix comes first; the region check posted next must carry its latitude, 52.5201.
        fix(52.5201, 13.4051);
        manager.enableGeofencing(true);
        until(() -> host.backend.posted("geofence-entries").size() == 1);
        assertEquals(52.5201, line("region-checks", 0).get("lat").getAsDouble(), 1e-9);
        assertEquals("stop-central", line("geofence-entries", 0).get("id").getAsString());
        // Tracking was never turned on, so once the geofences are set up no location listener
        // remains.
        until(() -> fusedListeners() == 0);
    }

    /** With no location provider Play services report SERVICE_MISSING, shown by LocationActivity. */
    @Test
    public void playServicesErrorShowsLocationActivity() throws Exception {
        start();
        // Removes every provider except the passive one, leaving no location source when tracking
        // is turned on.
        for (String provider : ((android.location.LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).getAllProviders()) {
            if (!android.location.LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locations().removeProvider(provider);
            }
        }
        manager.setLocationTrackingEnabled(true);
        // One-element array so the lambda can hand the started Intent out.
        final Intent[] started = new Intent[1];
        // The null check comes first and && stops before shadowOf while the SyviBex service does
        // not exist yet.
        until(() -> host.service(SyviBex.class) != null
                && (started[0] = shadowOf(host.service(SyviBex.class)).peekNextStartedActivity()) != null);
        assertEquals(LocationActivity.class.getName(), started[0].getComponent().getClassName());
        // Setting up LocationActivity with that Intent is what shows the toast checked next.
        Robolectric.buildActivity(LocationActivity.class, started[0]).setup();
        assertEquals("Google Play services unavailable (error 1)", ShadowToast.getTextOfLatestToast());
    }
}
