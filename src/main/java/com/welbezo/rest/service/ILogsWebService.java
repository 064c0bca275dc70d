package com.welbezo.rest.service;

import com.welbezo.rest.model.response.LogsResponse;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * Uploads a log file as multipart form data, with the sender's name.
 */
public interface ILogsWebService {

	@Multipart
	@POST("/api/v{apiVersion}/logs")
	void postLogs(@Path("apiVersion") String apiVersion, @Part("file") TypedFile file, @Part("sender") String senderName,
			Callback<LogsResponse> callback);

}
