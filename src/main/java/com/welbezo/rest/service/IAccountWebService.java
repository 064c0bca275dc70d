/*
 * Declares asynchronous Retrofit calls for account data, beacon configs, push device tokens,
 * generic user metrics and beacon system info. Each method returns nothing and hands its parsed
 * response or error to the given Callback. Every path starts with /api/v{apiVersion}, so the
 * apiVersion argument goes into the URL; for example, "2.1.5" gives /api/v2.1.5/account.
 */
package com.welbezo.rest.service;

import com.welbezo.rest.model.response.SysInfoResponse;
import com.welbezo.rest.model.response.UserMetricsResponse;
import com.welbezo.service.account.BeaconConfig;
import com.welbezo.service.model.web.AccountResponse;
import com.welbezo.service.model.web.DeviceTokenResponse;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

public interface IAccountWebService {

	/**
	 * The eTag string is sent as the Etag request header of the GET.
	 */
	@GET("/api/v{apiVersion}/account")
	void getAccountData(@Path("apiVersion") String apiVersion, @Header("Etag") String eTag, Callback<AccountResponse> accountCallback);

	/**
	 * The revision segment is fixed at 0, so this always asks for config 0 of the beacon named by
	 * beaconTsid.
	 */
	@GET("/api/v{apiVersion}/beacons/{sysId}/configs/0")
	void getBeaconConfigs(@Path("apiVersion") String apiVersion, @Path("sysId") String beaconTsid, Callback<BeaconConfig> configCallback);

	@Headers({ "Content-Type: application/vnd.api+json" })
	@POST("/api/v{apiVersion}/metrics")
	void postGenericUserProfile(@Path("apiVersion") String apiVersion, @Body HashMap<String, Object> body, Callback<UserMetricsResponse> callback);

	@Headers({ "Content-Type: application/json" })
	@POST("/api/v{apiVersion}/consumer/save-device-token")
	void postPushDeviceId(@Path("apiVersion") String apiVersion, @Body HashMap<String, String> body, Callback<DeviceTokenResponse> callback);

	/**
	 * The rev path segment comes from revision, so revision 3 posts to .../configs/3, and the
	 * answer is parsed as a list of configs.
	 */
	@Headers({ "Content-Type: application/vnd.api+json" })
	@POST("/api/v{apiVersion}/beacons/{sysId}/configs/{rev}")
	void postBeaconConfig(@Path("apiVersion") String apiVersion, @Path("sysId") String beaconTsid, @Path("rev") int revision,
			@Body HashMap<String, HashMap<String, String>> body, Callback<ArrayList<BeaconConfig>> callback);

	/**
	 * Posts system information for the beacon identified by sysId.
	 */
	@Headers({ "Content-Type: application/vnd.api+json" })
	@POST("/api/v{apiVersion}/beacons/{sysId}/info")
	void postSysInfo(@Path("apiVersion") String apiVersion, @Path("sysId") String sysId,
			@Body HashMap<String, HashMap<String, HashMap<String, String>>> body, Callback<SysInfoResponse> callback);

}
