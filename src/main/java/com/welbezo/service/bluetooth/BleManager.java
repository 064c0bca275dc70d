/*
 * Runs commands against BLE beacons over GATT, one connection at a time: reading device info,
 * buzzing, buzzing with a custom pattern, and writing a configuration. Public methods put a
 * command into mBeaconsHash, keyed by Bluetooth address, and then call executeCommand. When no
 * connection is in progress, executeCommand picks one entry and connects. mGattCallback then
 * discovers services and reads or writes characteristics according to mCurrentCommand. A
 * disconnect, or the 10-second timeout started on connect, removes the entry and starts the next
 * command. Read-info results fill the IBeaconInfo, clear its sync flag in a Realm store, notify
 * the BleListener and post system info over REST. The current beacon, command, GATT handle and
 * read list are plain fields, touched from callers, GATT callbacks and the scheduler thread; only
 * executeCommand takes a lock.
 */
package com.welbezo.service.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.welbezo.db.model.RBeacon;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.rest.AccountApiManager;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.rest.model.response.SysInfoResponse;
import com.welbezo.service.SyviBex;
import com.welbezo.service.account.BeaconConfigurator;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.beacon.IBeaconInfo;
import com.welbezo.utilities.Triplet;
import com.welbezo.utilities.Utilities;
import com.syvibex.IBeacon;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class manages BLE actions.
 */
public class BleManager {

    /**
     * Gate for the queue. executeCommand sets it to true when it starts a connection, and
     * disconnectDevice or the timeout runnable set it back to false. While it is true,
     * executeCommand starts nothing.
     */
    private Boolean mConnectionInProgress = false;
    private static final String TAG = "BleManager";
    private SyviBex mSyviBex;
    private static BleManager sInstance;
    /**
     * Seconds before disableScanningAfterDelay forces a disconnect. The count starts when
     * STATE_CONNECTED arrives, not when connectGatt is called.
     */
    private static int CONNECTION_TIMEOUT = 10;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set from the callback on every STATE_CONNECTED, replacing the previous handle. The read and
     * write helpers, the buzz runnable and the timeout all act on whatever handle is stored here
     * when they run.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * mCurrentBeaconInfo and mCurrentCommand describe the connection being driven. They are set by
     * executeCommand, buzzBeacon or syncBeacon, and the GATT callbacks read them to decide what to
     * do.
     */
    private IBeaconInfo mCurrentBeaconInfo;
    private String mCurrentCommand;
    /**
     * True while one characteristic read is outstanding. readCharacteristic sets it,
     * onCharacteristicRead clears it, and the failure and timeout paths reset it.
     */
    private boolean mReadingCharacteristic = false;
    /**
     * A single worker thread, so the connection timeout and the repeated buzz runnable never run
     * at the same time as each other.
     */
    ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor();
    /**
     * mScheduledFuture is the pending connection timeout, cancelled by disconnectDevice;
     * mScheduledFutureBuzz is the next run of the buzz runnable.
     */
    ScheduledFuture<?> mScheduledFuture;
    ScheduledFuture<?> mScheduledFutureBuzz;
    private BleListener mBleListener;
    private Context mContext;
    private BeaconConfigurator mBeaconConfigurator;

    /**
     * Addresses whose system-info post came back with one specific error message.
     * readCharacteristicsForDevice skips queuing reads for them, and nothing in this class removes
     * an entry.
     */
    private HashMap<String, AbstractMap.SimpleEntry<IBeacon, IBeaconInfo>> mBeaconsBlacklistHash = new HashMap<>();
    /**
     * FIFO of characteristics still to read on the current connection. Index 0 is the one whose
     * read is in flight.
     */
    private ArrayList<BluetoothGattCharacteristic> mCharacteristicsList = new ArrayList<>();
    /**
     * Command queue holding at most one command per address, so a later put replaces a pending
     * command for the same beacon. Iteration follows HashMap order, so commands for different
     * beacons don't run in the order they were added.
     */
    private HashMap<String, Triplet<IBeaconInfo, String, Object>> mBeaconsHash = new HashMap<>();
    /**
     * Every Triplet and every mCurrentCommand assignment in this class uses these constants. That
     * is why the == comparisons here match the same cases as equals.
     */
    private static final String COMMAND_READ_INFO = "read device info";
    private static final String COMMAND_BUZZ = "buzz";
    private static final String COMMAND_CONFIG_BEACON = "config";
    private static final String COMMAND_CUSTOM_BUZZ = "custom_buzz";
    private boolean mBluetoothRestarting = false;
    /**
     * Counts writes made by discoverBuzzCharacteristic; at 3 the runnable stops rescheduling
     * itself.
     */
    private int noOfBuzzes = 0;

    private WelbeZoApiManager mWelbeZoApiManager;
    private AccountApiManager mAccountApiManager;

    //Onyx Beacon specifications
    //Services
    private static final UUID ONYX_BEACON_SERVICE = UUID.fromString("2aaceb00-c5a5-44fd-0000-3fd42d703a4f");
    /**
     * Holds both buzzer characteristics, looked up for COMMAND_BUZZ and COMMAND_CUSTOM_BUZZ.
     */
    private static final UUID ONYX_TEMP_BUZZ_SERVICE = UUID.fromString("2aaceb00-c5a5-44fd-2000-3fd42d703a4f");
    private static final UUID ONYX_CONNECTION_CONTROL_SERVICE = UUID.fromString("2aaceb00-c5a5-44fd-3000-3fd42d703a4f");
    /**
     * Looked up only after the connection-control write succeeds; its init characteristic then
     * receives the configuration bytes.
     */
    private static final UUID WELBEZO_CONF_SERV_UUID = UUID.fromString("2AACEB00-C5A5-44FD-0001-3FD42D703A4F");

    //Characteristics
    private static final UUID UUID_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-0100-3fd42d703a4f");
    /**
     * Target of the config write: the first 16 characters of the command's config string.
     */
    private static final UUID WELBEZO_CONF_INIT_UUID = UUID.fromString("2AACEB00-C5A5-44FD-0101-3FD42D703A4F");
    private static final UUID WELBEZO_CONF_TRSF_UUID = UUID.fromString("2AACEB00-C5A5-44FD-0201-3FD42D703A4F");
    private static final UUID MAJOR_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-0200-3fd42d703a4f");
    private static final UUID MINOR_CHARACTERISITC = UUID.fromString("2aaceb00-c5a5-44fd-0300-3fd42d703a4f");
    private static final UUID BATTERY_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-0400-3fd42d703a4f");
    private static final UUID SYSID_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-0500-3fd42d703a4f");
    private static final UUID FIRMWARE_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-0600-3fd42d703a4f");
    private static final UUID HARDWARE_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-0700-3fd42d703a4f");
    private static final UUID POWER_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-0900-3fd42d703a4f");
    private static final UUID FREQUENCY_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-0a00-3fd42d703a4f");
    private static final UUID TEMPERATURE_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-2001-3fd42d703a4f");
    private static final UUID BUZZER_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-2002-3fd42d703a4f");
    private static final UUID BUZZER_EXT_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-2003-3fd42d703a4f");
    /**
     * Same UUID value as BUZZER_EXT_CHARACTERISTIC. onCharacteristicWrite compares by UUID string,
     * so a write to either one takes the connection-control branch.
     */
    private static final UUID CONNECTION_CONTROL_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-2003-3fd42d703a4f");

    private BluetoothStateReceiver mBluetoothReceiver;
    /**
     * Rebuilt on every executeCommand call and used only inside that call.
     */
    private Iterator<Map.Entry<String, Triplet<IBeaconInfo, String, Object>>> beaconsIterator;
    private byte[] mBuzz;

    private BleManager(SyviBex syviBex, WelbeZoApiManager welbeZoApiManager){
        mSyviBex = syviBex;
        mBluetoothReceiver = new BluetoothStateReceiver(mSyviBex);
        mContext = mSyviBex.getApplicationContext();

        // Without the BLE feature, mBluetoothManager and mBluetoothAdapter stay null.
        // connectToDevice and isBluetoothTurnedOn dereference the adapter, so they must only be
        // used on hardware that reports FEATURE_BLUETOOTH_LE.
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        Log.i("SDKFlow", "BleManager initialized");

        mWelbeZoApiManager = welbeZoApiManager;
        // The account API is taken from the WelbeZoApiManager, and sendSysInfo later sends its
        // request through that same manager.
        mAccountApiManager = mWelbeZoApiManager.getAccountApiManager();

    }

    /**
     * Lazy singleton with no locking. Arguments passed after the first call are ignored, and the
     * first instance is returned unchanged.
     */
    public static BleManager getInstance(SyviBex syviBex, WelbeZoApiManager welbeZoApiManager){
        if(sInstance == null){
            sInstance = new BleManager(syviBex, welbeZoApiManager);
        }

        return sInstance;
    }

    /** Add listeners */
    public void addBluetoothStackStateListener(BleStackHealthListener listener){
        mBluetoothReceiver.addBluetoothStateListener(listener);
    }

   /** This method will execute a task to read all characteristics for the beacon.
    * This is not a blocking service.
    * @param beaconInfo
    */
    public void readCharacteristicsForDevice(IBeaconInfo beaconInfo){
        Log.d("SyncDet", "No of bluetooth commands are "+mBeaconsHash.size());
        // A null beacon queues nothing and skips executeCommand.
        if (beaconInfo.getBeacon() != null) {
            Log.v("BluetoothConn", "Read info of the beacon " + beaconInfo.getBeacon().getMajor() + " / " + beaconInfo.getBeacon().getMinor());

            // A blacklisted address is not queued, but executeCommand still runs so that other
            // pending commands can proceed.
            if(!mBeaconsBlacklistHash.containsKey(beaconInfo.getBeacon().getBluetoothAddress())){
                if(mBeaconsHash.containsKey(beaconInfo.getBeacon().getBluetoothAddress())){
                    Triplet<IBeaconInfo, String, Object> bleEntry = mBeaconsHash.get(beaconInfo.getBeacon().getBluetoothAddress());

                    // A pending command of another kind is replaced and dropped. For example, a
                    // queued buzz for address A is overwritten by this read. A pending read is
                    // left as is, keeping its original IBeaconInfo.
                    if(bleEntry.getB() != COMMAND_READ_INFO){
                        mBeaconsHash.put(beaconInfo.getBeacon().getBluetoothAddress(), new Triplet<IBeaconInfo, String, Object>(beaconInfo,COMMAND_READ_INFO, null));
                    }
                }else{
                    mBeaconsHash.put(beaconInfo.getBeacon().getBluetoothAddress(), new Triplet<IBeaconInfo, String, Object>(beaconInfo,COMMAND_READ_INFO, null));
                }
            }

            // Returns at once if a connection is already in progress; the new entry waits for the
            // next disconnect or timeout.
            executeCommand();
        }
    }

    /** This method will execute a task to make a beacon buzz.
     * This is not a blocking service, but it will add to queue of commands.
     * @param beaconInfo
     */
    public void makeBeaconBuzz(IBeaconInfo beaconInfo){
        if (beaconInfo.getBeacon() != null) {
            Log.v("BluetoothConn", "Add in queue - command beacon buzz. For beacon " + beaconInfo.getBeacon().getMajor() + "/" + beaconInfo.getBeacon().getMinor());
            // Overwrites any pending command for this address, including a pending read.
            mBeaconsHash.put(beaconInfo.getBeacon().getBluetoothAddress(), new Triplet<IBeaconInfo, String, Object>(beaconInfo, COMMAND_BUZZ, null));
            executeCommand();
        }
    }

    public void makeBeaconBuzz(IBeaconInfo beaconInfo, byte[] buzzPattern) {
        // Unlike the other enqueue methods, this one has no null check on getBeacon. The pattern
        // array is held by reference in the Triplet until onServicesDiscovered writes it, so later
        // changes the caller makes to it are what gets sent.
        Log.v("BluetoothConn", "Add in queue - command beacon buzz with pattern. For beacon " + beaconInfo.getBeacon().getMajor() + "/" + beaconInfo.getBeacon().getMinor());
        mBeaconsHash.put(beaconInfo.getBeacon().getBluetoothAddress(), new Triplet<IBeaconInfo, String, Object>(beaconInfo, COMMAND_CUSTOM_BUZZ, buzzPattern));
        executeCommand();
    }

    /**
     * Adds a configuration command for the beacon to the queue of commands
     * @param beaconInfo
     */
    public void configBeacon(IBeaconInfo beaconInfo, String configString) {
        if (beaconInfo.getBeacon() != null) {
            // The configString is read back in onCharacteristicWrite, where its first 16
            // characters are sent. It must therefore hold at least 16 characters, or substring
            // throws there.
            mBeaconsHash.put(beaconInfo.getBeacon().getBluetoothAddress(), new Triplet<IBeaconInfo, String, Object>(beaconInfo, COMMAND_CONFIG_BEACON, configString));
            executeCommand();
        }
    }

    /**
     * This is the method that will execute each of the commands in the commands list
     */
    private void executeCommand(){
        //Get the next command on the queue
        synchronized (this) {
            Log.v("BluetoothConn", "Execute command. Work in progress " + mConnectionInProgress + " no of commands in queue " + mBeaconsHash.size());
            // Only one GATT connection is driven at a time. A command added while one is running
            // waits in the map until a disconnect or the timeout calls executeCommand again. A fresh
            // iterator each time, so commands put after the last call are seen.
            beaconsIterator = mBeaconsHash.entrySet().iterator();
            // The entry picked is whichever the HashMap yields first, not necessarily the oldest
            // one.
            if (!mConnectionInProgress && beaconsIterator.hasNext()) {
                Map.Entry<String, Triplet<IBeaconInfo, String,Object>> entry = beaconsIterator.next();
                //Start scanning command
                mConnectionInProgress = true;

                // The entry stays in mBeaconsHash while the command runs, because the GATT
                // callbacks look up its payload by device address. It is removed on a successful
                // read, by the timeout, or when the connection ends.
                mCurrentBeaconInfo = entry.getValue().getA();
                // Only the beacon and command are copied. Payloads (pattern or config string) are
                // fetched from the map again by device address inside the callbacks.
                mCurrentCommand = entry.getValue().getB();

                Log.d("Sync apply", "Conn in prog" + mConnectionInProgress + " / "+  mCurrentBeaconInfo + " / " + mCurrentCommand);

                // connectGatt is asynchronous. The lock is released right after, and the outcome
                // arrives later through mGattCallback.
                connectToDevice(mCurrentBeaconInfo.getBeacon());
                Log.v(TAG, "CHR beacon minor " + mCurrentBeaconInfo.getBeacon().getMinor() + " mScanning " + mConnectionInProgress);
            }
          }
    }

    /** This method will execute a task to make a beacon buzz.
     * @param beaconInfo
     */
    public void buzzBeacon(IBeaconInfo beaconInfo){
        // Bypasses the queue and mConnectionInProgress. If a queued connection is live, its later
        // callbacks act on this command and beacon instead. With no map entry, there is also no
        // payload for the callbacks to look up.
        mCurrentCommand = COMMAND_BUZZ;
        mCurrentBeaconInfo = beaconInfo;
        connectToDevice(mCurrentBeaconInfo.getBeacon());
    }

    /**This method will execute a task to sync a beacon.
     * @param beaconInfo
     */
    public void syncBeacon(IBeaconInfo beaconInfo){
        //Connect to beacon
        //Start command
        mCurrentCommand = COMMAND_READ_INFO;
        // Same direct path as buzzBeacon, but for a device-info read. On success,
        // finishReadingCharacteristicsForDeviceSuccess still tries to remove a map entry for this
        // address.
        mCurrentBeaconInfo = beaconInfo;
        connectToDevice(mCurrentBeaconInfo.getBeacon());

    }

    public void setBeaconConfigurator(BeaconConfigurator beaconConfigurator) {
        mBeaconConfigurator = beaconConfigurator;
    }

    /**
     * This method will start reading from characteristics from the beacon.
     */
    private void readCharacteristic(){

        // Reads are chained one at a time, because Android's BluetoothGatt accepts only one
        // outstanding operation. onCharacteristicRead removes the head and calls this again for
        // the next one.
        Log.v("BluetoothConn", "Read characteristic. Read of characteristic in progress " + mReadingCharacteristic);
        //If the read is not in progress and if there are characteristics to read on the list
        if(!mReadingCharacteristic && mCharacteristicsList.size() > 0){
            // An empty list or a read already in flight makes this a no-op.
            if(mBluetoothGatt != null) {
                mBluetoothGatt.readCharacteristic(mCharacteristicsList.get(0));
                mReadingCharacteristic = true;
            }else{
                // With no GATT handle, nothing is read and the list is kept; nothing retries until
                // another call arrives.
                mReadingCharacteristic = false;
            }
        }
    }

    /**This method will write on the buzzer characteristic.
     * @param buzzerCharacteristic
     */
    private void writeOnBuzzerCharacteristic(BluetoothGattCharacteristic buzzerCharacteristic){

        Log.v("BluetoothConn", "Write value on normal buzzer characteristic " + buzzerCharacteristic.getUuid().toString());

        // The plain buzz is triggered by writing the single byte 1.
        byte[] buzzerFlagArray = {1};
        buzzerCharacteristic.setValue(buzzerFlagArray);

        // Completion arrives in onCharacteristicWrite, which disconnects when the buzzer UUID
        // matches.
        mBluetoothGatt.writeCharacteristic(buzzerCharacteristic);

    }

    private void writeOnBuzzerCharacteristic(BluetoothGattCharacteristic buzzerCharacteristic, byte[] buzz) {
        // buzz.toString() logs the array's identity, not its bytes.
        Log.v("BluetoothConn", "Write value on custom buzzer characteristic " + buzzerCharacteristic.getUuid().toString() + " with value " + buzz.toString());
        buzzerCharacteristic.setValue(buzz);
        mBluetoothGatt.writeCharacteristic(buzzerCharacteristic);
    }

    private void writeConnectionControlCharacteristic(BluetoothGattCharacteristic connectionControlChar){
        Log.v("BluetoothConn", "Write value on connection control char " + connectionControlChar );

        // Writes the single byte 1. On success, onCharacteristicWrite continues with the config
        // write when the command is COMMAND_CONFIG_BEACON.
        byte[] connFlagArray = {1};
        connectionControlChar.setValue(connFlagArray);

        mBluetoothGatt.writeCharacteristic(connectionControlChar);
    }

    private void writeInitConfigCharacteristic(BluetoothGattCharacteristic initConfigChar, byte[] configStr) {
        Log.v("BluetoothConn", "Write value on connection control char " + initConfigChar );

        // configStr is expected to be the already-truncated 16-character payload built in
        // onCharacteristicWrite.
        initConfigChar.setValue(configStr);

        mBluetoothGatt.writeCharacteristic(initConfigChar);
    }

    /**
     * Looks up the buzzer characteristic on the GATT table, writes on it and reschedules itself, up to 3 times
     */
    private Runnable discoverBuzzCharacteristic(){
        return new Runnable() {
            @Override
            public void run() {

                // Starting from 0, runs with counts 0, 1 and 2 each write and reschedule 6 seconds
                // later. The run that sees 3 writes nothing and stops, giving three writes spaced
                // 6 seconds apart.
                if(noOfBuzzes < 3){
                    Log.v("BluetoothConn", "Discover buzz characteristic");
                    // mBluetoothGatt must be set before this runs; a missing service or
                    // characteristic only skips that write, and the count still goes up.
                    BluetoothGattService service = mBluetoothGatt.getService(ONYX_TEMP_BUZZ_SERVICE);
                    if (service != null) {
                        BluetoothGattCharacteristic buzzChar = service.getCharacteristic(BUZZER_CHARACTERISTIC);
                        if (buzzChar != null) {
                            writeOnBuzzerCharacteristic(buzzChar);
                        }
                    }

                    noOfBuzzes++;
                    mScheduledFutureBuzz = mWorker.schedule(discoverBuzzCharacteristic(), 6, TimeUnit.SECONDS);
                }else{
                    // At this point mScheduledFutureBuzz refers to this same run, so the cancel
                    // just ends the chain; no further run was scheduled.
                    mScheduledFutureBuzz.cancel(true);
                }

            }
        };
    }

    /**
     * This will start connecting to the device over GATT
     * @param beacon
     */
    private void connectToDevice(IBeacon beacon){
        Log.v("BluetoothConn", "Connect to device " + beacon.getMajor() + "/" + beacon.getMinor());

        // getRemoteDevice rejects an address that isn't a valid Bluetooth address with
        // IllegalArgumentException.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(beacon.getBluetoothAddress());
        // autoConnect is false, so Android makes a direct connection attempt. The returned handle
        // is not stored here; mBluetoothGatt is filled in from the STATE_CONNECTED callback.
        device.connectGatt(mContext, false, mGattCallback);

    }

    /**This method will be called to notify that the reading operation has been successfull on all characteristics
     * both forces the mReadingCharacteristic to false and disconnects from device.
     * It will remove the beacon from the command list and will call the mBleListener onCharacteristisReadFinished method
     * @param beaconInfo
     */
    private void finishReadingCharacteristicsForDeviceSuccess(IBeaconInfo beaconInfo) {
        // The whole body is wrapped, so Realm, listener or REST setup errors are logged and not
        // thrown back into the GATT callback.
        try {
            mReadingCharacteristic = false;
            // Clears mConnectionInProgress and cancels the timeout first. The next command starts
            // only when the STATE_DISCONNECTED callback calls executeCommand.
            disconnectDevice();
            // Only a device-info read persists results. For a buzz or config command, only the map
            // entry is removed.
            if(mCurrentCommand == COMMAND_READ_INFO) {
                // A Realm is opened and closed per call. deleteRealmIfMigrationNeeded means a
                // schema change wipes the stored library instead of migrating it.
                RealmConfiguration realmConfiguration = new RealmConfiguration.Builder(mContext)
                        .name("library.realm")
                        .setModules(new RLibraryModule())
                        .deleteRealmIfMigrationNeeded()
                        .build();

                Realm realm = Realm.getInstance(realmConfiguration);
                // findFirst returns null when no RBeacon has this id.
                RBeacon rBeacon = realm.where(RBeacon.class).equalTo("id", beaconInfo.getId()).findFirst();
                realm.beginTransaction();
                try {
                  // A null rBeacon throws here. The inner catch logs it, so the open transaction
                  // is still committed and closed below.
                  rBeacon.setSyncRequired(false);
                } catch (Exception e) {
                    Log.e("Exception", e.getMessage(), e);
                }

                realm.commitTransaction();
                realm.close();
                // Clears the in-memory copy too, so the IBeaconInfo and the stored RBeacon agree.
                beaconInfo.setIsSyncRequired(false);
                if(mBeaconConfigurator != null) {
                    mBeaconConfigurator.removeCommand(beaconInfo, BeaconConfigurator.SYNC_COMMAND);
                }
                if(mBleListener != null) {
                    mBleListener.onCharacteristicsReadFinished(beaconInfo);
                }
                // Posts asynchronously; its reply may add this address to the blacklist for future
                // read requests.
                sendSysInfo(beaconInfo);

            }
            //Remove from list once read
            mBeaconsHash.remove(mBluetoothGatt.getDevice().getAddress());

        }catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }

    }

    /**This method will be called to notify that the reading operation has been unsuccessfull on all characteristics
     * bolth forces the mReadingCharacteristic to false and disconnects from device.
     * @param bluetoothAddress
     */
    private void finishReadingCharacteristicsForDeviceFailed(String bluetoothAddress){
        Log.e("BluetoothConn", "Failed to read characteristics from device with bluetooth address " + bluetoothAddress);
        // The address is used only for logging. The map entry stays until the STATE_DISCONNECTED
        // callback removes it, and mCharacteristicsList is not cleared here.
        mReadingCharacteristic = false;
        disconnectDevice();

    }

    /** Disconnecting from beacon resets mConnectionInProgress to false and cancels the pending timeout
     * 
     */
    private void disconnectDevice(){
        // Cleared before the link actually drops, so an enqueue arriving before the disconnect
        // callback can start another connection at once.
        mConnectionInProgress = false;
        if (mBluetoothGatt != null) {
            // disconnect is asynchronous; gatt.close happens later in the STATE_DISCONNECTED
            // branch.
            mBluetoothGatt.disconnect();
        }

        // Cancels the pending timeout so it can't fire on a later connection.
        if(mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
        }
    }

    /** When you connect to a beacon, this task is scheduled to run after CONNECTION_TIMEOUT seconds:
     * 1.update mConnectionInProgress and mReadingCharacteristic to false
     * 2.disconnect from beacon (if still connected)
     * 3.remove the beacon from the command queue
     * 4.execute the next command in queue
     */
    private void disableScanningAfterDelay(){
        Runnable disableScanning = new Runnable() {

            @Override
            public void run() {

                Log.v("BluetoothConn", "Disable command execution. Stop connection and execute next command");

                // Runs on the mWorker thread, 10 seconds after STATE_CONNECTED, unless
                // disconnectDevice cancelled it first.
                mConnectionInProgress = false;
                mReadingCharacteristic = false;
                // Dropping unread characteristics keeps them out of the next connection's read
                // chain.
                mCharacteristicsList.clear();
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                }
                //Remove from list once read
                mBeaconsHash.remove(mBluetoothGatt.getDevice().getAddress());
                //Execute next command in queue
                executeCommand();
            }
        };

        // Each connect schedules a fresh timeout and overwrites mScheduledFuture. For example,
        // connected at t, the forced disconnect runs at t + 10 s.
        mScheduledFuture = mWorker.schedule(disableScanning, CONNECTION_TIMEOUT, TimeUnit.SECONDS);
    }

    /** This callback will be called from GATT events.*/
    @SuppressLint("NewApi")
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        /**
         * Is called after connection has been set up.
         * Now has the necessary information to process a command
         * @param gatt
         * @param status Status Indicates the success of the connection GATT_SUCCESS if the operation succeedes
         * @param newState Indicates the new connection state.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Callbacks arrive on a Bluetooth binder thread, not the caller's thread and not
            // mWorker.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.v("BluetoothConn", "Connected to device with bluetooth address " + gatt.getDevice().getAddress());

                // Scheduled before mBluetoothGatt is set. The runnable reads the field only when
                // it fires, so it sees this connection's handle.
                disableScanningAfterDelay();
                mBluetoothGatt = gatt;

                String deviceName = gatt.getDevice().getName();
                // Only devices whose name is exactly "WelbeZo" get service discovery. Any other
                // device stays connected until the timeout disconnects it.
                if (deviceName != null && deviceName.equals("WelbeZo")) {
                    // Results arrive in onServicesDiscovered, which dispatches on mCurrentCommand.
                    gatt.discoverServices();
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.v("BluetoothConn", "Disconnected from device with bluetooth address " + gatt.getDevice().getAddress());
                // A disconnect ends the device's command and moves the queue on, whatever ended the
                // connection.
                mBeaconsHash.remove(gatt.getDevice().getAddress());
                // Besides clearing the flag, this cancels the timeout so it can't remove another
                // beacon's entry later.
                disconnectDevice();
                // Releases this client. mBluetoothGatt still refers to the closed handle until the
                // next STATE_CONNECTED replaces it.
                gatt.close();
                // Starts whatever remains in the queue; an empty map leaves the manager idle.
                executeCommand();
            }else if(newState == BluetoothProfile.STATE_CONNECTING){
                Log.v("BluetoothConn", "Connecting to device with bluetooth address " + gatt.getDevice().getAddress());
            }else if(newState == BluetoothProfile.STATE_DISCONNECTING){
                Log.v("BluetoothConn", "Disconnecting to device with bluetooth address " + gatt.getDevice().getAddress());
            }
        }

        /**
         * Is called when services are discovered after connecting to device
         * @param gatt GATT events.
         * @param status status Status Indicates the success of the connection GATT_SUCCESS if the operation succeedes
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Any non-success status ends the command through the failure path.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.v("BluetoothConn", "Services discovered. Current command is " + mCurrentCommand);

                if(mCurrentCommand.equals(COMMAND_READ_INFO)) {//Add all characteristics to read me in list to be read next
                    // Characteristics are queued in a fixed order: battery, frequency, power,
                    // hardware, firmware, system id. Any that are missing are skipped.
                    BluetoothGattService service = gatt.getService(ONYX_BEACON_SERVICE);

                    if (service != null) {
                        Log.v("BluetoothConn", "Found Onyx Main Service. No of characteristics is " + service.getCharacteristics().size());
                        // Success is reported only when the system-id read completes. If that
                        // characteristic is missing, the run ends through the timeout without
                        // marking the beacon synced.
                        if (service.getCharacteristics().size() != 0) {

                            BluetoothGattCharacteristic batteryCharacteristic = service.getCharacteristic(BATTERY_CHARACTERISTIC);
                            BluetoothGattCharacteristic frequencyCharacteristic = service.getCharacteristic(FREQUENCY_CHARACTERISTIC);
                            BluetoothGattCharacteristic powerCharacteristic = service.getCharacteristic(POWER_CHARACTERISTIC);
                            BluetoothGattCharacteristic hardwareCharacteristic = service.getCharacteristic(HARDWARE_CHARACTERISTIC);
                            BluetoothGattCharacteristic firmwareCharacteristic = service.getCharacteristic(FIRMWARE_CHARACTERISTIC);
                            BluetoothGattCharacteristic sysidCharacteristic = service.getCharacteristic(SYSID_CHARACTERISTIC);
                            if (batteryCharacteristic != null) {
                                mCharacteristicsList.add(batteryCharacteristic);
                            }
                            if (frequencyCharacteristic != null) {
                                mCharacteristicsList.add(frequencyCharacteristic);
                            }
                            if (powerCharacteristic != null) {
                                mCharacteristicsList.add(powerCharacteristic);
                            }
                            if (hardwareCharacteristic != null) {
                                mCharacteristicsList.add(hardwareCharacteristic);
                            }
                            if (firmwareCharacteristic != null) {
                                mCharacteristicsList.add(firmwareCharacteristic);
                            }
                            if (sysidCharacteristic != null) {
                                mCharacteristicsList.add(sysidCharacteristic);
                            }

                            // Issues only the first read; each completion in onCharacteristicRead
                            // triggers the next.
                            readCharacteristic();
                        } else {
                            Log.e("BluetoothConn", "No characteristics found in Onyx Main Service.");
                            finishReadingCharacteristicsForDeviceFailed(gatt.getDevice().getAddress());
                        }
                    } else {
                        Log.e("BluetoothConn", "Onyx Main Service not found");
                        finishReadingCharacteristicsForDeviceFailed(gatt.getDevice().getAddress());
                    }
                }else if(mCurrentCommand.equals(COMMAND_BUZZ)){
                    BluetoothGattService service = gatt.getService(ONYX_TEMP_BUZZ_SERVICE);
                    if (service != null) {
                        Log.v("BluetoothConn", "Temperature and buzz service found. No of characters is " + service.getCharacteristics().size());

                        BluetoothGattCharacteristic buzzerCharacteristic = service.getCharacteristic(BUZZER_CHARACTERISTIC);

                        if(buzzerCharacteristic != null){
                            // The disconnect happens in onCharacteristicWrite once the write is
                            // acknowledged.
                            writeOnBuzzerCharacteristic(buzzerCharacteristic);
                        }else{
                            Log.e("BluetoothConn", "Buzzer characteristic not found");
                            finishReadingCharacteristicsForDeviceFailed(gatt.getDevice().getAddress());
                            gatt.disconnect();
                        }
                    }else{
                        Log.e("BluetoothConn", "Temperature and buzzer characteristic service not found");
                        finishReadingCharacteristicsForDeviceFailed(gatt.getDevice().getAddress());
                    }
                } else if (mCurrentCommand.equals(COMMAND_CUSTOM_BUZZ)) {
                    BluetoothGattService service = gatt.getService(ONYX_TEMP_BUZZ_SERVICE);
                    if (service != null) {
                        Log.v("BluetoothConn", "Temperature and buzz service found. No of characters is " + service.getCharacteristics().size());
                        // The pattern comes from the queue entry for this address, which
                        // executeCommand leaves in the map. A custom buzz therefore has to come
                        // through makeBeaconBuzz with a pattern.
                        byte[] buzzPattern = (byte[]) mBeaconsHash.get(gatt.getDevice().getAddress()).getC();
                        BluetoothGattCharacteristic buzzerExtCharacteristic = service.getCharacteristic(BUZZER_EXT_CHARACTERISTIC);
                        if(buzzerExtCharacteristic != null) {
                            // Its acknowledgement matches the connection-control UUID in
                            // onCharacteristicWrite, and since the command is not config, that
                            // branch takes its failure path and disconnects.
                            writeOnBuzzerCharacteristic(buzzerExtCharacteristic, buzzPattern);
                        }else{
                            Log.e("BluetoothConn", "Buzzer extended characteristic not found");
                            finishReadingCharacteristicsForDeviceFailed(gatt.getDevice().getAddress());
                            gatt.disconnect();
                        }
                    }else{
                        Log.e("BluetoothConn", "Onyx buzz and temperature service not found");
                        finishReadingCharacteristicsForDeviceFailed(gatt.getDevice().getAddress());
                    }
                } else if(mCurrentCommand.equals(COMMAND_CONFIG_BEACON)) {
                    BluetoothGattService service = gatt.getService(ONYX_CONNECTION_CONTROL_SERVICE);
                    if(service != null) {
                        Log.v("BluetoothConn","Connection control service found");
                        BluetoothGattCharacteristic connectionControlChar = service.getCharacteristic(CONNECTION_CONTROL_CHARACTERISTIC);
                        // The result is written without a null check; success leads to the config
                        // write in onCharacteristicWrite.
                        writeConnectionControlCharacteristic(connectionControlChar);
                    }else{
                        Log.e("BluetoothConn","Keep alive characteristic not found");
                        finishReadingCharacteristicsForDeviceFailed(gatt.getDevice().getAddress());
                        gatt.disconnect();
                    }
                }
            } else {
                Log.e("BluetoothConn", "onServicesDiscovered failed with status " + status);
                // Failure disconnects; the STATE_DISCONNECTED callback then removes the entry and
                // starts the next command.
                finishReadingCharacteristicsForDeviceFailed(gatt.getDevice().getAddress());
            }

        }

        /**
         * Is called when a read character event is called
         * @param gatt            GATT instance
         * @param characteristic  characteristic that was read
         * @param status          GATT status code ( status == 0) if success
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            int batteryLevel;
            int frequency;
            int power;
            String firmware;
            String hardware;
            String sysId;

            // Takes the current beacon once, so every branch below fills the same object.
            IBeaconInfo beaconInfo = mCurrentBeaconInfo;

            // On a failed read, nothing is removed and mReadingCharacteristic stays true. The
            // chain stops there, and the timeout ends the connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                Log.v("BluetoothConn", "Read characteristic callback for uuid " + characteristic.getUuid().toString());

                // UUID.toString yields lowercase hex, so comparing the strings matches the same
                // cases as comparing the UUIDs.
                if (characteristic.getUuid().toString().equals(BATTERY_CHARACTERISTIC.toString())) {//Read battery
                    try{
                        // Reads a little-endian uint16 at offset 0; for example, bytes 0x2C 0x01
                        // give 300. A one-byte value makes getIntValue return null, unboxing
                        // throws, and the catch reads a uint8 instead, so 0x5A gives 90.
                        batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    }catch (Exception e){
                        e.printStackTrace();
                        batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    }

                    Log.v("BluetoothConn", "Read battery level is " + batteryLevel);
                    if(beaconInfo != null){
                        // Stored raw, with no conversion to a percentage.
                        beaconInfo.setBatteryRaw(batteryLevel);
                    }

                }else if (characteristic.getUuid().toString().equals(UUID_CHARACTERISTIC.toString())){//Read uuid.
                    // onServicesDiscovered never queues this characteristic, so this branch only
                    // logs when it is read.
                    byte[] uuidAsBytes = characteristic.getValue();
                    UUID uuidVal = Utilities.convertUUID(uuidAsBytes);
                    Log.v("BluetoothConn", "Read uuid is " + uuidVal.toString());

                }else if (characteristic.getUuid().toString().equals(FREQUENCY_CHARACTERISTIC.toString())){//Read frequency
                    // One unsigned byte at offset 0, so the value is between 0 and 255; power is
                    // read the same way below.
                    frequency = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
                    Log.v("BluetoothConn", "Read Frequency is " + frequency);
                    if(beaconInfo != null){
                        beaconInfo.setFrequency(frequency);
                    }

                }else if (characteristic.getUuid().toString().equals(POWER_CHARACTERISTIC.toString())){//Read power
                    power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
                    Log.v("BluetoothConn", "Read Power is " + power);
                    if(beaconInfo != null){
                        beaconInfo.setPowerId(power);
                    }

                } else if (characteristic.getUuid().toString().equals(HARDWARE_CHARACTERISTIC.toString())){//Read hardware
                   byte[] hardwareAsBytes = characteristic.getValue();
                    // Byte-to-string conversions for the version and system-id values are done by
                    // Utilities.
                    hardware = Utilities.convertHwVersion(hardwareAsBytes);
                    Log.v("BluetoothConn", "Read Hardware is " + hardware);
                    if( beaconInfo != null){
                        beaconInfo.setHardwareVersion(hardware);
                    }

                }else if (characteristic.getUuid().toString().equals(FIRMWARE_CHARACTERISTIC.toString())){//Read firmware
                    byte[] firmwareAsBytes = characteristic.getValue();
                    firmware = Utilities.convertFmVersion(firmwareAsBytes);
                    Log.v("BluetoothConn", "Read firmware is " + firmware);
                    if(beaconInfo != null) {
                        beaconInfo.setFirmwareVersion(firmware);
                    }

                } else if(characteristic.getUuid().toString().equals(SYSID_CHARACTERISTIC.toString())){
                    byte[] sysidAsBytes = characteristic.getValue();
                    sysId = Utilities.convertSysId(sysidAsBytes);
                    Log.v("BluetoothConn", "Read Sysid is " + sysId);
                    if(beaconInfo != null){
                        beaconInfo.setSystemId(sysId);
                    }
                    // System id is the last characteristic queued, so its read completes the run.
                    // Finish runs before the head is removed below, and after that removal the
                    // list is empty and readCharacteristic does nothing.
                    finishReadingCharacteristicsForDeviceSuccess(beaconInfo);
                }
                // Assumes this callback belongs to the head of the list, which holds because only
                // one read is issued at a time.
                mCharacteristicsList.remove(0);
                mReadingCharacteristic = false;
                readCharacteristic();

            }
        }

       /**
        * After writing on the buzzer characteristic, disconnect from device.
        * After writing on the connection control characteristic, write the init config characteristic.
        * @param gatt GATT client invoked writeCharacteristic.
        * @param characteristic   Characteristic that was written on.
        * @param status GATT status, GATT_SUCCESS if the operation was successful.
        */
       @Override
       public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
           // A failed write is only ignored here, leaving the connection to the timeout.
           if (status == BluetoothGatt.GATT_SUCCESS) {
               if (characteristic.getUuid().toString().equals(BUZZER_CHARACTERISTIC.toString())) {
                   Log.v("BluetoothConn", "Buzzer characteristic wrote successfully");
                   // Clears the flag and cancels the timeout; the map entry is removed when
                   // STATE_DISCONNECTED follows.
                   disconnectDevice();
               } else if (characteristic.getUuid().toString().equals(CONNECTION_CONTROL_CHARACTERISTIC.toString())) {
                   Log.v("BluetoothConn", "Connection control characteristic wrote successfully");

                   // A custom-buzz write also arrives here because of the shared UUID. It takes
                   // the else branch, which disconnects.
                   if (mCurrentCommand.equals(COMMAND_CONFIG_BEACON)) {
                       BluetoothGattService connService = gatt.getService(WELBEZO_CONF_SERV_UUID);
                       if (connService != null) {
                           // configString is the payload stored by configBeacon for this address.
                           String configString = (String) mBeaconsHash.get(gatt.getDevice().getAddress()).getC();
                           List<BluetoothGattCharacteristic> gattCharacteristicList =connService.getCharacteristics();
                           for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicList) {
                               // Enables notifications on the Android side only; no descriptor is
                               // written here. Changes would arrive in onCharacteristicChanged.
                               gatt.setCharacteristicNotification(gattCharacteristic, true);
                               if (gattCharacteristic.equals(connService.getCharacteristic(WELBEZO_CONF_INIT_UUID))) {
                                   // Sends the first 16 characters in the platform default
                                   // charset. For example, "ABCDEFGHIJKLMNOPQR" sends
                                   // "ABCDEFGHIJKLMNOP". The acknowledgement of this write matches
                                   // neither branch above, so the connection ends by the timeout.
                                   writeInitConfigCharacteristic(gattCharacteristic, configString.substring(0, 16).getBytes());
                               }
                           }
                       }
                   } else {
                       Log.e("BluetoothConn", "Init config characteristic not found");
                       // Failure path: clears state and disconnects, and the STATE_DISCONNECTED
                       // callback then advances the queue.
                       finishReadingCharacteristicsForDeviceFailed(gatt.getDevice().getAddress());
                       gatt.disconnect();
                   }

               }

           }
       }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Notifications enabled during the config write land here and are not processed
            // further.
            super.onCharacteristicChanged(gatt, characteristic);
        }
    };

    public void addBleListener(BleListener bleListener){
        // Only one listener is held; a new call replaces the previous one.
        mBleListener = bleListener;
    }

    /** This method will call POST SysInfo REST service
     *
     * @param beaconInfo
     */
    private void sendSysInfo(final IBeaconInfo beaconInfo){
        try {

            // Sends the system id and system info filled in by the characteristic reads. The reply
            // is handled asynchronously in the callback below.
            mWelbeZoApiManager.executeRequest(mAccountApiManager.postSysInfo(beaconInfo.getSystemId(), beaconInfo.getSysInfo(), new Callback<SysInfoResponse>() {

                @Override
                public void success(SysInfoResponse sysInfoResponse, Response response) {
                    // disableGetInfo is called only on a true result; a false result leaves the
                    // beacon as it was.
                    if(sysInfoResponse.result){
                        Log.v("BluetoothConn", "Post sys info success for beacon " + beaconInfo.getBeacon().getMajor() + "/" + beaconInfo.getBeacon().getMinor());
                        beaconInfo.disableGetInfo();
                    }else{
                        Log.w("BluetoothConn", "Post sys info failed with status " + sysInfoResponse.result + " and message " + sysInfoResponse.msg);
                        //Add beacon to blacklist
                        if(sysInfoResponse.msg.equals("An error has appeared.")){
                            mBeaconsBlacklistHash.put(beaconInfo.getBeacon().getBluetoothAddress(), new AbstractMap.SimpleEntry<>(beaconInfo.getBeacon(), beaconInfo));
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Transport errors are only logged, and nothing retries the post.
                    Log.e("BluetoothConn", "Post sys info failed", error);
                    error.printStackTrace();
                }
            }));
        } catch (Exception e) {
            Log.e("BluetoothConn", "Post sys info exception failed", e);
            e.printStackTrace();
        }
    }

    /**
     * Registers Bluetooth status receiver
     */
    public void registerBluetoothReceiver() {
        // ACTION_STATE_CHANGED is broadcast when the adapter turns on or off; the receiver
        // forwards changes to the listeners added through addBluetoothStackStateListener.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothReceiver, filter);
    }

    /**
     * Unregisters Bluetooth status receiver
     */
    public void unregisterBluetoothReceiver() {
        // Android throws IllegalArgumentException if the receiver isn't currently registered, so
        // calls must pair with registerBluetoothReceiver.
        mContext.unregisterReceiver(mBluetoothReceiver);
    }

    /**
     * Checks whether bluetooth is turned on
     * @return true if bluetooth is turned on
     */
    public boolean isBluetoothTurnedOn() {
        // Reports whether the adapter is enabled; this needs mBluetoothAdapter, which is set only
        // on hardware with BLE.
        return mBluetoothAdapter.isEnabled();
    }
}
