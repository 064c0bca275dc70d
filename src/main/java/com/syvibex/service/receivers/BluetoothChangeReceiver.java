package com.syvibex.service.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welbezo.service.logs.Log;
import com.syvibex.service.IBeaconService;

/**
 * Receives Bluetooth state changes.
 * When Bluetooth is turned on, the IBeacon service is started if it is not
 * already running and this receiver is disabled.
 */
public class BluetoothChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// A missing extra defaults to STATE_ON, so it is handled as Bluetooth being switched on.
		int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_ON);
		
		Log.i("Scanner", "Bluetooth state changed receiver called "
				+ bluetoothState);
		
		if (bluetoothState == BluetoothAdapter.STATE_ON) {
			
			boolean backgroundModeRunning = IBeaconService.isServiceRunning();
			
			if(!backgroundModeRunning){
				
				context.startService(new Intent(context, IBeaconService.class));
				
			}
			// The receiver is switched off after any STATE_ON, even when the service was already
			// running. Later toggles are ignored until setEnabledBluetoothReceiver(context, true)
			// is called.
			setEnabledBluetoothReceiver(context, false);

		}
		
	}

	/**
	 * Enables or disables this manifest receiver.
	 * @param context
	 * @param active true to enable the receiver, false to disable it
	 */
	public static void setEnabledBluetoothReceiver(Context context, boolean active){
		int componentStatus = (active) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName bluetoothManifestReceiver = new ComponentName(context, BluetoothChangeReceiver.class);
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the process alive while the component state changes. The package
		// manager keeps the setting across restarts.
		pm.setComponentEnabledSetting(bluetoothManifestReceiver, componentStatus, PackageManager.DONT_KILL_APP);
	}
	
	public static boolean isBluetoothConnectivityEnabled(Context context){
		ComponentName bluetoothManifestReceiver = new ComponentName(context, BluetoothChangeReceiver.class);
		PackageManager pm = context.getPackageManager();
		int status = pm.getComponentEnabledSetting(bluetoothManifestReceiver);
		// COMPONENT_ENABLED_STATE_DEFAULT returns false here even if the manifest enables the
		// receiver. Only an explicitly set enabled state counts.
		return (status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}
	
	/***
	 * Checks whether the device supports BLE and Bluetooth is enabled.
	 * @param context
	 * @return true if BLE is available and enabled, false otherwise
	 */
	public static boolean isBluetoothEnabled(Context context) {
		
		BluetoothAdapter bluetoothAdapter = null;
		
		int currentapiVersion = Build.VERSION.SDK_INT;
		
		// BluetoothManager and the BLE feature flag need API 18, so older devices always report
		// false.
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return false;

		} else if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);

		bluetoothAdapter = bluetoothManager.getAdapter();

		// This reports only whether the adapter is switched on. It does not check that scanning is
		// possible.
		if (bluetoothAdapter.isEnabled()) {
			return true;
		}

		return false;

	}
	
	
	
}
