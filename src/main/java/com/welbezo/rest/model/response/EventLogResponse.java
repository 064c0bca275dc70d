package com.welbezo.rest.model.response;

/**
 * Response of the stored coupon metrics (event log) post.
 */
public class EventLogResponse {
	public Result eventLog;

	/**
	 * Outcome flag and message.
	 */
	public static class Result {
		public boolean result;
		public String msg;
	}
}
