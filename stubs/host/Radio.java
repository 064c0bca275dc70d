package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the BLE radio and the beacons in the air: no radio exists under Robolectric.
 * It plays an iBeacon advertisement for each listed beacon into every LE scan callback that is
 * registered with the adapter, and answers a GATT connection to a beacon with the services and
 * characteristics the SDK looks up, keeping what is written to them.
 * A beacons file has one beacon a line: uuid major minor rssi txPower [systemId as 12 hex digits].
 */
public class Radio {

    private static final String BASE = "2aaceb00-c5a5-44fd-%s-3fd42d703a4f";
    /** Service uuid part -> its characteristics' uuid parts. */
    private static final String[][] SERVICES = {
            {"0000", "0100", "0200", "0300", "0400", "0500", "0600", "0700", "0900", "0a00"},
            {"2000", "2001", "2002", "2003"},
            {"3000", "2003"},
            {"0001", "0101", "0201"}};

    /** A beacon in the air. */
    public static class Beacon {
        public final String uuid;
        public final int major, minor, txPower;
        public volatile int rssi;
        public volatile boolean inAir = true;
        public final String systemId;
        public final BluetoothDevice device;
        /** Every value written over GATT, as "characteristic-uuid=hex", in order. */
        public final List<String> written = new ArrayList<>();
        public int connections;

        Beacon(BluetoothDevice device, String uuid, int major, int minor, int rssi, int txPower, String systemId) {
            this.device = device;
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.rssi = rssi;
            this.txPower = txPower;
            this.systemId = systemId;
        }

        /** The advertisement bytes: flags, then the iBeacon manufacturer data, padded to 62 bytes. */
        public byte[] record() {
            byte[] r = new byte[62];
            byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
            System.arraycopy(head, 0, r, 0, head.length);
            byte[] id = hex(uuid.replace("-", ""));
            System.arraycopy(id, 0, r, 9, 16);
            r[25] = (byte) (major >> 8);
            r[26] = (byte) major;
            r[27] = (byte) (minor >> 8);
            r[28] = (byte) minor;
            r[29] = (byte) txPower;
            return r;
        }
    }

    private final BluetoothAdapter adapter;
    public final List<Beacon> beacons = new ArrayList<>();

    public Radio(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public static List<String> lines(File file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                out.add(line);
            }
        }
        return out;
    }

    /** Puts a beacon in the air, from a line of a beacons file. */
    public Beacon add(String line) {
        String[] f = line.trim().split("\\s+");
        int n = beacons.size() + 1;
        String sysId = f.length > 5 ? f[5] : String.format("00A0B0C0D0%02X", n);
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", n));
        final Beacon beacon = new Beacon(device, f[0].toLowerCase(), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                Integer.parseInt(f[3]), Integer.parseInt(f[4]), sysId);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName("WelbeZo");
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                answer(beacon, gatt);
            }
        });
        beacons.add(beacon);
        return beacon;
    }

    /** One advertisement of each beacon in the air to each registered LE scan callback. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            for (Beacon beacon : beacons) {
                if (beacon.inAir) {
                    callback.onLeScan(beacon.device, beacon.rssi, beacon.record());
                }
            }
        }
    }

    /** The beacon's GATT server: its services, read values, and the connection it accepts. */
    private void answer(final Beacon beacon, BluetoothGatt gatt) {
        beacon.connections++;
        final ShadowBluetoothGatt peer = shadowOf(gatt);
        for (String[] s : SERVICES) {
            BluetoothGattService service = new BluetoothGattService(uuid(s[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < s.length; i++) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(s[i]),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE) {
                    boolean set;

                    @Override
                    public boolean setValue(byte[] value) {
                        if (set && value != null) {
                            beacon.written.add(getUuid() + "=" + hexString(value));
                        }
                        set = true;
                        return super.setValue(value);
                    }
                };
                service.addCharacteristic(c);
                c.setValue(initialValue(beacon, s[i]));
            }
            peer.addDiscoverableService(service);
        }
        // The peer answers as a beacon does: each callback comes after the request returns, and a
        // connection reports each state once.
        final BluetoothGattCallback app = peer.getGattCallback();
        peer.setGattCallback(new BluetoothGattCallback() {
            int state = BluetoothProfile.STATE_DISCONNECTED;

            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
                if (newState != state) {
                    state = newState;
                    later(() -> app.onConnectionStateChange(g, status, newState));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                later(() -> app.onCharacteristicRead(g, c, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                later(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        later(() -> peer.notifyConnection(beacon.device.getAddress()));
    }

    private static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static byte[] initialValue(Beacon beacon, String part) {
        switch (part) {
            case "0100": return hex(beacon.uuid.replace("-", ""));
            case "0200": return new byte[]{(byte) (beacon.major >> 8), (byte) beacon.major};
            case "0300": return new byte[]{(byte) (beacon.minor >> 8), (byte) beacon.minor};
            case "0400": return new byte[]{0x2c, 0x01};
            case "0500": return hex(beacon.systemId);
            case "0600": return new byte[]{0x04, 0x01, 0x0c};
            case "0700": return new byte[]{0x01, 'A', 0x02, 'B', 0x0f};
            case "0900": return new byte[]{0x03};
            case "0a00": return new byte[]{0x0a};
            default: return new byte[]{0x00};
        }
    }

    private static UUID uuid(String part) {
        return UUID.fromString(String.format(BASE, part));
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Beacons by their device address. */
    public Map<String, Beacon> byAddress() {
        Map<String, Beacon> map = new LinkedHashMap<>();
        for (Beacon b : beacons) {
            map.put(b.device.getAddress(), b);
        }
        return map;
    }
}
