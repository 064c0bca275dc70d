/*
 * Stores location settings and beacon positions. Two boolean flags live in a private
 * SharedPreferences file and default to false. Beacon records live in the Realm file
 * library.realm, which is wiped rather than migrated when its schema changes. Save, delete and
 * load each open their own Realm on the calling thread and close it, converting between
 * BeaconLocation and RBeaconLocation records.
 */
package com.welbezo.service.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbezo.db.schema.RLibraryModule;
import com.welbezo.service.logs.Log;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;

public class LocationDb {

    private Context mContext;
    private RealmConfiguration realmConfiguration;
    private Realm realm;
    private static final String locationDbName = "LocationDb";
    private LocationDbUtilities utilities;
    private SharedPreferences sharedPreferences;
    private static final String KEY_LOCATION_TRACKING = "LocationTracking";
    private static final String KEY_GEOFENCE = "Geofence";


    public LocationDb(Context context){
        this.utilities = new  LocationDbUtilities();
        this.mContext = context;
        sharedPreferences = this.mContext.getSharedPreferences(locationDbName,Context.MODE_PRIVATE);
        realmConfiguration = new RealmConfiguration.Builder(context)
                .name("library.realm")
                .setModules(new RLibraryModule())
                .deleteRealmIfMigrationNeeded()
                .build();

        realm = Realm.getInstance(realmConfiguration);
    }


    /**
     * apply() updates the in-memory value at once and writes to disk in the background.
     */
    public void setLocationTrackingFlag(boolean locationTracking){
        sharedPreferences.edit().putBoolean(KEY_LOCATION_TRACKING,locationTracking).apply();
    }

    public boolean getLocationTrackingFlag(){
        return sharedPreferences.getBoolean(KEY_LOCATION_TRACKING,false);
    }

    public void setGeofenceFlag(boolean geofence){
        sharedPreferences.edit().putBoolean(KEY_GEOFENCE,geofence).apply();
    }

    public boolean getGeofenceFlag(){
        return sharedPreferences.getBoolean(KEY_GEOFENCE,false);
    }

    public void deleteBeaconsLocationData(ArrayList<BeaconLocation> beaconsLocation){
        // Realm instances are bound to a thread, so each call fetches one on the calling thread
        // and closes it when done.
        Realm realm= Realm.getInstance(realmConfiguration);
        realm.beginTransaction();
        try {
            for (BeaconLocation beaconLocation : beaconsLocation) {
                // Records are matched by the id string BeaconLocation builds from major, minor and
                // uuid; an id that is not stored is skipped.
                RBeaconLocation rBeaconLocation = realm.where(RBeaconLocation.class).equalTo("id",beaconLocation.getId()).findFirst();
                if(rBeaconLocation!=null) {
                    rBeaconLocation.removeFromRealm();
                }
            }
        } catch(Exception ex) {
            // An exception ends the loop, but the commit below still runs, so with three items and
            // a failure on the second, only the first change is kept.
            Log.e("Exception",ex.getMessage(),ex);
        }
        realm.commitTransaction();
        realm.close();
    }

    public void saveBeaconsLocationData(ArrayList<BeaconLocation> beaconsLocation){
        Realm realm= Realm.getInstance(realmConfiguration);
        realm.beginTransaction();
        try {
            for (BeaconLocation beaconLocation : beaconsLocation) {
                RBeaconLocation rBeaconLocation = new RBeaconLocation(beaconLocation);
                // Overwrites an existing record with the same primary key instead of adding a
                // second one.
                realm.copyToRealmOrUpdate(rBeaconLocation);
            }
        } catch(Exception ex) {
            // Same partial-commit behaviour as in deleteBeaconsLocationData.
            Log.e("Exception",ex.getMessage(),ex);
        }
        realm.commitTransaction();
        realm.close();
    }

    public ArrayList<BeaconLocation> loadAllBeaconsLocationData(){
        Realm realm= Realm.getInstance(realmConfiguration);
        RealmResults<RBeaconLocation> rBeaconsLocationData = realm.where(RBeaconLocation.class).findAll();
        // Values are read into BeaconLocation objects before the Realm is closed below, since
        // Realm results cannot be read after close.
        ArrayList<BeaconLocation> beaconsLocationData = this.utilities.convertLocationRealmDataToBusinessData(rBeaconsLocationData);
        realm.close();
        return  beaconsLocationData;
    }


    /**
     * Realm-to-BeaconLocation conversion; an empty result gives an empty list.
     */
    class LocationDbUtilities{
        public ArrayList<BeaconLocation> convertLocationRealmDataToBusinessData(RealmResults<RBeaconLocation> rBeaconsLocation){
            ArrayList<BeaconLocation> beaconsLocation = new ArrayList<>();
            for(RBeaconLocation rBeaconLocation: rBeaconsLocation){
                BeaconLocation beaconLocation = new BeaconLocation(rBeaconLocation);
                beaconsLocation.add(beaconLocation);
            }

            return beaconsLocation;
        }


    }

}
