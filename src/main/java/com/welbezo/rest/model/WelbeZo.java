/*
 * Describes one beacon, filled either by Gson from JSON keys or by copying a Realm RBeacon, and
 * matches it against scanned IBeacon objects by major, minor and UUID. The dbid field starts at
 * -1, and neither constructor sets it to anything else. toString gives a one-line text for logs.
 */
package com.welbezo.rest.model;

import com.google.gson.annotations.SerializedName;
import com.welbezo.db.model.RBeacon;
import com.welbezo.db.model.RInteger;
import com.welbezo.db.model.RTag;
import com.welbezo.service.model.Tag;
import com.syvibex.IBeacon;

import io.realm.RealmList;

import java.util.ArrayList;

/**
 * used to mark the beacon's model definition either from REST, or from Onyx Beacon
 */
public class WelbeZo {

    //the dbid used internally in the DB, the one created by Realm DB
    public long dbid = -1;

    @SerializedName("id")
    public int id;

    @SerializedName("uuid_id")
    public int uuidId;

    @SerializedName("state")
    public String state;

    @SerializedName("name")
    public String name;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("major")
    public int major;

    @SerializedName("minor")
    public int minor;

    @SerializedName("delay")
    public int delay;

    @SerializedName("revision")
    public int revision;

    @SerializedName("lat")
    public float lat;

    @SerializedName("lng")
    public float lng;

    @SerializedName("sync_required")
    public boolean isSyncRequired;

    /**
     * Left null by Gson when the JSON has no tag_ids key; the RBeacon constructor always sets a
     * list when given a beacon.
     */
    @SerializedName("tag_ids")
    public ArrayList<Integer> tagIds;

    @SerializedName("location_id")
    public int locationId;

    @SerializedName("system_id")
    public String systemId;

    @SerializedName("battery")
    public int battery;

    @SerializedName("battery_raw")
    public int batteryRaw;

    @SerializedName("frequency_id")
    public int frequencyId;

    @SerializedName("firmware_version")
    public String firmwareVersion;

    @SerializedName("hardware_version")
    public String hardwareVersion;

    @SerializedName("power_id")
    public int powerId;

    @SerializedName("encrypted")
    public boolean encrypted;

    @SerializedName("have_new_config")
    public boolean haveNewConfig;

    @SerializedName("description")
    public String description;


    /**
     * empty constructor, used by GSON when it converts from JSON into object
     */
    public WelbeZo() {
    }


    /**
     * Copies each RBeacon field one by one; a null beacon leaves every field at its default (id 0,
     * strings null, tagIds null). uuidId is not copied, so it stays 0 on this path.
     */
    public WelbeZo(RBeacon beacon) {
        if (beacon != null) {
            this.dbid = -1;
            this.id = beacon.getId();
            this.state = beacon.getState();
            this.name = beacon.getName();
            this.uuid = beacon.getUuid();
            this.major = beacon.getMajor();
            this.minor = beacon.getMinor();
            this.delay = beacon.getDelay();
            this.revision = beacon.getRev();
            this.lat = beacon.getLat();
            this.lng = beacon.getLng();
            this.isSyncRequired = beacon.isSyncRequired();
            // Builds a new list of plain Integer values from the Realm list, in its order; the
            // loop needs getTagIds to return a non-null list.
            RealmList<RInteger> tagIds = beacon.getTagIds();
            this.tagIds = new ArrayList<Integer>();
            for (RInteger rti : tagIds) {
                this.tagIds.add(rti.getValue());
            }
            this.locationId = beacon.getLocationId();
            this.systemId = beacon.getSystemId();
            this.battery = beacon.getBattery();
            this.batteryRaw = beacon.getBatteryRaw();
            this.frequencyId = beacon.getFrequencyId();
            this.firmwareVersion = beacon.getFirmwareVersion();
            this.hardwareVersion = beacon.getHardwareVersion();
            this.powerId = beacon.getPowerId();
            this.encrypted = beacon.getEncrypted();
            this.haveNewConfig = beacon.getHaveNewConfig();
            this.description = beacon.getDescription();
        }
    }

    /**
     * used to convert the realm list of tags into an array of tags used inside beacon
     * @param rtags the rtags
     * @return
     * an array containing the tags
     */
    private ArrayList<Tag> convertTags(RealmList<RTag> rtags) {
        // Makes one Tag per RTag, in list order; an empty list gives an empty result and a null
        // list throws on iteration.
        ArrayList<Tag> tags = new ArrayList<>();
        for (RTag rtag : rtags) {
            tags.add(new Tag(rtag));
        }
        return tags;
    }

    /**
     * Only an object whose class is exactly IBeacon can be equal. Another WelbeZo matches only
     * if it is the same instance.
     */
    @Override
    public boolean equals(Object obj) {
        // result stays false for null, for any other class and for any field mismatch.
        boolean result = false;
        if (this == obj){
            result = true;
        } else if (obj != null && obj.getClass() == IBeacon.class) {
            IBeacon beacon = (IBeacon)obj;
            // Both UUIDs are lowercased before comparing, so "ABCD-..." matches "abcd-..."; major
            // and minor must match exactly, and this.uuid must be non-null here.
            if (beacon.getMajor() == this.major &&
                    beacon.getMinor() == this.minor &&
                    beacon.getProximityUuid().toLowerCase().equals(this.uuid.toLowerCase())) {

                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Builds a single line of id, state, name, UUID, major, minor, delay, revision,
        // coordinates and sync flag; tag ids and hardware fields are left out.
        String stringValue = "Id = " + id + " | state = " + state + " | name = " +
                name + " | uuid = " + uuid + " | major = " + major + " | minor = " + minor +
                " | delay = " + delay + " | revision = " + revision + " | lat = " + lat +
                " | lng = " + lng + " | status = " + " | isSyncRequired = " + isSyncRequired;

        return stringValue;
    }


}
