/*
 * Callback fired when the user asks to edit a route.
 */
package com.welbezo.smartpublict.listeners;

import com.welbezo.smartpublict.model.RouteItem;

public interface RoutesOperationsListener {
    void onRouteEdit(RouteItem route);
}
