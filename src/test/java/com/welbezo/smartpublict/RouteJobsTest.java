/*
 * Exercises creating, keeping, applying and editing bus routes in MainActivity through the dialogs
 * a user sees, against a Host built from the sample account stubs. The static helpers wrap each
 * dialog step (open, fill, press, tap) and call host.step() after an action, so the screen read
 * that follows reflects it; RouteRulesTest imports them too. Dialogs are found as the latest one
 * shown, so a helper must read a dialog before anything else opens another. Screens are compared
 * as the Host's text rendering; shown strips toast lines that would otherwise break endsWith
 * checks.
 */
package com.welbezo.smartpublict;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welbezo.smartpublict.activity.MainActivity;
import com.welbezo.smartpublict.adapter.DialogBusListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route jobs from the app's start: create, keep, apply and edit routes. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host(Host.stubs("backend/sample-account.json"), tmp.newFolder());
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Waits until the Buses tab lists the sample account's three buses. */
    static MainActivity ready(Host host, MainActivity main) throws Exception {
        // The wait's own result is ignored; the equality check after it fails both on a timeout
        // and on more than three buses.
        host.runUntil(30000, () -> main.getAllBuses().size() >= 3);
        assertEquals(3, main.getAllBuses().size());
        return main;
    }

    static MaterialDialog dialog() {
        // Robolectric's latest dialog, cast without a check; callers must have just opened a
        // MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(Host host, MaterialDialog d, DialogAction action) {
        // Clicking the button view runs the dialog's callbacks as a user tap would; the step
        // follows so callers read the state after them.
        d.getActionButton(action).performClick();
        host.step();
    }

    /** Menu create_route, the name, then the "Create route" dialog with these buses ticked; returns it unanswered. */
    static MaterialDialog openCreateRoute(Host host, MainActivity main, String name, String... buses) {
        // The first dialog asks for the name. Pressing its positive button makes the bus picker
        // the latest dialog, which is why dialog() is read again for d.
        shadowOf(main).clickMenuItem(R.id.create_route);
        host.step();
        dialog().getInputEditText().setText(name);
        press(host, dialog(), DialogAction.POSITIVE);
        MaterialDialog d = dialog();
        // Each tap must find its bus row, so the test fails here and not later with a wrong route.
        for (String bus : buses) {
            assertTrue(host.tap(d.getWindow().getDecorView(), bus));
        }
        return d;
    }

    static void createRoute(Host host, MainActivity main, String name, String... buses) {
        press(host, openCreateRoute(host, main, name, buses), DialogAction.POSITIVE);
    }

    static void tickRoute(Host host, MainActivity main, String name) {
        ((View) Host.find(main.getWindow().getDecorView(), name).getParent()).findViewById(R.id.checkBox_route).performClick();
        host.step();
    }

    static MaterialDialog editRoute(Host host, MainActivity main, String name) {
        // Tapping a route's name opens its edit dialog, which becomes the latest dialog.
        assertTrue(host.tap(main.getWindow().getDecorView(), name));
        return dialog();
    }

    @Test
    public void createRoute() throws Exception {
        MainActivity main = ready(host, host.launch(MainActivity.class));
        MaterialDialog create = openCreateRoute(host, main, "Home");
        assertEquals("Create route", create.getTitleView().getText().toString());
        // The picker starts with every bus unticked; the screen argument doubles as the failure
        // message.
        assertTrue(host.screen(main), host.screen(main).contains("  [ ] Bus 12\n  [ ] Bus 31\n  [ ] Bus 7\n"));
        host.tap(create.getWindow().getDecorView(), "Bus 31");
        // Ticking a bus in the picker must leave the second of MainActivity's buses unfiltered
        // until a route is applied.
        assertFalse(main.getAllBuses().get(1).isFilter);
        press(host, create, DialogAction.POSITIVE);
        // The new route appears after the buses, unticked.
        assertTrue(shown(host, main).endsWith("[ ] Bus 7\nHome\n[ ]\n"));
        // After saving, the picker's ticks are cleared, so the next route starts empty.
        assertTrue(((DialogBusListAdapter) create.getListView().getAdapter()).getCheckedItems().isEmpty());

        MaterialDialog dismissed = openCreateRoute(host, main, "Work", "Bus 12");
        // Dismissing with the negative button also clears the ticks and creates no route.
        press(host, dismissed, DialogAction.NEGATIVE);
        assertTrue(((DialogBusListAdapter) dismissed.getListView().getAdapter()).getCheckedItems().isEmpty());
        assertFalse(shown(host, main).contains("Work"));
    }

    @Test
    public void routesKept() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        createRoute(host, ready(host, c.get()), "Home", "Bus 31");
        ((ViewPager) c.get().findViewById(R.id.viewpager)).setCurrentItem(1);

        c.recreate();
        MainActivity main = ready(host, c.get());
        assertEquals("the Routes tab stays selected", 1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // Reads the field mCreateRouteDialog by reflection; its picker must still hold all three
        // buses after recreation.
        Object createRouteDialog = ReflectionHelpers.getField(main, "mCreateRouteDialog");
        assertEquals(3, ((List<?>) ReflectionHelpers.getField(createRouteDialog, "buses")).size());
        assertEquals("Home", main.getRoutes().get(0).getText());
        // Bus 31 carries tag id 2 in the sample account.
        assertEquals(2, main.getRoutes().get(0).getBusItemList().get(0).id);
        assertTrue(host.screen(main).contains("Home\n[ ]\n"));

        c.pause().stop().destroy();
        // After destroy, the routes sit in the SPT preferences under routes as JSON, and a fresh
        // launch must show them again.
        assertTrue(host.app.getSharedPreferences("SPT", 0).getString("routes", "").contains("\"text\":\"Home\""));
        main = ready(host, host.launch(MainActivity.class));
        assertTrue(host.screen(main).contains("Home\n[ ]\n"));
    }

    @Test
    public void applyRoutes() throws Exception {
        host.radio.add("2e86da97-2a2a-4b91-8f44-4a65ffbf310c 100 12 -60 -59");
        MainActivity main = ready(host, host.launch(MainActivity.class));
        createRoute(host, main, "Home", "Bus 12");
        createRoute(host, main, "Work", "Bus 31");
        tickRoute(host, main, "Home");
        // Ticking Home applies its bus filter, so the beacon on the radio yields Bus 12's
        // notification. The wait's result is ignored; the check below prints the screen if it
        // fails.
        host.runUntil(30000, () -> host.screen(main).contains("Bus 12 is at your stop"));
        String screen = host.screen(main);
        assertTrue(screen, screen.contains("Bus 12 is at your stop\n[ ] All buses\n[x] Bus 12\n[ ] Bus 31\n[ ] Bus 7\nHome\n[x]\nWork\n[ ]\n"));
    }

    @Test
    public void editRoute() throws Exception {
        MainActivity main = ready(host, host.launch(MainActivity.class));
        createRoute(host, main, "Work", "Bus 12", "Bus 31");

        MaterialDialog edit = editRoute(host, main, "Work");
        assertEquals("Change route configuration", edit.getTitleView().getText().toString());
        assertTrue(host.screen(main).contains("  Work\n  [x] Bus 12\n  [x] Bus 31\n  [ ] Bus 7\n"));
        ((EditText) edit.getCustomView().findViewById(R.id.changeName)).setText("Gone");
        host.tap(edit.getWindow().getDecorView(), "Bus 7");
        press(host, edit, DialogAction.NEGATIVE);
        edit = editRoute(host, main, "Work");
        assertTrue(host.screen(main).contains("  Work\n  [x] Bus 12\n  [x] Bus 31\n  [ ] Bus 7\n"));

        ((EditText) edit.getCustomView().findViewById(R.id.changeName)).setText("Job");
        // Bus 12 is unticked and Bus 7 ticked; the positive button saves both along with the new
        // name.
        host.tap(edit.getWindow().getDecorView(), "Bus 12");
        host.tap(edit.getWindow().getDecorView(), "Bus 7");
        press(host, edit, DialogAction.POSITIVE);
        edit = editRoute(host, main, "Job");
        assertTrue(host.screen(main).contains("  Job\n  [ ] Bus 12\n  [x] Bus 31\n  [x] Bus 7\n"));

        // The neutral button deletes the route.
        press(host, edit, DialogAction.NEUTRAL);
        assertFalse(shown(host, main).contains("Job"));
            }

    /** The screen without its toasts. */
    static String shown(Host host, MainActivity main) {
        // The dot does not match a newline, so each toast line is removed whole, together with its
        // line break.
        return host.screen(main).replaceAll("toast: .*\n", "");
    }
}
