/*
 * Tracks scan state for one Region: whether the device is inside or outside it, how many beacons
 * and scans were counted, and a timestamp. Counters start at zero and the position starts at
 * OUTSIDE. resetActivity zeroes both counters but keeps the position and the timestamp.
 */
package com.welbezo.service.model;

import com.syvibex.Region;

import java.util.Calendar;

public class RegionActivity {

    private int mPosition;
    private Region mRegion;
    private int mNoOfBeacons;
    private int mNoOfScans;
    /**
     * These are the values passed to setPosition; the class itself does not restrict mPosition to
     * these two.
     */
    public static final int INSIDE = 1;
    public static final int OUTSIDE = 0;
    private Calendar timestamp;

    public RegionActivity(Region region) {
        mRegion = region;
        mNoOfBeacons = 0;
        mNoOfScans = 0;
        mPosition = OUTSIDE;
    }

    public int getNoOfBeacons() {
        return mNoOfBeacons;
    }

    public void setNoOfBeacons(int mNoOfBeacons) {
        this.mNoOfBeacons = mNoOfBeacons;
    }

    public void incrementNoOfScans() {
        this.mNoOfScans++;
    }

    public int getNoOfScans() {
        return mNoOfScans;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    public Region getRegion() {
        return mRegion;
    }

    public void resetActivity() {
        mNoOfScans = 0;
        mNoOfBeacons = 0;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Calendar timestamp) {
        this.timestamp = timestamp;
    }
}
