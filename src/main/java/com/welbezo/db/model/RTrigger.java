package com.welbezo.db.model;

import com.welbezo.rest.model.WelbeZo;
import com.welbezo.rest.model.Trigger;
import com.welbezo.utilities.Utilities;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;

/**
 * Realm-stored copy of a REST Trigger. Realm keeps id unique within this table.
 */
public class RTrigger extends RealmObject {

	@PrimaryKey
    private int id;
    /**
     * couponId is a long, matching markAsOpened(long), while the other ids are ints.
     */
    private long couponId;
    private int triggerEntity;
    private int triggerType;
    private RBeacon beacon;
    private String tag;
    private int tagId;
    private int triggerValue;
    private int campaignId;

    private RealmList<RInteger> socialProfileIds;
    private RealmList<RInteger> timeframeIds;
    private int visit_number;

    /**
     * Realm needs a public no-argument constructor. Lists and beacon stay null here.
     */
    public RTrigger() {

    }

    /**
     * A null trigger leaves every field at its default, with id 0 and null beacon and lists.
     */
    public RTrigger(Trigger trigger) {
        if (trigger != null) {
            this.id = trigger.getId();
            this.setCampaignId(trigger.getCampaignId());
            this.couponId = trigger.getCouponId();
            this.triggerEntity = trigger.getTriggerEntity();
            this.triggerType = trigger.getTriggerType();
            WelbeZo welbeZo = trigger.getBeacon();
            // A trigger with no beacon, such as a tag or location trigger, keeps a null beacon.
            this.beacon = welbeZo == null ? null : new RBeacon(welbeZo);
            this.tag = trigger.getTag();
            this.tagId = trigger.getTagId();
            this.triggerValue = trigger.getTriggerValue();

            ArrayList<Integer> socialProfileIdsInt = trigger.getSocialProfileIds();
            // Both id lists go through Utilities.convertToDbArray, so null or empty input is
            // handled there, not here.
            this.setSocialProfileIds(Utilities.convertToDbArray(socialProfileIdsInt));
            ArrayList<Integer> timeframeIdsInt = trigger.getTimeframeIds();
            this.setTimeframeIds(Utilities.convertToDbArray(timeframeIdsInt));
            // Filled from getVisitNumber, though the field and its accessors use the name
            // visit_number.
            this.setVisit_number(trigger.getVisitNumber());
        }
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the couponId
     */
    public long getCouponId() {
        return couponId;
    }

    /**
     * @param couponId the couponId to set
     */
    public void setCouponId(long couponId) {
        this.couponId = couponId;
    }

    /**
     * @return the triggerEntity
     */
    public int getTriggerEntity() {
        return triggerEntity;
    }

    /**
     * @param triggerEntity the triggerEntity to set
     */
    public void setTriggerEntity(int triggerEntity) {
        this.triggerEntity = triggerEntity;
    }

    /**
     * @return the triggerType
     */
    public int getTriggerType() {
        return triggerType;
    }

    /**
     * @param triggerType the triggerType to set
     */
    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    /**
     * @return the beacon
     */
    public RBeacon getBeacon() {
        return beacon;
    }

    /**
     * @param beacon the beacon to set
     */
    public void setBeacon(RBeacon beacon) {
        this.beacon = beacon;
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return the tagId
     */
    public int getTagId() {
        return tagId;
    }

    /**
     * @param tagId the tagId to set
     */
    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    /**
     * @return the triggerValue
     */
    public int getTriggerValue() {
        return triggerValue;
    }

    /**
     * @param triggerValue the triggerValue to set
     */
    public void setTriggerValue(int triggerValue) {
        this.triggerValue = triggerValue;
    }

    /**
     * @return the campaignId
     */
    public int getCampaignId() {
        return campaignId;
    }

    /**
     * @param campaignId the campaignId to set
     */
    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }
    
    public RealmList<RInteger> getSocialProfileIds() {
        return socialProfileIds;
    }

    public void setSocialProfileIds(RealmList<RInteger> socialProfileIds) {
        this.socialProfileIds = socialProfileIds;
    }

    public RealmList<RInteger> getTimeframeIds() {
        return timeframeIds;
    }

    public void setTimeframeIds(RealmList<RInteger> timeframeIds) {
        this.timeframeIds = timeframeIds;
    }

    public int getVisit_number() {
        return visit_number;
    }

    public void setVisit_number(int visit_number) {
        this.visit_number = visit_number;
    }
}
