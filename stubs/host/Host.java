package host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import com.syvibex.service.IBeaconService;
import com.welbezo.utilities.Utilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's Android system around the app, for what Robolectric leaves out: it
 * delivers every intent started with startService (and not bindService's, which Robolectric lists
 * with them) to one real instance of its service (onCreate
 * once, onStartCommand each time), hands IBeaconService's real binder to bindService, has the
 * Bluetooth adapter on and tells the apps each change of its state (also one an app makes with
 * enable/disable), reports the BLE feature, grants the manifest's permissions, lets broadcasts
 * with data (package:<name>) reach the manifest receivers whose filters name that scheme, fires alarms
 * when due, plays the beacons through {@link Radio} and lets the looper and the wall clock advance
 * together. It starts the backend stand-in and points the SDK at it through the SDK's own setting.
 * The phone's log buffer is {@link #LOGCAT}: each Host starts it empty and writes ShadowLog's lines
 * to it (and on to ShadowLog's own stream, if any); stubs/bin/logcat dumps and clears it.
 * Each Host is a new process of the app: the singletons of the last one are dropped, with their
 * timers and worker threads.
 */
public class Host {

    public final Application app;
    public final BackendServer backend;
    public final Radio radio;
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** The log buffer, where stubs/bin/logcat finds it: by the pid of the JVM that runs logcat. */
    public static final File LOGCAT = new File("/tmp/logcat-"
            + ManagementFactory.getRuntimeMXBean().getName().split("@")[0] + ".txt");
    private static final PrintStream SHOWN = ShadowLog.stream;
    private static OutputStream buffer;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private long clock = System.currentTimeMillis();
    private long lastAdvertisement;
    private int bluetoothState = BluetoothAdapter.STATE_ON;

    public Host(File account, File state) throws Exception {
        newProcess();
        if (buffer != null) {
            buffer.close();
        }
        LOGCAT.delete();
        LOGCAT.deleteOnExit();
        buffer = new FileOutputStream(LOGCAT, true);
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                buffer.write(b, off, len);
                if (SHOWN != null) {
                    SHOWN.write(b, off, len);
                }
            }
        }, true);
        app = RuntimeEnvironment.getApplication();
        // Robolectric also lists each bindService intent as started; on a phone binding does not
        // call onStartCommand, so deliverServices gets only what startService names.
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        ReflectionHelpers.setField(instrumentation, "startedServices", new ArrayList<Intent.FilterComparison>(
                ReflectionHelpers.<List<Intent.FilterComparison>>getField(instrumentation, "startedServices")) {
            @Override
            public boolean add(Intent.FilterComparison intent) {
                return StackWalker.getInstance().walk(frames -> frames.noneMatch(f -> f.getMethodName().equals("bindService")))
                        && super.add(intent);
            }
        });
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        ShadowAlarmManager.setAutoSchedule(true);
        // Robolectric registers the manifest's receivers by their actions only.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            for (IntentFilter f : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(
                    new ComponentName(app, w.broadcastReceiver.getClass()))) {
                if (f.countDataSchemes() > 0) {
                    app.registerReceiver(w.broadcastReceiver, f);
                }
            }
        }
        radio = new Radio(adapter);
        backend = BackendServer.start(0, account, state);
        Utilities.setAPIEndpoint(backend.getUrl(), app);
        Intent scanner = new Intent(app, IBeaconService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(scanner.getComponent(),
                service(scanner).get().onBind(scanner));
    }

    /** The files that ship in stubs/, for the start command and the tests. */
    public static File stubs(String name) {
        return new File(System.getProperty("stubs.dir", "stubs"), name);
    }

    public void stop() {
        for (ServiceController<? extends Service> c : services.values()) {
            try {
                c.destroy();
            } catch (RuntimeException e) {
                System.err.println("host: " + c.get().getClass().getSimpleName() + ".onDestroy: " + e);
            }
        }
        services.clear();
        backend.stop();
    }

    /** Launches an activity as the launcher does, and lets its start settle. */
    public <T extends Activity> T launch(Class<T> activity) {
        T a = Robolectric.buildActivity(activity).setup().get();
        step();
        return a;
    }

    /** Turns the adapter on or off, telling the apps as the system does. */
    public void setBluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        step();
    }

    /** Runs the phone for this many milliseconds of wall clock time. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        step();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(Math.min(50, Math.max(1, end - System.currentTimeMillis())));
            step();
        }
    }

    /** Runs the phone until the condition holds, for at most this many milliseconds; whether it holds. */
    public boolean runUntil(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        boolean holds;
        while (!(holds = condition.call()) && System.currentTimeMillis() < end) {
            run(200);
        }
        return holds;
    }

    /** One turn: started services delivered, beacons heard, the main looper run up to now. */
    public void step() {
        deliverServices();
        // The system tells the apps each change of the adapter's state, also one an app made.
        if (adapter.getState() != bluetoothState) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, bluetoothState)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, bluetoothState = adapter.getState()));
        }
        long now = System.currentTimeMillis();
        if (now - lastAdvertisement >= 1000) {
            lastAdvertisement = now;
            radio.advertise();
        }
        // Wall-clock (RTC) alarms: Robolectric's auto-schedule times them against elapsedRealtime.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if ((a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP) && a.triggerAtTime <= now) {
                alarms.fireAlarm(a);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = Math.max(clock, now);
        shadowOf(Looper.getMainLooper()).idle();
        deliverServices();
    }

    private void deliverServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The one instance of the service an intent names, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> ServiceController<T> service(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        ServiceController<? extends Service> c = services.get(component.getClassName());
        if (c == null) {
            try {
                c = Robolectric.buildService((Class<T>) Class.forName(component.getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(component.getClassName(), c);
        }
        return (ServiceController<T>) c;
    }

    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    /** A new process: the app's singletons and the scanner's static state start empty. */
    private static void newProcess() throws Exception {
        Path classes = Paths.get(ClassLoader.getSystemResource("host/Host.class").toURI()).getParent().getParent();
        for (String root : new String[]{"com/welbezo", "com/syvibex"}) {
            if (!Files.isDirectory(classes.resolve(root))) {
                continue;
            }
            try (Stream<Path> files = Files.walk(classes.resolve(root))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String name = classes.relativize(p).toString();
                    if (!name.endsWith(".class")) {
                        continue;
                    }
                    Class<?> cls = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                            Host.class.getClassLoader());
                    for (Field f : cls.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                                && f.getType() == cls) {
                            f.setAccessible(true);
                            stopThreads(f.get(null), true);
                            f.set(null, null);
                        }
                    }
                }
            }
        }
        ReflectionHelpers.setStaticField(IBeaconService.class, "sIsServiceRunning", false);
        ReflectionHelpers.setStaticField(IBeaconService.class, "numberOfClients", 0);
    }

    private static final String APP_CLASS = "com\\.(welbezo|syvibex)\\..*";

    /** The ended process's timers and worker threads end with it (the singleton's and its parts'). */
    private static void stopThreads(Object singleton, boolean parts) throws IllegalAccessException {
        for (Class<?> c = singleton == null ? Object.class : singleton.getClass(); c.getName().matches(APP_CLASS);
                c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object v = f.get(singleton);
                    if (v instanceof java.util.concurrent.ExecutorService) {
                        ((java.util.concurrent.ExecutorService) v).shutdownNow();
                    } else if (v instanceof java.util.Timer) {
                        ((java.util.Timer) v).cancel();
                    } else if (v instanceof android.os.HandlerThread) {
                        ((android.os.HandlerThread) v).quit();
                    } else if (parts && v != null && v.getClass().getName().matches(APP_CLASS) && !(v instanceof Context)) {
                        stopThreads(v, false);
                    }
                }
            }
        }
    }

    /** Taps the view that shows this text, as a finger does; false when none shows it. */
    public boolean tap(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            return false;
        }
        View child = v;
        for (android.view.ViewParent p = v.getParent(); !v.hasOnClickListeners() && p instanceof View;
                child = (View) p, p = p.getParent()) {
            if (p instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) p;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                step();
                return true;
            }
        }
        v.performClick();
        step();
        return true;
    }

    /** The first shown view with exactly this text. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen shows: the activity's texts in order, its dialogs, toasts and notifications. */
    public String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out, "");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                out.append("dialog:\n");
                texts(d.getWindow().getDecorView(), out, "  ");
            }
        }
        for (Toast t : shadowOf(app).getShownToasts()) {
            out.append("toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(t), "text")).append('\n');
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(indent);
            if (v instanceof Checkable) {
                out.append(((Checkable) v).isChecked() ? "[x] " : "[ ] ");
            }
            out.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof Checkable) {
            out.append(indent).append(((Checkable) v).isChecked() ? "[x]\n" : "[ ]\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out, indent);
            }
        }
    }
}
