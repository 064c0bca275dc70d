/*
 * Declares an empty public class in the utils package, with no fields, constructors or methods.
 */
package com.welbezo.smartpublict.utils;

public class BluetoothEvent {

}
