/*
 * Each run writes every in-memory visit to disk, then resends or discards stored visits that are
 * no longer live. It shares AnalyticsManager's region map, so it sees the metrics currently being
 * filled, and calls back into that manager to post visits or delete files. A .visit file counts as
 * live while its name contains the id of some metrics still in the map.
 */
package com.welbezo.service.analytics;

import android.content.Context;

import com.welbezo.service.model.analytics.TimingsMetrics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

class PersistTimings extends TimerTask {
    private static final String[] NO_FILES = new String[0];
    private Context mContext;
    private HashMap<String, TimingsMetrics> timingsHash;
    private AnalyticsManager analyticsManager;

    /**
     * Accepts only file names ending in .visit, the suffix AnalyticsManager uses when building
     * names of visit files to delete.
     */
    private FilenameFilter visitFilter = new FilenameFilter() {

        @Override
        public boolean accept(File file, String name) {
            return name.endsWith(".visit");
        }
    };

    public PersistTimings(HashMap<String, TimingsMetrics> timingsHash, AnalyticsManager analyticsManager, Context context) {
        this.timingsHash = timingsHash;
        this.analyticsManager = analyticsManager;
        this.mContext = context;
    }

    @Override
    public void run() {
        // Saves every current metrics first, so live visits are on disk before the stored files
        // are scanned.
        Iterator<Map.Entry<String, TimingsMetrics>> timingsIterator = timingsHash.entrySet().iterator();
        while (timingsIterator.hasNext()) {
            TimingsMetrics tm = timingsIterator.next().getValue();
            tm.saveData(mContext);
        }

        String dir = mContext.getFilesDir().getAbsolutePath();
        File folder = new File(dir);
        boolean success = true;
        String[] visitArray;
        if (success) {
            visitArray = folder.list(visitFilter);
        } else {
            visitArray = NO_FILES;
        }

        for (String visitFile : visitArray) {
            boolean visitOver = true;

            Iterator<Map.Entry<String, TimingsMetrics>> ti = timingsHash.entrySet().iterator();
            while (ti.hasNext()) {
                Map.Entry<String, TimingsMetrics> entry = ti.next();
                // Substring match: a file named 42.visit is skipped while any live metrics id such
                // as 42 appears in its name.
                if (visitFile.indexOf(entry.getValue().getId()) > -1) {
                    visitOver = false;
                }
            }

            if (visitOver) {
                // A null load leaves the file in place, so it is tried again on the next run.
                TimingsMetrics timingsMetrics = TimingsMetrics.loadData(visitFile, mContext);
                // stored visits with timings are sent, empty ones are deleted
                if (timingsMetrics != null) {
                    // A stored visit with no beacon timings has nothing to report, so its file is
                    // deleted instead of posted.
                    if (timingsMetrics.getBeaconTimings().size() > 0) {
                        analyticsManager.sendStoredVisitData(timingsMetrics);
                    } else {
                        analyticsManager.deleteVisitFile(visitFile);
                    }
                }
            }
        }
    }
}
