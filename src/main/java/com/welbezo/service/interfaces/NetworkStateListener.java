package com.welbezo.service.interfaces;

/**
 * Told when the device gains or loses network connectivity.
 */
public interface NetworkStateListener {
    void onNetworkConnected();

    void onNetworkDisconnected();
}
