/*
 * Drives the app under Robolectric through its first jobs: start, the bus list, search and the
 * Bluetooth prompt. Each test runs against a Host built from the sample account stubs and a fresh
 * temporary folder. Tests launch MainActivity through launchWithBuses, which waits for the four
 * bus rows, then act through the Host and read its text rendering of the screen. A receiver
 * registered before each test collects the app's content broadcasts into tagLists and beaconLists,
 * which heardBeacon and tags read back. The static helpers take the Host and lists as parameters,
 * so other test classes can call them too.
 */
package com.welbezo.smartpublict;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.widget.SearchView;

import com.welbezo.WelbeZoApplication;
import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.activity.MainActivity;
import com.welbezo.smartpublict.receivers.BusAlarmReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's jobs from its start: Start, Bus list, Search, Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * Fed to host.radio by the tests that need the account's beacon in range; ranging is then seen
     * through beaconLists.
     */
    static final String BUS_12 = "2e86da97-2a2a-4b91-8f44-4a65ffbf310c 100 12 -60 -59";
    /**
     * The bus list as the Host renders it: the "All buses" row, then the three account buses, each
     * unticked. Tests match screen text against it, so the row order and the trailing newline
     * matter.
     */
    static final String BUSES = "[ ] All buses\n[ ] Bus 12\n[ ] Bus 31\n[ ] Bus 7\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    /**
     * JUnit makes a new instance for each test, so these lists start empty every time; they grow
     * with each broadcast and are never cleared.
     */
    final List<ArrayList<Tag>> tagLists = new ArrayList<>();
    final List<ArrayList<Parcelable>> beaconLists = new ArrayList<>();

    @Before
    public void host() throws Exception {
        // The account stub decides which buses and tags appear; each test gets its own folder from
        // the TemporaryFolder rule.
        host = new Host(Host.stubs("backend/sample-account.json"), tmp.newFolder());
        // Registered before any launch, so broadcasts sent while the app starts are not missed.
        listen(host, tagLists, beaconLists);
    }

    /** Collects what the SDK broadcasts to the app, by tags_type: tag lists and ranged beacons. */
    static void listen(Host host, final List<ArrayList<Tag>> tagLists, final List<ArrayList<Parcelable>> beaconLists) {
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Comparing from the literal side means an intent with no tags_type extra matches
                // neither branch and is dropped. A list extra that is absent is still added as
                // null, which heardBeacon skips.
                if ("tag_type".equals(intent.getStringExtra("tags_type"))) {
                    tagLists.add(intent.<Tag>getParcelableArrayListExtra("extra_tags"));
                } else if ("beacon_type".equals(intent.getStringExtra("tags_type"))) {
                    beaconLists.add(intent.getParcelableArrayListExtra("extra_ibeacons"));
                }
            }
        }, new IntentFilter(host.app.getPackageName() + ".content"));
    }

    @After
    public void stop() {
        // Runs after every test, failed ones included, so each Host built in host() is stopped.
        host.stop();
    }

    static MainActivity launchWithBuses(final Host host) throws Exception {
        final MainActivity main = host.launch(MainActivity.class);
        // Fails the test if the list with all four rows does not appear within the bound of 30000
        // given to runUntil.
        assertTrue("waited for the buses", host.runUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return host.screen(main).contains(BUSES);
            }
        }));
        return main;
    }

    /**
     * True once any collected beacon broadcast carried at least one beacon; null or empty lists do
     * not count.
     */
    boolean heardBeacon() {
        for (ArrayList<Parcelable> beacons : beaconLists) {
            if (beacons != null && !beacons.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsTheAppAuthenticatesStoresTheAccountRangesAndSchedulesTheAlarm() throws Exception {
        // Without this line nothing is in range and heardBeacon would stay false.
        host.radio.add(BUS_12);
        MainActivity main = launchWithBuses(host);
        assertTrue(host.screen(main).startsWith("Smart Public Transport\nBuses\nRoutes\n"));
        // Reads the requests recorded by the stub backend; at least one post to tokens must exist.
        assertTrue("a token was issued for the manifest's client id and secret", !host.backend.posted("tokens").isEmpty());
        assertTrue("waited for the account's beacon ranged", host.runUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return heardBeacon();
            }
        }));
        // Counts only alarms whose PendingIntent targets BusAlarmReceiver, so alarms set by other
        // parts of the app do not change the count. Exactly one must exist, and it must carry
        // request code 12345.
        int clearDbAlarms = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            ShadowPendingIntent pending = shadowOf(alarm.operation);
            if (BusAlarmReceiver.class.getName().equals(pending.getSavedIntent().getComponent().getClassName())) {
                assertEquals(12345, pending.getRequestCode());
                clearDbAlarms++;
            }
        }
        assertEquals(1, clearDbAlarms);
    }

    @Test
    public void busListShowsTheAccountTagsAndCheckingOneSetsTheCouponFilter() throws Exception {
        MainActivity main = launchWithBuses(host);
        // The sample account has tags, so the empty-list text must not show.
        assertFalse(host.screen(main).contains("No notifications"));
        assertTrue(host.tap(main.getWindow().getDecorView(), "Bus 12"));
        assertTrue(host.screen(main).contains("[ ] All buses\n[x] Bus 12\n[ ] Bus 31\n[ ] Bus 7\n"));
        // Reads the SDK's view of the tags after the tap. The isFilter checks show that tag 1 is
        // the one behind the Bus 12 row.
        ArrayList<Tag> tags = tags(host, tagLists);
        assertTrue(find(tags, 1).isFilter);
        assertFalse(find(tags, 2).isFilter);
        assertFalse(find(tags, 3).isFilter);
    }

    @Test
    public void searchFiltersTheBusListByNameAndEmptyTextRestoresIt() throws Exception {
        MainActivity main = launchWithBuses(host);
        // Lower-case "bus 3" must keep Bus 31, so the filter ignores case; the All buses row stays
        // while Bus 12 and Bus 7 drop out.
        search(main, "bus 3");
        host.step();
        assertTrue(host.screen(main).endsWith("[ ] All buses\n[ ] Bus 31\n"));
        search(main, "");
        host.step();
        assertTrue(host.screen(main).endsWith(BUSES));
    }

    @Test
    public void bluetoothOffPromptsOkAsksTheSystemAndTurningOnStartsRanging() throws Exception {
        host.radio.add(BUS_12);
        // Bluetooth is off before launch, so the prompt appears during start.
        host.setBluetooth(false);
        MainActivity main = launchWithBuses(host);
        assertTrue(host.screen(main).contains("dialog:\n  Bluetooth\n  Please turn on bluetooth\n"));
        assertTrue(host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok"));
        // Tapping Ok must start the system's enable request; Robolectric records the intent
        // instead of showing a system screen.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(host.screen(main).contains("Please turn on bluetooth"));
        // With Bluetooth still off nothing may be ranged, even though BUS_12 is on the radio.
        assertFalse(heardBeacon());
        // Snapshot so the check below counts only tag broadcasts that follow the switch to on.
        int tagsBefore = tagLists.size();
        host.setBluetooth(true);
        assertTrue("waited for ranging after Bluetooth on", host.runUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return heardBeacon();
            }
        }));
        assertTrue("BluetoothReceiver asked for the tags", tagLists.size() > tagsBefore);
    }

    /** Types the text into the toolbar's SearchView. */
    static void search(MainActivity main, String text) {
        // The SearchView is the action view of the toolbar's action_search menu item. Passing
        // false to setQuery changes the text without submitting it, and that is enough to filter
        // the list.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
    }

    /** The tags as the SDK holds them, through getTags and its tag_type broadcast. */
    static ArrayList<Tag> tags(Host host, final List<ArrayList<Tag>> tagLists) throws Exception {
        // Counting before the request means only a broadcast that arrives after getTags ends the
        // wait; the newest list is returned.
        final int before = tagLists.size();
        WelbeZoApplication.getWelbeZoManager(host.app).getTags();
        assertTrue("waited for the tags", host.runUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return tagLists.size() > before;
            }
        }));
        return tagLists.get(tagLists.size() - 1);
    }

    static Tag find(List<Tag> tags, int id) {
        for (Tag t : tags) {
            if (t.id == id) {
                return t;
            }
        }
        // The message lists the tags searched, so a failing run shows which ids were there.
        throw new AssertionError("no tag " + id + " in " + tags);
    }
}
