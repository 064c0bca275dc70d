package com.welbezo.listeners;

import com.welbezo.service.model.web.BluemixApp;

/**
 * Receives the Bluemix app credentials used to register this device for push notifications.
 */
public interface OnyxPushListener {
    /**
     * Bluemix app instance credentials for push notification.
     * @param bluemixApp Bluemix app credentials.
     */
    void onBluemixCredentialsReceived(BluemixApp bluemixApp);
}
