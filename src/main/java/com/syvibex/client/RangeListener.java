package com.syvibex.client;

import com.syvibex.Beacon;
import com.syvibex.Region;

import java.util.List;

public interface RangeListener {
    /**
     * The beacons seen in the region during the last scan cycle (possibly none).
     */
    void onBeaconsRangedInRegion(List<Beacon> beacons, Region region);
}
