/*
 * A list of RouteItem with one plain append helper.
 */
package com.welbezo.smartpublict.model;

import java.util.ArrayList;

public class RouteArrayList extends ArrayList<RouteItem> {

    public void insertRoute(RouteItem routeItem) {
        add(routeItem);
    }
}
