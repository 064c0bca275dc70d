package com.syvibex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.syvibex.client.IBeaconApplication;
import com.syvibex.client.IBeaconManager;
import com.syvibex.client.MonitorListener;
import com.syvibex.provider.IBeaconContract.Regions;
import com.syvibex.service.receivers.BluetoothChangeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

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
    static final Uri REGIONS = Uri.parse("content://com.welbezo.smartpublict.provider/regions");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private IBeaconManager manager;
    private final Map<String, List<Beacon>> ranged = new HashMap<>();
    private final List<String> monitored = new ArrayList<>();

    @Before
    public void bind() throws Exception {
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
        assertTrue("timed out", host.runUntil(30000, done));
    }

    private Map<Integer, IBeacon> iBeacons(String region) {
        Map<Integer, IBeacon> byMajor = new HashMap<>();
        for (Beacon b : ranged.getOrDefault(region, new ArrayList<>())) {
            if (b instanceof IBeacon) {
                byMajor.put(((IBeacon) b).getMajor(), (IBeacon) b);
            }
        }
        return byMajor;
    }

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
        host.radio.add(UUID + " 53 37592 -50 -59");
        host.radio.add(UUID + " 105 1803 -70 -59");
        host.radio.add("11111111-2222-3333-4444-555555555555 7 8 -60 -59");
        manager.startRangingBeaconsInRegion(new Region("bus", UUID.toUpperCase(), null, null));
        manager.startRangingBeaconsInRegion(new Region("eddy", "00112233445566778899", "aabbccddeeff"));
        BluetoothDevice eddystone = host.adapter.getRemoteDevice("00:11:22:33:44:EE");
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
        assertEquals(Beacon.PROXIMITY_IMMEDIATE, bus.get(53).getProximity());
        assertEquals(1803, bus.get(105).getMinor());
        assertEquals(-70, bus.get(105).getRssi());
        assertEquals(Beacon.PROXIMITY_NEAR, bus.get(105).getProximity());
        // the next cycles deliver again
        ranged.clear();
        runUntil(() -> iBeacons("bus").size() == 2);
    }

    @Test
    public void monitoringEntersWhenHeardAndExitsWhenNoneIsHeardAnyMore() throws Exception {
        Radio.Beacon beacon = host.radio.add(UUID + " 53 37592 -50 -59");
        manager.startMonitoringBeaconsInRegion(new Region("stop", UUID, 53, null));
        manager.startMonitoringBeaconsInRegion(new Region("other", UUID, 54, null));
        runUntil(() -> monitored.contains("state 1 stop"));
        beacon.inAir = false;
        runUntil(() -> monitored.contains("exit stop") && monitored.lastIndexOf("state 0 stop") > monitored.indexOf("exit stop"));
        List<String> stop = new ArrayList<>();
        for (String e : monitored) {
            if (e.endsWith(" stop") && (stop.isEmpty() || !e.equals(stop.get(stop.size() - 1)))) {
                stop.add(e);
            }
        }
        assertEquals("[enter stop, state 1 stop, exit stop, state 0 stop]",
                stop.subList(stop.indexOf("enter stop"), stop.size()).toString());
        assertTrue(monitored.contains("state 0 other"));
        assertFalse(monitored.contains("enter other"));
    }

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
        host.app.getContentResolver().insert(REGIONS, Regions.toContentValues("com.other.app", 2, bus));
        assertEquals("[com.other.app 2 bus, com.welbezo.smartpublict 1 stop, com.welbezo.smartpublict 2 bus]", rows());
        manager.stopRangingBeaconsInRegion(bus);
        assertEquals("[com.other.app 2 bus, com.welbezo.smartpublict 1 stop]", rows());

        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.app"))
                .putExtra(Intent.EXTRA_DATA_REMOVED, true));
        host.step();
        assertEquals("[com.welbezo.smartpublict 1 stop]", rows());

        PackageManager pm = host.app.getPackageManager();
        ComponentName receiver = new ComponentName(host.app, BluetoothChangeReceiver.class);
        host.setBluetooth(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(receiver));
        host.setBluetooth(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }
}
