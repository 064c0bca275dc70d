/*
 * Wraps a GoogleApiClient with the LocationServices API for three jobs: fused location updates,
 * geofence registration and turning geofence broadcasts into listener calls. A connect call leads
 * to onConnected. That method tells the PlayServicesListener and requests updates every 2 s, and
 * each fix is then passed to the LocationListener. Geofences are added and removed against one
 * PendingIntent that targets GeofenceTransitionIntentService. The receiver maps enter, exit and
 * dwell broadcasts to GeofenceListener calls. From Android M on, updates and geofences are skipped
 * with a log line when fine location permission has not been granted.
 */
package com.welbezo.service.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welbezo.activity.LocationActivity;
import com.welbezo.service.location.listeners.GeofenceListener;
import com.welbezo.service.location.listeners.PlayServicesListener;
import com.welbezo.service.logs.Log;
import com.welbezo.service.model.web.OnyxGeofence;
import com.welbezo.utilities.Utilities;

import java.util.ArrayList;

public class PlayServicesLocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private Context mContext;
    private boolean mResolvingError = false;
    private GoogleApiClient mGoogleApiClient;

    private GeofenceListener mGeofenceListener;
    private LocationListener mLocationListener;
    private PlayServicesListener mPlayServicesListener;

    /**
     * Balanced power accuracy, used for every location request made here.
     */
    private int mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    /**
     * Public so LocationManager can recognise exits from the large geofence.
     */
    public static String LARGE_GEOFENCE_ID = "large_geofence";
    /**
     * In metres, so the large geofence has a 50 km radius.
     */
    private int LARGE_GEOFENCE_RADIUS = 50000;

    /**
     * Builds the client but does not connect it; connecting is left to connectGoogleApiClient.
     */
    public PlayServicesLocation(Context context) {
        mContext = context;
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public void connectGoogleApiClient() {
        // Connecting is asynchronous; the result arrives in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    public void disconnectGoogleApiClient() {
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mPlayServicesListener != null) {
            mPlayServicesListener.onConnected();
        }
        LocationRequest locationRequest = createLocationRequest(mPriority);
        // Below M there are no runtime permissions, since location permission is granted at
        // install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        } else {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e("LocationService", "Permission false");
                return;
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
            }
        }
    }

    /**
     * The same intent, request code 0 and FLAG_UPDATE_CURRENT make every call return a
     * PendingIntent that matches the earlier ones. That lets removeAllGeofences remove geofences
     * added through an earlier instance.
     */
    public PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(mContext, GeofenceTransitionIntentService.class);
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected LocationRequest createLocationRequest(int priority) {
        LocationRequest locationRequest = new LocationRequest();
        // Both the interval and the fastest interval are 2000 ms, so fixes are asked for about
        // every two seconds.
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(priority);
        return locationRequest;
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!mResolvingError) {
            if (connectionResult.hasResolution()) {
            } else if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_MISSING
                    || connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                    || connectionResult.getErrorCode() == ConnectionResult.SERVICE_DISABLED) {
                Intent intent = new Intent(mContext, LocationActivity.class);
                intent.putExtra("ERROR_CODE", connectionResult.getErrorCode());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mLocationListener != null) {
            mLocationListener.onLocationChanged(location);
        }
    }

    public void setGeofenceListener(GeofenceListener mGeofenceListener) {
        this.mGeofenceListener = mGeofenceListener;
    }

    public void setLocationListener(LocationListener mLocationListener) {
        this.mLocationListener = mLocationListener;
    }

    public void setPlayServicesListener(PlayServicesListener mPlayServicesListener) {
        this.mPlayServicesListener = mPlayServicesListener;
    }

    /**
     * Makes the same request as onConnected and needs a connected client. LocationManager calls it
     * only after onConnected has run, and otherwise connects instead.
     */
    public void enableLocationUpdates() {
        LocationRequest locationRequest = createLocationRequest(mPriority);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        } else {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e("LocationService", "Permission false");
                return;
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
            }
        }
    }

    /**
     * Stops the updates that were requested with this object as listener.
     */
    public void disableLocationUpdates() {
        LocationServices.FusedLocationApi.
                removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Removes every geofence that was registered with the shared pending intent.
     */
    public void removeAllGeofences() {
        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent());
    }

    /**
     * Each OnyxGeofence field maps straight onto the builder: id, centre, radius in metres,
     * transition types and expiration. Transition events reach the service through the shared
     * pending intent.
     */
    public void setupGeofences(ArrayList<OnyxGeofence> geofences) {
        ArrayList<Geofence> geofencesToRegisterList = new ArrayList<>();
        for (OnyxGeofence geofence : geofences) {
            Geofence geofenceToRegister = new Geofence.Builder()
                    .setRequestId(geofence.id)
                    .setCircularRegion(
                            geofence.lat,
                            geofence.lng,
                            geofence.radius
                    )
                    .setTransitionTypes(geofence.transitionType)
                    .setExpirationDuration(geofence.expirationDuration)
                    .build();
            geofencesToRegisterList.add(geofenceToRegister);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                LocationServices.GeofencingApi
                        .addGeofences(mGoogleApiClient, geofencesToRegisterList, getGeofencePendingIntent());
            } else {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("LocationService", "Permission false");
                } else {
                    LocationServices.GeofencingApi
                            .addGeofences(mGoogleApiClient, geofencesToRegisterList, getGeofencePendingIntent());
                }
            }
        }
    }

    /**
     * Centres an exit-only geofence that never expires, 50 km in radius, on the given fix. Leaving
     * it makes LocationManager set the geofences up again around a new fix.
     */
    public void setupLargeGeofence(Location location) {
        OnyxGeofence onyxGeofence = new OnyxGeofence();
        onyxGeofence.id = LARGE_GEOFENCE_ID;
        onyxGeofence.name = "Large geofence";
        onyxGeofence.lat = location.getLatitude();
        onyxGeofence.lng = location.getLongitude();
        onyxGeofence.radius = LARGE_GEOFENCE_RADIUS;
        onyxGeofence.transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
        onyxGeofence.expirationDuration = Geofence.NEVER_EXPIRE;
        ArrayList<OnyxGeofence> geofences = new ArrayList<>();
        geofences.add(onyxGeofence);
        setupGeofences(geofences);
        setupGeofences(geofences);
    }

    public BroadcastReceiver getGeofenceEventsReceiver() {
        return geofenceEventsReceiver;
    }

    /**
     * Actions are matched against this app's package name plus a transition suffix, and any other
     * action is ignored. The GEOFENCE_LIST extra is JSON. Enter, exit and dwell parse it to id
     * strings. Events are dropped while no listener is set.
     */
    private final BroadcastReceiver geofenceEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Gson gson = new Gson();
            ArrayList<String> triggeringGeofences;
            String action = intent.getAction();
            if (action.equals(context.getPackageName() + ".geofence.transition.enter")) {
                // The TypeToken supplies the full generic type, which erasure would otherwise hide
                // from Gson, so the JSON is read as an ArrayList of String.
                triggeringGeofences = gson.fromJson(intent.getStringExtra(Utilities.GEOFENCE_LIST), new TypeToken<ArrayList<String>>() {
                }.getType());
                if (mGeofenceListener != null) {
                    mGeofenceListener.onEnterGeofence(triggeringGeofences);
                }
            } else if (action.equals(context.getPackageName() + ".geofence.transition.exit")) {
                triggeringGeofences = gson.fromJson(intent.getStringExtra(Utilities.GEOFENCE_LIST), new TypeToken<ArrayList<String>>() {
                }.getType());
                if (mGeofenceListener != null) {
                    mGeofenceListener.onExitGeofence(triggeringGeofences);
                }
            } else if (action.equals(context.getPackageName() + ".geofence.transition.dwell")) {
                triggeringGeofences = gson.fromJson(intent.getStringExtra(Utilities.GEOFENCE_LIST), new TypeToken<ArrayList<String>>() {
                }.getType());
                if (mGeofenceListener != null) {
                    mGeofenceListener.onDwellTimeGeofence(triggeringGeofences);
                }
            }
        }
    };
}
