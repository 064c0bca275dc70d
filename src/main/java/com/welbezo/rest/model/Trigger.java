package com.welbezo.rest.model;

import com.google.gson.annotations.SerializedName;
import com.welbezo.db.model.RBeacon;
import com.welbezo.db.model.RInteger;
import com.welbezo.db.model.RTrigger;
import com.welbezo.utilities.Utilities;

import io.realm.RealmList;

import java.util.ArrayList;

/**
 * used to handle trigger of type push coupon
 */
public class Trigger {

    /**
     * get campaign id
     * @return
     * the campaign id
     */
    public int getCampaignId() {
        // The campaign id comes from JSON key campaign_id or from the DB trigger.
        return campaignId;
    }

    /**
     * set the campaign id
     * @param campaignId
     * the campaign id set
     */
    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    /**
     * trigger's id
     */
    private int id;

    /**
     * trigger status
     */
    @SerializedName("state")
    public String state;

    /**
     * associated coupon id
     */
    @SerializedName("content_id")
    private Long couponId;

    /**
     * trigger entity
     */
    @SerializedName("trigger_entity_id")
    private int triggerEntity;

    /**
     * trigger type
     */
    @SerializedName("trigger_name_id")
    private int triggerType;

    /**
     * associated beacon
     */
    private WelbeZo beacon;

    /**
     * associated tag ( if defined )
     */
    private String tag;

    /**
     * tag id (server id)
     */
    @SerializedName("tag_id")
    private int tagId;

    /**
     * trigger value
     */
    @SerializedName("dwell_time")
    private int triggerValue;

    /**
     * social profile ids array
     */
    @SerializedName("social_profiles_ids")
    private ArrayList<Integer> socialProfileIds;

    /**
     * timeframe ids
     */
    @SerializedName("timeframe_ids")
    private ArrayList<Integer> timeframeIds;

    /**
     * campaign id
     */
    @SerializedName("campaign_id")
    private int campaignId;

    /**
     * visit number
     */
    @SerializedName("visit_number")
    private int visitNumber;

    /**
     * empty constructor
     */
    public Trigger() {
    }

    /**
     * constructor used to build trigger from DB trigger
     * @param rTrigger the db trigger
     */
    public Trigger(RTrigger rTrigger) {
        // A null DB trigger leaves every field at its default, with couponId and beacon null.
        if (rTrigger != null) {
            this.id = rTrigger.getId();
            this.campaignId = rTrigger.getCampaignId();
            this.couponId = rTrigger.getCouponId();
            this.triggerEntity = rTrigger.getTriggerEntity();
            this.triggerType = rTrigger.getTriggerType();
            RBeacon rBeacon = rTrigger.getBeacon();
            // Always builds a beacon, even when the DB trigger has none, so after this constructor
            // getBeacon never returns null. A missing DB beacon gives an WelbeZo with default
            // fields.
            this.beacon = new WelbeZo(rBeacon);
            this.tag = rTrigger.getTag();
            this.tagId = rTrigger.getTagId();
            this.triggerValue = rTrigger.getTriggerValue();
            RealmList<RInteger> socialProfileIdsDb = rTrigger.getSocialProfileIds();
            // Replaces the Realm list with a plain ArrayList, through Utilities.convertToArray.
            this.socialProfileIds = Utilities.convertToArray(socialProfileIdsDb);
            RealmList<RInteger> timeframeIdsDb =  rTrigger.getTimeframeIds();
            this.timeframeIds =  Utilities.convertToArray(timeframeIdsDb);
            this.visitNumber = rTrigger.getVisit_number();
        }
    }

    @Override
    public String toString() {
        // Prints only the id, coupon, type, beacon, tag, value and campaign fields; the tag id,
        // lists and visit number are left out.
        String valueResult = "Id=" + this.id + " | couponId=" + this.couponId +
                " | triggerEntity=" + this.triggerEntity + " | triggerType=" + this.triggerType +
                " | beacon=" + this.beacon + " tag=" + this.tag +
                "triggerValue=" + this.triggerValue + " | campaign_id=" + this.campaignId;
        return valueResult;
    }

    /**
     * get the id
     * @return
     * the id
     */
    public int getId() {
        return id;
    }

    /**
     * set the id
     * @param id the id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * get the coupon id
     * @return
     * the coupon id
     */
    public Long getCouponId() {
        return couponId;
    }

    /**
     * set the coupon id
     * @param couponId
     * set the coupon id
     */
    public void setCouponId(Long couponId) {
        this.couponId = couponId;
    }

    public int getTriggerEntity() {
        return triggerEntity;
    }

    public void setTriggerEntity(int triggerEntity) {
        this.triggerEntity = triggerEntity;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public WelbeZo getBeacon() {
        return beacon;
    }

    public void setBeacon(WelbeZo beacon) {
        this.beacon = beacon;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public int getTriggerValue() {
        return triggerValue;
    }

    public void setTriggerValue(int triggerValue) {
        this.triggerValue = triggerValue;
    }

    /**
     * get the social profiles ids
     * @return
     * the social profiles ids
     */
    public ArrayList<Integer> getSocialProfileIds() {
        return socialProfileIds;
    }

    /**
     * set the social profiles ids
     * @param socialProfileIds the social profile ids
     */
    public void setSocialProfileIds(ArrayList<Integer> socialProfileIds) {
        this.socialProfileIds = socialProfileIds;
    }

    /**
     * get the timeframe ids
     * @return
     * the timeframe ids
     */
    public ArrayList<Integer> getTimeframeIds() {
        return timeframeIds;
    }

    /**
     * set the time frame ids
     * @param timeframeIds
     * the timeframe id
     */
    public void setTimeframeIds(ArrayList<Integer> timeframeIds) {
        this.timeframeIds = timeframeIds;
    }

    /**
     * get the visit number
     * @return
     * the visit number
     */
    public int getVisitNumber() {
        return visitNumber;
    }

    /**
     * set the visit number
     * @param visitNumber
     * the visit number
     */
    public void setVisitNumber(int visitNumber) {
        this.visitNumber = visitNumber;
    }
}
