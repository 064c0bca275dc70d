package com.welbezo.rest.auth.util;

/**
 * How the SDK authenticates: with the app's client id and secret, or with a demo PIN.
 */
public enum AuthenticationMode {
    CLIENT_SECRET_BASED,
    PIN_BASED;

    /**
     * Inverse of toString.
     * @param mode a mode's toString text
     * @return the mode
     */
    public static AuthenticationMode convertToEnum(String mode) {
        return valueOf(mode);
    }
}
