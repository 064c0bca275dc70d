/*
 * Holds constants and helpers shared by the scanner service and its clients. The helpers look up
 * which package hosts the running IBeaconService by scanning ActivityManager's running services.
 * They build the regions content URI from that package's provider authority, and send a
 * register-client intent to the SyviBex service. The message-code constants fall into groups whose
 * values overlap, so a code alone does not say which group it belongs to.
 */
package com.syvibex.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welbezo.service.SyviBex;
import com.syvibex.service.IBeaconService;

import java.util.Calendar;

public abstract class ServiceUtils {

	public static final String EXTRA_ACTION = "extra_action";

	public static final String EXTRA_HEART_BEAT_TIMESTAMP = "extra_heart_beat_timestamp";
	public static final String EXTRA_BACKGROUND_SCAN_PERIOD = "extra_background_scan_period";
	public static final String EXTRA_BACKGROUND_BETWEEN_SCAN_PERIOD = "extra_background_between_scan_period";
	/**
	 * Values 1–4 here repeat in the client codes below, and 3 and 4 repeat again in the
	 * scan-period codes.
	 */
	public static final int MSG_ON_RANGE_BEACONS = 1;
	public static final int MSG_ON_ENTER = 2;
	public static final int MSG_ON_EXIT = 3;
	public static final int MSG_ON_STATE_DETERMINED = 4;

	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_REGION_ADDED = 3;
	public static final int MSG_REGION_REMOVED = 4;
	private static final String SDK_SERVICE_INTENT_FILTER = "com.welbezo.service.SyviBex";
	private static final String CONTENT_PROVIDER_AUTHORITY_SUFFIX = ".provider";
	public static final String SCANNER_SERVICE = "com.syvibex.service.IBeaconService";
	/**
	 * Returned by getMyServiceRunning when no running service matches.
	 */
	public static final String NO_SCANNER_PACKAGE = "";
	public static final String EXTRA_PACKAGE_NAME = "app_package_name_extra";
	public static final String EXTRA_IBEACONS = "extra_ibeacons";
	public static final String EXTRA_REGION = "extra_region";
	public static final String EXTRA_BEACONS = "extra_beacons";
	public static final String EXTRA_REGION_STATE = "extra_region_state";
	public static final int MSG_SET_BACKGROUND_SCAN_PERIOD = 3;
	public static final int MSG_SET_BACKGROUND_BETWEEN_SCAN_PERIOD = 4;
	public static final int MSG_TO_BACKGROUND = 5;
	public static final int MSG_TO_FOREGROUND = 6;
	public static final int MSG_HEART_BEAT_REQUEST = 7;
	public static final int MSG_HEART_BEAT_RESPONSE = 8;
	public static final long DEFAULT_BACKGROUND_SCAN_PERIOD = 2000;
	public static final long DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD = 5000;
	public static final long DEFAULT_FOREGROUND_SCAN_PERIOD = 1000;
	public static final long DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD = 0;

	/**
	 * Returns the package of the first running service whose class name matches. If several apps
	 * host the service, the order of the running-services list decides which one wins. If none is
	 * running, the caller's own package is returned.
	 */
	public static String getScannerPackageName(Class<?> serviceClass,
			Context context) {

		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return service.service.getPackageName();
			}
		}
		return context.getPackageName();
	}
	
	/**
	 * Does the same lookup as getScannerPackageName but returns NO_SCANNER_PACKAGE when nothing
	 * matches. This lets a caller tell "not running" apart from a match.
	 */
	public static String getMyServiceRunning(Class<?> serviceClass, Context context) {

		Calendar c = Calendar.getInstance();
		
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {						
			
			c.setTimeInMillis(service.lastActivityTime);
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return service.service.getPackageName();
			}
		}
		return NO_SCANNER_PACKAGE;
	}

	public static Uri getContentUri(Context context) {

		String packageName = getScannerPackageName(IBeaconService.class,context);
		
		String uriString = "content://"
				+ packageName.concat(CONTENT_PROVIDER_AUTHORITY_SUFFIX);
		Uri BASE_CONTENT_URI = Uri.parse(uriString);
		Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("regions")
				.build();
		return CONTENT_URI;

	}

	public static void initOnyxSDK(Context context, String packageName) {
		
		System.out.println("PSX Send scanner rebind intent");
		
		// The intent names a class through this Context, so it targets that class in the caller's
		// own package.
		Intent intent = new Intent(context,SyviBex.class);
		// Sends MSG_REGISTER_CLIENT as the action and adds a separate flag that marks the request
		// as a rebind.
		intent.putExtra(EXTRA_ACTION, MSG_REGISTER_CLIENT);
		intent.putExtra("service_scanner_rebind", true);

		context.startService(intent);

	}

}
