/*
 * Holds a single Bluetooth flag, which GeofenceInfo carries as device_info.
 */
package com.welbezo.service.model.web;

public class DeviceState {

    public boolean bluetooth;

}
