/*
 * Carries an iBeacon's proximity UUID, major and minor on top of the fields inherited from Beacon,
 * and can be passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order: uuid, major, minor, proximity,
 * accuracy, rssi, tx power, Bluetooth address, device. Equality and hashing use only the uuid
 * (case-insensitive), major and minor. Two sightings of one beacon with different signal readings
 * therefore compare equal and collapse into one entry in hash sets.
 */
package com.syvibex;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An iBeacon, identified by proximity uuid (any case), major and minor.
 */
public class IBeacon extends Beacon implements Parcelable {
    protected String proximityUuid;
    protected int major;
    protected int minor;

    /**
     * required empty Beacon constructor
     */
    public IBeacon() {
        super();
    }

    /**
     * Copy constructor behind clone; super(other) copies the Beacon part, and the three iBeacon
     * fields are copied here.
     */
    private IBeacon(IBeacon other) {
        super(other);
        this.proximityUuid = other.proximityUuid;
        this.major = other.major;
        this.minor = other.minor;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value.
     */
    private IBeacon(Parcel in) {
        proximityUuid = in.readString();
        major = in.readInt();
        minor = in.readInt();

        proximity = in.readInt();
        accuracy = in.readDouble();
        setRssi(in.readInt());
        setTxPower(in.readInt());

        bluetoothAddress = in.readString();

        // The class loader lets readValue rebuild the BluetoothDevice Parcelable; if writeValue
        // was given null, readValue returns null.
        bluetoothDevice = (BluetoothDevice)in.readValue(BluetoothDevice.class.getClassLoader());
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public Object clone() {
        return new IBeacon(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getProximityUuid());
        parcel.writeInt(getMajor());
        parcel.writeInt(getMinor());
        parcel.writeInt(getProximity());
        parcel.writeDouble(getAccuracy());
        parcel.writeInt(getRssi());
        parcel.writeInt(getTxPower());
        parcel.writeString(getBluetoothAddress());
        parcel.writeValue(getBluetoothDevice());
    }

    public static final Creator<IBeacon> CREATOR
            = new Creator<IBeacon>() {
        public IBeacon createFromParcel(Parcel in) {
            return new IBeacon(in);
        }

        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }
    };

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof IBeacon)) {
            return false;
        }
        IBeacon other = (IBeacon) object;
        // String.valueOf turns a null uuid into "null", so comparing a null uuid never throws and
        // two null uuids match.
        return other.getMajor() == major && other.getMinor() == minor
                && String.valueOf(proximityUuid).equalsIgnoreCase(String.valueOf(other.getProximityUuid()));
    }

    @Override
    public int hashCode() {
        // Lower-cases the uuid so that beacons equal under equalsIgnoreCase also hash alike; for a
        // uuid hash h, major 1 and minor 2 the result is (h*31+1)*31+2.
        return (String.valueOf(proximityUuid).toLowerCase().hashCode() * 31 + major) * 31 + minor;
    }

    /**
     * For debugging
     */
    public String toString(){
        return "IBeacon={ uuid = " + proximityUuid + ", major = " + major + ", minor = " + minor + ", " + super.toString() + " }";
    }
}
