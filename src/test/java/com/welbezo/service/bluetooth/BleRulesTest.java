/*
 * Checks the rules under the SDK's BLE handling on a simulated phone whose Host provides an
 * adapter and a Radio of fake beacons. start brings the SDK up in foreground mode, and ranged
 * waits until the SyviBex service has a map entry ranged with a given minor. ranged also stores
 * the service in sdk, which later steps use to reach its BleManager. The health test calls
 * BleStackHealth's counters directly and watches the ".scan" and adapter state broadcasts, using
 * sameMinute to keep each burst of calls inside one calendar minute. The firmware and zone tests
 * need no Host and call Utilities and Proximity directly.
 */
package com.welbezo.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.Proximity;
import com.welbezo.service.SyviBex;
import com.welbezo.service.model.beacon.IBeaconInfo;
import com.welbezo.utilities.Utilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import host.Host;
import host.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the BLE jobs: BleManager's command queue, BleStackHealth's counters, the firmware version read and beacon zones. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    /**
     * The proximity UUID the radio's fake beacons advertise.
     */
    static final String UUID = "2e86da97-2a2a-4b91-8f44-4a65ffbf310c";
    /**
     * A buzz is written as this prefix followed by the command bytes in hex, so the byte 1 shows
     * up as EXT_BUZZER + "01".
     */
    static final String EXT_BUZZER = "2aaceb00-c5a5-44fd-2003-3fd42d703a4f=";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null until start runs; tearDown checks for it because the two plain tests never create a
     * Host.
     */
    Host host;
    /**
     * Assigned inside polling loops, where the service may not exist yet and is null; both loops
     * allow for that.
     */
    SyviBex sdk;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Unlike SdkCallsTest's start, this one also turns on foreground mode, so beacons added to the
     * radio get ranged with no further call.
     */
    void start() throws Exception {
        host = new Host(Host.stubs("backend/sample-account.json"), tmp.newFolder("state"));
        WelbeZoManager manager = WelbeZoApplication.getWelbeZoManager(host.app);
        manager.initSDK(AuthenticationMode.CLIENT_SECRET_BASED);
        manager.setForegroundMode(true);
    }

    void until(Callable<Boolean> condition) throws Exception {
        assertTrue(host.runUntil(30000, condition));
    }

    /**
     * Polls the service's beacon map until an entry whose beacon has this minor appears. The
     * service is fetched again on each round because it may not exist yet, and the last match in
     * the map wins.
     */
    IBeaconInfo ranged(int minor) throws Exception {
        final IBeaconInfo[] found = new IBeaconInfo[1];
        until(() -> {
            sdk = host.service(SyviBex.class);
            for (IBeaconInfo i : sdk == null ? Collections.<IBeaconInfo>emptyList() : sdk.getBeaconMap().values()) {
                if (i.getBeacon() != null && i.getBeacon().getMinor() == minor) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void commandQueueDrivesOneConnectionAtATime() throws Exception {
        start();
        // Both buses share the UUID and major 100 and differ only in minor, 12 or 31.
        Radio.Beacon bus12 = host.radio.add(UUID + " 100 12 -60 -59"), bus31 = host.radio.add(UUID + " 100 31 -60 -59");
        IBeaconInfo info12 = ranged(12), info31 = ranged(31);
        BleManager ble = sdk.getBleManager();
        // The first command connects to bus 12 at once, and the command for bus 31 waits in the
        // queue.
        ble.makeBeaconBuzz(info12, new byte[]{1});
        ble.makeBeaconBuzz(info31, new byte[]{2});
        // A later command for the same beacon replaces the one still waiting.
        ble.makeBeaconBuzz(info31, new byte[]{3});
        // The counts are read right after the calls, with no step in between, so the first
        // connection happens synchronously.
        assertEquals(1, bus12.connections);
        assertEquals(0, bus31.connections);
        // Bus 31 is connected only once bus 12's command has ended.
        long end = System.currentTimeMillis() + 30000;
        // Steps by hand until bus 31 gets its connection, checking on each round that bus 12 has
        // had at most one write, which means one command per connection.
        while (bus31.connections == 0 && System.currentTimeMillis() < end) {
            assertTrue(bus12.written.isEmpty() || bus12.written.size() == 1);
            host.step();
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(EXT_BUZZER + "01"), bus12.written);
        // The extra 2000 ms after the first write would let a second write show up; only the last
        // queued value, 03, is ever written.
        until(() -> !bus31.written.isEmpty());
        host.run(2000);
        assertEquals(Arrays.asList(EXT_BUZZER + "03"), bus31.written);
        // Each beacon connected exactly once, so the replaced command 02 never got its own
        // connection.
        assertEquals(1, bus12.connections);
        assertEquals(1, bus31.connections);
    }

    @Test
    public void healthCountersFireAfterFifteenInAMinuteAndRestartsAreSpacedOut() throws Exception {
        start();
        // Waits for the service and its BleManager, since BleStackHealth.getInstance is handed
        // that service.
        until(() -> (sdk = host.service(SyviBex.class)) != null && sdk.getBleManager() != null);
        // No scan results meanwhile: only the calls below count.
        WelbeZoApplication.getWelbeZoManager(host.app).stopScan();
        // Gives the stop time to take effect before any counting starts.
        host.run(1500);
        final List<String> events = new ArrayList<>();
        final List<Integer> states = new ArrayList<>();
        // One receiver collects the scan_event extra of ".scan" broadcasts and the EXTRA_STATE of
        // each adapter state change, which defaults to 0 when missing.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith(".scan")) {
                    events.add(intent.getStringExtra("scan_event"));
                } else {
                    states.add(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0));
                }
            }
        }, filter(host.app.getPackageName() + ".scan", BluetoothAdapter.ACTION_STATE_CHANGED));
        BleStackHealth health = BleStackHealth.getInstance(sdk);

        // Invalid RSSI: 15 in a minute are tolerated, the 16th is reported; never a restart.
        sameMinute();
        // Resetting first keeps counts from earlier scanning out of this minute's total.
        health.resetInvalidRssiBeaconCounter();
        repeat(15, health::incrementInvalidRssiBeaconCounter);
        host.step();
        assertEquals(Collections.emptyList(), events);
        health.incrementInvalidRssiBeaconCounter();
        host.step();
        assertEquals(Arrays.asList("invalid_rssi"), events);

        // Empty scans: the 16th is reported, but the first restart waits 30 s from the start.
        sameMinute();
        health.resetEmptyScanCounter();
        repeat(15, health::incrementEmptyScanCounter);
        host.step();
        // Still only the invalid_rssi event, because 15 empty scans are not reported.
        assertEquals(1, events.size());
        health.incrementEmptyScanCounter();
        host.run(500);
        assertEquals(Arrays.asList("invalid_rssi", "empty_scans"), events);
        // No state broadcasts yet, so the adapter was not restarted.
        assertEquals(Collections.emptyList(), states);

        // 30 s on (the start is moved back rather than waited for), 16 more restart the adapter:
        // off, then on again.
        ReflectionHelpers.setField(health, "forceInitDate", new Date(System.currentTimeMillis() - 31000));
        sameMinute();
        repeat(16, health::incrementEmptyScanCounter);
        until(() -> states.size() == 2 && host.adapter.isEnabled());
        // The restart shows as STATE_OFF then STATE_ON, and this burst's report is the third
        // event.
        assertEquals(Arrays.asList(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON), states);
        assertEquals(3, events.size());

        // The next restart waits 60 s: 16 more are only reported.
        sameMinute();
        // A fourth report arrives, but only two adapter states and the adapter stays on, because
        // the 60 s spacing has not passed since the restart.
        repeat(16, health::incrementEmptyScanCounter);
        host.run(500);
        assertEquals(4, events.size());
        assertEquals(2, states.size());
        assertTrue(host.adapter.isEnabled());

        // A week apart, same month, hour and minute, is another minute: the counts start again.
        sameMinute();
        // Moves the date 7 days back, or forward when that would leave the month; for example day
        // 20 becomes 13 and day 3 becomes 10. Month, hour and minute stay as they were.
        Calendar weekApart = Calendar.getInstance();
        weekApart.add(Calendar.DAY_OF_MONTH, weekApart.get(Calendar.DAY_OF_MONTH) > 7 ? -7 : 7);
        for (String period : new String[]{"emptyScanPeriod", "invalidRssiBeaconPeriod"}) {
            ReflectionHelpers.setField(health, period, weekApart.getTime());
        }
        // Counters set straight to 15, so a single increment would be the 16th if the stored
        // period counted as this minute; no new event shows that the day is compared too.
        ReflectionHelpers.setField(health, "emptyScanCounter", 15);
        ReflectionHelpers.setField(health, "invalidRssiBeaconCounter", 15);
        health.incrementEmptyScanCounter();
        health.incrementInvalidRssiBeaconCounter();
        host.run(500);
        assertEquals(4, events.size());
    }

    /**
     * Builds one filter matching every given action, so a single receiver hears both the ".scan"
     * action and adapter state changes.
     */
    static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) {
            f.addAction(a);
        }
        return f;
    }

    static void repeat(int times, Runnable r) {
        for (int i = 0; i < times; i++) {
            r.run();
        }
    }

    /** The counters count per calendar minute: keep a burst of calls away from a minute's end. */
    static void sameMinute() throws InterruptedException {
        // Waits while the seconds field is 58 or 59, polling every 200 ms, so a burst starts with
        // at least about two seconds left in the minute.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
            Thread.sleep(200);
        }
    }

    @Test
    public void firmwareVersionThreeSwapsItsMiddleBytes() {
        // The middle part 513 is 2 * 256 + 1: the bytes at index 1 and 2 are read as one number
        // with the byte at index 2 high. The outer bytes 3 and 4 appear as they are.
        assertEquals("3.513.4", Utilities.convertFmVersion(new byte[]{3, 1, 2, 4}));
    }

    @Test
    public void proximityReportsAZoneChange() {
        // hasTransitioned compares the zone just set with the one before it. The first value set
        // does not count as a change, 2 to 3 does, and setting 3 again does not.
        Proximity proximity = new Proximity();
        proximity.setProximity(2);
        assertFalse(proximity.hasTransitioned());
        proximity.setProximity(3);
        assertTrue(proximity.hasTransitioned());
        proximity.setProximity(3);
        assertFalse(proximity.hasTransitioned());
    }
}
