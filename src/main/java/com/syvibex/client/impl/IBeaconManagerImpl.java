package com.syvibex.client.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.welbezo.service.logs.Log;
import com.syvibex.Beacon;
import com.syvibex.Region;
import com.syvibex.client.BleNotAvailableException;
import com.syvibex.client.IBeaconManager;
import com.syvibex.client.MonitorListener;
import com.syvibex.client.RangeListener;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.service.IBeaconService;
import com.syvibex.utils.ServiceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Singleton which contains all common functionality of the client implementation
 * and manages the binding of the client.
 */
public class IBeaconManagerImpl implements IBeaconManager {


    /** 
     * Instance of this singleton. 
     */
    private static IBeaconManagerImpl sInstance;
    
    /**
     * A list of clients/contexts (e.g. passed to bind method) which are bound.
     */
    private List<Context> mClients = new ArrayList<Context>();
    /**
     * The time to stay between scans when in background.
     */
    private long mBackgroundBetweenScanPeriod = ServiceUtils.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD;
    
    /**
     * The range listeners which are registered and should receive updates.
     */
    private HashMap<Context, RangeListener> mRangeListeners = new HashMap<Context, RangeListener>();
    /**
     * The monitor listeners which are registered and should receive updates.
     */
    private List<MonitorListener> mMonitorListeners = new ArrayList<MonitorListener>();
    
    /** 
     * Heart beat scheduler used by all clients, 
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /** 
     * The scheduled heart beat of the current connection 
     */
    private ScheduledFuture<?> heartBeatTask;
	/** 
     * The heart beat timestamp when the last request has been sent 
     */
    private volatile long heartBeatTimestampRequest = -1;
	/** 
     * The heart beat timestamp returned from the sdk service 
     */
    private volatile long heartBeatTimestampResponse;
	/** 
     * This runnable is executed regularly, to check 
     * whether the scanner service is still alive 
     */
    private Runnable heartBeat = new Runnable() {
		@Override
		public void run() {
			Log.i("ClientScanner", 
					"Run heart beat. Heartbeat request = " + heartBeatTimestampRequest + " -- Heartbeat response " + heartBeatTimestampResponse);
			boolean hasHeartBeat = true;
			// A request of -1 means none has been sent on this connection yet, so the first run never
			// counts as a failure. Otherwise the service must have echoed the last request timestamp (message
			// 8) within the 30 s period, or the scanner is treated as gone and bound again with
			// rebind forced, because mContext is already in mClients.
			if (heartBeatTimestampRequest != -1 && heartBeatTimestampRequest != heartBeatTimestampResponse) {
				hasHeartBeat = false;
				Log.e("ClientScanner", "Heart beat unsuccessful. Scanner dead. Rebind.");
				bind(mContext, true);
			}
			else if (heartBeatTimestampRequest != -1) {
				Log.i("ClientScanner", "Heart beat successful. Scanner alive.");
			}
			// After a failed check no new request is sent, so the old timestamp stays pending and
			// every later run rebinds until the service echoes it or a new connection drops it.
			if (mService != null && hasHeartBeat) {
				
				Date date = new Date();
				// The millisecond time doubles as a token: the reply in IncomingHandler case 8
				// must carry back exactly this value.
				heartBeatTimestampRequest = date.getTime();
				Bundle bundle = new Bundle();
				Log.i("ClientScanner", "Heart beat request sent. Timestamp " + heartBeatTimestampRequest);
				bundle.putString("app_package_name_extra", getContext().getPackageName());
				bundle.putLong("extra_heart_beat_timestamp",  heartBeatTimestampRequest);
				Message msg = Message.obtain(null, ServiceUtils.MSG_HEART_BEAT_REQUEST, bundle);
				msg.replyTo = mMessenger;
				try {
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Connection to the bound service of the scanner.
	 */
    private volatile Messenger mService = null;
    
    /**
     * Connection details to the bound service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The scanner's process is gone; its next connection registers again.
			mService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Every bindService call shares this connection, so it may report several times; only
			// the first connection while mService is null registers with message 1 and starts the
			// heart beat.
			if (mService == null) {
				mService = new Messenger(service);
				try {
					Log.i("SDKFlow", "Client connected to scanner service");
					Message msg = Message.obtain(null, ServiceUtils.MSG_REGISTER_CLIENT, constructClientCommonBundleWithBackgroundParams());
					msg.replyTo = mMessenger;
					mService.send(msg);
					Log.i("SDKFlow", "Start heart beat");
					// First check 10 s after connecting, then every 30 s; the heart beat of an
					// earlier connection and its unanswered request are dropped.
					if (heartBeatTask != null) {
						heartBeatTask.cancel(false);
					}
					heartBeatTimestampRequest = -1;
					heartBeatTask = scheduler.scheduleAtFixedRate(heartBeat, 10, 30, TimeUnit.SECONDS);
				} catch (RemoteException e) {
					// Clearing mService lets the next connection retry registration.
					mService = null;
				}
			}
		}
	};
    /**
     * The context which should be used to access the content resolver.
     */
    private Context mContext;
    /**
     * Used to listen for binder and callback messages
     */
    private final Messenger mMessenger;
	
    /**
     * A private constructor.
     * @param context The context containing the application package.
     */
    private IBeaconManagerImpl(Context context) {
    	// The application context is kept so the singleton holds no Activity.
    	mContext = context.getApplicationContext();
    	// The default Handler constructor uses the Looper of the calling thread, so the first
    	// getInstance call must come from a thread that has one.
    	mMessenger = new Messenger(new IncomingHandler(this));
    	Log.i("SDKFlow", "Client for scanner initialized");
    }
    
    /**
     * Access method to initialize the singleton.
     * @param context The context containing the application package.
     * @return The singlton client implementation.
     */
    public static IBeaconManagerImpl getInstance(Context context) {
    	// Created once; the context passed to later calls is ignored.
    	if (sInstance == null) {
    		sInstance = new IBeaconManagerImpl(context);
    	}
    	return sInstance;
    }
    
    /**
     * Is Bluetooth turned on?
     * 
     * @return true if available.
     * @throws BleNotAvailableException if not available Bluetooth LE.
     */
    @Override
    public boolean isBluetoothAvailable() throws BleNotAvailableException {
        // The Bluetooth LE APIs need API level 18 or higher.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
        if (!getContext().getPackageManager()
        		.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotAvailableException(
            		"Bluetooth LE not supported by this device");
        }

        BluetoothManager bluetoothManager = (BluetoothManager)getContext()
        		.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter.isEnabled();
    }
    
    @Override
    public synchronized void bind(Context context, boolean rebind) {
    	// Proceeds when the context is new or a rebind is forced; a context is added only once, so
    	// mClients holds no duplicates.
    	if (!mClients.contains(context) || rebind) {
        	Log.i("ClientScanner", "Client not bound. Or rebind = " + rebind + " binding to context: " + context);
        	if (!mClients.contains(context)) {
        		mClients.add(context);
        	}

    		// A non-empty result names the package hosting a running scanner, which may be another
    		// application; that scanner is shared rather than a second one started.
    		String serviceRunning = ServiceUtils.getMyServiceRunning(IBeaconService.class, getContext());
    		Log.i("ClientScanner", "Check scanner found in application " + 
    				ServiceUtils.getMyServiceRunning(IBeaconService.class, getContext()));
    		boolean myServiceIsRunning = serviceRunning != "";
			Log.i("ClientScanner", "The scanner found is in the following state: running " + myServiceIsRunning);
    		if (myServiceIsRunning) {
    			Log.i("ClientScanner", "Binding to the existing scanner");
        	    Intent explicitIntent = new Intent();		
	    		Log.i("ClientScanner", " Package name :" + ServiceUtils.getMyServiceRunning(IBeaconService.class, context));
	    		explicitIntent.setClassName(ServiceUtils.getMyServiceRunning(IBeaconService.class, context), "com.syvibex.service.IBeaconService");
	    		context.bindService(explicitIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    		}
    		else {
    			Log.i("ClientScanner", "Setup own scanner and bind to it.");
	    	    ComponentName serviceComponent = new ComponentName(context, IBeaconService.class);
	    	    PackageManager pm = context.getApplicationContext().getPackageManager();
	    	    // The service component is enabled before it is started, and DONT_KILL_APP keeps
	    	    // the process alive across the change.
	    	    pm.setComponentEnabledSetting(serviceComponent, 
	    	        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	    	    
	    	    // Starting before binding keeps the service alive after all clients unbind.
	    	    context.startService(new Intent(context, IBeaconService.class));
	    		context.bindService(new Intent(context, IBeaconService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    		}
    		
        }
        else {
        	Log.i("ClientScanner", "Client is already bound. No binding needed.");
        }
    }    
    
    
    @Override
    public void toForeground(Context context) {
    	Log.v("ClientScanner", "Client " + context.getPackageName() + " moved to " + "foreground.");
    	
    	if (this.mService != null) {
        	Message msg = Message.obtain(null, ServiceUtils.MSG_TO_FOREGROUND, constructClientCommonBundle(context));
        	msg.replyTo = mMessenger;
			try {
				this.mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				rebind(context);
			}
			catch(Exception e) {
				e.printStackTrace();
				rebind(context);
			}
    	} 
    }
    
    /**
     * Clearing mService and the client entry sends bind down the fresh path and lets
     * onServiceConnected register again.
     */
    private synchronized void rebind(Context context) {
		mService = null;
		mClients.remove(context);
		bind(context, false);
    }
    
    @Override
    public void toBackground(Context context) {
    	Log.v("ClientScanner", "Client " + context.getPackageName() + " moved to " + "background.");
    	
    	if (this.mService != null) {
        	Message msg = Message.obtain(null, ServiceUtils.MSG_TO_BACKGROUND, constructClientCommonBundle(context));
        	msg.replyTo = mMessenger;
			try {
				this.mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				rebind(context);
			}
			catch(Exception e) {
				e.printStackTrace();
				rebind(context);
			}
    	} 
    }
    
    
    @Override
    public synchronized void unBind(Context context) {
    	
    	if (mClients.contains(context)) {
    		Log.v("ClientScanner", "Unbinding client: " + context + ".");

        	if (this.mService != null) {
	        	// The service is told the client leaves before the connection is dropped; sending
	        	// after unbindService could fail.
	        	Message msg = Message.obtain(null, ServiceUtils.MSG_UNREGISTER_CLIENT, constructClientCommonBundleWithBackgroundParams());
	        	msg.replyTo = mMessenger;
				try {
					this.mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
        	}
    		context.unbindService(mServiceConnection);
    		mClients.remove(context);
    		// mService stays set while other contexts are still bound, since they share the
    		// connection.
    		if (mClients.size() == 0) {
    			mService = null;
    		}
    	}
    	else {
    		Log.v("ClientScanner", "Client not bound. Nothing to unbind.");
    	}
    }
    
    @Override
    public void startRangingBeaconsInRegion(Region region) {
    	if (region != null) {
    		// Mode 2 marks ranging. Regions are rows in the scanner's content provider, not
    		// messages to the service.
    		insert(2, region);
    	}
    }
    
    @Override
    public void stopRangingBeaconsInRegion(Region region) {
    	if (region != null) {
    		delete(region);
    	}
    }
    
    @Override
    public void startMonitoringBeaconsInRegion(Region region) {
    	if (region != null) {
    		// Mode 1 marks monitoring.
    		insert(1, region);
    	}
    }
    
    @Override
    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
    	// The value is kept even without a connection; it goes out with the registration message
    	// once connected.
    	mBackgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    	
    	if (mService != null) {
        	Message msg = Message.obtain(null, ServiceUtils.MSG_SET_BACKGROUND_BETWEEN_SCAN_PERIOD, constructClientCommonBundleWithBackgroundParams());
        	msg.replyTo = mMessenger;
			try {
				this.mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	} 
    	
    }
    
    @Override
    public void stopMonitoringBeaconsInRegion(Region region) {
    	if (region != null) {
    		delete(region);
    	}
    }
    
 
    @Override
	public void addRangeListener(Context context, RangeListener listener) {
    	// One range listener per context; a second add for the same context is ignored, not
    	// replaced.
    	if (listener != null 
    			&& context != null
    			&& !getRangeListeners().containsKey(context) ) {
    		getRangeListeners().put(context, listener);
    	}
	}
	
    @Override
	public void removeRangeListener(Context context) {
		getRangeListeners().remove(context);
	}

    @Override
	public void addMonitorListener(MonitorListener listener) {
    	// Duplicates are allowed: a listener added twice gets each event twice, and one remove
    	// drops one occurrence.
    	if (listener != null ) {
    		getMonitorListeners().add(listener);
    	}
	}
	
    @Override
	public void removeMonitorListener(MonitorListener listener) {
		getMonitorListeners().remove(listener);
	}
    
    @Override
    public List<Region> getMonitoredRegions() {
    	return getRegionsFromCursor(getRegions(1));
    }
    
    @Override
    public List<Region> getRangedRegions() {
    	return getRegionsFromCursor(getRegions(2));
    }
    /**
     * Constructs a common bundle with default parameters
     * from a client for a specific context.
     * @param context The context of the client.
     * @return The common bundle containing the application package name.
     */
    private Bundle constructClientCommonBundle(Context context) {
    	Bundle bundle = new Bundle();
    	// Carries the package of the stored application context, the same for every client.
    	bundle.putString("app_package_name_extra", getContext().getPackageName());
    	return bundle;
    	
    }
    /**
     * Constructs a common bundle with default parameters and the 
     * background period parameter set.
     * @return The common bundle with background period parameter set.
     */
    private Bundle constructClientCommonBundleWithBackgroundParams() {
    	Bundle bundle = new Bundle();
    	bundle.putString("app_package_name_extra", getContext().getPackageName());
    	bundle.putLong("extra_background_between_scan_period", mBackgroundBetweenScanPeriod);
    	return bundle;
    }
    
    
    /**
     * Incoming message handler.
     * Used to handle the callback of the scanner service.
     */
    static class IncomingHandler extends Handler {
	    private final WeakReference<IBeaconManagerImpl> mIBeaconManager; 

        public IncomingHandler(IBeaconManagerImpl iBeaconManager) {
        	mIBeaconManager = new WeakReference<IBeaconManagerImpl>(iBeaconManager);
        }
		@Override
		public void handleMessage(Message msg) {
			IBeaconManagerImpl iBeaconManagerClient = mIBeaconManager.get();

			try {
				Bundle b = msg.getData();
				// Region comes from another process's bundle, so its class loader must be set
				// before unparcelling.
				b.setClassLoader(Region.class.getClassLoader());
				
				// Read for every code; it is null when the extra is absent, for example with
				// message 8.
				Region region = b.getParcelable("extra_region");
				switch(msg.what) {
		        	case ServiceUtils.MSG_ON_RANGE_BEACONS : {
						b.setClassLoader(Beacon.class.getClassLoader());
		        		ArrayList<Beacon> beacons = b.getParcelableArrayList("extra_beacons");
		        		
		        		// Send event to each participant individually.
	        			HashMap<Context, RangeListener> listeners = iBeaconManagerClient.getRangeListeners();
		        		// Listeners are iterated directly, not copied; changing the collection
		        		// during delivery throws ConcurrentModificationException, caught below,
		        		// and the remaining listeners miss the event.
		        		for (Map.Entry<Context, RangeListener> entry : listeners.entrySet()) {
		        			RangeListener listener = entry.getValue();
		        			listener.onBeaconsRangedInRegion(beacons, region);
		        		}
		        		return;
		        	}
		        	case ServiceUtils.MSG_ON_ENTER : {
	        			// Send event to each participant individually.
		        		for (MonitorListener listener : iBeaconManagerClient.getMonitorListeners()) {
		        			listener.onEnterRegion(region);
		        		}
		        		return;
		        	
		        	}
		        	case ServiceUtils.MSG_ON_EXIT : {
	        			// Send event to each participant individually.
		        		for (MonitorListener listener : iBeaconManagerClient.getMonitorListeners()) {
		        			listener.onExitRegion(region);
		        		}
		        		return;
		        	}
		        	case ServiceUtils.MSG_ON_STATE_DETERMINED : {
	        			// Send event to each participant individually.
		        		for (MonitorListener listener : iBeaconManagerClient.getMonitorListeners()) {
		        			// State defaults to 1 when the extra is missing.
		        			listener.onDetermineStateForRegion(b.getInt("extra_region_state", 1), region);
		        		}
		        		return;
		        	}
		        	
		        	case ServiceUtils.MSG_HEART_BEAT_RESPONSE : {
						// Stored for the next heart beat run to compare with its request.
						long heartBeatTimestampResponse = msg.getData().getLong("extra_heart_beat_timestamp");
						Log.i("ClientScanner", "Heart beat response received. Heart beat timestamp " + heartBeatTimestampResponse);
						iBeaconManagerClient.setHeartBeatTimestampResponse(heartBeatTimestampResponse);
						break;
		        	}

				}
				// Cases 1 to 4 return first, so only message 8 and unknown codes reach here.
				super.handleMessage(msg);
			}
			catch(ConcurrentModificationException e) {
				Log.e("ClientScanner", "Concurrent modification exception", e);
			}
			
		}
	
	}
    
    // Getter and setters
    public HashMap<Context, RangeListener> getRangeListeners() {
		return mRangeListeners;
	}
	
	public List<MonitorListener> getMonitorListeners() {
		return mMonitorListeners;
	}

    public Context getContext() {
		return mContext;
	}
    
	public void setHeartBeatTimestampResponse(long heartBeatTimestamp) {
	    this.heartBeatTimestampResponse = heartBeatTimestamp;
	}
    
    // Content provider access:
	/**
	 * Gets the regions registered as a cursor using the content resolver.
	 * @param mode The mode of the regions to get. (ranging or monitoring)
	 * @return The cursor over the matching regions.
	 */
    private Cursor getRegions(int mode) {
        Uri BASE_CONTENT_URI = Uri.parse("content://" + ServiceUtils.getScannerPackageName(IBeaconService.class, getContext()).concat(".provider"));
    	Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("regions").build();
    	
        // Rows are filtered to this application's package and the given mode, 1 for monitoring and
        // 2 for ranging.
        String[] selectionArgs = {getContext().getPackageName(), String.valueOf(mode)};
        Cursor cursor = getContext().getContentResolver().query(CONTENT_URI, null, IBeaconContract.Regions.COLUMN_PACKAGE_NAME + " = ? AND " + IBeaconContract.Regions.COLUMN_MODE + " = ?", selectionArgs, null);
        return cursor;
    }
    
	/**
	 * Inserts the region as a row in the region database using the content resolver.
	 * @param mode The mode of the region to add. (ranging or monitoring)
	 * @param region The region which is inserted.
	 */
    private void insert(int mode, Region region) {
        Uri BASE_CONTENT_URI = Uri.parse("content://" + ServiceUtils.getScannerPackageName(IBeaconService.class, getContext()).concat(".provider"));
    	Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("regions").build();
    	
           
        ContentValues contentValues = IBeaconContract.Regions.toContentValues(getContext().getPackageName(), mode, region);
       	getContext().getContentResolver().insert(CONTENT_URI, contentValues);
    }
    
	/**
	 * Deletes the region with the given unique identifier for this application package.
	 * @param region The region to delete from database.
	 */
    private void delete(Region region) {
        Uri BASE_CONTENT_URI = Uri.parse("content://" + ServiceUtils.getScannerPackageName(IBeaconService.class, getContext()).concat(".provider"));
    	Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("regions").build();
    	
           
        // The match is by package and unique id only, not mode, so stopping either ranging or
        // monitoring removes every row of this region for the application.
        String[] selectionArgs = {getContext().getPackageName(), region.getUniqueId()};
       	getContext().getContentResolver().delete(CONTENT_URI, IBeaconContract.Regions.COLUMN_PACKAGE_NAME + " = ? AND " + IBeaconContract.Regions.COLUMN_UNIQUE_ID + " = ?", selectionArgs);
    }
    
	/**
	 * Creates a list of regions by the cursor as the backing data source.
	 * @param cursor The cursor data source.
	 * @return The list of regions.
	 */
    private ArrayList<Region> getRegionsFromCursor(Cursor cursor) {
        ArrayList<Region> regions = new ArrayList<Region>();
        // A null or empty cursor gives an empty list; any non-null cursor is closed before
        // returning.
        if (cursor != null) {
	        if (!cursor.moveToFirst()) {
	            cursor.close();
	        }
	        else {
		        do {
		        	regions.add(IBeaconContract.Regions.from(cursor));
		        } while (cursor.moveToNext());
		        cursor.close();
	        }
        }
        
        
        return regions;
    }
}
