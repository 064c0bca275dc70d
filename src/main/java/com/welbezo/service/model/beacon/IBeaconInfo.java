package com.welbezo.service.model.beacon;

import com.welbezo.service.Proximity;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds what is known about one iBeacon. Setters store values as given, without checks.
 */
public class IBeaconInfo {

/* Holds the information known about a single iBeacon:
* system ID, hardware and firmware version, battery,
* uuid, major, minor, power, frequency and more.
* */

    //timestamps
    private long lastSeenTime;
    private long lastContentRequestedTime;

    /**
     * Defaults to 60 until setDelay is called.
     */
    private int delay = 60;

    //region
    // this object holds the major, minor, uuid
    private Region region;

    private String systemId;
    /**
     * Starts at -1 rather than 0 until setId is called.
     */
    private int id = -1;
    private int major;
    private int minor;
    private String uuid;
    private String name;
    private int uuidId;
    private int revision;
    /**
     * Read and written through getFrequency and setFrequency.
     */
    private int frequencyId;
    private int powerId;


    private String firmwareVersion;
    private String hardwareVersion;


    private int batteryRaw;
    private int battery;

    /**
     * The IBeacon kept here carries its own major and minor, which need not match the fields
     * above.
     */
    private IBeacon beacon;
    private boolean isSyncRequired;

    private float lat;
    private float lng;
    private ArrayList<Integer> tagIds;
    private boolean encrypted;
    private boolean haveNewConfig;
    private String description;
    private int locationId;


    // this object hold proximity
    private Proximity proximity = new Proximity();


    //get beacon info
    public HashMap<String,HashMap<String,HashMap<String,String>>> getSysInfo() {
        // The result has the shape {"sysids": {systemId: {"batt": ..., "major": ..., ...}}}, with
        // every value as a string.
        HashMap<String,HashMap<String,HashMap<String,String>>> all_info = new HashMap<>();
        HashMap<String,HashMap<String,String>> sys_info = new HashMap<>();
        HashMap<String,String> beacon_info = new HashMap<>();

        // Reports batteryRaw. The battery field is not included.
        beacon_info.put("batt", String.valueOf(getBatteryRaw()));
        beacon_info.put("freq", String.valueOf(getFrequency()));
        beacon_info.put("fwver", getFirmwareVersion());
        beacon_info.put("hwver", getHardwareVersion());
        // Major and minor come from the attached IBeacon, not from the major and minor fields, and
        // uuid comes from the region's unique id. A null beacon or region throws
        // NullPointerException here.
        beacon_info.put("major", String.valueOf(getBeacon().getMajor()));
        beacon_info.put("minor", String.valueOf(getBeacon().getMinor()));
        beacon_info.put("name", getName());
        beacon_info.put("power",  String.valueOf(getPowerId()));
        beacon_info.put("revision",  String.valueOf(getRevision()));
        beacon_info.put("uuid", getRegion().getUniqueId());


        // A null systemId becomes a null key, which HashMap accepts.
        sys_info.put(getSystemId(),beacon_info);
        all_info.put("sysids",sys_info);

        return all_info;
    }


    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getFrequency() {
        return frequencyId;
    }

    public void setFrequency(int freq) {
        frequencyId = freq;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public int getPowerId() {
        return powerId;
    }

    public void setPowerId(int powerId) {
        this.powerId = powerId;
    }


    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }


    public String getSystemId() { return systemId; }

    public void setSystemId(String systemId) { this.systemId = systemId; }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }


    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    /**
     * getSyncRequired, setSyncRequired and disableGetInfo all go through the same isSyncRequired
     * flag. disableGetInfo clears it.
     */
    public boolean getSyncRequired() {
        return isSyncRequired();
    }

    public void disableGetInfo() {
        setIsSyncRequired(false);
    }

    public void setSyncRequired(boolean syncRequired) {
        setIsSyncRequired(syncRequired);
    }

    public IBeacon getBeacon() {
        return beacon;
    }

    public void setBeacon(IBeacon beacon) {
        this.beacon = beacon;
    }

    public long getLastContentRequestedTime() {
        return lastContentRequestedTime;
    }

    public void setLastContentRequestedTime(long lastContentRequestedTime) {
        this.lastContentRequestedTime = lastContentRequestedTime;
    }


     public ArrayList<Integer> getTagIds() {
		return tagIds;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show here. getTagIds returns
	 * null until this is called.
	 */
	public void setTagIds(ArrayList<Integer> tagIds) {
		this.tagIds = tagIds;
	}
	 
    public Proximity getProximity() {
    	return proximity;
    }

	/**
	 * @return the uuidId
	 */
	public int getUuidId() {
		return uuidId;
	}

	/**
	 * @param uuidId the uuidId to set
	 */
	public void setUuidId(int uuidId) {
		this.uuidId = uuidId;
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

	public boolean isSyncRequired() {
		return isSyncRequired;
	}

	public void setIsSyncRequired(boolean isSyncRequired) {
		this.isSyncRequired = isSyncRequired;
	}

	/**
	 * @return the raw battery value
	 */
	public int getBatteryRaw() {
		return batteryRaw;
	}

	/**
	 * @param batteryRaw the raw battery value to set
	 */
	public void setBatteryRaw(int batteryRaw) {
		this.batteryRaw = batteryRaw;
	}

	/**
	 * @return the encrypted
	 */
	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * @param encrypted the encrypted to set
	 */
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * @return the haveNewConfig
	 */
	public boolean isHaveNewConfig() {
		return haveNewConfig;
	}

	/**
	 * @param haveNewConfig the haveNewConfig to set
	 */
	public void setHaveNewConfig(boolean haveNewConfig) {
		this.haveNewConfig = haveNewConfig;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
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
	 * @return the battery
	 */
	public int getBattery() {
		return battery;
	}

	/**
	 * @param battery the battery to set
	 */
	public void setBattery(int battery) {
		this.battery = battery;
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
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String toString() {
		// Includes region, beacon and proximity through their own toString.
		return "IBeaconInfo{" +
				"region=" + region +
				", batteryRaw=" + batteryRaw +
				", frequencyId=" + frequencyId +
				", firmwareVersion='" + firmwareVersion + '\'' +
				", hardwareVersion='" + hardwareVersion + '\'' +
				", powerId=" + powerId +
				", systemId='" + systemId + '\'' +
				", id=" + id +
				", major=" + major +
				", minor=" + minor +
				", uuid='" + uuid + '\'' +
				", name='" + name + '\'' +
				", delay=" + delay +
				", uuidId=" + uuidId +
				", revision=" + revision +
				", lat=" + lat +
				", lng=" + lng +
				", tagIds=" + tagIds +
				", battery=" + battery +
				", encrypted=" + encrypted +
				", haveNewConfig=" + haveNewConfig +
				", description='" + description + '\'' +
				", locationId=" + locationId +
				", isSyncRequired=" + isSyncRequired +
				", beacon=" + beacon +
				", lastSeenTime=" + lastSeenTime +
				", lastContentRequestedTime=" + lastContentRequestedTime +
				", proximity=" + proximity +
				'}';
	}
}
