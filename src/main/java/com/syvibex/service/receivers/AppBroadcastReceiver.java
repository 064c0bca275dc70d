/*
 * Handles package-change broadcasts so that the scanner's stored regions track installed apps.
 * When a package is uninstalled along with its data, and is not being replaced, one of two things
 * happens. If it is the package hosting the scanner, the receiver re-registers through
 * ServiceUtils.initOnyxSDK. Otherwise it deletes that package's rows from the scanner provider's
 * regions table.
 */
package com.syvibex.service.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welbezo.service.logs.Log;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.service.IBeaconService;
import com.syvibex.utils.ServiceUtils;

public class AppBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
				false);
		boolean dataRemoved = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED,
				false);

		// The host is the package running IBeaconService, or this app's own package if none is
		// running.
		String packageName = ServiceUtils.getScannerPackageName(IBeaconService.class, context);
		
		ContentResolver contentResolver = null;
		
		String uriString = "content://" + packageName.concat(".provider");
		Uri baseUri = Uri.parse(uriString);
		Uri REGIONS_CONTENT_URI = baseUri.buildUpon()
		        .appendPath("regions").build();

		 // A package broadcast carries "package:<name>" as its data, so this part is the bare
		 // package name.
		 String removedPackage =
		 intent.getData().getEncodedSchemeSpecificPart();
		// An update sets EXTRA_REPLACING, so only a real uninstall that also wipes data gets past
		// this check.
		if (!replacing && dataRemoved) {
			if (removedPackage.equals(packageName)) {
				ServiceUtils.initOnyxSDK(context, packageName);
			}else{
				String clause = IBeaconContract.Regions.COLUMN_PACKAGE_NAME + " = ?";
				String[] selectionArgs = { removedPackage };
				
				contentResolver = context.getContentResolver();
				
				int delNo = contentResolver.delete(REGIONS_CONTENT_URI, clause,
						selectionArgs);
				
				if (delNo > 0) {
					Log.i("Scanner", "Application " + removedPackage
							+ "is uninstalling and records deleted from DB.");
				}	
			}
		}

	}

}
