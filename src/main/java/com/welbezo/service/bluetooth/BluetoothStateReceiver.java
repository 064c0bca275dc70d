/*
 * Reacts to Bluetooth adapter state-change broadcasts. The new state goes first to every added
 * listener, in the order they were added, and then to the SyviBex given to the constructor.
 */
package com.welbezo.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbezo.service.SyviBex;

import java.util.ArrayList;

/**
 * Passes Bluetooth adapter state changes to the service and to the added listeners.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    private SyviBex mSyviBex;
    /**
     * No duplicate check: adding the same listener twice notifies it twice per broadcast.
     */
    private ArrayList<BleStackHealthListener> mListeners = new ArrayList<>();

    public BluetoothStateReceiver(SyviBex syviBex) {
        mSyviBex = syviBex;
    }

    public void addBluetoothStateListener(BleStackHealthListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions are ignored.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // BluetoothAdapter.ERROR is passed on when the broadcast lacks the state extra.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            for (BleStackHealthListener listener : mListeners) {
                listener.onBluetoothStateChanged(state);
            }
            mSyviBex.onBluetoothStateChanged(state);
        }
    }
}
