/*
 * Copies a service Tag into a Realm object keyed by tag id. Every field is fixed after
 * construction except isFilter, which setIsFilter can change after the tag is stored.
 */
package com.welbezo.db.model;

import com.welbezo.service.model.Tag;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored copy of a Tag. isFilter marks the tags of the SDK's coupon filter.
 */
public class RTag extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private String state;
    private int typeId;
    private int subtypeId;
    private boolean isFilter;

    public RTag() {

    }

    public RTag(Tag tag) {
        this.id = tag.id;
        this.name = tag.name;
        this.state = tag.state;
        this.typeId = tag.typeId;
        this.subtypeId = tag.subtypeId;
        this.isFilter = tag.isFilter;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getSubtypeId() {
        return subtypeId;
    }

    public boolean isFilter() {
        return isFilter;
    }

    /**
     * On a managed RTag this must run inside a Realm write transaction, or Realm throws.
     */
    public void setIsFilter(boolean isFilter) {
        this.isFilter = isFilter;
    }
}
