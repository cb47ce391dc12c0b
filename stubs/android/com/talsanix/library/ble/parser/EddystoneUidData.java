/*
 * Stand-in for the BLE advertising parser that the SDK carries relocated (no registry serves it):
 * it hands each scan record on to nv-bluetooth (com.neovisionaries:nv-bluetooth:1.8), which parses
 * the same iBeacon and Eddystone UID/URL/TLM records, under the names BeaconParser calls.
 */
package com.talsanix.library.ble.parser;

import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;

public class EddystoneUidData extends EddystoneData {
    private final EddystoneUID uid;

    EddystoneUidData(EddystoneUID uid) {
        super(uid);
        this.uid = uid;
    }

    public String getNamespace() { return uid.getNamespaceIdAsString(); }
    public String getInstanceId() { return uid.getInstanceIdAsString(); }
    public String getId() { return uid.getBeaconIdAsString(); }
    @Override public int getTxPower() { return uid.getTxPower(); }
}
