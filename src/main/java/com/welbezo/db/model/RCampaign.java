/*
 * Holds a campaign as a Realm object keyed by id, built from the REST Campaign. Location ids
 * become a RealmList of RInteger, and the start and end strings are parsed to dates by Utilities.
 */
package com.welbezo.db.model;

import com.welbezo.rest.model.Campaign;
import com.welbezo.utilities.Utilities;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-stored copy of a REST Campaign, with its start and end times parsed to dates.
 */
public class RCampaign extends RealmObject {

    @PrimaryKey
    private int id;
    private String state;
    private boolean enabled;
    private String name;
    private String description;
    /**
     * Location ids wrapped as RInteger elements by Utilities.convertToDbArray; getLocationIds
     * hands out this list itself.
     */
    private RealmList<RInteger> locationIds;
    private Date startTime;
    private Date endTime;

    public RCampaign() {

    }

    /**
     * Sits beside the no-argument constructor that Realm requires. Each field is copied once, so
     * later changes to the Campaign are not reflected here.
     */
    public RCampaign(Campaign campaign) {
        this.id = campaign.id;
        this.state = campaign.state;
        this.enabled = campaign.enabled;
        this.name = campaign.name;
        this.description = campaign.description;
        this.locationIds = Utilities.convertToDbArray(campaign.locationIds);
        this.startTime = Utilities.convertStringDateAsDate(campaign.start_time);
        this.endTime = Utilities.convertStringDateAsDate(campaign.end_time);
    }

    public int getId() {
        return id;
    }

    public RealmList<RInteger> getLocationIds() {
        return locationIds;
    }
}
