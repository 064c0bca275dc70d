/*
 * Single-method callback interface that hands an IBeaconInfo to its implementer.
 */
package com.welbezo.service.bluetooth;

import com.welbezo.service.model.beacon.IBeaconInfo;

public interface BleListener {

    void onCharacteristicsReadFinished(IBeaconInfo beaconInfo);
}
