/*
 * Watches the Bluetooth LE stack by counting empty scans and beacons with invalid RSSI within each
 * calendar minute. One shared instance registers itself with the BleManager taken from SyviBex, so
 * it also receives adapter state changes. When a minute's count passes 15, the optional listener
 * gets an event code. For empty scans the adapter may also be restarted, by disabling it here and
 * re-enabling it from the STATE_OFF callback. Forced restarts are spaced by a wait that grows by
 * 30 seconds after each one.
 */
package com.welbezo.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welbezo.service.SyviBex;

import java.util.Date;

public class BleStackHealth implements BleStackHealthListener{

    private static BleStackHealth sInstance;

    public static final int BLE_EVENT_EMPTY_SCANS = 1;
    public static final int BLE_EVENT_INVALID_RSSI = 2;

    private BleStackHealthListener mListener;

    private int emptyScanCounter = 0;
    private int invalidRssiBeaconCounter = 0;
    /**
     * Its calendar minute marks the bucket that emptyScanCounter is counting in; it starts at
     * construction time.
     */
    private Date emptyScanPeriod = new Date();
    private Date invalidRssiBeaconPeriod = new Date();
    /**
     * Seconds of wait per restart already done, e.g. after 2 restarts the next one needs 3 * 30 =
     * 90 seconds since the last.
     */
    private final static int INIT_INTERVAL = 30;
    /**
     * Time of the last forced restart, or construction time before any; the base of that wait.
     */
    private Date forceInitDate = new Date();
    private int reInitBluetooth = 0;
    /**
     * Set by restartBluetooth and cleared on STATE_OFF, so only a restart asked for here
     * re-enables the adapter.
     */
    private boolean restartBluetoothInProgress = false;

    private  final int EMPTY_SCAN_TRESHOLD = 15;
    private final int INVALID_RSSI_BEACON_TRESHOLD = 15;

    private Context mContext;
    private SyviBex mSyviBex;
    private BleManager mBleManager;

    /**
     * Registers this object for adapter state changes, so SyviBex must already supply its
     * BleManager.
     */
    private BleStackHealth(SyviBex syviBex){
        this.mContext = syviBex.getApplicationContext();
        mSyviBex = syviBex;

        mBleManager = mSyviBex.getBleManager();
        mBleManager.addBluetoothStackStateListener(this);
    }


    /**
     * The SyviBex of the first call is the one kept; arguments to later calls are ignored.
     */
    public static BleStackHealth getInstance(SyviBex syviBex){
        if(sInstance == null){
            sInstance = new BleStackHealth(syviBex);
            return sInstance;
        }
        return sInstance;
    }

    public void resetEmptyScanCounter(){
        this.emptyScanCounter = 0;
    }

    /**
     * Returns null when the device lacks the Bluetooth LE feature, and restartBluetooth then does
     * nothing.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter bluetoothAdapter = null;
        if (this.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            final BluetoothManager bluetoothManager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter;
    }

    @Override
    public void onBluetoothStateChanged(int state) {

        switch (state){

            case BluetoothAdapter.STATE_OFF:
                // Turn the adapter back on once a requested restart has switched it off
                if(this.restartBluetoothInProgress){
                    BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                    if(bluetoothAdapter != null){
                        this.restartBluetoothInProgress = false;
                        bluetoothAdapter.enable();
                    }
                }
                break;

             case  BluetoothAdapter.STATE_ON:
                 break;
        }

    }

    /**
     * Only switches the adapter off; onBluetoothStateChanged turns it back on once STATE_OFF is
     * reported.
     */
    public void restartBluetooth(){
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        if(bluetoothAdapter != null){
            this.restartBluetoothInProgress = true;
            bluetoothAdapter.disable();
        }
    }

    /**
     * Counts one empty scan in the current minute. On the sixteenth call in the same minute the
     * listener gets BLE_EVENT_EMPTY_SCANS and the counter returns to 0; a restart also happens if
     * the growing wait has passed. A call in a new minute starts that minute's count at 1.
     */
    public void incrementEmptyScanCounter(){
        Date now = new Date();
        // Same bucket only if minute, hour, day of month, month and year all match emptyScanPeriod.
        if((now.getMinutes() == emptyScanPeriod.getMinutes()) && (now.getHours() ==emptyScanPeriod.getHours()) && (now.getDate() == emptyScanPeriod.getDate()) && (now.getMonth() == emptyScanPeriod.getMonth()) && (now.getYear() == emptyScanPeriod.getYear())){
            emptyScanCounter++;
            if(emptyScanCounter > EMPTY_SCAN_TRESHOLD){
                // Example: with reInitBluetooth 1 and the last restart at 12:00:00, eligibleDate
                // is 12:01:00 (2 * 30 * 1000 ms), and only a later now restarts the adapter.
                Date eligibleDate = new Date(forceInitDate.getTime()+(reInitBluetooth+1)*INIT_INTERVAL*1000);
                if(now.compareTo(eligibleDate) > 0) {
                    forceInitDate = now;
                    reInitBluetooth++;
                    restartBluetooth();
                }
                if(mListener != null){
                    mListener.onBleStackEvent(BLE_EVENT_EMPTY_SCANS);
                }
                resetEmptyScanCounter();
            }
        }
        else {

            if (emptyScanCounter > EMPTY_SCAN_TRESHOLD){
                Date eligibleDate = new Date(forceInitDate.getTime()+(reInitBluetooth+1)*INIT_INTERVAL*1000);
                if(now.compareTo(eligibleDate) > 0) {
                    forceInitDate = now;
                    reInitBluetooth++;
                    restartBluetooth();
                }
                if (mListener != null) {
                    mListener.onBleStackEvent(BLE_EVENT_EMPTY_SCANS);
                }
            }
            emptyScanCounter = 1;
            emptyScanPeriod = now;
        }
    }

    /**
     * Same per-minute counting as incrementEmptyScanCounter, but it only notifies the listener
     * with BLE_EVENT_INVALID_RSSI and never restarts Bluetooth.
     */
    public void incrementInvalidRssiBeaconCounter(){
        Date now = new Date();
        if((now.getMinutes() == invalidRssiBeaconPeriod.getMinutes()) && (now.getHours() ==invalidRssiBeaconPeriod.getHours()) && (now.getDate() == invalidRssiBeaconPeriod.getDate()) && (now.getMonth() == invalidRssiBeaconPeriod.getMonth()) && (now.getYear() == invalidRssiBeaconPeriod.getYear())){
            invalidRssiBeaconCounter++;
            if(invalidRssiBeaconCounter>INVALID_RSSI_BEACON_TRESHOLD){
                if(mListener != null){
                    mListener.onBleStackEvent(BLE_EVENT_INVALID_RSSI);
                }
                resetInvalidRssiBeaconCounter();
            }
        }
        else {
            if(invalidRssiBeaconCounter > INVALID_RSSI_BEACON_TRESHOLD){
                if(mListener!=null){
                    mListener.onBleStackEvent(BLE_EVENT_INVALID_RSSI);
                }
            }
            invalidRssiBeaconCounter = 1;
            invalidRssiBeaconPeriod = now;
        }
    }

    public void resetInvalidRssiBeaconCounter(){
        this.invalidRssiBeaconCounter = 0;
    }

    /**
     * Broadcasts the action package name plus ".scan", with extra scan_event set to empty_scans.
     */
    public void triggerEmptyScansEvent(){
        Intent intent = new Intent(this.mContext.getPackageName()+".scan");
        intent.putExtra("scan_event","empty_scans");
        this.mContext.sendBroadcast(intent);
    }

    /**
     * Same broadcast action, with scan_event set to invalid_rssi.
     */
    public void triggerInvalidRssiEvent(){
        Intent intent = new Intent(this.mContext.getPackageName()+".scan");
        intent.putExtra("scan_event","invalid_rssi");
        this.mContext.sendBroadcast(intent);
    }

    /**
     * Only one listener is held; a new call replaces it, and null turns notifications off.
     */
    public void setBleStackHealthListener(BleStackHealthListener bleStackHealthListener){
        this.mListener = bleStackHealthListener;
    }

    @Override
    public void onBleStackEvent(int event) {

    }


}
