/*
 * Snapshot of one beacon sighting: proximity, estimated distance, time, and the major, minor and
 * uuid that identify the beacon. All fields are set once in the constructor and exposed only
 * through getters.
 */
package com.welbezo.service.model.analytics;

import java.util.Date;

public class RealtimeTiming {
	
	private int proximity;
	
	private Date date; 
	private int major; 
	private int minor;
	private String uuid;
	private double distance;
	
	public RealtimeTiming(int pProximity, double pDistance, Date pDate, int pMajor, int pMinor, String pUuid){
		this.proximity = pProximity;
		this.distance = pDistance;
		this.date = pDate;
		this.major = pMajor;
		this.minor = pMinor;
		this.uuid = pUuid;
	}

	public int getProximity() {
		return proximity;
	}

	public Date getDate() {
		return date;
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

	public double getDistance() {
		return distance;
	}
}
