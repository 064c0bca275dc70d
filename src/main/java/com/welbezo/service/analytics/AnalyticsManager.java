/*
 * Collects per-region beacon proximity timings in memory, answers dwell-time queries from them,
 * and posts them to the analytics API as visit and realtime data. Timings live in timingsByRegion,
 * keyed by lowercased region UUID. updateBeaconsTimingsForRegion feeds the map, the compute
 * methods read it, and sendVisitData posts a region's metrics and then replaces them with fresh
 * ones. A PersistTimings task started in the constructor shares the same map; each minute it saves
 * every entry and resends finished visits through sendStoredVisitData. Most public methods catch
 * and log their own exceptions, returning 0 or false where they return a value.
 */
package com.welbezo.service.analytics;

import com.google.gson.Gson;
import com.welbezo.rest.AnalyticsApiManager;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.rest.model.response.TimingsResponse;
import com.welbezo.service.SyviBex;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.analytics.BeaconTimings;
import com.welbezo.service.model.analytics.RealtimeData;
import com.welbezo.service.model.analytics.RealtimeTiming;
import com.welbezo.service.model.analytics.Timing;
import com.welbezo.service.model.analytics.TimingsMetrics;
import com.syvibex.Beacon;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AnalyticsManager {

    /**
     * Milliseconds between PersistTimings runs: 60 * 1000 = 60000, one minute.
     */
    private static final int PERSIST_VISIT_INTERVAL = 60 * 1000;
    /**
     * Proximity band codes handed to TimingsMetrics.computeDwellTimeForBeaconInProximity to choose
     * which band's dwell time is summed.
     */
    private static final int PROXIMITY_UNKNOWN = 0;
    private static final int PROXIMITY_IMMEDIATE = 1;
    private static final int PROXIMITY_NEAR = 2;
    private static final int PROXIMITY_FAR = 3;

    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static AnalyticsManager sInstance;

    private Gson gson = new Gson();
    private SyviBex mOnyxService;
    private AccountManager mAccountManager;
    private WelbeZoApiManager mWelbeZoApiManager;
    private AnalyticsApiManager mAnalyticsApiManager;
    /**
     * Metrics per region, keyed by the region's proximity UUID in lower case so differently cased
     * UUIDs share one entry; the same map object is handed to PersistTimings and read from its
     * timer thread.
     */
    private HashMap<String, TimingsMetrics> timingsByRegion = new HashMap<String, TimingsMetrics>();

    private PersistTimings persistTimings;

    private AnalyticsManager(SyviBex syviBex, AccountManager accountManager,
                             WelbeZoApiManager welbeZoApiManager) {
        this.mOnyxService = syviBex;
        this.mAccountManager = accountManager;
        this.mWelbeZoApiManager = welbeZoApiManager;
        this.mAnalyticsApiManager = welbeZoApiManager.getAnalyticsApiManager();

        // PersistTimings stores this map reference directly, so entries added or replaced later
        // are seen on its next run.
        persistTimings = new PersistTimings(timingsByRegion, this, mOnyxService.getApplicationContext());
        Timer visitTimer = new Timer();
        // A delay of 0 runs the first save at once on the Timer's own thread, then again every
        // PERSIST_VISIT_INTERVAL ms.
        visitTimer.schedule(persistTimings, 0, PERSIST_VISIT_INTERVAL);

        Log.i("SDKFlow", "Analytics manager initialized");
    }

    /**
     * Only the first call's arguments are used; later calls return that instance and ignore what
     * they pass.
     */
    public static AnalyticsManager getInstance(SyviBex syviBex,
                                               AccountManager accountManager,  WelbeZoApiManager welbeZoApiManager) {
        if (sInstance != null) {
            return sInstance;
        } else {
            sInstance = new AnalyticsManager(syviBex, accountManager, welbeZoApiManager);
            return sInstance;
        }
    }

    public void updateBeaconsTimingsForRegion(Region region, List<Beacon> beacons) {
        try {
            String regionUuid = region.getProximityUuid().toLowerCase();
            TimingsMetrics timingsMetrics;
            // A region seen for the first time gets an empty TimingsMetrics, stored so later scans
            // append to it.
            if (timingsByRegion.containsKey(regionUuid)) {
                timingsMetrics = timingsByRegion.get(regionUuid);
            } else {
                timingsMetrics = new TimingsMetrics(regionUuid, mOnyxService.getApplicationContext());
                timingsByRegion.put(regionUuid, timingsMetrics);
            }
            // One timestamp for the whole scan, so every beacon in this batch is recorded at the
            // same instant.
            Date now = new Date();
            // Only beacons returned by beaconsFromMyAccount are timed; the rest of the scan is
            // dropped.
            ArrayList<Beacon> myBeacons = mAccountManager.beaconsFromMyAccount(beacons);
            for (Beacon beacon : myBeacons) {
                timingsMetrics.addTimingForBeacon(beacon, new Timing(beacon.getProximity(), now));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Does nothing when the region has no metrics yet or the major/minor pair has no timings in
     * them, so tags can only be attached after the beacon has been recorded.
     */
    public void setTagsForBeaconTimings(int major, int minor, ArrayList<Integer> tags, String regionUUID) {
        try {
            String regionUuidLowerCase = regionUUID.toLowerCase();
            TimingsMetrics timingsMetrics = timingsByRegion.get(regionUuidLowerCase);
            if (timingsMetrics != null) {
                BeaconTimings beaconTimings = timingsMetrics.getBeaconTimingsForBeacon(major, minor);
                if (beaconTimings != null) {
                    beaconTimings.setTags(tags);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Replaces rather than clears the region's metrics, so a reference held elsewhere, such as the
     * one sendVisitData posted, keeps its old data.
     */
    public void resetBeaconsTimingsForRegion(Region region) {
        try {
            String regionUuid = region.getProximityUuid().toLowerCase();
            timingsByRegion.put(regionUuid, new TimingsMetrics(regionUuid, mOnyxService.getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Returns null for a region never recorded; unlike most methods here, any exception reaches
     * the caller.
     */
    public TimingsMetrics getTimingsForRegion(Region region) {
        String regionUuid = region.getProximityUuid().toLowerCase();
        return timingsByRegion.get(regionUuid);
    }

    /**
     * For an unknown region timingsMetrics is null, the call throws inside the try, and the method
     * falls through to return 0.
     */
    public int computeTotalDwellTimeForBeacon(IBeacon beacon, String regionUuid, Date startDate) {
        int totalDwellTime = 0;
        try {
            String regionUuidLowerCase = regionUuid.toLowerCase();
            TimingsMetrics timingsMetrics = timingsByRegion.get(regionUuidLowerCase);
            return timingsMetrics.computeTotalDwellTimeForBeacon(beacon, startDate);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
        return totalDwellTime;
    }

    /**
     * Sums the tag's dwell time over every region, so regions giving 30 and 45 yield 75; if any
     * region throws, the whole total becomes 0 rather than a partial sum.
     */
    public int computeTotalDwellTimeForTag(int tag) {
        int totalDwellTime = 0;
        try {
            for (Map.Entry<String, TimingsMetrics> timingsMetricEntry : timingsByRegion.entrySet()) {
                totalDwellTime += timingsMetricEntry.getValue().computeTotalDwellTimeForTag(tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
            totalDwellTime = 0;
        }
        return totalDwellTime;
    }

    /**
     * Like the near and immediate variants, returns 0 when the region has no metrics or the lookup
     * throws.
     */
    public int computeFarDwellTimeForBeacon(IBeacon beacon, String regionUuid, Date startDate) {
        int dwellTime = 0;
        try {
            String regionUuidLowerCase = regionUuid.toLowerCase();
            TimingsMetrics tm = timingsByRegion.get(regionUuidLowerCase);
            dwellTime = tm.computeDwellTimeForBeaconInProximity(beacon, PROXIMITY_FAR, startDate);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
        return dwellTime;
    }

    public int computeNearDwellTimeForBeacon(IBeacon beacon, String regionUuid, Date startDate) {
        int dwellTime = 0;
        try {
            String regionUuidLowerCase = regionUuid.toLowerCase();
            TimingsMetrics tm = timingsByRegion.get(regionUuidLowerCase);
            dwellTime = tm.computeDwellTimeForBeaconInProximity(beacon, PROXIMITY_NEAR, startDate);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
        return dwellTime;
    }

    /**
     * Differs from the near and far variants only in the band code passed.
     */
    public int computeImmediateDwellTimeForBeacon(IBeacon beacon, String regionUuid, Date startDate) {
        int dwellTime = 0;
        try {
            String regionUuidLowerCase = regionUuid.toLowerCase();
            TimingsMetrics tm = timingsByRegion.get(regionUuidLowerCase);
            dwellTime = tm.computeDwellTimeForBeaconInProximity(beacon, PROXIMITY_IMMEDIATE, startDate);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
        return dwellTime;
    }

    /**
     * The region must already have metrics, because their id tags the realtime record; otherwise
     * get returns null, the exception is logged and nothing is sent.
     */
    public void sendRealTimeDataForBeacon(IBeacon beacon, Region region) {
        try {
            String regionUuid = region.getProximityUuid().toLowerCase();
            RealtimeData realtimeData = new RealtimeData();
            realtimeData.id = timingsByRegion.get(regionUuid).getId();
            // Proximity, accuracy, major and minor come straight from the beacon, stamped with the
            // current time and the lowercased region UUID.
            RealtimeTiming realtimeTiming = new RealtimeTiming(beacon.getProximity(), beacon.getAccuracy(),
                    new Date(), beacon.getMajor(), beacon.getMinor(), regionUuid);
            realtimeData.timings = realtimeTiming;
            sendRealtimeData(realtimeData);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * The outcome is only logged in the callback; no local copy is kept and nothing is retried.
     */
    public void sendRealtimeData(final RealtimeData realtimeData) {
        try {
            mWelbeZoApiManager.executeRequest(
                    mAnalyticsApiManager.postBeaconsRealtimeTimings(realtimeData,
                            new Callback<TimingsResponse>() {

                                @Override
                                public void success(TimingsResponse timingsResponse, Response response) {
                                    // A transport-level success can still carry result false in
                                    // the body, which is logged as a failure.
                                    if (timingsResponse.timings.result) {
                                        Log.i("Analytics", "Post beacons realtime timings success");
                                    } else {
                                        Log.w("Analytics", "Post beacons realtime timings failed");
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.w("Analytics", "Post beacons realtime timings failed");
                                }
                            }));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Returns true only if the folder exists and the delete succeeds; a missing folder, failed
     * delete or exception gives false.
     */
    public boolean deleteVisitFile(String filenameWithExtension) {
        boolean ok = false;
        try {
            String dir = mOnyxService.getFilesDir().getAbsolutePath();
            File folder = new File(dir);
            if (folder.exists()) {
                File outFile = new File(folder, filenameWithExtension);
                ok = outFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
        return ok;
    }

    /**
     * Posts the region's current metrics as one visit; the callback runs later, after the request
     * completes.
     */
    public void sendVisitData(final Region region) {
        try {
            // Captured before the request so the callback handles exactly the object that was
            // posted, even if the map entry is replaced meanwhile.
            final TimingsMetrics fTimingsMetricsForRegion= getTimingsForRegion(region);
            final AnalyticsManager manager = this;

            mWelbeZoApiManager.executeRequest(
                    mAnalyticsApiManager.postBeaconsTimings(fTimingsMetricsForRegion,
                            new Callback<TimingsResponse>() {

                                @Override
                                public void success(TimingsResponse timingsResponse, Response response) {
                                    if (timingsResponse.timings.result) {
                                        // The server accepted the visit, so its on-disk copy,
                                        // named from the metrics id plus .visit, is removed.
                                        manager.deleteVisitFile(fTimingsMetricsForRegion.getId() + ".visit");
                                        Log.i("Analytics", "Post beacons timings successfully");
                                    } else {
                                        Log.w("Analytics", "Post beacons timings failed with status " +
                                                timingsResponse.timings.result + " and message " +
                                                timingsResponse.timings.msg);
                                        // Rejected by the server, so the metrics are written to
                                        // disk; PersistTimings resends them once no live metrics
                                        // id appears in the file name.
                                        fTimingsMetricsForRegion.saveData(manager.mOnyxService);
                                    }
                                    // Runs on both branches so the next visit in this region
                                    // starts from empty timings.
                                    resetBeaconsTimingsForRegion(region);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.e("Analytics", "Post beacons timings failed");
                                    // A network or HTTP failure is handled like a rejection: save
                                    // to disk, then start a fresh visit.
                                    fTimingsMetricsForRegion.saveData(manager.mOnyxService);
                                    resetBeaconsTimingsForRegion(region);
                                }
                            }));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Resends a visit loaded from disk without touching live metrics; the file is deleted only on
     * an accepted post, so after a rejection or failure it stays and the next PersistTimings run
     * tries it again.
     */
    public void sendStoredVisitData(final TimingsMetrics timingsMetrics) {
        try {
            final AnalyticsManager manager = this;

            mWelbeZoApiManager.executeRequest(
                    mAnalyticsApiManager.postBeaconsTimings(timingsMetrics,
                            new Callback<TimingsResponse>() {

                                @Override
                                public void success(TimingsResponse timingsResponse, Response response) {
                                    if (timingsResponse.timings.result) {
                                        Log.i("Analytics", "Post beacons timings success");
                                        manager.deleteVisitFile(timingsMetrics.getId() + ".visit");
                                        Log.v("Analytics", "Visit file sent is " + timingsMetrics.getId() + ".visit. Delete file.");
                                    } else {
                                        Log.w("Analytics", "Post beacons timings failed");
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.e("Analytics", "Post beacons timings failed");
                                }
                            }));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage(), e);
        }
    }
}
