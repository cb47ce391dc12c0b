/*
 * Stand-in for the BLE advertising parser that the SDK carries relocated (no registry serves it):
 * it hands each scan record on to nv-bluetooth (com.neovisionaries:nv-bluetooth:1.8), which parses
 * the same iBeacon and Eddystone UID/URL/TLM records, under the names BeaconParser calls.
 */
package com.talsanix.library.ble.parser;

import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

public class IBeaconData extends BeaconData {
    private final IBeacon beacon;

    IBeaconData(IBeacon beacon) {
        super(beacon);
        this.beacon = beacon;
    }

    public String getUuid() {
        return beacon.getUUID() == null ? null : beacon.getUUID().toString();
    }

    public int getMajor() { return beacon.getMajor(); }
    public int getMinor() { return beacon.getMinor(); }
    public int getTxPower() { return beacon.getPower(); }
}
