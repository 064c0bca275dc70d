/*
 * Reply holder that pairs status fields with a device token string and a BluemixApp record.
 */
package com.welbezo.service.model.web;

public class DeviceTokenResponse {

    public String ibm_device_id_info;
    public String device_token_info;
    public int status_code;
    public String status_text;
    public String status;
    public String message;
    public String device_token;
    public BluemixApp bluemix_app;
}
