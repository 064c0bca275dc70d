/*
 * Tracks where the device is and which beacons it sees, and reports both to a server.
 * PlayServicesLocation delivers fused fixes to onLocationChanged. That method keeps
 * mCurrentLocation, and while geofencing is enabled it centres a large exit geofence on a fix and
 * asks the server for nearby geofences to register. onBeaconsFound stamps each newly seen iBeacon
 * with the current fix and posts it; batches that fail are kept in LocationDb and resent by
 * sendStoredLocationInformation. Geofence events come back through the GeofenceListener methods.
 * Tracking and geofence flags live both in LocationDb and in fields here.
 */
package com.welbezo.service.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.welbezo.rest.DeviceApiManager;
import com.welbezo.rest.LocationApiManager;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.rest.model.response.BeaconsLocationResponse;
import com.welbezo.service.SyviBex;
import com.welbezo.service.location.listeners.GeofenceListener;
import com.welbezo.service.location.listeners.PlayServicesListener;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.web.DeviceInfoResponse;
import com.welbezo.service.model.web.GeoLocation;
import com.welbezo.service.model.web.GeofenceInfo;
import com.welbezo.service.model.web.NearbyGeofencesResponse;
import com.welbezo.service.model.web.OnyxGeofence;
import com.welbezo.utilities.Utilities;
import com.syvibex.Beacon;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocationManager implements LocationListener, GeofenceListener, PlayServicesListener {
    /**
     * Single shared instance, made by the first getInstance call; later calls return it and ignore
     * their arguments.
     */
    private static LocationManager sInstance;
    private Context mContext;
    /**
     * Last accepted fix, or null until a fix arrives while tracking is enabled; beacons seen
     * before that are sent with an empty GeoLocation.
     */
    private Location mCurrentLocation;
    /**
     * Compared with Location.distanceTo, so the unit is metres.
     */
    private float AREA_TRESHOLD = 50.0f;

    /**
     * Beacons already reported, keyed by region; each beacon is posted once per region until
     * restartLocationTracking clears the map.
     */
    private HashMap<Region, ArrayList<IBeacon>> beaconsMap = new HashMap<Region, ArrayList<IBeacon>>();
    /**
     * In-memory copy of the last value passed in; onLocationChanged reads it, while onBeaconsFound
     * reads the stored flag in LocationDb instead.
     */
    private boolean mLocationTrackingEnabled = false;
    private boolean mGeofencingEnabled = false;
    /**
     * Only assignment is true, in onConnected; onExitGeofence uses it to choose between requesting
     * updates and connecting.
     */
    private boolean mPlayServicesConnected = false;
    private String LARGE_GEOFENCE_ID = "large_geofence";
    /**
     * True once a large geofence has been placed for a fix; onExitGeofence clears it so the next
     * fix places a new one.
     */
    private boolean mGeofencingSetup = false;

    private LocationListener mLocationListener;
    private LocationDb locationDb;

    private WelbeZoApiManager mWelbeZoApiManager;
    private DeviceApiManager mDeviceApiManager;
    private LocationApiManager mLocationApiManager;

    private PlayServicesLocation mPlayServicesLocation;

    /**
     * Callbacks are attached before anything connects the client, so the first connection and fix
     * reach this object.
     */
    private LocationManager(Context context, SyviBex syviBex, WelbeZoApiManager welbeZoApiManager) {
        mContext = context;
        mLocationListener = this;

        mPlayServicesLocation = new PlayServicesLocation(mContext);
        mPlayServicesLocation.setGeofenceListener(this);
        mPlayServicesLocation.setLocationListener(this);
        mPlayServicesLocation.setPlayServicesListener(this);

        locationDb = new LocationDb(mContext);

        Log.i("SDKFlow", "Location Manager initialized");

        mWelbeZoApiManager = welbeZoApiManager;
        mDeviceApiManager = mWelbeZoApiManager.getDeviceApiManager();
        mLocationApiManager = mWelbeZoApiManager.getLocationApiManager();
    }

    /**
     * Lazy and unsynchronised: if context A builds the instance, a later call with context B still
     * gets the instance holding A.
     */
    public static LocationManager getInstance(Context context, SyviBex syviBex,
                                              WelbeZoApiManager welbeZoApiManager) {
        return sInstance != null ? sInstance :
                (sInstance = new LocationManager(context, syviBex, welbeZoApiManager));
    }

    /**
     * The flag is stored first and then read back from LocationDb, and that stored value decides
     * whether to connect or disconnect. Errors are logged and not rethrown.
     */
    public void setLocationTrackingEnabled(Boolean enabled) {
        try {
            Log.v("Location", "Location tracking flag is " + enabled);
            locationDb.setLocationTrackingFlag(enabled);
            mLocationTrackingEnabled = enabled;
            if (locationDb.getLocationTrackingFlag()) {
                mPlayServicesLocation.connectGoogleApiClient();
            } else {
                mPlayServicesLocation.disconnectGoogleApiClient();
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Only the stored flag is set; the in-memory flag and the client connection are left as they
     * are. Clearing beaconsMap makes every beacon seen next be reported again.
     */
    public void restartLocationTracking() {
        try {
            Log.v("Location", "Location tracking is restarted");
            locationDb.setLocationTrackingFlag(true);
            beaconsMap.clear();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Runs only while the stored tracking flag is on. Example: region R already holds [A] and the
     * scan brings [A, B]; only B is posted, and R then maps to [A, B]. Beacons that are not
     * IBeacon are skipped.
     */
    public void onBeaconsFound(List<Beacon> beaconsFound, Region region) {
        try {
            if (locationDb.getLocationTrackingFlag()) {
                ArrayList<IBeacon> beacons;
                if (beaconsMap.containsKey(region)) {
                    beacons = beaconsMap.get(region);
                } else {
                    beacons = new ArrayList<IBeacon>();
                }

                ArrayList<BeaconLocation> newBeaconsFound = new ArrayList<>();
                for (Beacon beacon : beaconsFound) {
                    if (beacon instanceof IBeacon) {
                        IBeacon iBeacon = (IBeacon) beacon;
                        // The check uses the Beacon's equals against the earlier sightings in this
                        // region.
                        if (!beacons.contains(beacon)) {
                            Location currentLocation = mCurrentLocation;
                            GeoLocation currentGeoLocation = new GeoLocation();
                            if (currentLocation != null) {
                                currentGeoLocation.lat = currentLocation.getLatitude();
                                currentGeoLocation.lng = currentLocation.getLongitude();
                                currentGeoLocation.accuracy = currentLocation.getAccuracy();
                                currentGeoLocation.altitude = currentLocation.getAltitude();
                                currentGeoLocation.speed = currentLocation.getSpeed();
                                currentGeoLocation.provider = currentLocation.getProvider();
                            }
                            BeaconLocation beaconLocation = new BeaconLocation
                                    (iBeacon.getMajor(), iBeacon.getMinor(), region.getProximityUuid().toLowerCase());
                            beaconLocation.rssi = beacon.getRssi();
                            beaconLocation.distance = beacon.getAccuracy();
                            beaconLocation.proximity = beacon.getProximity();
                            beaconLocation.location = currentGeoLocation;
                            newBeaconsFound.add(beaconLocation);
                            beacons.add(iBeacon);
                        }
                    }
                }
                // Needed for a region seen for the first time; for a known region it puts back the
                // same list.
                beaconsMap.put(region, beacons);

                // Nothing is posted when every beacon was already known.
                if (newBeaconsFound.size() > 0) {
                    Log.v("Location", "Location tracking, found " + newBeaconsFound.size() + " devices. Send location data to server");
                    sendLocationInformationToServer(newBeaconsFound);
                }
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Returns the live map, so changes made by a caller also change which beacons count as new.
     */
    public HashMap<Region, ArrayList<IBeacon>> getBeaconsMap() {
        return beaconsMap;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            Log.i("Location", "Location update from Play Services " + location.toString());
            if (mLocationTrackingEnabled) {
                if (mCurrentLocation == null) {
                    mCurrentLocation = location;
                } else {
                    if (mCurrentLocation.distanceTo(location) > AREA_TRESHOLD) {
                        mCurrentLocation = location;
                        Log.i("Location", "Current location updated to " + location.toString());
                    }
                }
            }
            // Geofence setup uses the first fix that arrives, and again the first fix after the
            // large geofence is left, because onExitGeofence clears mGeofencingSetup.
            if (mGeofencingEnabled && !mGeofencingSetup && location != null) {
                Log.v("Location", "Geofencing enabled but not setup. Start geofence setup.");
                // Called before mGeofencingSetup is set; an error inside is caught there, so setup
                // still counts as done.
                registerLargeGeofence(location);
                // With tracking off, updates were needed only for this fix, so they are
                // stopped once the large geofence is in place.
                if (!mLocationTrackingEnabled) {
                    Log.v("Location", "Disable location tracking");
                    mPlayServicesLocation.disableLocationUpdates();
                }
                mGeofencingSetup = true;
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Same store-then-read rule as setLocationTrackingEnabled. Both flags drive the one shared
     * API client.
     */
    public void setGeofencingEnabled(Boolean enable) {
        try {
            Log.v("Location", "Geofence flag is " + enable);
            locationDb.setGeofenceFlag(enable);
            mGeofencingEnabled = enable;
            if (locationDb.getGeofenceFlag()) {
                mPlayServicesLocation.connectGoogleApiClient();
            } else {
                mPlayServicesLocation.disconnectGoogleApiClient();
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Sends the fix to the server as a map with keys lat and lng. The query only starts here, and
     * its success callback adds the small geofences. removeAllGeofences drops every geofence tied
     * to the shared pending intent, including the previous large one, before a new large one is
     * centred on this fix.
     */
    private void registerLargeGeofence(Location location) {
        try {
            Log.i("Location", "Register large geofence for location " + location);
            HashMap<String, Double> currentLocation = new HashMap<>();
            currentLocation.put("lat", location.getLatitude());
            currentLocation.put("lng", location.getLongitude());
            queryNearbyGeofences(currentLocation);
            mPlayServicesLocation.removeAllGeofences();
            mPlayServicesLocation.setupLargeGeofence(location);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Fed with the server's regions by the nearby-geofences callback.
     */
    private void registerGeofences(ArrayList<OnyxGeofence> geofenceList) {
        try {
            Log.i("Location", "Register small geofences " + geofenceList.toString());
            mPlayServicesLocation.setupGeofences(geofenceList);
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Sends every stored batch in a single request; on success those rows are deleted by
     * sendLocationInformationToServer.
     */
    public void sendStoredLocationInformation() {
        try {
            Log.i("Location", "Send stored location data to CMS");
            ArrayList<BeaconLocation> beaconsLocationData = locationDb.loadAllBeaconsLocationData();
            if (beaconsLocationData.size() > 0) {
                sendLocationInformationToServer(beaconsLocationData);
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * A success with result true deletes these records from LocationDb; for a fresh batch there
     * may be nothing stored to delete. A false result, a request failure or an exception while
     * building the request all save the batch so it can be resent later.
     */
    private void sendLocationInformationToServer(final ArrayList<BeaconLocation> beaconsLocationData) {
        try {
            Log.i("Location", "Send location data to CMS");
            mWelbeZoApiManager.executeRequest(mLocationApiManager.postBeaconsLocation(beaconsLocationData, new Callback<BeaconsLocationResponse>() {
                @Override
                public void success(BeaconsLocationResponse beaconsLocationResponse, Response response) {
                    if (beaconsLocationResponse.result) {
                        locationDb.deleteBeaconsLocationData(beaconsLocationData);
                    } else {
                        locationDb.saveBeaconsLocationData(beaconsLocationData);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    locationDb.saveBeaconsLocationData(beaconsLocationData);
                }
            }));
        } catch (Exception e) {
            locationDb.saveBeaconsLocationData(beaconsLocationData);
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * The outcome is only logged; a failed post is not stored or retried.
     */
    private void postGeofenceInfo(GeofenceInfo geofenceInfo) {
        try {
            mWelbeZoApiManager.executeRequest(mDeviceApiManager.postDeviceInfo(geofenceInfo, new Callback<DeviceInfoResponse>() {
                @Override
                public void success(DeviceInfoResponse deviceInfoResponse, Response response) {
                    // Any status other than the exact string success is logged as a failure.
                    if (deviceInfoResponse.status.equals("success")) {
                        Log.i("Location", "Device info request success");
                    } else {
                        Log.w("Location", "Device info request failed with status " + deviceInfoResponse.status +
                                " and message " + deviceInfoResponse.message);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("SDKFlow", "Device info request failed", error);
                    error.printStackTrace();
                }
            }));
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * If the status is not success or the request fails, no small geofences are added until the
     * next setup after leaving the large geofence.
     */
    private void queryNearbyGeofences(HashMap<String, Double> location) {
        try {
            mWelbeZoApiManager.executeRequest(mLocationApiManager.postQueryForNearbyGeofences(location, new Callback<NearbyGeofencesResponse>() {
                @Override
                public void success(NearbyGeofencesResponse nearbyGeofencesResponse, Response response) {
                    if (nearbyGeofencesResponse.status.equals("success")) {
                        Log.i("Location", "Post query nearby success. Regions are " + nearbyGeofencesResponse.regions);
                        registerGeofences(nearbyGeofencesResponse.regions);
                    } else {
                        Log.w("Location", "Query for nearby geofences request returned status " + nearbyGeofencesResponse.status
                                + " and message " + nearbyGeofencesResponse.message);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("SDKFlow", "Query for nearby geofences request failed", error);
                }
            }));
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Geofence events reach the listener methods below only once the caller registers this
     * receiver.
     */
    public BroadcastReceiver getGeofenceEventsReceiver() {
        return mPlayServicesLocation.getGeofenceEventsReceiver();
    }

    @Override
    public void onEnterGeofence(ArrayList<String> geofences) {
        try {
            for (String geofenceId : geofences) {
                GeofenceInfo geofenceInfo = Utilities.getGeofenceInfo(geofenceId);
                postGeofenceInfo(geofenceInfo);
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    /**
     * Leaving the large geofence clears the stored geofence flag and the setup, so the next fix
     * sets the geofences up again, and restarts location updates.
     * When not connected, connecting does this, because onConnected requests updates.
     */
    @Override
    public void onExitGeofence(ArrayList<String> geofences) {
        try {
            // Only the large geofence id causes any action; exits from other geofences are
            // ignored.
            for (String geofenceId : geofences) {
                if (geofenceId.equals(PlayServicesLocation.LARGE_GEOFENCE_ID)) {
                    locationDb.setGeofenceFlag(false);
                    mGeofencingSetup = false;
                    if (mPlayServicesConnected) {
                        mPlayServicesLocation.enableLocationUpdates();
                    } else {
                        mPlayServicesLocation.connectGoogleApiClient();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

    @Override
    public void onDwellTimeGeofence(ArrayList<String> geofences) {

    }

    @Override
    public void onConnected() {
        mPlayServicesConnected = true;
    }
}
