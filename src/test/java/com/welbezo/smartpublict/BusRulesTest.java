/*
 * Checks MainActivity's bus list against a Host built from an account file: which tags the SDK
 * gets as the coupon filter, how the list filter matches names, when the Bluetooth prompt comes
 * back, and what an account refetch changes. start() creates the Host, lets MainJobsTest.listen
 * record the tag lists the app reports into tagLists, and launches the screen with its buses;
 * tags() reads the current list through MainJobsTest.tags. Screens are compared as the text
 * Host.screen renders, with [x] or [ ] before each bus name. Each test gets its own Host, stopped
 * in stop().
 */
package com.welbezo.smartpublict;

import android.app.Fragment;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.activity.MainActivity;
import com.welbezo.smartpublict.fragments.BusesFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import host.Host;

import static com.welbezo.smartpublict.MainJobsTest.find;
import static com.welbezo.smartpublict.MainJobsTest.launchWithBuses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the bus list, search, Bluetooth prompt and account sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class BusRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private final List<ArrayList<Tag>> tagLists = new ArrayList<>();

    private MainActivity start(File account) throws Exception {
        host = new Host(account, tmp.newFolder());
        MainJobsTest.listen(host, tagLists, new ArrayList<ArrayList<Parcelable>>());
        return launchWithBuses(host);
    }

    @After
    public void stop() {
        // host is null when a test failed before creating it.
        if (host != null) {
            host.stop();
        }
    }

    private ArrayList<Tag> tags() throws Exception {
        return MainJobsTest.tags(host, tagLists);
    }

    private String buses(MainActivity main) {
        String screen = host.screen(main);
        // Keeps only what follows the All buses row: 10 is the 9 characters of "All buses" plus
        // the newline, so with nothing filtered the result is "[ ] Bus 12\n[ ] Bus 31\n[ ] Bus
        // 7\n".
        return screen.substring(screen.indexOf("All buses\n") + 10);
    }

    /** The SDK's coupon filter: checked tags marked, or only the placeholder when none is checked. */
    private void assertFilter(boolean none, boolean bus12, boolean bus31, boolean bus7) throws Exception {
        // Tag ids: -1 is the placeholder, 1 is Bus 12, 2 is Bus 31, 3 is Bus 7; each message
        // prints the whole list, so a failure shows every flag.
        ArrayList<Tag> tags = tags();
        assertEquals(tags.toString(), none, find(tags, -1).isFilter);
        assertEquals(tags.toString(), bus12, find(tags, 1).isFilter);
        assertEquals(tags.toString(), bus31, find(tags, 2).isFilter);
        assertEquals(tags.toString(), bus7, find(tags, 3).isFilter);
    }

    @Test
    public void couponFilterIsThePlaceholderWithNoBusCheckedElseTheCheckedBuses() throws Exception {
        MainActivity main = start(Host.stubs("backend/sample-account.json"));
        // Nothing checked yet: only the placeholder is the filter.
        assertFilter(true, false, false, false);
        host.tap(main.getWindow().getDecorView(), "Bus 12");
        host.tap(main.getWindow().getDecorView(), "Bus 7");
        // Bus 12 and Bus 7 checked: exactly tags 1 and 3 are the filter.
        assertFilter(false, true, false, true);
        host.run(300);
        // With some buses checked, All buses checks all three; tapped again it clears them and the
        // placeholder comes back.
        host.tap(main.getWindow().getDecorView(), "All buses");
        assertFilter(false, true, true, true);
        host.run(300);
        host.tap(main.getWindow().getDecorView(), "All buses");
        assertFilter(true, false, false, false);
        host.run(300);
        // With no bus checked the screen still does not read "No notifications".
        assertFalse(host.screen(main).contains("No notifications"));
    }

    @Test
    public void filterBusListMatchesPartOfTheNameInAnyCaseAndKeepsHiddenChecks() throws Exception {
        MainActivity main = start(Host.stubs("backend/sample-account.json"));
        BusesFragment buses = null;
        // Finds the BusesFragment among the activity's fragments; if there were more than one, the
        // last would be used.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof BusesFragment) {
                buses = (BusesFragment) f;
            }
        }
        // Each pair is a query and the rows left after it: case is ignored and any part of the
        // name matches, so "bus 1" keeps Bus 12 but not Bus 31, and "x" leaves no rows.
        String[][] cases = {{"BUS 3", "[ ] Bus 31\n"}, {"7", "[ ] Bus 7\n"}, {"bus 1", "[ ] Bus 12\n"},
                {"x", ""}, {"bUs", "[ ] Bus 12\n[ ] Bus 31\n[ ] Bus 7\n"}};
        for (String[] c : cases) {
            buses.filterBusList(c[0]);
            // step() lets the list redraw before the screen is read.
            host.step();
            assertEquals(c[0], c[1], buses(main));
        }
        buses.filterBusList("");
        host.step();
        // Bus 7 is checked with the full list showing, then hidden by the "12" filter; after Bus
        // 12 is checked only that row shows, yet the filter still holds Bus 7.
        host.tap(main.getWindow().getDecorView(), "Bus 7");
        buses.filterBusList("12");
        host.step();
        host.tap(main.getWindow().getDecorView(), "Bus 12");
        assertEquals("[x] Bus 12\n", buses(main));
        assertFilter(false, true, false, true);
    }

    @Test
    public void bluetoothPromptComesBackAfterOkButNotAfterCancel() throws Exception {
        host = new Host(Host.stubs("backend/sample-account.json"), tmp.newFolder());
        // Bluetooth is off before the activity is built, so the prompt shows on its first start.
        host.setBluetooth(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        host.step();
        MainActivity main = c.get();
        assertTrue(host.screen(main).contains("Please turn on bluetooth"));
        // Ok starts another activity.
        host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        assertTrue(shadowOf(main).getNextStartedActivity() != null);
        // Pausing and resuming runs the check again; after Ok the prompt returns.
        c.pause().resume();
        host.step();
        assertTrue("prompted again after Ok", host.screen(main).contains("Please turn on bluetooth"));
        // Cancel starts nothing, and the next resume shows no prompt.
        host.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel");
        assertNull(shadowOf(main).getNextStartedActivity());
        c.pause().resume();
        host.step();
        assertFalse("not prompted after Cancel", host.screen(main).contains("Please turn on bluetooth"));
    }

    private int accountFetches() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Retrofit")) {
            // Counts successful account responses in Retrofit's log: lines starting "<--- HTTP
            // 200" that contain "/account " with its trailing space, which leaves out longer paths
            // such as /accounts or /account/x.
            n += item.msg.startsWith("<--- HTTP 200") && item.msg.contains("/account ") ? 1 : 0;
        }
        return n;
    }

    private void fetchAccount() throws Exception {
        // Baseline taken before the request, so the wait ends only on a new response.
        final int before = accountFetches();
        AccountManager.getInstance(null, null, null, null, null, null).getAccountData(false);
        assertTrue("waited for the account response", host.runUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return accountFetches() > before;
            }
        }));
        // A further 300 ms lets the response be applied before the caller asserts.
        host.run(300);
    }

    @Test
    public void accountFetchWithTheSameEtagChangesNothingAndAChangedAccountIsApplied() throws Exception {
        File account = tmp.newFile("account.json");
        // A copy of the sample account in the temp folder, which the test may edit so that the
        // next fetch returns the changed account.
        Files.copy(Host.stubs("backend/sample-account.json").toPath(), account.toPath(), StandardCopyOption.REPLACE_EXISTING);
        MainActivity main = start(account);
        // Bus 12 checked and the list narrowed to "bus 1" before the fetch; the same single
        // checked row and the same filter afterwards show nothing was reset.
        host.tap(main.getWindow().getDecorView(), "Bus 12");
        MainJobsTest.search(main, "bus 1");
        host.step();
        fetchAccount();
        assertEquals("search and checks kept", "[x] Bus 12\n", buses(main));
        assertFilter(false, true, false, false);

        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(account.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // Adds tag 4, "Bus 5", to the account's tags and writes the file back; the next fetch must
        // add it to the tags the app reports.
        data.getAsJsonObject("account").getAsJsonArray("tags").add(JsonParser.parseString("{\"id\": 4, \"name\": \"Bus 5\", \"state\": \"created\"}"));
        Files.write(account.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        fetchAccount();
        assertEquals("Bus 5", find(tags(), 4).name);
    }
}
