/*
 * Region is a named filter for beacons: either an IBeacon filter on proximity UUID, major and
 * minor, or an Eddystone filter on namespace and instance, where each null field matches any
 * value. matchesBeacon applies the filter for the beacon's type and rejects a beacon when the
 * region has filter fields of the other type set. equals and hashCode look only at uniqueId, so
 * two regions with the same id count as one in sets and maps. Major and minor travel through
 * Parcels with -1 standing for null.
 */
package com.syvibex;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvibex.utils.IBeaconUtils;

public class Region implements Parcelable {
    protected Integer major;
    protected Integer minor;
    protected String proximityUuid;
    protected String uniqueId;
    private String namespaceId;

    public String getInstanceId() {
        return instanceId;
    }

    private String instanceId;

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean matchesBeacon(Beacon beacon) {
        // a region set for one beacon type matches no beacon of the other type
        boolean matchesUuid = namespaceId == null && instanceId == null;
        boolean matchesMajor = true;
        boolean matchesMinor = true;
        boolean matchesNamespace = proximityUuid == null && major == null && minor == null;
        boolean matchesInstance = true;

        if (beacon instanceof IBeacon) {
            IBeacon iBeacon = ((IBeacon) beacon);
            // The UUID check runs first, and each later check only runs while the earlier ones
            // matched; the UUID is compared as an exact string, set through
            // IBeaconUtils.normalizeProximityUuid in the four-argument constructor.
            if (proximityUuid != null) {
                if (!iBeacon.getProximityUuid().equals(proximityUuid)) {
                    matchesUuid = false;
                }
            }
            if (matchesUuid && major != null) {
                if (iBeacon.getMajor() != major) {
                    matchesMajor = false;
                }
            }
            if (matchesUuid && matchesMajor && minor != null) {
                if (iBeacon.getMinor() != minor) {
                    matchesMinor = false;
                }
            }

            return matchesUuid && matchesMajor && matchesMinor;
        }
        else if (beacon instanceof Eddystone) {
            Eddystone eddystone = ((Eddystone) beacon);

            // Namespace and instance are compared as exact, case-sensitive strings, and the
            // instance check only runs once the namespace matched.
            if (namespaceId != null) {
                if (!namespaceId.equals(eddystone.getNamespaceId())) {
                    matchesNamespace = false;
                }
            }
            if (matchesNamespace && instanceId != null) {
                if (!instanceId.equals(eddystone.getInstanceId())) {
                    matchesInstance = false;
                }
            }

            return matchesNamespace && matchesInstance;
        }

        // Beacons that are neither IBeacon nor Eddystone never match.
        return false;
    }

    /**
     * A null uniqueId throws NullPointerException, so regions built here always carry the id that
     * equals and hashCode depend on.
     */
    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.major = major;
        this.minor = minor;
        this.proximityUuid = IBeaconUtils.normalizeProximityUuid(proximityUuid);
        this.uniqueId = uniqueId;

        if (uniqueId == null) {
            throw new NullPointerException("uniqueId may not be null");
        }
    }

    /**
     * Leaves proximityUuid, major and minor null, so matchesNamespace starts true and an Eddystone
     * beacon can match, while an IBeacon is rejected once namespaceId or instanceId is set.
     */
    public Region(String uniqueId, String namespaceId, String instanceId) {
        this.uniqueId = uniqueId;
        this.namespaceId = namespaceId;
        this.instanceId = instanceId;
    }

    /**
     * Copies a region.
     */
    protected Region(Region clone) {
        this.major = clone.major;
        this.minor = clone.minor;
        this.proximityUuid = clone.proximityUuid;
        this.uniqueId = clone.uniqueId;
        this.namespaceId = clone.namespaceId;
        this.instanceId = clone.instanceId;
    }

    protected Region() {
    }
    /**
     * In order to use a Parcelable class in certain Android IPC methods, we are required to
     * extend the Parcelable interface and provide a public CREATOR object.
     */
    private Region(Parcel in) {
        // -1 is the parcel's marker for null, so a region whose major or minor is -1 comes back
        // with null there.
        major = in.readInt();
        if (major == -1) {
            major = null;
        }
        minor = in.readInt();
        if (minor == -1) {
            minor = null;
        }
        proximityUuid = in.readString();
        uniqueId = in.readString();
        namespaceId = in.readString();
        instanceId = in.readString();
    }

    /**
     * This is used to put Region objects into collections implemented
     * with hash tables.
     */
    @Override
    public int hashCode() {
        // Hashes only uniqueId, matching equals.
        return uniqueId.hashCode();
    }

    /**
     * In order to check Region objects for set and list
     * membership, we need to override the equals method and
     * Returns true if the region identifier (uniqueId) is the same.
     */
    @Override
    public boolean equals(Object that) {
        // Regions with the same uniqueId are equal even if their filters differ, so adding a
        // changed filter under an existing id to a HashSet keeps the old region.
        return (that instanceof Region) && ((Region) that).uniqueId.equals(uniqueId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the order the Parcel constructor reads; a null major or minor is stored as
        // -1.
        out.writeInt(major == null ? -1 : major);
        out.writeInt(minor == null ? -1 : minor);
        out.writeString(proximityUuid);
        out.writeString(uniqueId);
        out.writeString(namespaceId);
        out.writeString(instanceId);
    }

    @Override
    public String toString() {
        return "Region{" +
                "major=" + major +
                ", minor=" + minor +
                ", proximityUuid='" + proximityUuid + '\'' +
                ", uniqueId='" + uniqueId + '\'' +
                ", namespaceId = " + namespaceId +
                ", instanceId = " + instanceId +
                '}';
    }

    public static final Creator<Region> CREATOR
            = new Creator<Region>() {
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    @Override
    public Object clone() {
        // Region does not implement Cloneable, so super.clone throws and its result is never used;
        // every path returns a copy made by the copy constructor.
        try {
            super.clone();
        }
        catch (CloneNotSupportedException e) {
            return new Region(this);
        }
        catch (Throwable t) {
            return new Region(this);
        }
        return new Region(this);
    }

    public String getNamespaceId() {
        return namespaceId;
    }
}
