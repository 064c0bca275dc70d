/*
 * Keeps a CouponMetrics record in Realm until it can be posted. Its string key is built from the
 * record's own fields, so the same coupon, beacon and time always give the same key. After
 * construction the fields are only read, through getters.
 */
package com.welbezo.db.model;

import com.welbezo.service.model.analytics.CouponMetrics;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-stored coupon metrics that could not be posted yet.
 */
public class RCouponMetrics extends RealmObject {

    @PrimaryKey
    private String id;
    private long couponid;
    private String couponaction;
    private int major;
    private int minor;
    private String uuid;
    private Date date;
    private int locationId;
    private int triggerId;

    public RCouponMetrics() {

    }

    /**
     * The key joins coupon id, major, minor, uuid and date millis with no separator, as
     * ContentManager.deleteContentMetrics rebuilds it for metrics with no id.
     */
    public RCouponMetrics(CouponMetrics couponMetrics) {
        this.couponid = couponMetrics.getCouponId();
        this.couponaction = couponMetrics.getCouponAction();
        this.major = couponMetrics.getMajor();
        this.minor = couponMetrics.getMinor();
        this.uuid = couponMetrics.getUuid();
        this.date = couponMetrics.getDate();
        this.locationId = couponMetrics.getLocationId();
        this.triggerId = couponMetrics.getTriggerid();
        // Computed last because it reads the fields assigned above. For coupon 12, major 3, minor
        // 45, uuid "u" and date millis 1000, the key is "12345u1000". A null uuid adds the text
        // "null", and a null date throws NullPointerException at getTime.
        this.id = String.valueOf(couponid) + String.valueOf(major) + String.valueOf(minor) + uuid + String.valueOf(date.getTime());
    }

    public String getId() {
        return id;
    }

    public long getCouponid() {
        return couponid;
    }

    public String getCouponaction() {
        return couponaction;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }

    public Date getDate() {
        return date;
    }

    public int getLocationId() {
        return locationId;
    }

    public int getTriggerId() {
        return triggerId;
    }
}
