/*
 * Declares one asynchronous Retrofit post that sends a GeofenceInfo to the region-enter endpoint
 * and passes the DeviceInfoResponse to the callback.
 */
package com.welbezo.rest.service;

import com.welbezo.service.model.web.DeviceInfoResponse;
import com.welbezo.service.model.web.GeofenceInfo;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

public interface IDeviceWebService {

	/**
	 * Reports that the device entered a geofence region.
	 */
	@Headers({ "Content-Type: application/vnd.api+json" })
	@POST("/api/v{apiVersion}/locations/regions/enter")
	void postDeviceInfo(@Path("apiVersion") String apiVersion, @Body GeofenceInfo body, Callback<DeviceInfoResponse> callback);
}
