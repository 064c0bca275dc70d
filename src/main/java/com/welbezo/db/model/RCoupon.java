/*
 * Stores a REST Coupon as a Realm object keyed by couponId, with a getter and a setter for every
 * field except the key, which has only a getter. The constructor replaces null text fields, other
 * than name and beaconUuid, with empty strings. It parses the expiry string through Utilities and
 * copies nextDeliveryDate, already a Date, as it is.
 */
package com.welbezo.db.model;

import com.welbezo.rest.model.Coupon;
import com.welbezo.utilities.Utilities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-stored copy of a REST Coupon, keyed by the coupon id.
 */
public class RCoupon extends RealmObject {

    /**
     * Set only by the constructor; getId has no matching setter.
     */
    @PrimaryKey
    private long id;
    private String name;
    private String image;
    private String description;
    private String message;
    private String couponURL;
    private int type;
    private String imageThumb;
    private Date expires;
    private Date nextDeliveryDate;
    private boolean delivered;
    /**
     * Kept as the raw long copied from Coupon, while expires and nextDeliveryDate are Dates.
     */
    private long deliveryDate;
    private int beaconId;
    /**
     * Stored as received, without the null-to-empty replacement and without case normalization.
     */
    private String beaconUuid;
    private int beaconMajor;
    private int beaconMinor;

    public RCoupon() {

    }

    /**
     * As in ContentManager.addContents, null strings are stored as "" and a null expiry as
     * Date(Long.MIN_VALUE).
     */
    public RCoupon(Coupon coupon) {
        this.id = coupon.couponId;
        // Name is the one text field copied without the null-to-empty replacement, so it can be
        // null.
        this.name = coupon.name;
        this.image = (coupon.image == null ? "" : coupon.image);
        this.description = (coupon.description == null ? "" : coupon.description);
        this.message = (coupon.message == null ? "" : coupon.message);
        this.couponURL = (coupon.couponURL == null ? "" : coupon.couponURL);
        this.type = coupon.type;
        this.imageThumb = (coupon.imageThumb == null ? "" : coupon.imageThumb);
        // The only field parsed rather than copied; the constructor comment covers the null case.
        this.expires = Utilities.convertStringDateAsDate(coupon.expires);
        // Already a Date on Coupon, so it is assigned directly, with no parsing and no null
        // replacement.
        this.nextDeliveryDate = coupon.nextDeliveryDate;
        this.delivered = coupon.delivered;
        this.deliveryDate = coupon.deliveryDate;
        this.beaconId = coupon.beaconId;
        this.beaconUuid = coupon.beaconUuid;
        this.beaconMajor = coupon.beaconMajor;
        this.beaconMinor = coupon.beaconMinor;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * On a managed object, this and every other setter must run inside a Realm write transaction,
     * or Realm throws.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCouponURL() {
        return couponURL;
    }

    public void setCouponURL(String couponURL) {
        this.couponURL = couponURL;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImageThumb() {
        return imageThumb;
    }

    public void setImageThumb(String imageThumb) {
        this.imageThumb = imageThumb;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public Date getNextDeliveryDate() {
        return nextDeliveryDate;
    }

    public void setNextDeliveryDate(Date nextDeliveryDate) {
        this.nextDeliveryDate = nextDeliveryDate;
    }

    public boolean isDelivered() {
        return delivered;
    }

    /**
     * Changes only the flag; nextDeliveryDate and deliveryDate are not updated with it.
     */
    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public int getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(int beaconId) {
        this.beaconId = beaconId;
    }

    public String getBeaconUuid() {
        return beaconUuid;
    }

    public void setBeaconUuid(String beaconUuid) {
        this.beaconUuid = beaconUuid;
    }

    public int getBeaconMajor() {
        return beaconMajor;
    }

    public void setBeaconMajor(int beaconMajor) {
        this.beaconMajor = beaconMajor;
    }

    public int getBeaconMinor() {
        return beaconMinor;
    }

    public void setBeaconMinor(int beaconMinor) {
        this.beaconMinor = beaconMinor;
    }
}
