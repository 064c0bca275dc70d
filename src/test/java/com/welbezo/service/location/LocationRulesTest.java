package com.welbezo.service.location;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.service.model.web.GeoLocation;
import com.welbezo.utilities.Utilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import backend.BackendServer;
import host.Host;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import static com.welbezo.service.location.LocationJobsTest.UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the location jobs: the kept fix, the stored-update resend, the geofence broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    private final LocationJobsTest app = new LocationJobsTest();
    @Rule
    public TemporaryFolder tmp = app.tmp;

    @After
    public void tearDown() {
        app.tearDown();
    }

    private double sentLat(int i) throws Exception {
        return app.line("location-updates", i).getAsJsonObject("location").get("lat").getAsDouble();
    }

    /** A fix replaces the kept one only when it is more than 50 m away from it. */
    @Test
    public void keptFixChangesOnlyForAFixMoreThan50MetresAway() throws Exception {
        app.start();
        app.fix(52.52, 13.405);
        app.manager.setLocationTrackingEnabled(true);
        app.until(() -> app.fusedListeners() == 1);
        app.host.run(500);
        app.host.radio.add(UUID + " 100 12 -60 -59");
        app.until(() -> app.host.backend.posted("location-updates").size() == 1);
        app.fix(52.52027, 13.405);
        app.host.run(500);
        app.manager.restartLocationTracking();
        app.until(() -> app.host.backend.posted("location-updates").size() == 2);
        assertEquals(52.52, sentLat(1), 1e-9);
        app.fix(52.52054, 13.405);
        app.host.run(500);
        app.manager.restartLocationTracking();
        app.until(() -> app.host.backend.posted("location-updates").size() == 3);
        assertEquals(52.52054, sentLat(2), 1e-9);
    }

    /**
     * Updates that failed are kept until a connected network is reported, then sent in one go and
     * deleted, so a later connection sends nothing again; a lost connection sends nothing.
     */
    @Test
    public void storedUpdatesAreSentOnceOnAConnectedNetwork() throws Exception {
        app.start();
        app.manager.setLocationTrackingEnabled(true);
        app.until(() -> app.host.backend.posted("tokens").size() == 1);
        int port = URI.create(app.host.backend.getUrl()).getPort();
        app.host.backend.stop();
        app.host.radio.add(UUID + " 100 12 -60 -59");
        app.host.radio.add(UUID + " 100 31 -60 -59");
        app.until(() -> new LocationDb(app.host.app).loadAllBeaconsLocationData().size() == 2);
        app.restarted = BackendServer.start(port, Host.stubs("backend/sample-account.json"), new File(tmp.getRoot(), "state"));
        app.network(false);
        app.host.run(1500);
        assertEquals(0, app.restarted.posted("location-updates").size());

        app.network(true);
        app.until(() -> app.restarted.posted("location-updates").size() == 2
                && new LocationDb(app.host.app).loadAllBeaconsLocationData().isEmpty());
        app.network(true);
        app.host.run(1500);
        assertEquals(2, app.restarted.posted("location-updates").size());
    }

    /**
     * Each id in an enter broadcast's GEOFENCE_LIST is posted as an entered region; an exit of a
     * region leaves things as they are, an exit of the large geofence clears the stored geofence
     * flag and asks for updates again with the listener already asking (no second one).
     */
    @Test
    public void geofenceBroadcastsReachLocationManager() throws Exception {
        app.start();
        app.manager.setLocationTrackingEnabled(true);
        app.until(() -> app.fusedListeners() == 1);
        app.manager.enableGeofencing(true);
        app.host.run(500);
        app.fix(48.0, 11.0);
        app.until(() -> app.host.backend.posted("region-checks").size() == 1);
        String transition = app.host.app.getPackageName() + ".geofence.transition.";
        app.host.app.sendBroadcast(new Intent(transition + "enter").putExtra(Utilities.GEOFENCE_LIST, "[\"stop-central\",\"stop-depot\"]"));
        app.until(() -> app.host.backend.posted("geofence-entries").size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("stop-central", "stop-depot")), new HashSet<>(Arrays.asList(
                app.line("geofence-entries", 0).get("id").getAsString(), app.line("geofence-entries", 1).get("id").getAsString())));

        app.host.app.sendBroadcast(new Intent(transition + "exit").putExtra(Utilities.GEOFENCE_LIST, "[\"stop-central\"]"));
        app.host.run(500);
        assertTrue(new LocationDb(app.host.app).getGeofenceFlag());
        app.host.app.sendBroadcast(new Intent(transition + "exit").putExtra(Utilities.GEOFENCE_LIST, "[\"large_geofence\"]"));
        app.until(() -> !new LocationDb(app.host.app).getGeofenceFlag());
        app.host.run(500);
        assertEquals(1, app.fusedListeners());
    }

    /**
     * Leaving the large geofence restarts updates, and their next fix sets the geofences up again
     * around it: a region check for the new place, a large geofence there (leaving that one sets
     * them up once more) and, with tracking off, updates stopped again.
     */
    @Test
    public void leavingTheLargeGeofenceSetsTheGeofencesUpAroundTheNextFix() throws Exception {
        app.start();
        app.fix(52.5201, 13.4051);
        app.manager.enableGeofencing(true);
        app.until(() -> app.host.backend.posted("region-checks").size() == 1 && app.fusedListeners() == 0);
        app.fix(53.1, 13.405);
        app.until(() -> app.host.backend.posted("region-checks").size() == 2 && app.fusedListeners() == 0);
        assertEquals(53.1, app.line("region-checks", 1).get("lat").getAsDouble(), 1e-9);
        app.fix(53.6, 13.405);
        app.until(() -> app.host.backend.posted("region-checks").size() == 3 && app.fusedListeners() == 0);
        assertEquals(53.6, app.line("region-checks", 2).get("lat").getAsDouble(), 1e-9);
    }

    /**
     * The service's transition broadcast is for this app only, an error event is logged by name,
     * and a dwell broadcast's ids are read as ids.
     */
    @Test
    public void geofenceServiceBroadcastsToThisAppLogsErrorsAndDwellIsRead() {
        Context context = RuntimeEnvironment.getApplication();
        GeofenceTransitionIntentService service = Robolectric.setupService(GeofenceTransitionIntentService.class);
        service.onHandleIntent(new Intent().putExtra("com.google.android.gms.location.TRANSITION", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra("com.google.android.gms.location.REQUEST_IDS", new ArrayList<>(Arrays.asList("stop-central"))));
        assertEquals(context.getPackageName(), shadowOf((android.app.Application) context).getBroadcastIntents().get(0).getPackage());
        service.onHandleIntent(new Intent().putExtra("com.google.android.gms.location.ERROR_CODE", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        assertTrue(ShadowLog.getLogsForTag("Location").get(ShadowLog.getLogsForTag("Location").size() - 1).msg.contains("GEOFENCE_NOT_AVAILABLE"));
        new PlayServicesLocation(context).getGeofenceEventsReceiver().onReceive(context, new Intent(
                context.getPackageName() + ".geofence.transition.dwell").putExtra(Utilities.GEOFENCE_LIST, "[\"stop-central\"]"));
    }

    /** Beacons 1/23 and 12/3 of one uuid are kept apart, and each LocationDb call closes the Realm it opened. */
    @Test
    public void locationDbKeepsBeaconsApartAndClosesItsRealm() {
        Context context = RuntimeEnvironment.getApplication();
        LocationDb db = new LocationDb(context);
        RealmConfiguration config = new RealmConfiguration.Builder(context).name("library.realm").setModules(new RLibraryModule()).build();
        int open = Realm.getGlobalInstanceCount(config);
        ArrayList<BeaconLocation> two = new ArrayList<>(Arrays.asList(new BeaconLocation(1, 23, UUID), new BeaconLocation(12, 3, UUID)));
        two.forEach(b -> b.location = new GeoLocation());
        db.saveBeaconsLocationData(two);
        assertEquals(2, db.loadAllBeaconsLocationData().size());
        db.deleteBeaconsLocationData(two);
        assertTrue(db.loadAllBeaconsLocationData().isEmpty());
        assertEquals(open, Realm.getGlobalInstanceCount(config));
    }
}
