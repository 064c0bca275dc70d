package com.welbezo.rest.model.response;

/**
 * Response of the beacons location update.
 */
public class BeaconsLocationResponse {
	/**
	 * Outcome flag and message.
	 */
	public boolean result;
	public String msg;
}
