package com.welbezo.rest.model.response;

/**
 * Response of the timings post.
 */
public class TimingsResponse {
	public Result timings;

	/**
	 * Outcome flag and message.
	 */
	public static class Result {
		public boolean result;
		public String msg;
	}
}
