package com.welbezo.db.model;

import com.welbezo.rest.model.WelbeZo;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

/**
 * Realm-stored copy of a REST WelbeZo. Realm keeps id unique within this table.
 */
public class RBeacon extends RealmObject {

    @PrimaryKey
    private int id;
    private String state;
    private String name;
    private String uuid;
    private int uuidId;
    private int major;
    private int minor;
    private int delay;
    private int rev;
    private float lat;
    private float lng;
    private boolean isSyncRequired;
    private int locationId;
    private RealmList<RInteger> tagIds;
    private String systemId;
    private String description;

    private int battery;
    private int batteryRaw;

    private int frequencyId;
    private String firmwareVersion;
    private String hardwareVersion;
    private int powerId;
    private boolean encrypted;
    private boolean haveNewConfig;

    /**
     * Realm needs a public no-argument constructor. Objects made here keep default values and a
     * null tagIds.
     */
    public RBeacon() {

    }

    /**
     * A null beacon leaves every field at its default (id 0, null strings, null tagIds, false
     * flags) instead of throwing.
     */
    public RBeacon(WelbeZo beacon) {
        if (beacon != null) {
            this.id = beacon.id;
            this.state = beacon.state;
            this.name = beacon.name;
            // The uuid is lowercased and null becomes "", so this constructor never stores a null
            // uuid. For example, "ABC" is stored as "abc".
            this.uuid = (beacon.uuid == null ? "" : beacon.uuid.toLowerCase());
            this.uuidId = beacon.uuidId;
            this.major = beacon.major;
            this.minor = beacon.minor;
            this.delay = beacon.delay;
            // The field rev is filled from beacon.revision.
            this.rev = beacon.revision;
            this.lat = beacon.lat;
            this.lng = beacon.lng;
            this.isSyncRequired = beacon.isSyncRequired;
            this.locationId = beacon.locationId;
            // beacon.tagIds must be non-null with no null entries, because the loop unboxes each
            // element to int.
            ArrayList<Integer> tIds = beacon.tagIds;
            // A fresh list is built every time. Each id is wrapped in an RInteger and the source
            // order is kept.
            this.tagIds = new RealmList<>();
            for (int ti : tIds) {
                RInteger rti = new RInteger();
                rti.setValue(ti);
                this.tagIds.add(rti);
            }
            this.systemId = beacon.systemId;
            this.battery = beacon.battery;
            this.batteryRaw = beacon.batteryRaw;
            this.frequencyId = beacon.frequencyId;
            this.firmwareVersion = beacon.firmwareVersion;
            this.hardwareVersion = beacon.hardwareVersion;
            this.powerId = beacon.powerId;
            this.encrypted = beacon.encrypted;
            this.haveNewConfig = beacon.haveNewConfig;
            this.description = beacon.description;
        }
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * @return the state
     */
    public String getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the uuid
     */
    public String getUuid() {

        return uuid;
    }

    /**
     * @param uuid the uuid to set
     */
    public void setUuid(String uuid) {
        // Unlike the constructor, this stores the value as given, with no lowercasing and no
        // null-to-"" conversion.
        this.uuid = uuid;
    }

    /**
     * @return the major
     */
    public int getMajor() {
        return major;
    }

    /**
     * @param major the major to set
     */
    public void setMajor(int major) {
        this.major = major;
    }

    /**
     * @return the minor
     */
    public int getMinor() {
        return minor;
    }

    /**
     * @param minor the minor to set
     */
    public void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * @return the delay
     */
    public int getDelay() {
        return delay;
    }

    /**
     * @param delay the delay to set
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * @return the rev
     */
    public int getRev() {
        return rev;
    }

    /**
     * @param rev the rev to set
     */
    public void setRev(int rev) {
        this.rev = rev;
    }

    /**
     * @return the lat
     */
    public float getLat() {
        return lat;
    }

    /**
     * @param lat the lat to set
     */
    public void setLat(float lat) {
        this.lat = lat;
    }

    /**
     * @return the lng
     */
    public float getLng() {
        return lng;
    }

    /**
     * @param lng the lng to set
     */
    public void setLng(float lng) {
        this.lng = lng;
    }

    /**
     * @return the isSyncRequired
     */
    public boolean isSyncRequired() {
        return isSyncRequired;
    }

    /**
     * @param isSyncRequired the isSyncRequired to set
     */
    public void setSyncRequired(boolean isSyncRequired) {
        this.isSyncRequired = isSyncRequired;
    }

    /**
     * @return the locationId
     */
    public int getLocationId() {
        return locationId;
    }

    /**
     * @param locationId the locationId to set
     */
    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    /**
     * @return the tagIds
     */
    public RealmList<RInteger> getTagIds() {
        return tagIds;
    }

    /**
     * @param tagIds the tagIds to set
     */
    public void setTagIds(RealmList<RInteger> tagIds) {
        this.tagIds = tagIds;
    }

    /**
     * @return the systemId
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * @param systemId the systemId to set
     */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getBatteryRaw() {
        return batteryRaw;
    }

    public void setBatteryRaw(int batteryRaw) {
        this.batteryRaw = batteryRaw;
    }

    public int getFrequencyId() {
        return frequencyId;
    }

    public void setFrequencyId(int frequencyId) {
        this.frequencyId = frequencyId;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public int getPowerId() {
        return powerId;
    }

    public void setPowerId(int powerId) {
        this.powerId = powerId;
    }

    /**
     * Boolean getters here use the get prefix, while isSyncRequired uses is.
     */
    public boolean getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean getHaveNewConfig() {
        return haveNewConfig;
    }

    public void setHaveNewConfig(boolean haveNewConfig) {
        this.haveNewConfig = haveNewConfig;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

	/**
	 * uuidId is an int field kept separately from the uuid string.
	 */
	public int getUuidId() {
		return uuidId;
	}

	public void setUuidId(int uuidId) {
		this.uuidId = uuidId;
	}

}
