/*
 * Checks the rules the route jobs rest on: refusal of an empty name or an empty bus list, how
 * checkRoutes ticks buses, that deleting or renaming one route leaves the others in place, and
 * that routes survive a full restart. It reuses the helpers and Host setup of RouteJobsTest. The
 * account stub file is kept in a field, so a second Host can be built from it partway through a
 * test.
 */
package com.welbezo.smartpublict;

import android.widget.SearchView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.activity.MainActivity;
import com.welbezo.smartpublict.model.RouteItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import host.Host;

import static com.welbezo.smartpublict.RouteJobsTest.createRoute;
import static com.welbezo.smartpublict.RouteJobsTest.dialog;
import static com.welbezo.smartpublict.RouteJobsTest.editRoute;
import static com.welbezo.smartpublict.RouteJobsTest.openCreateRoute;
import static com.welbezo.smartpublict.RouteJobsTest.press;
import static com.welbezo.smartpublict.RouteJobsTest.ready;
import static com.welbezo.smartpublict.RouteJobsTest.shown;
import static com.welbezo.smartpublict.RouteJobsTest.tickRoute;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the route jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so routesAreReadBackAfterRestart can start a second Host on the same stubs.
     */
    private File account = Host.stubs("backend/sample-account.json");
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host(account, tmp.newFolder());
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void emptyNameAndNoBusAreRefused() throws Exception {
        MainActivity main = ready(host, host.launch(MainActivity.class));
        shadowOf(main).clickMenuItem(R.id.create_route);
        host.step();
        MaterialDialog name = dialog();
        press(host, name, DialogAction.POSITIVE);
        // With no name typed, the positive button leaves the same name dialog open and shows a
        // toast.
        assertSame(name, dialog());
        assertTrue(host.screen(main).endsWith("toast: Please insert a name for route\n"));

        // A named route with no bus ticked is refused with its own toast and adds nothing.
        press(host, openCreateRoute(host, main, "Home"), DialogAction.POSITIVE);
        assertTrue(host.screen(main).endsWith("toast: Please add buses to route !\n"));
        assertTrue(main.getRoutes().isEmpty());
        assertFalse(shown(host, main).contains("Home"));
    }

    @Test
    public void applyRoutesChecksExactlyTheBusesOfTheRoutes() throws Exception {
        MainActivity main = ready(host, host.launch(MainActivity.class));
        // Ids 1, 2 and 3 are the tags behind Bus 12, Bus 31 and Bus 7. The two routes share id 2,
        // and their union ticks all three buses.
        RouteItem a = route(1, 2), b = route(2, 3);
        main.checkRoutes(new ArrayList<>(Arrays.asList(a, b)));
        host.step();
        assertTrue(shown(host, main).contains("[x] Bus 12\n[x] Bus 31\n[x] Bus 7\n"));
        // with the bus list narrowed by a search, buses outside it still follow the routes
        SearchView search = (SearchView) main.findViewById(R.id.action_search);
        search.setQuery("12", false);
        // Under the filter only Bus 12 is visible, and it is not in route b, so it shows unticked.
        // Clearing the search then shows Bus 31 and Bus 7 ticked, although they were hidden when
        // checkRoutes ran.
        main.checkRoutes(new ArrayList<>(Arrays.asList(b)));
        host.step();
        assertTrue(shown(host, main).endsWith("[ ] All buses\n[ ] Bus 12\n"));
        search.setQuery("", false);
        host.step();
        assertTrue(shown(host, main).contains("[ ] Bus 12\n[x] Bus 31\n[x] Bus 7\n"));
        // An empty route list unticks every bus.
        main.checkRoutes(new ArrayList<RouteItem>());
        host.step();
        assertTrue(shown(host, main).contains("[ ] Bus 12\n[ ] Bus 31\n[ ] Bus 7\n"));
    }

    @Test
    public void deleteAndRenameKeepTheOtherRows() throws Exception {
        MainActivity main = ready(host, host.launch(MainActivity.class));
        createRoute(host, main, "A", "Bus 12");
        createRoute(host, main, "B", "Bus 31");
        createRoute(host, main, "C", "Bus 7");
        // Deleting the first route checks that the rows after it keep their own data.
        press(host, editRoute(host, main, "A"), DialogAction.NEUTRAL);
        MaterialDialog edit = editRoute(host, main, "C");
        assertTrue(shown(host, main).contains("  C\n  [ ] Bus 12\n  [ ] Bus 31\n  [x] Bus 7\n"));
        ((android.widget.EditText) edit.getCustomView().findViewById(R.id.changeName)).setText("D");
        press(host, edit, DialogAction.POSITIVE);
        tickRoute(host, main, "D");
        // B keeps its place before D, and ticking D ticks its Bus 7.
        assertTrue(shown(host, main), shown(host, main).endsWith("[x] Bus 7\nB\n[ ]\nD\n[x]\n"));
    }

    @Test
    public void routesAreReadBackAfterRestart() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = ready(host, c.get());
        createRoute(host, main, "Home", "Bus 12", "Bus 7");
        tickRoute(host, main, "Home");
        c.pause().stop().destroy();
        // The first Host is stopped before its replacement is built; the @After stop then runs on
        // the second.
        host.stop();

        // Built with a new folder from the same rule; the route, its tick and its buses must still
        // come back.
        host = new Host(account, tmp.newFolder());
        main = ready(host, host.launch(MainActivity.class));
        assertTrue(shown(host, main).endsWith("Home\n[x]\n"));
        editRoute(host, main, "Home");
        assertTrue(shown(host, main).contains("  Home\n  [x] Bus 12\n  [ ] Bus 31\n  [x] Bus 7\n"));
    }

    /**
     * Builds a route from bare tags that carry only ids, which is all checkRoutes needs here; ids
     * are added in the order given.
     */
    private static RouteItem route(int... busIds) {
        RouteItem r = new RouteItem();
        for (int id : busIds) {
            Tag t = new Tag();
            t.id = id;
            r.getBusItemList().add(t);
        }
        return r;
    }
}
