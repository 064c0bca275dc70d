/*
 * A list of BusItem with helpers to check or uncheck all items, look one up by tag id, and collect
 * the checked items.
 */
package com.welbezo.smartpublict.model;

import java.util.ArrayList;

public class BusArrayList extends ArrayList<BusItem> {

    public void insert(BusItem busItem) {
        add(busItem);
    }

    public void checkBuses() {

        for (BusItem busItem : this) {
            busItem.setChecked(true);
        }
    }

    public void uncheckBuses() {

        for (BusItem busItem : this) {
            busItem.setChecked(false);
        }
    }

    /**
     * Returns the first item whose tag id matches, or null. Every item needs a tag set, because
     * each tag is read.
     */
    public BusItem getBusItem(int id) {
        for (BusItem busItem : this) {
            if (busItem.getTag().id == id) return busItem;
        }
        return null;
    }

    /**
     * Returns a new list, but it holds the same BusItem objects, so changes to them show in both
     * lists.
     */
    public ArrayList<BusItem> getCheckedBuses() {
        ArrayList<BusItem> checkedBuses = new ArrayList<BusItem>();
        for (BusItem busItem : this) {
            if (busItem.getChecked()) {
                checkedBuses.add(busItem);
            }
        }

        return checkedBuses;
    }

}
