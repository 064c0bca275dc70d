package com.welbezo.rest.auth.listener;

/**
 * Told when a valid access token was obtained, or when authorization was refused.
 */
public interface AuthListener {
    void onAuthorized();

    void onUnauthorized();
}
