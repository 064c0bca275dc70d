package com.welbezo.rest.model;

/**
 * A CMS location of the account; JSON keys match the field names.
 */
public class Location {
    public int id;
    public String state;
}
