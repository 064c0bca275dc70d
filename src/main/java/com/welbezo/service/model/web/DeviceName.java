/*
 * Plain holder for a named device entry with a description and a state string.
 */
package com.welbezo.service.model.web;

public class DeviceName {

    public int id;
    public String name;
    public String description;
    public String state;
}
