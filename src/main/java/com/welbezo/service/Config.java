/*
 * Holds compile-time constants: whether production is in use, two server base URLs, the REST API
 * version and the SDK version.
 */
package com.welbezo.service;

public class Config {
	 
    // true for production, false for staging
    public static final boolean IS_PRODUCTION = true; 

    public static final String BASE_STAGING_URL = "https://staging.welbezo.com";
	public static final String BASE_URL = "https://connect.welbezo.com";
	public static final String API_VERSION = "2.1.5";
    public static final String SDK_VERSION = "2.4";
	
}
