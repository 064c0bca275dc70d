/*
 * Declares the client-side scanner API. It binds with a context, switches between foreground and
 * background, starts and stops ranging or monitoring of regions, and delivers results through
 * RangeListener and MonitorListener. Range listeners are added and removed by context, while
 * monitor listeners are added and removed by instance.
 */
package com.syvibex.client;

import android.content.Context;

import com.syvibex.Region;

import java.util.List;

/**
 * The client of the beacon scanner: binds to the scanner service and ranges or monitors regions.
 */
public interface IBeaconManager {

    boolean isBluetoothAvailable() throws BleNotAvailableException;

    void bind(Context context, boolean rebind);

    void unBind(Context context);

    void toForeground(Context context);

    void toBackground(Context context);

    void startRangingBeaconsInRegion(Region region);

    void stopRangingBeaconsInRegion(Region region);

    void startMonitoringBeaconsInRegion(Region region);

    void stopMonitoringBeaconsInRegion(Region region);

    void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod);

    void addRangeListener(Context context, RangeListener listener);

    void removeRangeListener(Context context);

    void addMonitorListener(MonitorListener listener);

    void removeMonitorListener(MonitorListener listener);

    List<Region> getMonitoredRegions();

    List<Region> getRangedRegions();
}
