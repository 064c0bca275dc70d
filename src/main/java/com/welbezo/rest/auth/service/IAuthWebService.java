package com.welbezo.rest.auth.service;

import com.welbezo.service.model.oauth.AccessToken;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Each call returns void and takes a Callback, so Retrofit runs it asynchronously and reports the
 * token or the error to the callback.
 */
public interface IAuthWebService {
    /**
     * service to enter in the demo mode on the server and receive an access token
     * @param postData containing the body string
     * @param callback the call back that will receive the access token / error
     */
    @POST("/oauth/demo")
    void getAccessTokenBasedOnPin(@Body HashMap<String, String> postData, Callback<AccessToken> callback);

    /**
     * service to enter in the client mode on the server and receive an access token
     * @param postData the body data
     * @param callback the call back that will receive the access token / error
     */
    @POST("/oauth/client")
    void getAccessTokenBasedOnClientSecret(@Body HashMap<String, String> postData, Callback<AccessToken> callback);
}
