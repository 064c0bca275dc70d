/*
 * Each broadcast this receiver gets, such as a scheduled alarm, triggers one request from the
 * application's shared manager for the coupons delivered so far.
 */
package com.welbezo.smartpublict.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;

public class BusAlarmReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 12345;
    public static final String ACTION = "com.welbezo.smartpublictransport.receivers";


    @Override
    public void onReceive(Context context, Intent intent) {
        WelbeZoManager manager = WelbeZoApplication.getWelbeZoManager(context);
        // No intent extras are read, so every broadcast makes the same request.
        manager.getDeliveredCoupons();
    }
}
