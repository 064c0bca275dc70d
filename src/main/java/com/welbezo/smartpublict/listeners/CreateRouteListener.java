/*
 * Callback that takes the selected buses for a new route.
 */
package com.welbezo.smartpublict.listeners;

import com.welbezo.service.model.Tag;

import java.util.ArrayList;

public interface CreateRouteListener {

    void onRouteCreated(ArrayList<Tag> buses);
}
