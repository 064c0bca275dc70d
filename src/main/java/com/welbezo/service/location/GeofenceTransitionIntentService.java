/*
 * Receives geofence transition intents from Google Play services location and republishes them as
 * app-local broadcasts. onHandleIntent parses each intent into a GeofencingEvent and logs errors
 * by name through getErrorString. For enter or exit transitions it passes the triggering geofences
 * to sendGeofences, which turns them into a JSON list of request ids. Dwell transitions are passed
 * on with no list.
 */
package com.welbezo.service.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;
import com.welbezo.service.logs.Log;
import com.welbezo.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitionIntentService extends IntentService {

    private Gson gson;

    /**
     * Android creates the service through this no-argument constructor; the name is used for its
     * worker thread.
     */
    public GeofenceTransitionIntentService() {
        super(GeofenceTransitionIntentService.class.getSimpleName());
        gson = new Gson();
    }

    /**
     * Lets a subclass or caller choose the worker thread name.
     */
    public GeofenceTransitionIntentService(String name) {
        super(name);
        gson = new Gson();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            if (geofencingEvent.hasError()) {
                int errorCode = geofencingEvent.getErrorCode();
                // Error events are logged by name and produce no broadcast.
                Log.e("Location", "GEO Intent Geofencing error " + GeofenceTransitionIntentService.getErrorString(this, errorCode));
            } else {
                int geofenceTransition = geofencingEvent.getGeofenceTransition();
                // Transition codes other than enter, dwell and exit are only logged.
                Log.d("Location","GEO Intent Geofence event "+geofencingEvent.toString()+" . Geofencing transition "+geofenceTransition );
                // Test that the reported transition was of interest.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                        geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL ||
                        geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ) {

                // Get the geofences that were triggered. A single event can trigger
                // multiple geofences.
                if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT){
                    // One exit event can list several geofences, all sent in a single broadcast.
                    List<Geofence> geofenceExitList =
                            geofencingEvent.getTriggeringGeofences();

                        Log.d("Location","GEO Intent Exit geofences "+geofenceExitList.toString());

                        Bundle geofenceExitBundle = new Bundle();
                        geofenceExitBundle.putString(Utilities.GEOFENCE_EXIT_EVENT_TAG,this.gson.toJson(geofenceExitList));
                        // The label picks the action suffix inside sendGeofences and must match
                        // one of its three literals.
                        sendGeofences("EXIT_TRANSITION",geofenceExitList);

                    }else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ){
                    List<Geofence> geofenceEnterList =
                            geofencingEvent.getTriggeringGeofences();

                        Log.d("Location","GEO Intent Enter geofences "+geofenceEnterList.toString());

                        Bundle geofenceEnterBundle = new Bundle();
                        geofenceEnterBundle.putString(Utilities.GEOFENCE_ENTER_EVENT_TAG,this.gson.toJson(geofenceEnterList));
                        sendGeofences("ENTER_TRANSITION",geofenceEnterList);

                    }else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL){
                        sendGeofences("DWELL_TRANSITION",null);
                    }
                }

            }

    }

    /**
     * Maps the three known status codes to their constant names; any other code gives
     * UNKNOWN_GEOFENCE_ERROR.
     */
    public static String getErrorString(Context context, int errorCode) {
        context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes
                    .GEOFENCE_NOT_AVAILABLE:
                return "GEOFENCE_NOT_AVAILABLE";
            case GeofenceStatusCodes
                    .GEOFENCE_TOO_MANY_GEOFENCES:
                return "GEOFENCE_TOO_MANY_GEOFENCES";
            case GeofenceStatusCodes
                    .GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
            default:
                return "UNKNOWN_GEOFENCE_ERROR";
        }
    }

    /**
     * Broadcasts package + ".geofence.transition." + enter/exit/dwell, with GEOFENCE_LIST holding
     * a JSON array of request ids such as ["a","b"], to this app only. A null list sends nothing.
     */
    private void sendGeofences(String transition, List<Geofence> geofenceList){

        if(geofenceList != null) {
            String intentAction = getPackageName()+".geofence.transition.";

            // An unrecognised label leaves the action ending in ".transition." with no suffix.
            if (transition.equals("ENTER_TRANSITION")) {
                intentAction += "enter";
            } else if (transition.equals("EXIT_TRANSITION")) {
                intentAction += "exit";
            } else if (transition.equals("DWELL_TRANSITION")) {
                intentAction += "dwell";
            }

            // Only request ids go into the extra, so receivers get the identifiers that were
            // registered, not the geofence objects.
            ArrayList<String> geoIdList = new ArrayList<>();
            for(Geofence geo : geofenceList){
                geoIdList.add(geo.getRequestId());
            }

            Intent intent = new Intent(intentAction);
            intent.setPackage(getPackageName());
            // Sent as a JSON string, so receivers must parse it back into a list, e.g. with Gson.
            intent.putExtra(Utilities.GEOFENCE_LIST, gson.toJson(geoIdList));
            sendBroadcast(intent);
        }
    }
}
