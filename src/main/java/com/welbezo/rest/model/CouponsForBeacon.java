/*
 * Groups one beacon with its coupons and triggers as Gson reads them from the keys beacon, content
 * and triggers.
 */
package com.welbezo.rest.model;

import java.util.ArrayList;

public class CouponsForBeacon {
    public WelbeZoContent beacon;
    public ArrayList<Coupon> content;
    public ArrayList<Trigger> triggers;

    @Override
    public String toString() {
        // Needs non-null beacon and content, since their toString is called directly; a null
        // triggers list prints as "null".
        String stringValue = "beacon: " + beacon.toString() + " | content: " + content.toString() + " | triggers: " + triggers;
        return stringValue;
    }
}
