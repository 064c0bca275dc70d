package com.welbezo.rest.model.response;

/**
 * Response of the logs upload.
 */
public class LogsResponse {
	/**
	 * Outcome flag and message.
	 */
	public boolean result;
	public String msg;
}
