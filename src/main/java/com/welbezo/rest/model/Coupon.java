package com.welbezo.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.welbezo.db.model.RCoupon;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * used to mark a response sent from the server for coupon
 * implements Parcelable, Serializable
 */
public class Coupon implements Parcelable, Serializable {
    /**
     * Gson fills the annotated fields. The plain fields after state are local state and are kept
     * at their defaults when parsed.
     */
    @SerializedName("id")
    public long couponId;

    @SerializedName("name")
    public String name;

    @SerializedName("image")
    public String image;

    @SerializedName("description")
    public String description;

    @SerializedName("message")
    public String message;

    @SerializedName("url")
    public String couponURL;

    @SerializedName("type_id")
    public int type;

    @SerializedName("image_thumb")
    public String imageThumb;

    @SerializedName("expires")
    public String expires;

    @SerializedName("state")
    public String state;

    /**
     * In case of couponPushTrigger, when is to be delivered coupon
     */
    public long deliveryDate;

    /**
     * In case of restriction ( if set), this is used to mark when can coupon be delivered before this date
     * the coupon cannot be delivered even if triggers that would cause it are sent
     */
    public Date nextDeliveryDate = null;

    /**
     * used as internal parameter to know if coupon was delivered
     */
    public boolean delivered = false;

    /**
     * the beacon id with which this coupon is associated to
     */
    public int beaconId = -1;

    /**
     * beacon's uuid
     */
    public String beaconUuid;

    /**
     * beacon's major
     */
    public int beaconMajor;

    /**
     * beacon's minor
     */
    public int beaconMinor;

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Standard date format used as standard to read date if it is set
     */
    private transient SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);

    /**
     * Java serialization skips the transient formatter, so it is made again when a coupon is read.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        dateFormat = new SimpleDateFormat(DATE_PATTERN);
    }

    /**
     * empty constructor
     */
    public Coupon() {

    }

    /**
     * constructor used to recreate the coupon based on a parcel
     * @param in the parcel to read the coupon from
     */
    protected Coupon(Parcel in) {
        // The read order must mirror writeToParcel exactly, image appearing twice included. The
        // state, delivered and nextDeliveryDate fields are not carried, so a recreated coupon has
        // delivered false and nextDeliveryDate null.
        couponId = in.readLong();
        name = in.readString();
        image = in.readString();
        description = in.readString();
        message = in.readString();
        couponURL = in.readString();
        type = in.readInt();
        imageThumb = in.readString();
        image = in.readString();
        expires = in.readString();
        beaconId = in.readInt();
        beaconUuid = in.readString();
        beaconMajor = in.readInt();
        beaconMinor = in.readInt();
        deliveryDate = in.readLong();
    }


    /**
     * constructor used to create the coupon from a received coupon from DB
     * @param coupon the received coupon from DB
     */
    public Coupon(RCoupon coupon) {
        this.couponId = coupon.getId();
        this.name = coupon.getName();
        this.image = coupon.getImage();
        this.description = coupon.getDescription();
        this.message = coupon.getMessage();
        this.couponURL = coupon.getCouponURL();
        this.type = coupon.getType();
        this.imageThumb = coupon.getImageThumb();
        this.image = coupon.getImage();
        // The expiry is rendered with dateFormat in the device's default time zone, for example
        // "2016-01-31T12:00:00+0200", so getExpiresAsDate can parse it back.
        this.expires = dateFormat.format(coupon.getExpires());
        this.beaconId = coupon.getBeaconId();
        this.beaconUuid = coupon.getBeaconUuid();
        this.beaconMajor = coupon.getBeaconMajor();
        this.beaconMinor = coupon.getBeaconMinor();
        this.deliveryDate = coupon.getDeliveryDate();

        this.delivered = coupon.isDelivered();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format that the Parcel constructor reads back field by
        // field.
        dest.writeLong(couponId);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(description);
        dest.writeString(message);
        dest.writeString(couponURL);
        dest.writeInt(type);
        dest.writeString(imageThumb);
        dest.writeString(image);
        dest.writeString(expires);
        dest.writeInt(beaconId);
        dest.writeString(beaconUuid);
        dest.writeInt(beaconMajor);
        dest.writeInt(beaconMinor);
        dest.writeLong(deliveryDate);
    }

    /**
     * creator
     */
    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    /**
     * Two coupons are equal exactly when couponId matches; hashCode uses the same field, so the
     * two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Coupon coupon = (Coupon) o;

        if (couponId != coupon.couponId) return false;

        return true;
    }

    @Override
    public String toString() {
        String stringValue = "Id: " + couponId +
                " | name: " + name + " | image: " + image + " | description: " + description +
                " |  | message: " + message + " | couponURL: " + couponURL + " | type: " + type +
                " | imageThumb: " + imageThumb + " | image: " + image + " | expires: " + expires +
                " | beaconId = " + beaconId + " | delivered = " + delivered;
        return stringValue;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int. For example, 0x100000002 ^ 0x1 = 0x100000003, which
        // casts to 3.
        return (int) (couponId ^ (couponId >>> 32));
    }

    /**
     * check if can be delivered
     *
     * @return
     * boolean
     */
    public boolean canBeDelivered() {
        Calendar now = Calendar.getInstance();
        // Deliverable only if not yet delivered and either unrestricted or now is strictly after
        // nextDeliveryDate; a time equal to it still blocks delivery.
        return !delivered && (nextDeliveryDate == null || now.getTime().after(nextDeliveryDate));
    }

    /**
     * get the coupon expiration date as a Date object
     * @return
     * the date
     */
    public Date getExpiresAsDate() {
        Date date;
        try {
            // A null or unparseable expiry yields the earliest possible Date, so any comparison
            // treats the coupon as already expired.
            date    =   (this.expires != null) ? this.dateFormat.parse(this.expires) : new Date(Long.MIN_VALUE);
        } catch (ParseException e) {
            date = new Date(Long.MIN_VALUE);
        }
        return date;
    }
}
