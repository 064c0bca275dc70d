/*
 * Declares asynchronous Retrofit calls that fetch content for a set of beacons and post coupon
 * event logs or coupon metrics. Both coupon posts share the /metrics path and the JSON:API content
 * type, and they differ only in body shape and response type.
 */
package com.welbezo.rest.service;

import com.welbezo.rest.model.ContentResponse;
import com.welbezo.rest.model.WelbeZo;
import com.welbezo.rest.model.response.CouponMetricsResponse;
import com.welbezo.rest.model.response.EventLogResponse;
import com.welbezo.service.model.ContentEvent;
import com.welbezo.service.model.analytics.CouponMetrics;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * The beacons go in a map body whose keys the caller chooses, and eTag is sent as the Etag header,
 * so one POST carries both the request set and the cache tag.
 */
public interface IContentService {

    /**
     * Requests the contents for the given beacons.
     */
	@POST("/api/v{apiVersion}/beacons/contents")
	void getContentForBeacons(@Path("apiVersion") String apiVersion, @Header("Etag") String eTag, @Body HashMap<String, ArrayList<WelbeZo>> array, Callback<ContentResponse> callback);

	/**
	 * Each map value is a whole list of events, so one call can send many events per key.
	 */
	@Headers({ "Content-Type: application/vnd.api+json" })
	@POST("/api/v{apiVersion}/metrics")
	void postCouponMetricsLogs(@Path("apiVersion") String apiVersion, @Body HashMap<String, ArrayList<ContentEvent>> map, Callback<EventLogResponse> callback);

	@Headers({ "Content-Type: application/vnd.api+json" })
	@POST("/api/v{apiVersion}/metrics")
	void postCouponMetrics(@Path("apiVersion") String apiVersion, @Body HashMap<String, CouponMetrics> map, Callback<CouponMetricsResponse> callback);
}
