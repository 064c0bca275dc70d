/*
 * Builds a Realm object keyed by timeframe id from a REST Timeframe. State, days, name and
 * description are copied as they are, and Utilities parses the two time strings into Dates.
 */
package com.welbezo.db.model;

import com.welbezo.rest.model.Timeframe;
import com.welbezo.utilities.Utilities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-stored copy of a REST Timeframe, with its start and end times parsed to dates.
 */
public class RTimeframe extends RealmObject {

    @PrimaryKey
    private int id;
    private String state;
    /**
     * Kept as the raw string from the Timeframe; nothing here parses or checks it.
     */
    private String days;
    private String name;
    private String description;
    private Date startTime;
    private Date endTime;

    public RTimeframe() {

    }

    public RTimeframe(Timeframe timeframe) {
        this.id = timeframe.id;
        this.state = timeframe.state;
        this.days = timeframe.days;
        this.name = timeframe.name;
        this.description = timeframe.description;
        this.startTime = Utilities.convertStringDateAsDate(timeframe.startTime);
        this.endTime = Utilities.convertStringDateAsDate(timeframe.endTime);
    }
}
