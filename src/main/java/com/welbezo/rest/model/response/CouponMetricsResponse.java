package com.welbezo.rest.model.response;

/**
 * Response of the coupon metrics post.
 */
public class CouponMetricsResponse {
	public Result couponMetrics;

	/**
	 * Outcome flag and message.
	 */
	public static class Result {
		public boolean result;
		public String msg;
	}
}
