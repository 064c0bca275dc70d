/*
 * Holder for a list of BeaconUUID records under the uuids field.
 */
package com.welbezo.service.model.web;

import java.util.List;

public class Uuids {

    public List<BeaconUUID> uuids;
}
