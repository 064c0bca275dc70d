/*
 * Declares asynchronous Retrofit posts that upload a list of beacon locations and ask which
 * geofences lie near the device, and each answer arrives through its Callback.
 */
package com.welbezo.rest.service;

import com.welbezo.rest.model.response.BeaconsLocationResponse;
import com.welbezo.service.location.BeaconLocation;
import com.welbezo.service.model.web.NearbyGeofencesResponse;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Location calls: beacon location updates and nearby geofence queries.
 *  */
public interface ILocationWebService {

	/**
	 * The body is the list itself, with no wrapping map, and it is sent with the JSON:API content
	 * type.
	 */
	@Headers({ "Content-Type: application/vnd.api+json" })
	@POST("/api/v{apiVersion}/beacons/location-update")
	void postBeaconsLocation(@Path("apiVersion") String apiVersion, @Body ArrayList<BeaconLocation> body,
			Callback<BeaconsLocationResponse> callback);

	/**
	 * Every body value is a Double and the key names are set by the caller.
	 */
	@Headers({ "Content-Type: application/vnd.api+json" })
	@POST("/api/v{apiVersion}/locations/regions/check")
	void postQueryForNearbyGeofences(@Path("apiVersion") String apiVersion, @Body HashMap<String, Double> body, Callback<NearbyGeofencesResponse> callback);

}
