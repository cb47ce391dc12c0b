/*
 * Stand-in for the BLE advertising parser that the SDK carries relocated (no registry serves it):
 * it hands each scan record on to nv-bluetooth (com.neovisionaries:nv-bluetooth:1.8), which parses
 * the same iBeacon and Eddystone UID/URL/TLM records, under the names BeaconParser calls.
 */
package com.talsanix.library.ble.parser;

import com.neovisionaries.bluetooth.ble.advertising.ADStructure;

/** One parsed AD structure of a scan record. */
public class BeaconData {
    protected final ADStructure structure;

    BeaconData(ADStructure structure) {
        this.structure = structure;
    }

    public int getType() {
        return structure.getType();
    }
}
