/*
 * Reacts to the system broadcast for Bluetooth state changes. Only the adapter turning on matters:
 * the shared manager is then asked for tags, coupons are enabled and foreground mode is set,
 * unless Utilities still reports Bluetooth unavailable, in which case enabling it is requested
 * instead.
 */
package com.welbezo.smartpublict.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.service.model.Tag;
import com.welbezo.smartpublict.utils.Utilities;

import java.util.ArrayList;

public class BluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        System.out.println("Bluetooth state changed");
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The fallback of -1 is used when the extra is absent; it never equals STATE_ON, so
            // such a broadcast does nothing.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_ON) {
                initOnyxSDK(context);
            }
        }
    }

    private void initOnyxSDK(Context context) {
        System.out.println("Init SDK din bluetooth reciever");
        WelbeZoManager manager = WelbeZoApplication.getWelbeZoManager(context);
        // Availability is checked again here rather than relying on the state extra alone.
        if(Utilities.isBluetoothAvailable()) {
            manager.getTags();
            manager.setCouponEnabled(true);
            Tag allBuses = new Tag();
            allBuses.id = -1;
            allBuses.name = "All Buses";
            ArrayList<Tag> tags = new ArrayList<>();
            tags.add(allBuses);
            manager.setForegroundMode(true);
        } else {
            // This branch is reached only when Utilities reports Bluetooth unavailable even though
            // the adapter just announced STATE_ON.
            Utilities.enableBluetooth(context);
        }
    }
}
