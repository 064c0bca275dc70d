/*
 * Holds one beacon's identity (major, minor, uuid) and its last reading, plus an id string built
 * from the three; a stored RBeaconLocation record can be turned into one.
 */
package com.welbezo.service.location;

import com.welbezo.service.model.web.GeoLocation;

public class BeaconLocation {
    private int major;
    private int minor;
    private String uuid;
    private String id;

    /**
     * The reading fields are public and can change after construction; the identity fields cannot.
     */
    public int rssi;
    public double distance;
    public int proximity;
    public GeoLocation location;



    public BeaconLocation (int major, int minor, String uuid){
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
        // Decimal major and minor are joined to the uuid with a separator, so major 1 / minor 23
        // ("1:23:" plus the uuid) and major 12 / minor 3 ("12:3:" plus the uuid) stay apart.
        this.id = String.valueOf(getMajor())+":"+String.valueOf(getMinor())+":"+getUuid();
    }

    public BeaconLocation(RBeaconLocation beaconLocation){
        this.major = beaconLocation.getMajor();
        this.minor = beaconLocation.getMinor();
        this.uuid = beaconLocation.getUuid();
        // Built the same way as in the other constructor, so a converted record gets the id that
        // LocationDb matches on.
        this.id  = String.valueOf(getMajor())+":"+String.valueOf(getMinor())+":"+getUuid();

        this.rssi = beaconLocation.getRssi();
        this.distance = beaconLocation.getDistance();
        this.proximity = beaconLocation.getProximity();

        RGeoLocation rGeoLocation =  beaconLocation.getLocation();
        GeoLocation geoLocation = new GeoLocation(rGeoLocation);
        this.location = geoLocation;
    }


    public String getId(){
        return this.id;
    }

    public int getMajor(){return major;}
    public int getMinor(){return  minor;}
    public String getUuid(){return  uuid;}


}
