package com.syvibex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.syvibex.client.IBeaconApplication;
import com.syvibex.client.IBeaconManager;
import com.syvibex.provider.IBeaconContract.Regions;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import host.Host;
import host.Radio;

import static com.syvibex.BeaconLibraryJobsTest.REGIONS;
import static com.syvibex.BeaconLibraryJobsTest.UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the beacon library's jobs rest on: reading advertisements, matching regions, the region rows. */
@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest {
    private static final byte AA = (byte) 0xaa, FE = (byte) 0xfe;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;

    /** An Eddystone-UID advertisement: tx power -21, namespace 00112233445566778899, instance aabbccddeeff. */
    static byte[] eddystoneUid() {
        return eddystone(new byte[]{0x00, (byte) 0xeb, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88,
                (byte) 0x99, AA, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff, 0x00, 0x00});
    }

    /** An Eddystone advertisement (service data 0xFEAA) with this frame, padded to 62 bytes as scanned. */
    private static byte[] eddystone(byte[] frame) {
        byte[] r = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, AA, FE, (byte) (3 + frame.length), 0x16, AA, FE};
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(frame, 0, r, head.length, frame.length);
        return r;
    }

    private static byte[] eddystoneUrl(int scheme, String encoded) {
        byte[] url = encoded.getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[3 + url.length];
        frame[0] = 0x10;
        frame[1] = (byte) 0xeb;
        frame[2] = (byte) scheme;
        System.arraycopy(url, 0, frame, 3, url.length);
        return eddystone(frame);
    }

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void beaconFactoryReadsIBeaconAndEddystoneAdvertisements() {
        Radio.Beacon air = new Radio(BluetoothAdapter.getDefaultAdapter()).add(UUID + " 53 37592 -50 -59");
        IBeacon iBeacon = (IBeacon) BeaconFactory.fromScanData(air.record(), -50, air.device);
        assertEquals(UUID, iBeacon.getProximityUuid());
        assertEquals(53, iBeacon.getMajor());
        assertEquals(37592, iBeacon.getMinor());
        assertEquals(-59, iBeacon.getTxPower());
        assertEquals(-50, iBeacon.getRssi());
        assertEquals(air.device.getAddress(), iBeacon.getBluetoothAddress());

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:EE");
        Eddystone uid = (Eddystone) BeaconFactory.fromScanData(eddystoneUid(), -65, device);
        assertEquals(Eddystone.UUID_FRAME, uid.getFrameType());
        assertEquals("00112233445566778899", uid.getNamespaceId());
        assertEquals("aabbccddeeff", uid.getInstanceId());
        assertEquals(-21, uid.getTxPower());
        assertEquals(-65, uid.getRssi());

        Eddystone url = (Eddystone) BeaconFactory.fromScanData(eddystoneUrl(3, "goo.gl/abc"), -65, device);
        assertEquals(Eddystone.URL_FRAME, url.getFrameType());
        assertEquals("https://goo.gl/abc", url.getUrl());
        // a last byte of 0..13 is a top-level domain code
        assertEquals("http://www.example.org", ((Eddystone) BeaconFactory.fromScanData(eddystoneUrl(0, "example\u0001"), -65, device)).getUrl());

        assertNull(BeaconFactory.fromScanData(new byte[62], -50, device));

        // the two advertisements read as placeholders keep what was heard
        for (byte[] mark : new byte[][]{{0x2d, 0x24, (byte) 0xbf, 0x16}, {(byte) 0xad, 0x77, 0x00, (byte) 0xc6}}) {
            byte[] record = new byte[62];
            System.arraycopy(mark, 0, record, 2, 4);
            Beacon placeholder = BeaconFactory.fromScanData(record, -60, device);
            assertEquals(-60, placeholder.getRssi());
            assertEquals(device, placeholder.getBluetoothDevice());
            assertEquals(device.getAddress(), placeholder.getBluetoothAddress());
            assertTrue(placeholder.getAccuracy() > 0);
        }
    }

    @Test
    public void beaconsEqualByAddressHashAlike() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:EE");
        Beacon uid = BeaconFactory.fromScanData(eddystoneUid(), -65, device);
        Beacon url = BeaconFactory.fromScanData(eddystoneUrl(3, "goo.gl/abc"), -60, device);
        assertEquals(uid, url);
        assertEquals(1, new HashSet<>(Arrays.asList(uid, url)).size());
        assertEquals(1, new HashSet<>(Arrays.asList(new Beacon(uid), new Beacon(url))).size());
    }

    @Test
    public void regionMatchesByUuidMajorAndMinor() {
        Radio.Beacon air = new Radio(BluetoothAdapter.getDefaultAdapter()).add(UUID + " 53 37592 -50 -59");
        Beacon beacon = BeaconFactory.fromScanData(air.record(), -50, air.device);
        assertTrue(new Region("r", UUID.replace("-", "").toUpperCase(), null, null).matchesBeacon(beacon));
        assertTrue(new Region("r", UUID, 53, 37592).matchesBeacon(beacon));
        assertFalse(new Region("r", "11111111-2222-3333-4444-555555555555", null, null).matchesBeacon(beacon));
        assertFalse(new Region("r", UUID, 54, null).matchesBeacon(beacon));
        assertFalse(new Region("r", UUID, 53, 37593).matchesBeacon(beacon));

        Beacon uid = BeaconFactory.fromScanData(eddystoneUid(), -65, air.device);
        assertTrue(new Region("e", "00112233445566778899", null).matchesBeacon(uid));
        assertFalse(new Region("e", "00112233445566778899", "000000000000").matchesBeacon(uid));
        // a region of one beacon type matches no beacon of the other
        assertFalse(new Region("r", UUID, null, null).matchesBeacon(uid));
        assertFalse(new Region("e", "00112233445566778899", null).matchesBeacon(beacon));
        assertFalse(new Region("e", "00112233445566778899", null).matchesBeacon(
                BeaconFactory.fromScanData(eddystoneUrl(3, "goo.gl/abc"), -65, air.device)));
    }

    @Test
    public void providerKeepsEachPackagesRegionsByModeAndReadsThemBack() throws Exception {
        host = new Host(Host.stubs("backend/sample-account.json"), tmp.getRoot());
        IBeaconManager manager = IBeaconApplication.getIBeaconManager(host.app);
        manager.startRangingBeaconsInRegion(new Region("bus", UUID, null, null));
        manager.startMonitoringBeaconsInRegion(new Region("bus", UUID, 53, 7));
        manager.startRangingBeaconsInRegion(new Region("eddy", "00112233445566778899", null));
        host.app.getContentResolver().insert(REGIONS, Regions.toContentValues("com.other.app", 2, new Region("bus", UUID, 1, 2)));

        List<Region> ranged = manager.getRangedRegions();
        assertEquals(2, ranged.size());
        assertEquals(UUID, ranged.get(0).getProximityUuid());
        assertNull(ranged.get(0).getMajor());
        assertNull(ranged.get(0).getMinor());
        assertEquals("00112233445566778899", ranged.get(1).getNamespaceId());
        assertNull(ranged.get(1).getInstanceId());
        List<Region> monitored = manager.getMonitoredRegions();
        assertEquals(1, monitored.size());
        assertEquals(Integer.valueOf(53), monitored.get(0).getMajor());
        assertEquals(Integer.valueOf(7), monitored.get(0).getMinor());

        // stopping a region removes its rows of both modes, only for this package
        manager.stopRangingBeaconsInRegion(new Region("bus", UUID, null, null));
        assertEquals(1, manager.getRangedRegions().size());
        assertTrue(manager.getMonitoredRegions().isEmpty());
        assertEquals(1, otherAppRows());

        // an update of the other package keeps its rows
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.app"))
                .putExtra(Intent.EXTRA_DATA_REMOVED, true).putExtra(Intent.EXTRA_REPLACING, true));
        host.step();
        assertEquals(1, otherAppRows());
    }

    private int otherAppRows() {
        try (Cursor c = host.app.getContentResolver().query(REGIONS, null, Regions.COLUMN_PACKAGE_NAME + " = ?",
                new String[]{"com.other.app"}, null)) {
            return c.getCount();
        }
    }
}
