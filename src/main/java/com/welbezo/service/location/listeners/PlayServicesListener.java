package com.welbezo.service.location.listeners;

/**
 * Told when the Play services client has connected.
 */
public interface PlayServicesListener {
    void onConnected();
}
