/*
 * Analytics record of one coupon action, delivered ("sent"), "opened" or "tapped", together with
 * the beacon major, minor and uuid, location, trigger id, date and a record id. Beacon data can
 * sit in two places: the WelbeZo beacon, marked transient so default Java and Gson serialization
 * omit it, and the plain major, minor and uuid fields. The constructors fill different subsets, so
 * callers must read whichever one their constructor set. getCouponActionId maps the action string
 * back to 1, 2 or 3.
 */
package com.welbezo.service.model.analytics;

import com.welbezo.db.model.RCouponMetrics;
import com.welbezo.rest.model.WelbeZo;

import java.util.Date;

public class CouponMetrics {

	/**
	 * Stays NO_ID unless setId is called; the RCouponMetrics constructor is the only constructor
	 * that assigns a stored id.
	 */
	private String id = NO_ID;

	private long couponid;
	private String couponaction;
	private int triggerid = -1;

	private transient WelbeZo beacon;

	private Date date;

	private int major;

	private int minor;

	private int locationId;

	private String uuid;

	public static final String NO_ID = "no_id";

	// Coupon delivery status
	public static final String COUPON_DELIVERED = "sent";
	public static final String COUPON_OPENED = "opened";
	public static final String COUPON_TAPPED = "tapped";


    /**
     * Maps action id 1 to COUPON_DELIVERED, 2 to COUPON_OPENED and 3 to COUPON_TAPPED; any other
     * id, e.g. 0 or 7, falls back to COUPON_DELIVERED, so getCouponActionId then returns 1. Beacon
     * values go only into the transient beacon, which leaves the plain major, minor and uuid at 0,
     * 0 and null, and date stays null.
     */
    public CouponMetrics(long couponid, int couponactionId, int major, int minor, String uuid) {
        this.couponid = couponid;
        if (couponactionId == 1) {
            this.couponaction = COUPON_DELIVERED;
        } else if (couponactionId == 2) {
            this.couponaction = COUPON_OPENED;
        } else if (couponactionId == 3) {
            this.couponaction = COUPON_TAPPED;
        } else {
            this.couponaction =  COUPON_DELIVERED;
        }
        beacon = new WelbeZo();

        getBeacon().major = major;
        getBeacon().minor = minor;
        getBeacon().uuid = uuid;
    }

	/**
	 * Constructor using the coupon id and a string indicating the action. Use it when no beacon is involved.
	 *
	 * @param couponid
	 * @param couponaction can be one of the following: COUPON_DELIVERED, COUPON_OPENED, COUPON_TAPPED
	 */
	public CouponMetrics(long couponid, String couponaction){

		this.couponid = couponid;
		this.couponaction = couponaction;
        setDate(new Date());

	}



	/**
	 * Writes the beacon values both into the transient beacon and into the plain fields, and
	 * stamps the current time.
	 */
	public CouponMetrics(long couponid, String couponaction, int major,
			int minor, String uuid, int locationId) {
		this.couponid = couponid;
		this.couponaction = couponaction;
		this.beacon = new WelbeZo();
		getBeacon().major = major;
		getBeacon().minor = minor;
		getBeacon().uuid = uuid;
		setMajor(major);
		setMinor(minor);
		setUuid(uuid);
		setLocationId(locationId);
		setDate(new Date());
	}

	/**
	 * Leaves beacon null, so toString falls back to the plain major and minor; date is stored
	 * exactly as passed.
	 */
	public CouponMetrics(long couponid, String couponaction, int major, int minor, String uuid, int locationId, Date date) {
		this.couponid = couponid;
		this.couponaction = couponaction;
		setMajor(major);
		setMinor(minor);
		setUuid(uuid);
		setLocationId(locationId);
		this.date = date;
	}


	/**
	 * Copies the stored fields from the database record, including id and trigger id; beacon stays
	 * null.
	 */
	public CouponMetrics(RCouponMetrics rCouponMetrics) {
		this.couponid = rCouponMetrics.getCouponid();
		this.couponaction = rCouponMetrics.getCouponaction();
		this.major = rCouponMetrics.getMajor();
		this.minor = rCouponMetrics.getMinor();
		this.uuid = rCouponMetrics.getUuid();
		this.date = rCouponMetrics.getDate();
		this.locationId = rCouponMetrics.getLocationId();
		this.triggerid = rCouponMetrics.getTriggerId();
		this.setId(rCouponMetrics.getId());
	}

	public long getCouponId(){
		return this.couponid;
	}
	public void setCouponId(long couponid) {
		this.couponid = couponid;
	}

	public String getCouponAction(){
		return this.couponaction;
	}
	public void setCouponAction(String couponaction) {
		this.couponaction = couponaction;
	}

    /**
     * Inverse of the first constructor's mapping; returns -1 for a null action or any other
     * string, e.g. "clicked".
     */
    public int getCouponActionId() {
        int actionId = -1;
        if (this.couponaction != null) {
            if (couponaction.equals(COUPON_OPENED)) {
                actionId = 2;
            } else if (couponaction.equals(COUPON_TAPPED)) {
                actionId = 3;
            } else if (couponaction.equals(COUPON_DELIVERED)) {
                actionId = 1;
            }
        }
        return actionId;
    }

	public int getTriggerid() {
		return triggerid;
	}

	public void setTriggerid(int triggerid) {
		this.triggerid = triggerid;
	}


	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public WelbeZo getBeacon() {
		return beacon;
	}


	@Override
	public String toString() {
		// Major and minor come from beacon when it is present and otherwise from the plain fields,
		// so the output shows whichever values the constructor set.
		String stringValue = "CouponMetrics={ coupon id = " + this.couponid + " | " +
		"coupon action = " + couponaction + " | beacon major = " + (beacon != null ? beacon.major : major) + " | " +
		"beacon minor = " + (beacon != null ? beacon.minor : minor) + " | trigger id = " + this.triggerid + " | " +
				"date = " + this.date + " | id = " + this.getId();

		return stringValue;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
