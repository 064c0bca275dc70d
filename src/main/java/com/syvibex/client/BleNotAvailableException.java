/*
 * A checked exception that only carries a message; isBluetoothAvailable declares it.
 */
package com.syvibex.client;

public class BleNotAvailableException extends Exception {

    public BleNotAvailableException(String message) {
        super(message);
    }
}
