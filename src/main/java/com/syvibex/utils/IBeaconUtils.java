package com.syvibex.utils;

import com.syvibex.Beacon;

public abstract class IBeaconUtils {

	/**
	 * RSSI that Lollipop reports for a device it did not really measure.
	 */
	public static final int LOLLIPOP_INVALID_RSSI = 127;

	final private static char[] hexArray = "0123456789abcdef".toCharArray();

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Estimated distance in meters from the calibrated power at 1 m; -1 when the rssi is unknown (0).
	 */
	public static double calculateBeaconDistance(int txPower, double rssi) {
		if (rssi == 0) {
			return -1.0;
		}
		double ratio = rssi * 1.0 / txPower;
		if (ratio < 1.0) {
			return Math.pow(ratio, 10);
		}
		return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
	}

	public static int calculateBeaconProximity(double accuracy) {
		if (accuracy < 0) {
			return Beacon.PROXIMITY_UNKNOWN;
		}
		if (accuracy < 0.5) {
			return Beacon.PROXIMITY_IMMEDIATE;
		}
		if (accuracy <= 4.0) {
			return Beacon.PROXIMITY_NEAR;
		}
		return Beacon.PROXIMITY_FAR;
	}

	/**
	 * Lower-case 8-4-4-4-12 form, the one BeaconFactory gives scanned beacons. Other strings are
	 * only lower-cased.
	 */
	public static String normalizeProximityUuid(String proximityUuid) {
		if (proximityUuid == null) {
			return null;
		}
		String hex = proximityUuid.replace("-", "").toLowerCase();
		if (!hex.matches("[0-9a-f]{32}")) {
			return proximityUuid.toLowerCase();
		}
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
				+ hex.substring(16, 20) + "-" + hex.substring(20, 32);
	}
}
