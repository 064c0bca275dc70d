/*
 * Eddystone extends Beacon with the identity of one Eddystone frame: a namespace and instance pair
 * for UID frames or a URL for URL frames, with frameType telling which one is filled. Each public
 * constructor fills one kind and sets the matching frame type, leaving the other kind's fields
 * null. Equality comes from Beacon, so two Eddystone objects are equal when their Bluetooth
 * addresses match regardless of content. It has its own parcel layout and CREATOR, separate from
 * Beacon's.
 */
package com.syvibex;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class Eddystone extends Beacon implements Parcelable {
    /**
     * Compared with the frame type byte of an advertisement in BeaconFactory.
     */
    public static final int URL_FRAME = 0x10;
    public static final int TLM_FRAME = 0x20;
    public static final int UUID_FRAME = 0x00;

    protected String namespaceId;

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    protected String instanceId;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    protected int frameType;

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    protected String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * required empty Beacon constructor
     */
    public Eddystone() {
        super();
    }

    /**
     * bluetoothDevice must be non-null, since its address is read here; url stays null.
     */
    public Eddystone(String namespaceId, String instanceId, int rssi, int txPower, BluetoothDevice bluetoothDevice) {
        setNamespaceId(namespaceId);
        setInstanceId(instanceId);
        setRssi(rssi);
        setTxPower(txPower);
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothAddress = bluetoothDevice.getAddress();

        setFrameType(UUID_FRAME);
    }

    /**
     * Same device requirement as the UID constructor; namespaceId and instanceId remain null.
     */
    public Eddystone(String url, int rssi, int txPower, BluetoothDevice bluetoothDevice) {
        setUrl(url);
        setRssi(rssi);
        setTxPower(txPower);
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothAddress = bluetoothDevice.getAddress();

        setFrameType(URL_FRAME);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, which differs from Beacon's
     * layout, so Eddystone data must be read back through this class's CREATOR.
     */
    private Eddystone(Parcel in) {
        setNamespaceId(in.readString());
        setInstanceId(in.readString());

        // Cached proximity and accuracy are restored directly; runningAverageRssi is not in the
        // parcel and stays null.
        proximity = in.readInt();
        accuracy = in.readDouble();
        setRssi(in.readInt());
        setTxPower(in.readInt());

        bluetoothAddress = in.readString();

        bluetoothDevice = (BluetoothDevice)in.readValue(BluetoothDevice.class.getClassLoader());

        setFrameType(in.readInt());
        setUrl(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getNamespaceId());
        parcel.writeString(getInstanceId());
        // The getters compute and cache proximity and accuracy if they are not yet set.
        parcel.writeInt(getProximity());
        parcel.writeDouble(getAccuracy());
        parcel.writeInt(getRssi());
        parcel.writeInt(getTxPower());
        parcel.writeString(getBluetoothAddress());
        parcel.writeValue(getBluetoothDevice());
        parcel.writeInt(getFrameType());
        parcel.writeString(getUrl());
    }

    public static final Creator<Eddystone> CREATOR
            = new Creator<Eddystone>() {
        public Eddystone createFromParcel(Parcel in) {
            return new Eddystone(in);
        }

        public Eddystone[] newArray(int size) {
            return new Eddystone[size];
        }
    };

    /**
     * Hash built from the Bluetooth address, as equals compares it.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * For debugging
     */
    public String toString(){
        // Calls getProximity and getAccuracy, so printing fills their caches.
        return "Eddystone={ " +
                "namespaceId = " + getNamespaceId() +
                ", instanceId = " + getInstanceId() +
                ", url = " + getUrl() +
                ", proximity=" + getProximity() +
                ", accuracy=" + getAccuracy() +
                ", rssi=" + getRssi() +
                ", txPower=" + getTxPower() +
                ", bluetoothAddress='" + bluetoothAddress + '\'' +
                ", runningAverageRssi=" + runningAverageRssi +
                '}';
    }
}
