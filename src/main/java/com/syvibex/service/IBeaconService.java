package com.syvibex.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.welbezo.service.logs.Log;
import com.syvibex.Beacon;
import com.syvibex.BeaconFactory;
import com.syvibex.IBeaconSettings;
import com.syvibex.Region;
import com.syvibex.dto.RegionDTO;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.utils.ServiceUtils;
import org.altbeacon.bluetooth.BluetoothCrashResolver;

import java.lang.ref.WeakReference;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scanns with Android Bluetooth Manager by the specified period and processes
 * retrieved bluetooth devices is ibeacon device.
 * 
 */
public class IBeaconService extends Service {

	/**
	 * Used for ranged regions broadcast
	 */
	private final static String BEACONS_INTENT_SUFFIX = ".ibeacons";

	/**
	 * Is Service Running
	 */
	private static boolean sIsServiceRunning = false;

	/**
	 * Used for scanning. Scanning is made with this handler
	 */
	private Handler mRunnableHandler;

	/**
	 * Is scanning going
	 */
	private boolean mIsScanningGoing = false;

	/**
	 * Android bluetooth adapter
	 */
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Time when last scan was starten
	 */
	private long lastScanStartTime = 0;

	/**
	 * Time when last scan was ended
	 */
	private long lastScanEndTime = 0;

	/**
	 * Time when next scan will start
	 */
	private long nextScanStartTime = 0;

	/**
	 * Time when current scan will stop
	 */
	private long scanStopTime = 0;

	/**
	 * How many time scanning.(useful in background moving next scan time)
	 */
	private long mScanPeriod = ServiceUtils.DEFAULT_FOREGROUND_SCAN_PERIOD;

	/**
	 * How many time wait between scans(useful in background)
	 */
	private long mBetweenScanPeriod = ServiceUtils.DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD;

	/**
	 * Reference to service
	 */
	private IBeaconService instance;

	/**
	 * Invalid RSSI value reported on Lollipop
	 */
	private int LOLLIPOP_INVALID_RSSI = 127;

	/**
	 * Manages crashes in Bluetooth
	 */
	private BluetoothCrashResolver mCrashResolver;

	/**
	 * Messenger for communication with client
	 */
	private Messenger mMessenger;

	/**
	 * Map of clients that are connected to service
	 */
	private Map<String, SimpleEntry<Messenger, Boolean>> mClients = new HashMap<String, SimpleEntry<Messenger, Boolean>>();

	/**
	 * List of beacons that were founded on last scanning. The scan callback
	 * adds to it on its own thread while the cycle reads and clears it
	 */
	private List<Beacon> mScannedBeacons = new CopyOnWriteArrayList<Beacon>();

	/**
	 * Number of clients associated to multibeacon
	 */
	private static int numberOfClients = 0;

	/**
	 * Beacon specific definitions
	 */
	private static final ParcelUuid UID_SERVICE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
	private static final byte[] NAMESPACE_FILTER = new byte[] { 0x00, 0x00, (byte) 0xD8, (byte) 0x9B, (byte) 0xED, 0x6E, 0x13, 0x0E, (byte) 0xE5, (byte) 0xCF, 0x1B, (byte) 0xA1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private static final byte[] NAMESPACE_FILTER_MASK = new byte[] { (byte) 0xFF, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
	private static final byte TYPE_UID = 0x00;
	private static final byte TYPE_URL = 0x10;
	private static final byte TYPE_TLM = 0x20;

	private static final byte[] TLM_FILTER = new byte[] { (byte) 0x20, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	private static final byte[] TLM_FILTER_MASK = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	/**
	 * @return map of connected clients keyed by package name. Each value holds
	 *         the client's messenger and whether the client is in foreground
	 */
	public Map<String, SimpleEntry<Messenger, Boolean>> getClients() {
		return mClients;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IBeaconService.sIsServiceRunning = true;
		mRunnableHandler = new Handler();
		instance = this;
		mMessenger = new Messenger(new IncomingHandler(this));
		BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mCrashResolver = new BluetoothCrashResolver(this);
		mCrashResolver.start();
		Log.i("SDKFlow", "Scanner service initialized - onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (isDoingNothing()) {
			setScanPeriods(IBeaconSettings.getBackgroundScanPeriod(this), IBeaconSettings.getBackgroundBetweenScanPeriod(this));
			startScanCycle();
		}
		return START_STICKY;
	}

	/**
	 * Manages a scanning cycle. In a scanning cycle service scans for
	 * bluetooth. After scanings time ends, there is a waiting period between
	 * scannings. Between this two periods time can be set.
	 */
	private void startScanCycle() {
		// a cycle still pending (in its wait or without regions) is replaced, not doubled
		mRunnableHandler.removeCallbacksAndMessages(null);
		startScanning();
		scanStopTime = new Date().getTime() + mScanPeriod;
		scheduleScanStop();
	}

	/**
	 * Function for retrieving each nearby bluetooth device
	 */
	private void startScanning() {
		try {
			// mode 2: ranged regions, mode 1: monitored regions
			Cursor cursor = getRegions(2);
			List<RegionDTO> regionDTOs = getRegionsFromCursor(cursor);
			regionDTOs.addAll(getRegionsFromCursor(getRegions(1)));
			if (regionDTOs.isEmpty()) {
				return;
			}
			if (!mIsScanningGoing) {
				mIsScanningGoing = true;
				mScannedBeacons.clear();
				if (mBluetoothAdapter.isEnabled()) {
					// scan for all nearby LE devices
					mBluetoothAdapter.startLeScan(mLeScanCallback);
				}
				lastScanStartTime = new Date().getTime();
			}
		} catch (Exception exception) {
			// reacquire the bluetooth adapter after a failure
			final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
	}

	/**
	 * Schedule of ending of scanning. In a periods of milliseconds, we check,
	 * if period have already reached, or not
	 */
	private void scheduleScanStop() {
		long millisecondsUntilStop;
		millisecondsUntilStop = scanStopTime - new Date().getTime();
		if (millisecondsUntilStop > 0) {
			mRunnableHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduleScanStop();
				}
			}, millisecondsUntilStop > 1000 ? 1000 : millisecondsUntilStop);
		} else {
			finishScanCycle();
		}
	}

	/**
	 * Stop scanning. Scanning ends after the call of this method
	 */
	private void stopScanning() {
		try {
			if (mIsScanningGoing) {
				mIsScanningGoing = false;
				if (mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
				lastScanEndTime = new Date().getTime();
			}
		} catch (Exception exception) {
			Log.e("Scanner", "Stop scanning error.", exception);
		}
	}

	/**
	 * Schedule of starting of scannings. Bluetooth scanning will restart after
	 * waiting period ends.
	 */
	private void scheduleScanStart() {
		long millisecondsUntilStart = nextScanStartTime - new Date().getTime();
		if (millisecondsUntilStart > 0) {
			mRunnableHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduleScanStart();
				}
			}, millisecondsUntilStart > 1000 ? 1000 : millisecondsUntilStart);
		} else {
			startScanCycle();
		}
	}

	/**
	 * Called to finish scan cycle of scanning and counting time to restart.
	 * This method is called after scannings time ends.
	 */
	private void finishScanCycle() {
		stopScanning();
		processIBeacons();
		if (isInBackground()) {
			setScanPeriods(IBeaconSettings.getBackgroundScanPeriod(this), IBeaconSettings.getBackgroundBetweenScanPeriod(this));
			nextScanStartTime = new Date().getTime() + mBetweenScanPeriod;
			scheduleScanStart();
		} else {
			setScanPeriods(ServiceUtils.DEFAULT_FOREGROUND_SCAN_PERIOD, ServiceUtils.DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD);
			nextScanStartTime = new Date().getTime() + mBetweenScanPeriod;
			scheduleScanStart();
		}
	}

	/**
	 * Sets time periods of scannings and waiting periods.
	 * 
	 * @param scanPeriod
	 *            - parameter passed in milliseconds
	 * @param betweenScanPeriod
	 *            - parameter passed in milliseconds
	 */
	protected void setScanPeriods(long scanPeriod, long betweenScanPeriod) {
		mScanPeriod = scanPeriod;
		mBetweenScanPeriod = betweenScanPeriod;
		long now = new Date().getTime();
		if (nextScanStartTime > now) {
			long proposedNextScanStartTime = lastScanEndTime + betweenScanPeriod;
			if (proposedNextScanStartTime < nextScanStartTime) {
				nextScanStartTime = proposedNextScanStartTime;
			}
		}
		if (scanStopTime > now) {
			long proposedScanStopTime = lastScanStartTime + scanPeriod;
			if (proposedScanStopTime < scanStopTime) {
				scanStopTime = proposedScanStopTime;
			}
		}
	}

	/**
	 * Process retrieved ibeacon devices. Ibeacon devices may be monitored and
	 * ranged. This method checks if founded ibeacon devices match any client,
	 * and if so, we inform client, using messenger, that some ibeacon is inside
	 * its region.
	 */
	protected void processIBeacons() {
		try {
			processExpiredMonitorRegions();
			processMonitorRegions();
			processRangeRegions();
		} catch (ConcurrentModificationException e) {
			Log.e("Scanner", "Process IBeacons " + e.getMessage());
		} // end of catch block
	}

	/**
	 * Process ranged regions. Retrieve from database and process ibeacons, that
	 * matches any regions in database
	 */
	private void processRangeRegions() {
		try {
			Cursor cursor = getRegions(2);
			List<RegionDTO> regionDTOs = getRegionsFromCursor(cursor);
			Map<RegionDTO, ArrayList<Beacon>> matchedRegionMap = new HashMap<RegionDTO, ArrayList<Beacon>>();
			for (RegionDTO dto : regionDTOs) {
				// get all matched beacons
				ArrayList<Beacon> iBeacons = new ArrayList<Beacon>();
				for (Beacon beacon : mScannedBeacons) {
					if (dto.region.matchesBeacon(beacon)) {
						iBeacons.add(beacon);
					}
				}
				matchedRegionMap.put(dto, iBeacons);
			}
			Intent intent = null;
			Bundle rangedBundle;
			for (RegionDTO dto : matchedRegionMap.keySet()) {
				ArrayList<Beacon> beacons = matchedRegionMap.get(dto);
				// create message bundle
				rangedBundle = new Bundle();
				rangedBundle.putParcelable("extra_region", dto.region);
				rangedBundle.putParcelableArrayList("extra_beacons", beacons);
				rangedBundle.putInt("extra_action", ServiceUtils.MSG_ON_RANGE_BEACONS);

				// create package of messenger
				Message message = Message.obtain(null, ServiceUtils.MSG_ON_RANGE_BEACONS);
				message.setData(rangedBundle);

				// get client with specified package name.Here client is
				// SimpleEntry object, which holds Messenger and Boolean, that is
				// if app is in foreground
				SimpleEntry<Messenger, Boolean> client = getClients().get(dto.packageName);
				if (client != null) {
					Messenger messenger = client.getKey();
					if (messenger != null) {
						/*
						 * means that connection was successfully established to
						 * the client, so send message to it.
						 * 
						 * Sending the message means informing client that some
						 * beacons are inside region
						 */
						try {
							messenger.send(message);
						} catch (DeadObjectException e) {
							// May be a corrupted connection
							e.printStackTrace();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						/*
						 * If connection was not successfully established to the
						 * client, we use broadcast receiver to send beacons to
						 * the client
						 */
						intent = new Intent(dto.packageName + IBeaconService.BEACONS_INTENT_SUFFIX);
						intent.setPackage(dto.packageName);
						intent.putExtras(rangedBundle);
						sendBroadcast(intent);
					}
				}
			}
		} catch (Exception e) {
			Log.e("Scanner", "Process range region error", e);
		} // end of catch block
	}

	/**
	 * Process monitor regions. Retrieve ibeacons from database and process them
	 */
	private void processMonitorRegions() {
		Uri CONTENT_URI = ServiceUtils.getContentUri(this);
		// mode 1: monitored regions
		Cursor cursor = getRegions(1);
		List<RegionDTO> regionDTOs = getRegionsFromCursor(cursor);
		List<RegionDTO> matchedRegions = new ArrayList<RegionDTO>();
		for (RegionDTO dto : regionDTOs) {
			for (Beacon beacon : mScannedBeacons) {
				if (dto.region.matchesBeacon(beacon)) {
					matchedRegions.add(dto);
					break;
				}
			}
		}
		for (RegionDTO dto : matchedRegions) {
			if (dto.monitorState != null) {
				if (dto.monitorState.markInside()) {
					// 2: region entered
					sendMonitorUpdate(ServiceUtils.MSG_ON_ENTER, dto);
				}
				// update record in db for lastSeenTime property
				ContentValues values = new ContentValues();
				values.put(IBeaconContract.Regions.COLUMN_IS_INSIDE, dto.monitorState.isInside());
				values.put(IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME, dto.monitorState.getLastSeenTime());
				getContentResolver().update(CONTENT_URI, values, "_id = ?", new String[] { dto.id });
			}
		}
		for (RegionDTO dto : regionDTOs) {
			// 4: current region state
			sendMonitorUpdate(ServiceUtils.MSG_ON_STATE_DETERMINED, dto);
		}
	}

	/**
	 * Process expired monitor regions. Marks monitored regions that are newly
	 * outside and notifies their clients
	 */
	private void processExpiredMonitorRegions() {
		Uri CONTENT_URI = ServiceUtils.getContentUri(this);
		Cursor cursor = getRegions(1);
		List<RegionDTO> regionDTOs = getRegionsFromCursor(cursor);
		ContentValues values = new ContentValues();
		values.put(IBeaconContract.Regions.COLUMN_IS_INSIDE, 0);
		for (RegionDTO dto : regionDTOs) {
			if (dto.monitorState != null && dto.monitorState.isNewlyOutside()) {
				getContentResolver().update(CONTENT_URI, values, "_id = ?", new String[] { dto.id });
				// 3: region exited
				sendMonitorUpdate(ServiceUtils.MSG_ON_EXIT, dto);
			}
		}
	}

	/**
	 * Sends message to particular client. Particular client will be notified
	 * that particular region have seen some ibeacon or just left ibeacon.
	 * 
	 * @param action
	 *            - could have one of the values: <br>
	 *            2 - region entered <br>
	 *            3 - region exited <br>
	 *            4 - current region state <br>
	 * @param dto
	 *            - region to be informed
	 */
	private void sendMonitorUpdate(int action, RegionDTO dto) {
		Bundle monitorBundle = new Bundle();
		monitorBundle.putParcelable("extra_region", dto.region);
		if (action == ServiceUtils.MSG_ON_STATE_DETERMINED) {
			monitorBundle.putInt("extra_region_state", dto.monitorState != null && dto.monitorState.isInside() ? 1 : 0);
		}
		Message message = Message.obtain(null, action);
		message.setData(monitorBundle);
		SimpleEntry<Messenger, Boolean> client = getClients().get(dto.packageName);
		Messenger messenger = client != null ? client.getKey() : null;
		if (messenger != null) {
			try {
				// notify the client that the region sees some ibeacon or
				// just left ibeacon
				messenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {// in case we could not establish connection to the client,
				// trying to use Intent
			Intent intent = new Intent(dto.packageName + IBeaconService.BEACONS_INTENT_SUFFIX);
			intent.setPackage(dto.packageName);
			monitorBundle.putInt("extra_action", action);
			intent.putExtras(monitorBundle);
			sendBroadcast(intent);
		}
	}

	/**
	 * @return true if all clients are in background
	 */
	private boolean isInBackground() {
		boolean isInBackground = true;
		Iterator<Entry<String, SimpleEntry<Messenger, Boolean>>> iterator = getClients().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, SimpleEntry<Messenger, Boolean>> entry = iterator.next();
			if (entry.getValue().getValue()) {
				isInBackground = false;
				break;
			}
		}
		return isInBackground;
	}

	/**
	 * If application is not scanning at the moment.
	 * 
	 * @return true if no scan is in progress
	 */
	private boolean isDoingNothing() {
		return !mIsScanningGoing;
	}

	/**
	 * @return true if service is running
	 */
	public static boolean isServiceRunning() {
		return sIsServiceRunning;
	}

	/**
	 * Get regions from database by specified mode(check the regions from region
	 * table)
	 * 
	 * @param mode
	 *            could have values: <br>
	 *            2 - ranged regions <br>
	 *            1 - monitored regions <br>
	 * @return cursor over the matching regions
	 */
	private Cursor getRegions(int mode) {
		Uri CONTENT_URI = ServiceUtils.getContentUri(this);
		String[] args = { String.valueOf(mode) };
		Cursor cursor = getContentResolver().query(CONTENT_URI, null, IBeaconContract.Regions.COLUMN_MODE + " = ?", args, null);
		return cursor;
	}

	/**
	 * Parse cursor to array list of DTO objects
	 * 
	 * @param cursor
	 * @return list of regions read from the cursor
	 */
	private ArrayList<RegionDTO> getRegionsFromCursor(Cursor cursor) {
		ArrayList<RegionDTO> result = new ArrayList<RegionDTO>();
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
			} else {
				do {
					RegionDTO dto = new RegionDTO(cursor);
					result.add(dto);
				} while (cursor.moveToNext());
				cursor.close();
			}
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w("Scanner", "Onyx scanner is destroyed");
		IBeaconService.sIsServiceRunning = false;
		mRunnableHandler.removeCallbacksAndMessages(null);
		mCrashResolver.stop();
		if (mIsScanningGoing) {
			stopScanning();
		}
		mBluetoothAdapter = null;
		getClients().clear();
	}

	/**
	 * Static handler of IBeaconService holding a weak reference to the service
	 */
	static class IncomingHandler extends Handler {
		private Gson gson = new Gson();
		private final WeakReference<IBeaconService> mIBeaconService;

		public IncomingHandler(IBeaconService iBeaconService) {
			mIBeaconService = new WeakReference<IBeaconService>(iBeaconService);
		}
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = (Bundle) msg.obj;
			IBeaconService service = mIBeaconService.get();
			if (bundle != null) {
				bundle.setClassLoader(Region.class.getClassLoader());
				String packageName = bundle.getString("app_package_name_extra");
				switch (msg.what) {
				case ServiceUtils.MSG_REGISTER_CLIENT: { // register client
					service.getClients().put(packageName, new SimpleEntry<Messenger, Boolean>(msg.replyTo, true));
					service.setScanPeriods(ServiceUtils.DEFAULT_FOREGROUND_SCAN_PERIOD, ServiceUtils.DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD);
					Log.i("Scanner", "Client registered with package name " + packageName + " number of clients connected is " + service.getClients().size());
					numberOfClients = service.getClients().size();
					// set background between scan period settings
					long backgroundBetweenScanPeriod = bundle.getLong("extra_background_between_scan_period");
					IBeaconSettings.setBackgroundBetweenScanPeriod(service, backgroundBetweenScanPeriod, packageName);
					if (service.isDoingNothing()) {
						service.startScanCycle();
					}
					return;
				}
				case ServiceUtils.MSG_UNREGISTER_CLIENT: { // unregister client
					service.getClients().remove(packageName);
					numberOfClients = service.getClients().size();
					if (service.isInBackground()) {
						service.setScanPeriods(IBeaconSettings.getBackgroundScanPeriod(service), IBeaconSettings.getBackgroundBetweenScanPeriod(service));
						if (service.isDoingNothing()) {
							service.startScanCycle();
						}
					}
					return;
				}
				case ServiceUtils.MSG_TO_BACKGROUND: { // client moved to background
					Log.i("Scanner", "Client " + packageName + " moved to background");
					Map<String, SimpleEntry<Messenger, Boolean>> clients = service.getClients();
					SimpleEntry<Messenger, Boolean> entry = clients.get(packageName);
					if (entry == null) { // not registered, e.g. unregistered already
						return;
					}
					entry.setValue(false);
					clients.put(packageName, entry);
					return;
				}

				case ServiceUtils.MSG_TO_FOREGROUND: { // client moved to foreground
					Log.i("Scanner", "Client " + packageName + " moved to foreground");
					Map<String, SimpleEntry<Messenger, Boolean>> clients = service.getClients();
					SimpleEntry<Messenger, Boolean> entry = clients.get(packageName);
					if (entry == null) { // not registered, e.g. unregistered already
						return;
					}
					entry.setValue(true);
					clients.put(packageName, entry);
					return;
				}
				case ServiceUtils.MSG_SET_BACKGROUND_BETWEEN_SCAN_PERIOD: { // background scan periods set
					// set background between scan period settings
					long backgroundBetweenScanPeriod = bundle.getLong("extra_background_between_scan_period");
					System.out.println("BBS Background between scan " + backgroundBetweenScanPeriod);
					IBeaconSettings.setBackgroundBetweenScanPeriod(service, backgroundBetweenScanPeriod, packageName);
					return;
				}
				case ServiceUtils.MSG_HEART_BEAT_REQUEST: { // heart beat request
					// Transfer heart beat timestamp to iBeaconService
					Bundle heartBeatBundle = new Bundle();
					long heartBeatTimestamp = bundle.getLong("extra_heart_beat_timestamp");
					heartBeatBundle.putLong("extra_heart_beat_timestamp", heartBeatTimestamp);
					Log.i("Scanner", "Heart beat request received. Heart beat timestamp is " + heartBeatTimestamp);

					// Send response (8: heart beat response)
					Message message = Message.obtain(null, ServiceUtils.MSG_HEART_BEAT_RESPONSE);
					message.setData(heartBeatBundle);
					// Send to client, find its messenger by key packageName
					SimpleEntry<Messenger, Boolean> client = service.getClients().get(packageName);
					if (client != null) {
						Messenger messenger = client.getKey();
						if (messenger != null) {
							try {
								messenger.send(message);
							} catch (DeadObjectException e) {
								e.printStackTrace();
								// May be a corrupted connection
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				}
				}// end of switch
				super.handleMessage(msg);
			} // end of if
		}// end of handleMsg
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Callback if new device is found. In this method we check if device is
	 * ibeacon device. If it is ibeacon, we create new ibeacon and add it to
	 * list.
	 */
	private LeScanCallback mLeScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Beacon beacon = BeaconFactory.fromScanData(scanRecord, rssi, device);
			if (beacon != null && !mScannedBeacons.contains(beacon)) {
				mScannedBeacons.add(beacon);
			}

			mCrashResolver.notifyScannedDevice(device, this);
		}
	};

}
