/*
 * Callback for monitored regions, called on entry, on exit and for each determined inside or
 * outside state.
 */
package com.syvibex.client;

import com.syvibex.Region;

public interface MonitorListener {

    void onEnterRegion(Region region);

    void onExitRegion(Region region);

    /**
     * @param state 1 inside, 0 outside
     */
    void onDetermineStateForRegion(int state, Region region);
}
