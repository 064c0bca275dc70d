/*
 * Beacon records one received advertisement's signal values and sending device, and turns them
 * into a distance estimate (accuracy) and a proximity class through IBeaconUtils, computing each
 * on first request and caching it. Identity for equals and hashCode is the Bluetooth address,
 * compared without regard to case. Instances travel through Android Parcels: writeToParcel writes
 * the fields in a fixed order that the private Parcel constructor reads back in the same order.
 */
package com.syvibex;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.syvibex.utils.IBeaconUtils;

/**
 * The ID of this class is the Bluetooth Address.
 */
public class Beacon implements Parcelable{
    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;
    //cached here and calculated lazily by the getter when null
    protected Integer proximity;
    //cached accuracy for beacon, calculated lazily by the getter when null
    protected Double accuracy;
    /**
     * Changing rssi or txPower through the setters does not clear a cached accuracy or proximity,
     * so values computed earlier stay in effect.
     */
    protected int rssi;
    protected int txPower;
    protected String bluetoothAddress;
    protected BluetoothDevice bluetoothDevice;

    /**
     * Running average rssi; when set it is used instead of the last rssi for the distance calculation.
     */
    protected Double runningAverageRssi = null;

    /**
     * required empty Beacon constructor
     */
    public Beacon() {
    }

    /**
     * Restores the computed proximity and accuracy from the parcel instead of recomputing them;
     * runningAverageRssi is not part of the parcel, so it is null after unparcelling.
     */
    private Beacon(Parcel in) {
        proximity = in.readInt();
        accuracy = in.readDouble();
        setRssi(in.readInt());
        setTxPower(in.readInt());
        bluetoothAddress = in.readString();
        bluetoothDevice = (BluetoothDevice)in.readValue(BluetoothDevice.class.getClassLoader());
    }

    /**
     * Copies the cached proximity and accuracy along with the raw values and shares the same
     * BluetoothDevice reference; runningAverageRssi is not copied.
     */
    public Beacon(Beacon otherBeacon) {
        this.proximity = otherBeacon.proximity;
        this.accuracy = otherBeacon.accuracy;
        setRssi(otherBeacon.rssi);
        setTxPower(otherBeacon.txPower);
        this.bluetoothAddress = otherBeacon.bluetoothAddress;
        this.bluetoothDevice = otherBeacon.bluetoothDevice;
    }

    public int getProximity() {
        if (proximity == null) {
            // Goes through getAccuracy, so the first call may compute and cache both values.
            proximity = IBeaconUtils.calculateBeaconProximity(getAccuracy());
        }
        return proximity;
    }

    public double getAccuracy() {
        if (accuracy == null) {
            // Uses the running average when one is set, otherwise the last rssi; the result is
            // stored and returned unchanged by later calls.
            accuracy = IBeaconUtils.calculateBeaconDistance(txPower, runningAverageRssi != null ? runningAverageRssi : rssi);
        }
        return accuracy;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice){
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public String toString() {
        // Calls the lazy getters, so printing a beacon fills the accuracy and proximity caches.
        String str = "Beacon{ " +
                "proximity=" + getProximity() +
                ", accuracy=" + getAccuracy() +
                ", rssi=" + rssi +
                ", txPower=" + txPower +
                ", bluetoothAddress='" + bluetoothAddress + '\'' +
                ", runningAverageRssi=" + runningAverageRssi +
                '}';
        return str;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Beacon)) {
            return false;
        }
        Beacon otherBeacon = (Beacon) object;
        // Both addresses must be non-null, since toLowerCase is called on each; for example
        // AA:BB:CC:DD:EE:FF equals aa:bb:cc:dd:ee:ff.
        return otherBeacon.getBluetoothAddress().toLowerCase().equals(getBluetoothAddress().toLowerCase());
    }

    @Override
    public int hashCode() {
        // Lower-cases to agree with equals; String.valueOf maps a null address to the text null
        // instead of throwing.
        return String.valueOf(getBluetoothAddress()).toLowerCase().hashCode();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Uses the getters so the cached values exist before writing; the order of writes must
        // match the private Parcel constructor.
        parcel.writeInt(getProximity());
        parcel.writeDouble(getAccuracy());
        parcel.writeInt(rssi);
        parcel.writeInt(txPower);
        parcel.writeString(bluetoothAddress);
        parcel.writeValue(bluetoothDevice);
    }

    public static final Parcelable.Creator<Beacon> CREATOR
            = new Parcelable.Creator<Beacon>() {
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }
}
