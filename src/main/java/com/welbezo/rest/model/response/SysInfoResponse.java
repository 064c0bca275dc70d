package com.welbezo.rest.model.response;

/**
 * Response of the beacon system info call.
 *
 */
public class SysInfoResponse {
	/**
	 * Outcome flag and message returned by the system info post.
	 */
	public boolean result;
	public String msg;
}
