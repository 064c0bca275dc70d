package com.welbezo.smartpublict.model;

import com.welbezo.service.model.Tag;

import java.util.ArrayList;

/**
 * Holds two bus tag lists, plus static helpers that search and change the isFilter flag on Tag
 * lists.
 */
public class BusListContainer {
    public ArrayList<Tag> buses = new ArrayList<>();
    public ArrayList<Tag> allBuses = new ArrayList<>();

    public BusListContainer() {


    }

    /**
     * Matches by id and returns the first matching element from busesList, or null if none
     * matches.
     */
    public static Tag findBusInList(ArrayList<Tag> busesList, Tag findBus) {
        for (Tag b : busesList) {
            if (b.id == findBus.id) {
                return b;
            }
        }
        return null;
    }

    /**
     * Returns a new list of the same Tag objects whose isFilter flag is set. An empty input gives
     * an empty list.
     */
    public static ArrayList<Tag> findFilterTagList(ArrayList<Tag> tagsList) {
        ArrayList<Tag> filterTagList = new ArrayList<>();
        for (Tag t : tagsList) {
            if (t.isFilter) {
                filterTagList.add(t);
            }
        }
        return filterTagList;

    }

    /**
     * Changes the given tags in place, so every holder of these Tag objects sees the new flag.
     */
    public static void setFilterStateForList(ArrayList<Tag> tagList, boolean filterState) {
        for (Tag t : tagList) {
            t.isFilter = filterState;
        }
    }
}
