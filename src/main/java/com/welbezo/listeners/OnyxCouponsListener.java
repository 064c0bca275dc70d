package com.welbezo.listeners;

import com.welbezo.rest.model.Coupon;
import com.syvibex.IBeacon;

import java.util.ArrayList;

/**
 * Callback for coupons: a batch of coupons delivered to the device, or a single coupon together
 * with the beacon that triggered it.
 */
public interface OnyxCouponsListener {
    /**
     * Received a list of coupons delivered to the device.
     * @param coupons List of delivered coupons to device.
     */
    void onDeliveredCouponsReceived(ArrayList<Coupon> coupons);

    /**
     * Received a coupon triggered by a beacon.
     * @param coupon Coupon detailed information.
     * @param beacon Beacon information triggered the Coupon event.
     */
    void onCouponReceived(Coupon coupon, IBeacon beacon);
}
