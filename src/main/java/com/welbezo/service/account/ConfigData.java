/*
 * One configuration entry; the configurator sends only the first entry's config string to the
 * beacon.
 */
package com.welbezo.service.account;

public class ConfigData {

    public int rev;
    public String msg;
    public String config;
}
