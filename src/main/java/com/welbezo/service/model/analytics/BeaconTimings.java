package com.welbezo.service.model.analytics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The proximity timings of one beacon (major, minor) of a region, with the beacon's tag ids.
 * Written to .visit files with its TimingsMetrics and posted as JSON.
 */
public class BeaconTimings implements Serializable {

	private static final long serialVersionUID = 44L;

	private int major;
	private int minor;
	private String uuid;
	private ArrayList<Timing> timings = new ArrayList<Timing>();
	private ArrayList<Integer> tags;

	public BeaconTimings(int pMajor, int pMinor, String pUuid) {
		this.major = pMajor;
		this.minor = pMinor;
		this.uuid = pUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public ArrayList<Timing> getTimings() {
		return timings;
	}

	public ArrayList<Integer> getTags() {
		return tags;
	}

	public void setTags(ArrayList<Integer> tags) {
		this.tags = tags;
	}
}
