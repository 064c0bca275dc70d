/*
 * Pairs an id string with a DeviceState held as device_info.
 */
package com.welbezo.service.model.web;

public class GeofenceInfo {

    public String id;
    public DeviceState device_info;
}
