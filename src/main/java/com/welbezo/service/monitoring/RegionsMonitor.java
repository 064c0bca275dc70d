/*
 * Turns beacon scan results into enter and exit callbacks on a RegionsListener, both for
 * registered regions and for tag groups. updateRegionActivity records sightings per region and,
 * through a Realm lookup of each iBeacon, per tag. A single scheduler thread then runs
 * checkRegionActivity and checkTagActivity five seconds after each previous pass ends. Those
 * checks compare recorded times with expiry cut-offs and fire callbacks only when a region's
 * position or a tag's presence changes. Every method that touches registeredRegions or the tag map
 * is synchronized on the one shared instance.
 */
package com.welbezo.service.monitoring;

import com.welbezo.db.model.RBeacon;
import com.welbezo.db.model.RInteger;
import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.service.SyviBex;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.RegionActivity;
import com.welbezo.service.model.TagActivity;
import com.syvibex.Beacon;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RegionsMonitor {
    private final static String TAG = "RegionsMonitor";


    /**
     * A region with no new beacons counts as left once its last sighting is more than 10 seconds
     * old.
     */
    private static final int EXPIRE_TIME_FROM_NOW = -10;
    private static final int PROCESSING_TIME = 2;
    /**
     * Divided by 1000 in registerRegions, so it acts as milliseconds per region added to the
     * expiry window.
     */
    private static final int SCAN_INTERVAL_PER_REGION = 200;

    private static RegionsMonitor sInstance;

    private RegionsListener mRegionsListener;
    private SyviBex mSyviBex;

    private RealmConfiguration realmConfiguration;

    private ArrayList<RegionActivity> registeredRegions = new ArrayList<>();
    private ConcurrentHashMap<Integer, TagActivity> tagActivityHash = new ConcurrentHashMap<>();
    /**
     * Seconds a beacon may go unseen before it drops from a tag; it starts at 5 and is recomputed
     * by each registerRegions call.
     */
    private int EXPIRE_INTERVAL = CHECK_PERIOD;
    private ScheduledExecutorService sch = Executors.newScheduledThreadPool(1);

    private static final int CHECK_PERIOD = 5;
    private final static int INITIAL_DELAY = CHECK_PERIOD;


    private RegionsMonitor(RegionsListener rl, SyviBex syviBex) {
        mRegionsListener = rl;
        mSyviBex = syviBex;

        Log.i("SDKFlow", "Regions monitor initialized");

        // updateRegionActivity opens the store through this configuration; a schema that needs
        // migration is deleted instead of migrated.
        realmConfiguration = new RealmConfiguration.Builder(syviBex)
                .name("library.realm")
                .deleteRealmIfMigrationNeeded()
                .setModules(new RLibraryModule())
                .deleteRealmIfMigrationNeeded()
                .build();


        Runnable checkRegions = new Runnable() {
            @Override
            public void run() {
                // Catching here keeps the schedule alive, since a scheduled task that throws is
                // never run again.
                try {
                    checkRegionActivity();
                    checkTagActivity();
                } catch (Exception e) {
                    Log.e("Exception", e.getMessage());
                }
            }
        };
        sch.scheduleWithFixedDelay(checkRegions, INITIAL_DELAY, CHECK_PERIOD, TimeUnit.SECONDS);


    }

    /**
     * Only the first call uses its arguments. Later calls return the existing instance and ignore
     * rl and syviBex.
     */
    public static RegionsMonitor getInstance(RegionsListener rl, SyviBex syviBex) {
        if (sInstance == null) {
            sInstance = new RegionsMonitor(rl, syviBex);
            return sInstance;
        } else {
            return sInstance;
        }
    }

    public synchronized void registerRegions(ArrayList<RegionActivity> registerRegions) {
        ArrayList<RegionActivity> newRegionsFound = new ArrayList<RegionActivity>();
        for (RegionActivity ra : registerRegions) {
            Boolean regionFound = false;
            for (RegionActivity rae : registeredRegions) {
                // Regions are matched by unique id, so a region already registered is not added
                // again.
                if (ra.getRegion().getUniqueId().equals(rae.getRegion().getUniqueId()))
                    regionFound = true;
            }
            if (!regionFound) newRegionsFound.add(ra);
        }
        registeredRegions.addAll(newRegionsFound);

        // Integer division: 12 regions give 2400/1000 = 2, plus 2, so 4 seconds; 3 regions give 0
        // + 2 = 2 seconds.
        EXPIRE_INTERVAL = ((registeredRegions.size() * SCAN_INTERVAL_PER_REGION)) / 1000 + PROCESSING_TIME;
        for (RegionActivity ra : registeredRegions) {
            Log.d("RegAct", "Registered region is " + ra.getRegion().getProximityUuid().toLowerCase());
        }

    }

    public synchronized void updateRegionActivity(Region scannedRegion, List<Beacon> beacons) {
        for (RegionActivity regionActivity : registeredRegions) {
            if (regionActivity.getRegion().getUniqueId().equals(scannedRegion.getUniqueId())) {
                // An empty scan adds zero and keeps the old timestamp, so the region can still
                // expire.
                if (beacons.size() > 0)
                    regionActivity.setTimestamp(Calendar.getInstance());
                regionActivity.setNoOfBeacons(regionActivity.getNoOfBeacons() + beacons.size());
            }
        }
        for (Beacon beacon : beacons) {
            if (beacon instanceof IBeacon) {
                IBeacon iBeacon = (IBeacon) beacon;

                // A Realm is opened per iBeacon and closed only after its tags are read, since a
                // RealmList is usable only while its Realm is open.
                Realm realm = Realm.getInstance(realmConfiguration);
                // Looked up by major, minor and proximity UUID; a beacon with no stored record
                // adds no tag activity.
                RBeacon rBeacon = realm.where(RBeacon.class).equalTo("major", iBeacon.getMajor()).equalTo("minor", iBeacon.getMinor()).equalTo("uuid", iBeacon.getProximityUuid()).findFirst();

                if (rBeacon != null) {
                    RealmList<RInteger> tags = rBeacon.getTagIds();

                    if (tags != null) {

                        for (RInteger tag : tags) {

                            // A known tag only refreshes this beacon; a tag absent from the map is
                            // created and fires onEnterTag on the caller's thread, once until
                            // checkTagActivity removes it.
                            if (tagActivityHash.containsKey(tag.getValue())) {
                                TagActivity tagActivity = tagActivityHash.get(tag.getValue());
                                tagActivity.updateBeaconsHash(iBeacon, scannedRegion);
                            } else {
                                TagActivity tagActivity = new TagActivity(tag.getValue());
                                tagActivity.updateBeaconsHash(iBeacon, scannedRegion);
                                tagActivityHash.put(tag.getValue(), tagActivity);
                                mRegionsListener.onEnterTag(tag.getValue());
                            }


                        }
                    }

                }
                realm.close();

            }
        }


    }

    public synchronized void checkRegionActivity() {
        Log.d("RegAct", "Check reg activity");
        CopyOnWriteArrayList<RegionActivity> regionActivitiesList = new CopyOnWriteArrayList<>(registeredRegions);

        Calendar regionExpireDate = Calendar.getInstance();
        // The cut-off is now minus 10 seconds: a timestamp 12 seconds old falls before it and
        // expires, while one 8 seconds old does not.
        regionExpireDate.add(Calendar.SECOND, EXPIRE_TIME_FROM_NOW);
        for (int i = 0; i < regionActivitiesList.size(); i++) {

            RegionActivity ra = regionActivitiesList.get(i);
            // Any beacons counted for the region mean inside; onEnterRegion fires only on the
            // change from OUTSIDE, so later passes stay silent.
            if (ra.getNoOfBeacons() > 0) {
                if (ra.getPosition() == RegionActivity.OUTSIDE)
                    mRegionsListener.onEnterRegion(ra.getRegion());
                ra.resetActivity();
                ra.setPosition(RegionActivity.INSIDE);
            } else if (ra.getTimestamp() != null) {
                if (regionExpireDate.compareTo(ra.getTimestamp()) > 0) {
                    // Only a region that was INSIDE reports an exit.
                    if (ra.getPosition() == RegionActivity.INSIDE)
                        mRegionsListener.onExitRegion(ra.getRegion());
                    ra.setPosition(RegionActivity.OUTSIDE);
                    ra.resetActivity();
                }
            }
        }
    }

    public synchronized void checkTagActivity() {
        try {

            Iterator<Map.Entry<Integer, TagActivity>> tagActivityIterator = tagActivityHash.entrySet().iterator();
            ArrayList<Integer> tagActivityToDelete = new ArrayList<Integer>();
            while (tagActivityIterator.hasNext()) {
                Map.Entry<Integer, TagActivity> tagActivityEntry = tagActivityIterator.next();
                Integer tagId = tagActivityEntry.getKey();

                TagActivity tagActivity = tagActivityEntry.getValue();
                HashMap<IBeacon, Calendar> beaconsHashForActivity = tagActivity.getBeaconsHash();

                Iterator<Map.Entry<IBeacon, Calendar>> beaconIterator = beaconsHashForActivity.entrySet().iterator();
                // The size is taken before pruning, so only a tag that had beacons and lost them
                // all in this pass exits; a tag whose map was already empty remains in the map
                // without a callback.
                int oldNoOfBeacons = beaconsHashForActivity.size();
                while (beaconIterator.hasNext()) {
                    Map.Entry<IBeacon, Calendar> beaconEntry = beaconIterator.next();
                    Calendar beaconExpireDate = beaconEntry.getValue();
                    // Cloned so that adding the window does not shift the time stored in the map.
                    Calendar beaconExpireDateClone = (Calendar) beaconExpireDate.clone();
                    beaconExpireDateClone.add(Calendar.SECOND, EXPIRE_INTERVAL);
                    Calendar now = Calendar.getInstance();
                    // With EXPIRE_INTERVAL at 4, an entry whose stored time is 5 seconds old is
                    // removed, and one 3 seconds old stays.
                    if (now.after(beaconExpireDateClone)) {
                        beaconIterator.remove();
                    }
                }
                int currentNoOfBeacons = beaconsHashForActivity.size();
                if (oldNoOfBeacons > 0 && currentNoOfBeacons == 0) {
                    mRegionsListener.onExitTag(tagId);
                    tagActivityToDelete.add(tagId);
                }

            }

            // Tags are removed after the walk, so a later sighting re-creates the tag and fires
            // onEnterTag again.
            for (Integer tagKey : tagActivityToDelete)
                tagActivityHash.remove(tagKey);
        } catch (ConcurrentModificationException e) {
            Log.v(TAG, "Concurrent modification exception occured");
        }


    }


}
