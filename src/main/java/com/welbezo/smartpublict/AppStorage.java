/*
 * String constants used as storage keys and marker values; MainActivity uses ROUTES_ENTRY as the
 * Bundle key for its route list.
 */
package com.welbezo.smartpublict;

public class AppStorage {

    public static final String SHPREF_NAME = "SPT";
    public static final String ROUTES_ENTRY = "routes";

    public static final String BUSES_ENTRY = "Buses";
    public static final String COUPONS_ENTRY = "Coupons";
    public static final String NO_COUPONS = "NO_COUPONS";
    public static final String NO_BUSES = "NO_BUSES" ;
    public static final String NO_ROUTES = "no_routes";

}
