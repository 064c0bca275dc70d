/*
 * Robolectric tests that drive the beacon library end to end. Each test starts a Host with a
 * stubbed backend, a temporary folder and a radio the test can add beacons to. It binds the
 * IBeaconManager with listeners that record each region's ranged beacons in ranged and each
 * monitoring event as a string in monitored. The tests then check ranging, monitoring, the regions
 * provider, the scanner's cycle handling, messages from foreign clients, and reconnection after a
 * scanner restart. runUntil keeps advancing the host until a condition holds or the host's 30000
 * limit is reached.
 */
package com.syvibex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.syvibex.client.IBeaconApplication;
import com.syvibex.client.IBeaconManager;
import com.syvibex.client.MonitorListener;
import com.syvibex.provider.IBeaconContract.Regions;
import com.syvibex.service.IBeaconService;
import com.syvibex.service.receivers.BluetoothChangeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import host.Host;
import host.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The beacon library's jobs through its client API, the real scanner service and the regions provider. */
@RunWith(RobolectricTestRunner.class)
public class BeaconLibraryJobsTest {
    static final String UUID = "20cae8a0-a9cf-11e3-a5e2-0800200c9a66";
    /**
     * Content uri of the regions table that the library's provider serves under the app's
     * authority.
     */
    static final Uri REGIONS = Uri.parse("content://com.welbezo.smartpublict.provider/regions");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private IBeaconManager manager;
    /**
     * Last beacon list delivered per region unique id; each ranging callback overwrites the entry.
     */
    private final Map<String, List<Beacon>> ranged = new HashMap<>();
    /**
     * Monitoring callbacks in arrival order, written as "enter id", "exit id" or "state N id".
     */
    private final List<String> monitored = new ArrayList<>();

    @Before
    public void bind() throws Exception {
        // Each test gets a fresh Host over its own temporary folder, so stored state does not
        // carry over between tests.
        host = new Host(Host.stubs("backend/sample-account.json"), tmp.getRoot());
        manager = IBeaconApplication.getIBeaconManager(host.app);
        manager.addRangeListener(host.app, (beacons, region) -> ranged.put(region.getUniqueId(), beacons));
        manager.addMonitorListener(new MonitorListener() {
            @Override
            public void onEnterRegion(Region region) {
                monitored.add("enter " + region.getUniqueId());
            }

            @Override
            public void onExitRegion(Region region) {
                monitored.add("exit " + region.getUniqueId());
            }

            @Override
            public void onDetermineStateForRegion(int state, Region region) {
                monitored.add("state " + state + " " + region.getUniqueId());
            }
        });
        manager.bind(host.app, false);
    }

    @After
    public void stop() {
        host.stop();
    }

    private void runUntil(Callable<Boolean> done) throws Exception {
        // Fails the test with "timed out" when the condition is still false at the host's 30000
        // limit.
        assertTrue("timed out", host.runUntil(30000, done));
    }

    /**
     * Indexes the iBeacons last ranged for a region by major. Other beacon kinds are skipped, and
     * a region that was never ranged gives an empty map.
     */
    private Map<Integer, IBeacon> iBeacons(String region) {
        Map<Integer, IBeacon> byMajor = new HashMap<>();
        for (Beacon b : ranged.getOrDefault(region, new ArrayList<>())) {
            if (b instanceof IBeacon) {
                byMajor.put(((IBeacon) b).getMajor(), (IBeacon) b);
            }
        }
        return byMajor;
    }

    /**
     * True when the region's last ranging result included the Eddystone-UID whose namespace and
     * instance the "eddy" region names.
     */
    private boolean heardEddystone(String region) {
        for (Beacon b : ranged.getOrDefault(region, new ArrayList<>())) {
            if (b instanceof Eddystone && "00112233445566778899".equals(((Eddystone) b).getNamespaceId())
                    && "aabbccddeeff".equals(((Eddystone) b).getInstanceId())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rangingGivesEachCycleTheRegionsBeaconsInTheAir() throws Exception {
        // Each radio line gives uuid, major, minor, rssi and one more value. The third beacon's
        // uuid matches neither region, so it must not show up.
        host.radio.add(UUID + " 53 37592 -50 -59");
        host.radio.add(UUID + " 105 1803 -70 -59");
        host.radio.add("11111111-2222-3333-4444-555555555555 7 8 -60 -59");
        // The region's uuid is upper case while the beacons carry lower case, so ranging must
        // match uuids regardless of case.
        manager.startRangingBeaconsInRegion(new Region("bus", UUID.toUpperCase(), null, null));
        manager.startRangingBeaconsInRegion(new Region("eddy", "00112233445566778899", "aabbccddeeff"));
        BluetoothDevice eddystone = host.adapter.getRemoteDevice("00:11:22:33:44:EE");
        // Each poll replays an Eddystone-UID advertisement to every scan callback registered at
        // that moment. The list is copied so that callbacks added or removed during delivery do
        // not disturb the loop.
        runUntil(() -> {
            for (BluetoothAdapter.LeScanCallback c : new ArrayList<>(shadowOf(host.adapter).getLeScanCallbacks())) {
                c.onLeScan(eddystone, -65, BeaconRulesTest.eddystoneUid());
            }
            return iBeacons("bus").keySet().containsAll(Arrays.asList(53, 105)) && heardEddystone("eddy");
        });
        Map<Integer, IBeacon> bus = iBeacons("bus");
        assertEquals(2, bus.size());
        assertEquals(UUID, bus.get(53).getProximityUuid());
        assertEquals(37592, bus.get(53).getMinor());
        assertEquals(-50, bus.get(53).getRssi());
        // With the same last value, rssi -50 maps to immediate and -70 to near.
        assertEquals(Beacon.PROXIMITY_IMMEDIATE, bus.get(53).getProximity());
        assertEquals(1803, bus.get(105).getMinor());
        assertEquals(-70, bus.get(105).getRssi());
        assertEquals(Beacon.PROXIMITY_NEAR, bus.get(105).getProximity());
        // the next cycles deliver again
        ranged.clear();
        // Clearing the map and waiting again shows that ranging delivers on every cycle, not just
        // once.
        runUntil(() -> iBeacons("bus").size() == 2);
    }

    @Test
    public void monitoringEntersWhenHeardAndExitsWhenNoneIsHeardAnyMore() throws Exception {
        Radio.Beacon beacon = host.radio.add(UUID + " 53 37592 -50 -59");
        // "stop" matches the beacon's major 53; "other" asks for major 54, which no beacon has.
        manager.startMonitoringBeaconsInRegion(new Region("stop", UUID, 53, null));
        manager.startMonitoringBeaconsInRegion(new Region("other", UUID, 54, null));
        runUntil(() -> monitored.contains("state 1 stop"));
        // Taking the beacon off the air must lead to an exit, followed by a later state 0.
        beacon.inAir = false;
        runUntil(() -> monitored.contains("exit stop") && monitored.lastIndexOf("state 0 stop") > monitored.indexOf("exit stop"));
        List<String> stop = new ArrayList<>();
        // Keeps only the "stop" events and collapses immediate repeats, since the same state can
        // be reported on several cycles.
        for (String e : monitored) {
            if (e.endsWith(" stop") && (stop.isEmpty() || !e.equals(stop.get(stop.size() - 1)))) {
                stop.add(e);
            }
        }
        // From the first enter on, the events must be exactly enter, state 1, exit, state 0.
        assertEquals("[enter stop, state 1 stop, exit stop, state 0 stop]",
                stop.subList(stop.indexOf("enter stop"), stop.size()).toString());
        // The unmatched region gets an outside state but never an enter.
        assertTrue(monitored.contains("state 0 other"));
        assertFalse(monitored.contains("enter other"));
    }

    /**
     * Lists provider rows as "package mode uniqueId", sorted by package and then by mode.
     */
    private String rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(REGIONS, null, null, null, Regions.COLUMN_PACKAGE_NAME + ", " + Regions.COLUMN_MODE)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow(Regions.COLUMN_PACKAGE_NAME)) + " "
                        + c.getInt(c.getColumnIndexOrThrow(Regions.COLUMN_MODE)) + " "
                        + c.getString(c.getColumnIndexOrThrow(Regions.COLUMN_UNIQUE_ID)));
            }
        }
        return rows.toString();
    }

    @Test
    public void regionsAreProviderRowsUntilStoppedOrTheirPackageIsRemoved() throws Exception {
        Region bus = new Region("bus", UUID, null, null);
        manager.startRangingBeaconsInRegion(bus);
        manager.startMonitoringBeaconsInRegion(new Region("stop", UUID, 53, 7));
        // Inserts a row for another package straight into the provider. Mode 2 matches the rows
        // that ranging writes and mode 1 the monitoring rows, as the expected strings show.
        host.app.getContentResolver().insert(REGIONS, Regions.toContentValues("com.other.app", 2, bus));
        assertEquals("[com.other.app 2 bus, com.welbezo.smartpublict 1 stop, com.welbezo.smartpublict 2 bus]", rows());
        // Stopping ranging removes only this app's row; the other package's row with the same
        // region id stays.
        manager.stopRangingBeaconsInRegion(bus);
        assertEquals("[com.other.app 2 bus, com.welbezo.smartpublict 1 stop]", rows());

        // Removing a package together with its data drops that package's rows; step lets the
        // broadcast be delivered before the check.
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.app"))
                .putExtra(Intent.EXTRA_DATA_REMOVED, true));
        host.step();
        assertEquals("[com.welbezo.smartpublict 1 stop]", rows());

        PackageManager pm = host.app.getPackageManager();
        ComponentName receiver = new ComponentName(host.app, BluetoothChangeReceiver.class);
        // With Bluetooth off, the change receiver keeps its default state; once Bluetooth is back
        // on, it must end up disabled.
        host.setBluetooth(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(receiver));
        host.setBluetooth(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }

    /** The scan cycles the scanner has pending: its handler's messages on the main looper. */
    private int scanCycles() {
        // Reads the scanner's private handler, then walks the main looper's private message chain
        // and counts the messages aimed at that handler.
        Handler handler = ReflectionHelpers.getField(host.service(IBeaconService.class), "mRunnableHandler");
        int n = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            n += m.getTarget() == handler ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theScannerKeepsOneScanCycleAndStopsItsScanWhenDestroyed() throws Exception {
        Intent scanner = new Intent(host.app, IBeaconService.class);
        // Three start commands in a row must still leave a single pending cycle, not three.
        for (int i = 0; i < 3; i++) {
            host.app.startService(scanner);
            host.step();
        }
        assertEquals(1, scanCycles());
        manager.startRangingBeaconsInRegion(new Region("bus", UUID, null, null));
        // Ranging makes the scanner register a scan callback; stopping the host must remove it.
        runUntil(() -> !shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
        host.stop();
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
    }

    /**
     * Builds a raw client message that carries the package name under the extra key the scanner
     * reads.
     */
    private static Message message(int what, String packageName) {
        Bundle bundle = new Bundle();
        bundle.putString("app_package_name_extra", packageName);
        return Message.obtain(null, what, bundle);
    }

    @Test
    public void aClientWithoutMessengerGetsItsOwnBroadcastsAndUnknownNoticesAreIgnored() throws Exception {
        // Talks to the scanner directly, with no reply messenger, as another app would.
        Messenger scanner = new Messenger(host.service(IBeaconService.class).onBind(null));
        // The first message names com.other.app; the next two name a package that has no client,
        // which the test expects to be ignored.
        scanner.send(message(1, "com.other.app"));
        scanner.send(message(5, "com.gone.app"));
        scanner.send(message(6, "com.gone.app"));
        host.app.getContentResolver().insert(REGIONS, Regions.toContentValues("com.other.app", 2, new Region("bus", UUID, null, null)));
        host.app.getContentResolver().insert(REGIONS, Regions.toContentValues("com.other.app", 1, new Region("stop", UUID, null, null)));
        host.radio.add(UUID + " 53 37592 -50 -59");
        Set<Integer> actions = new TreeSet<>();
        runUntil(() -> {
            // Every broadcast sent with the client's action must be limited to its package;
            // polling ends once actions 1 and 4 have both been seen.
            for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
                if ("com.other.app.ibeacons".equals(i.getAction())) {
                    assertEquals("com.other.app", i.getPackage());
                    actions.add(i.getIntExtra("extra_action", 0));
                }
            }
            return actions.contains(1) && actions.contains(4);
        });
    }

    @Test
    public void aRestartedScannerGetsTheClientAgainWithOneHeartBeat() throws Exception {
        // A single-thread scheduler replaces the manager's own, so that its queue can be counted
        // at the end.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
        ReflectionHelpers.setField(manager, "scheduler", scheduler);
        host.step();
        Runnable heartBeat = ReflectionHelpers.getField(manager, "heartBeat");
        heartBeat.run(); // a request the dying scanner does not answer
        // Emptying the client map makes the old scanner forget the app before the disconnect.
        host.service(IBeaconService.class).getClients().clear();
        host.step();
        ServiceConnection connection = ReflectionHelpers.getField(manager, "mServiceConnection");
        ComponentName name = new ComponentName(host.app, IBeaconService.class);
        // Calls the manager's connection callbacks by hand to act out a disconnect followed by a
        // freshly created scanner.
        connection.onServiceDisconnected(name);
        ServiceController<IBeaconService> restarted = Robolectric.buildService(IBeaconService.class).create();
        connection.onServiceConnected(name, restarted.get().onBind(null));
        host.step();
        // After reconnecting, the restarted scanner must have the app registered as a client
        // again.
        assertTrue(restarted.get().getClients().containsKey(host.app.getPackageName()));
        heartBeat.run();
        host.step();
        // After one more heartbeat, the request and response times must be equal, showing that the
        // reply got through.
        assertEquals((long) ReflectionHelpers.getField(manager, "heartBeatTimestampResponse"),
                (long) ReflectionHelpers.getField(manager, "heartBeatTimestampRequest"));
        // Reconnecting must leave exactly one live heartbeat task, not one per connection.
        assertEquals(1, scheduler.getQueue().stream().filter(t -> !((Future<?>) t).isCancelled()).count());
        restarted.destroy();
    }
}
