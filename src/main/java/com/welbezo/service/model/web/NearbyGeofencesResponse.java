/*
 * Reply holder with the usual status fields and a list of OnyxGeofence regions.
 */
package com.welbezo.service.model.web;

import java.util.ArrayList;

public class NearbyGeofencesResponse {

    public int status_code;
    public String status_text;
    public String status;
    public String message;
    public ArrayList<OnyxGeofence> regions;
}
