/*
 * Declares two asynchronous Retrofit posts of beacon timing data, one to the realtime endpoint and
 * one to the metrics endpoint, and both deliver a TimingsResponse through the supplied Callback.
 */
package com.welbezo.rest.service;

import com.welbezo.rest.model.response.TimingsResponse;
import com.welbezo.service.model.analytics.RealtimeData;
import com.welbezo.service.model.analytics.TimingsMetrics;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Only postBeaconsTimings sets the JSON:API content type; the realtime post has no explicit
 * Content-Type header.
 */
public interface IAnalyticsWebService {

	/**
	 * Posts realtime beacon timing data.
	 */
	@POST("/api/v{apiVersion}/realtime")
	void postBeaconsRealtimeTimings(@Path("apiVersion") String apiVersion, @Body RealtimeData timings, Callback<TimingsResponse> callback);

	/**
	 * Posts beacon timing metrics.
	 */
	@Headers({ "Content-Type: application/vnd.api+json" })
	@POST("/api/v{apiVersion}/metrics")
	void postBeaconsTimings(@Path("apiVersion") String apiVersion, @Body TimingsMetrics timings, Callback<TimingsResponse> callback);

}
