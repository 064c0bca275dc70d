package com.welbezo.smartpublict.dialog;

import com.welbezo.service.model.Tag;

import java.util.ArrayList;

/**
 * Holds the buses a new route can be made of; BusesFragment hands it every tag it receives.
 */
public class CreateRouteDialog {

    private ArrayList<Tag> buses = new ArrayList<>();

    public void setBuses(ArrayList<Tag> buses) {
        this.buses = buses;
    }
}
