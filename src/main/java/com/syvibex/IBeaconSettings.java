/*
 * Reads and writes per-package background scan timings in the private "ibeacon_settings"
 * preferences. Each value's key is a prefix plus a package name, so several client packages share
 * one file without clashing.
 */
package com.syvibex;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvibex.utils.ServiceUtils;

/**
 * Background scan settings, kept in SharedPreferences for each client package.
 */
public abstract class IBeaconSettings {
    private static final String PREFERENCES = "ibeacon_settings";
    private static final String BACKGROUND_SCAN_PERIOD = "background_scan_period_";
    private static final String BACKGROUND_BETWEEN_SCAN_PERIOD = "background_between_scan_period_";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static long getBackgroundScanPeriod(Context context) {
        // Falls back to ServiceUtils' default when no value was stored for this context's package.
        return preferences(context).getLong(BACKGROUND_SCAN_PERIOD + context.getPackageName(), ServiceUtils.DEFAULT_BACKGROUND_SCAN_PERIOD);
    }

    public static long getBackgroundBetweenScanPeriod(Context context) {
        return preferences(context).getLong(BACKGROUND_BETWEEN_SCAN_PERIOD + context.getPackageName(), ServiceUtils.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD);
    }

    /**
     * Unlike the getters, stores under the given package name rather than the context's; apply()
     * writes to disk asynchronously.
     */
    public static void setBackgroundBetweenScanPeriod(Context context, long backgroundBetweenScanPeriod, String packageName) {
        preferences(context).edit().putLong(BACKGROUND_BETWEEN_SCAN_PERIOD + packageName, backgroundBetweenScanPeriod).apply();
    }
}
