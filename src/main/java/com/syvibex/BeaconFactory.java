/*
 * Parses the raw bytes of one Bluetooth LE advertisement into a Beacon subtype, or returns null
 * when no known layout is found. fromScanData tests start offsets 2 through 6 and, at each one,
 * checks for the IBeacon prefix, two other signatures that yield an IBeacon with placeholder
 * identifiers, and the Eddystone service UUID, which leads to parsing a UID or URL frame at fixed
 * offsets. An IBeacon match breaks the loop, and the identifiers are then read relative to the
 * matched offset, with bytesToHex formatting the 16 UUID bytes.
 */
package com.syvibex;

import android.bluetooth.BluetoothDevice;

import com.welbezo.service.logs.Log;
import com.syvibex.utils.IBeaconUtils;

import java.util.Arrays;

public class BeaconFactory {
    /**
     * Lower-case digits, so proximity UUID strings built by bytesToHex are lower case.
     */
    final private static char[] hexArray = "0123456789abcdef".toCharArray();
    private static final String URL_SCHEME_1_TEXT = "http://www.";
    private static final String URL_SCHEME_2_TEXT = "https://www.";
    private static final String URL_SCHEME_3_TEXT = "http://";
    private static final String URL_SCHEME_4_TEXT = "https://";

    private static final String COM_EXT_TEXT = ".com";
    private static final String BIZ_EXT_TEXT = ".biz";
    private static final String NET_EXT_TEXT = ".net";
    private static final String INFO_EXT_TEXT = ".info";
    private static final String GOV_EXT_TEXT = ".gov";
    private static final String ORG_EXT_TEXT = ".org";
    private static final String EDU_EXT_TEXT = ".edu";

    /**
     * Values of the URL prefix byte; each selects one of the four scheme texts above.
     */
    private static final int URL_SCHEME_1 = 0;
    private static final int URL_SCHEME_2 = 1;
    private static final int URL_SCHEME_3 = 2;
    private static final int URL_SCHEME_4 = 3;

    /**
     * Values of the URL's last byte; each suffix has one code in 0 to 6 and one in 7 to 13, and
     * both map to the same text here, while any value above 13 is kept as an ordinary character.
     */
    private static final int COM1_EXT = 0;
    private static final int COM2_EXT = 7;
    private static final int ORG1_EXT = 1;
    private static final int ORG2_EXT = 8;
    private static final int EDU1_EXT = 2;
    private static final int EDU2_EXT = 9;
    private static final int NET1_EXT = 3;
    private static final int NET2_EXT = 10;
    private static final int INFO1_EXT = 4;
    private static final int INFO2_EXT = 11;
    private static final int BIZ1_EXT = 5;
    private static final int BIZ2_EXT = 12;
    private static final int GOV1_EXT = 6;
    private static final int GOV2_EXT = 13;

    public static Beacon fromScanData(byte[] scanData, int rssi, BluetoothDevice device) {
        Log.d("BeaconFactory", "Beacon packet is "+IBeaconUtils.bytesToHex(scanData));

        boolean patternFound = false;
        int startByte = 2;
        // Each test reads up to startByte+3, so at offset 6 the array must hold at least 10 bytes;
        // the IBeacon parse after the loop reads up to startByte+24.
        while (startByte <= 6) {
            if ((scanData[startByte+2] & 0xff) == 0x02 &&  //Identifies an iBeacon
                    (scanData[startByte+3] & 0xff) == 0x15) { //Identifies correct data length
                // Leaves startByte at the matched offset, which the parsing after the loop depends
                // on.
                patternFound = true;
                break;
            }
            else if ((scanData[startByte] & 0xff) == 0x2d &&  //Identifies an Estimote beacon that is proprietary and only proximity data can be read
                    (scanData[startByte+1] & 0xff) == 0x24 &&
                    (scanData[startByte+2] & 0xff) == 0xbf &&
                    (scanData[startByte+3] & 0xff) == 0x16) {
                Log.i("Scanner", "This is a proprietary Estimote beacon advertisement that does not meet " +
                        "the iBeacon standard.  Identifiers cannot be read.");
                // No identifiers are taken from the packet: the UUID is all zeros, major and minor
                // are 0, txPower is a fixed value, and the address comes from the device or stays
                // null without one.
                IBeacon iBeacon = new IBeacon();
                iBeacon.major = 0;
                iBeacon.minor = 0;
                iBeacon.proximityUuid = "00000000-0000-0000-0000-000000000000";
                iBeacon.setTxPower(-55);
                iBeacon.setRssi(rssi);
                iBeacon.setBluetoothDevice(device);
                iBeacon.bluetoothAddress = device != null ? device.getAddress() : null;
                return iBeacon;
            }
            else if ((scanData[startByte] & 0xff) == 0xad &&  //Another advertisement whose identifiers are not read; placeholder values are returned
                    (scanData[startByte+1] & 0xff) == 0x77 &&
                    (scanData[startByte+2] & 0xff) == 0x00 &&
                    (scanData[startByte+3] & 0xff) == 0xc6) {
                // Same placeholder result as the branch above, for a different byte signature.
                IBeacon iBeacon = new IBeacon();
                iBeacon.major = 0;
                iBeacon.minor = 0;
                iBeacon.proximityUuid = "00000000-0000-0000-0000-000000000000";
                iBeacon.setTxPower(-55);
                iBeacon.setRssi(rssi);
                iBeacon.setBluetoothDevice(device);
                iBeacon.bluetoothAddress = device != null ? device.getAddress() : null;
                return iBeacon;
            }
            else if ((scanData[startByte] & 0xff) == 0xaa && (scanData[startByte+1] & 0xff) == 0xfe) { //Eddystone service UUID
                // These frame positions are fixed at 7 and 11 and do not move with startByte,
                // unlike the IBeacon parse.
                int eddyOffset =  7;
                int frameStart = 11;
                int frameType = scanData[frameStart] & 0xff;
                if (frameType == Eddystone.UUID_FRAME) {
                    // UID layout from frameStart 11: tx power at 12, a 10-byte namespace at 13 to
                    // 22 and a 6-byte instance at 23 to 28, each copied with an exclusive end
                    // index.
                    int namespaceIdStart = frameStart+2;
                    int namespaceIdLength = 10;
                    int instanceIdStart = namespaceIdStart+namespaceIdLength;
                    int instanceIdLength = 6;
                    int tlmStart = instanceIdStart+instanceIdLength;
                    // Kept as a signed byte, so a raw 0xEE reaches Eddystone as -18.
                    byte[] txPower = { scanData[frameStart + 1] };
                    byte[] namespaceIdBytes = Arrays.copyOfRange(scanData, namespaceIdStart, instanceIdStart);
                    String namespaceId = IBeaconUtils.bytesToHex(namespaceIdBytes);
                    byte[] instanceId = Arrays.copyOfRange(scanData, instanceIdStart, tlmStart);
                    String namespaceInstance = IBeaconUtils.bytesToHex(instanceId);
                    Log.d("Eddystone","Found Eddystone UID with namespace "+namespaceId+" and instanceId "+namespaceInstance+" and power is "+txPower[0]);
                    // This constructor calls device.getAddress, so a null device fails here,
                    // unlike the IBeacon paths.
                    Eddystone eddystone = new Eddystone(namespaceId, namespaceInstance, rssi, txPower[0], device);
                    Log.d("Eddystone","toString "+eddystone.toString());
                    return eddystone;
                }
                else if (frameType == Eddystone.URL_FRAME) {
                    // frame length minus 3
                    int url_length = (scanData[eddyOffset] & 0xff)-3;
                    Log.d("Eddystone","Frame length is "+(url_length+3));
                    // A frame length byte of 12 gives url_length 9; spans shorter than 3 are
                    // rejected, as is any span whose following byte, read for logging below, would
                    // lie outside the array, so with url_length 9 the array needs more than 21
                    // bytes.
                    if (url_length < 3 || frameStart + url_length + 1 >= scanData.length) {
                        Log.d("Eddystone","Frame length does not fit the advertisement of length "+scanData.length);
                        return null;
                    }
                    byte[] txPower = { scanData[frameStart+1] };
                    String url = "badencoding";
                    int prefix = scanData[frameStart+2] & 0xff;
                    // Prefix bytes outside 0 to 3 keep this default.
                    String urlPrefix = "http://www.";
                    if (prefix == URL_SCHEME_1) {
                        urlPrefix = URL_SCHEME_1_TEXT;
                    }
                    else if (prefix == URL_SCHEME_2) {
                        urlPrefix = URL_SCHEME_2_TEXT;
                    }
                    else if (prefix == URL_SCHEME_3) {
                        urlPrefix = URL_SCHEME_3_TEXT;
                    }
                    else if (prefix == URL_SCHEME_4) {
                        urlPrefix = URL_SCHEME_4_TEXT;
                    }

                    // The last byte of the span is a suffix code when it is 13 or less and is then
                    // left out of the body; with url_length 9 the body is bytes 14 to 18, or 14 to
                    // 19 when that last byte is plain text.
                    int extension = scanData[frameStart+url_length-1] & 0xff;
                    byte[] urlBody = Arrays.copyOfRange(scanData, frameStart+3, frameStart+url_length-(extension <= GOV2_EXT ? 1 : 0));
                    try {
                        // If this throws, url keeps its initial text and the URL is still built
                        // and returned.
                        url = new String(urlBody, "UTF-8");
                    }
                    catch (Exception e) {

                    }
                    // Stays empty when the last byte is above 13, since that byte is already part
                    // of the body.
                    String urlPostfix = "";

                    if(extension == COM1_EXT || extension == COM2_EXT) {
                        urlPostfix = COM_EXT_TEXT;
                    }
                    else if (extension == ORG1_EXT || extension == ORG2_EXT) {
                        urlPostfix = ORG_EXT_TEXT;
                    }
                    else if (extension == EDU1_EXT || extension == EDU2_EXT) {
                        urlPostfix = EDU_EXT_TEXT;
                    }
                    else if (extension == NET1_EXT || extension == NET2_EXT) {
                        urlPostfix = NET_EXT_TEXT;
                    }
                    else if (extension == INFO1_EXT || extension == INFO2_EXT) {
                        urlPostfix = INFO_EXT_TEXT;
                    }
                    else if (extension == BIZ1_EXT || extension == BIZ2_EXT) {
                        urlPostfix = BIZ_EXT_TEXT;
                    }
                    else if (extension == GOV1_EXT || extension == GOV2_EXT) {
                        urlPostfix = GOV_EXT_TEXT;
                    }

                    Log.d("Eddystone", "Current extension is "+extension+" other extension is "+(scanData[frameStart+url_length+1] & 0xff));
                    String completeUrl = urlPrefix+url+urlPostfix;

                    Log.d("Eddystone","Found Eddystone URL with "+completeUrl+" and power "+txPower[0]);
                    Eddystone eddystone = new Eddystone(completeUrl, rssi, txPower[0], device);
                    Log.d("Eddystone","toString "+eddystone.toString());
                    return eddystone;
                }
                else {
                    // Other frame types are only logged; the loop then moves on to the next
                    // offset.
                    Log.d("Eddystone","Found an Eddystone beacon with rssi "+rssi);
                }
            }

            startByte++;
        }
        // Reached when no offset matched the IBeacon prefix and no other branch returned.
        if (patternFound == false) {
            // This is not an iBeacon
            return null;
        }

        IBeacon iBeacon = new IBeacon();

        // Major and minor are two bytes each, high byte first: 0x01 then 0x02 gives 258.
        iBeacon.major = (scanData[startByte+20] & 0xff) * 0x100 + (scanData[startByte+21] & 0xff);
        iBeacon.minor = (scanData[startByte+22] & 0xff) * 0x100 + (scanData[startByte+23] & 0xff);
        // The byte is passed as signed, so 0xC5 becomes -59.
        iBeacon.setTxPower(scanData[startByte+24]); // this one is signed
        iBeacon.setRssi(rssi);

        byte[] proximityUuidBytes = new byte[16];
        // The 16 UUID bytes follow directly after the two prefix bytes at startByte+2 and
        // startByte+3.
        System.arraycopy(scanData, startByte+4, proximityUuidBytes, 0, 16);
        String hexString = bytesToHex(proximityUuidBytes);
        // Splits the 32 hex characters into groups of 8, 4, 4, 4 and 12 joined by hyphens.
        StringBuilder sb = new StringBuilder();
        sb.append(hexString.substring(0,8));
        sb.append("-");
        sb.append(hexString.substring(8,12));
        sb.append("-");
        sb.append(hexString.substring(12,16));
        sb.append("-");
        sb.append(hexString.substring(16,20));
        sb.append("-");
        sb.append(hexString.substring(20,32));

        iBeacon.proximityUuid = sb.toString();

        iBeacon.setBluetoothDevice(device);
        // The address is only set when a device is given; otherwise it stays null.
        if (device != null) {
            iBeacon.bluetoothAddress = device.getAddress();
        }

        return iBeacon;
    }

    public static Eddystone fromScanDataEddy(byte[] scanData, int rssi, BluetoothDevice device) {
        int startByte = 2;

        while (startByte <= 6) {

        }

        return null;
    }

    /**
     * Masks each byte to 0 to 255 and writes its high then low nibble, so 0x3F becomes 3f and the
     * output is twice the input length.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
