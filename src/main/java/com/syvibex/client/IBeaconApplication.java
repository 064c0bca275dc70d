/*
 * Hands callers an IBeaconManager by returning IBeaconManagerImpl.getInstance for the given
 * context.
 */
package com.syvibex.client;

import android.content.Context;

import com.syvibex.client.impl.IBeaconManagerImpl;

public abstract class IBeaconApplication {

    public static IBeaconManager getIBeaconManager(Context context) {
        return IBeaconManagerImpl.getInstance(context);
    }
}
