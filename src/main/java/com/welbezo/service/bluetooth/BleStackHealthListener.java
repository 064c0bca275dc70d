package com.welbezo.service.bluetooth;

public interface BleStackHealthListener {

    /**
     * Receives the new BluetoothAdapter state (BluetoothAdapter.STATE_*).
     */
    void onBluetoothStateChanged(int state);

    /**
     * Receives a BLE stack event: 1 many empty scans, 2 many beacons with invalid RSSI.
     */
    void onBleStackEvent(int event);
}
