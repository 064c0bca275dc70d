/*
 * Reply holder with status fields, a Bluetooth flag, one OnyxGeofence region and a list of device
 * info key names.
 */
package com.welbezo.service.model.web;

import java.util.ArrayList;

public class DeviceInfoResponse {

    public int status_code;
    public String status_text;
    public String status;
    public String message;
    public boolean bluetooth;
    public OnyxGeofence region;
    public ArrayList<String> device_info_keys;
    public String new_regions_info;
}
