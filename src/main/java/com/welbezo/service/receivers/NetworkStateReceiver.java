/*
 * Broadcast receiver that turns each connectivity broadcast into either a connected or a
 * disconnected call on one listener. A single instance is kept in a static field. The first
 * getInstance call fixes the SyviBex listener, and later calls return that same receiver whatever
 * they pass. Each onReceive asks ConnectivityManager for the active network.
 */
package com.welbezo.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welbezo.service.SyviBex;
import com.welbezo.service.interfaces.NetworkStateListener;

/**
 * Singleton receiver of connectivity changes; tells its listener whether the active network is
 * connected. The argument is only used on the first call.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static NetworkStateReceiver sInstance;

    private NetworkStateListener mListener;

    private NetworkStateReceiver(NetworkStateListener listener) {
        mListener = listener;
    }

    public static NetworkStateReceiver getInstance(SyviBex syviBex) {
        if (sInstance == null) {
            sInstance = new NetworkStateReceiver(syviBex);
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network (null) counts as disconnected, as does one that exists but is
        // not yet connected.
        if (networkInfo != null && networkInfo.isConnected()) {
            mListener.onNetworkConnected();
        } else {
            mListener.onNetworkDisconnected();
        }
    }
}
