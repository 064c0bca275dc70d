/*
 * Public-field record of a content event with its trigger, location, beacon identifiers and date.
 */
package com.welbezo.service.model;

import java.util.Date;

public class ContentEvent {
    public int event;
    public long contentid;
    public int triggerid;
    public int locationId;
    public int major;
    public int minor;
    public String uuid;
    public Date date;
}
