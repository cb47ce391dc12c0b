/*
 * Stand-in for the BLE advertising parser that the SDK carries relocated (no registry serves it):
 * it hands each scan record on to nv-bluetooth (com.neovisionaries:nv-bluetooth:1.8), which parses
 * the same iBeacon and Eddystone UID/URL/TLM records, under the names BeaconParser calls.
 */
package com.talsanix.library.ble.parser;

import com.neovisionaries.bluetooth.ble.advertising.Eddystone;

/** An Eddystone frame (service data of service 0xFEAA). */
public abstract class EddystoneData extends BeaconData {
    private final Eddystone frame;

    EddystoneData(Eddystone frame) {
        super(frame);
        this.frame = frame;
    }

    public String getServiceUuid() {
        return frame.getServiceUUID() == null ? null : frame.getServiceUUID().toString();
    }

    public abstract int getTxPower();
}
