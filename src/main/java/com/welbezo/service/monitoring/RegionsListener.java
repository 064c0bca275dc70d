package com.welbezo.service.monitoring;

import com.syvibex.Region;

/**
 * Enter and exit events of regions and tags, as found by RegionsMonitor.
 */
public interface RegionsListener {
    void onEnterRegion(Region region);

    void onExitRegion(Region region);

    void onEnterTag(Integer tagId);

    void onExitTag(Integer tagId);
}
