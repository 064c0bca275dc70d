package com.welbezo.listeners;

import com.syvibex.Beacon;

import java.util.List;

/**
 * Receives the beacons ranged in a scan.
 */
public interface OnyxBeaconsListener {
    /**
     * Beacons ranged in a region.
     * @param beacons Ranged beacons.
     */
    void didRangeBeaconsInRegion(List<Beacon> beacons);
}
