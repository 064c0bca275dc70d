package com.welbezo.rest.model.response;

/**
 * Response of the user profile post.
 */
public class UserMetricsResponse {
	public Result userMetrics;

	/**
	 * Outcome flag and message.
	 */
	public static class Result {
		public boolean result;
		public String msg;
	}
}
