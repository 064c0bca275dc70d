package host;

import com.welbezo.smartpublict.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (see README): the app started on the {@link Host} stand-in of a phone, with
 * the backend stand-in serving the account file and the {@link Radio} playing the beacons file,
 * for the given seconds; then what the screen shows is printed.
 * System properties: account, beacons, seconds, state, and tap: texts to tap once the buses
 * are listed, separated by commas (e.g. "Bus 12").
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File account = new File(System.getProperty("account", Host.stubs("backend/sample-account.json").getPath()));
        File beacons = new File(System.getProperty("beacons", Host.stubs("host/beacons.txt").getPath()));
        File state = new File(System.getProperty("state", "target/backend-state"));
        Host host = new Host(account, state);
        System.out.println("backend: " + host.backend.getUrl() + " (state in " + state + ")");
        for (String line : Radio.lines(beacons)) {
            System.out.println("in the air: " + host.radio.add(line).device.getAddress() + " " + line);
        }
        MainActivity main = host.launch(MainActivity.class);
        long end = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000;
        for (String text : System.getProperty("tap", "").split(",")) {
            if (!text.isEmpty()) {
                host.runUntil(end - System.currentTimeMillis(), () -> host.tap(main.getWindow().getDecorView(), text.trim()));
            }
        }
        host.run(Math.max(0, end - System.currentTimeMillis()));
        System.out.println("---- screen ----");
        System.out.print(host.screen(main));
        host.stop();
    }
}
