/*
 * Stand-in for the BLE advertising parser that the SDK carries relocated (no registry serves it):
 * it hands each scan record on to nv-bluetooth (com.neovisionaries:nv-bluetooth:1.8), which parses
 * the same iBeacon and Eddystone UID/URL/TLM records, under the names BeaconParser calls.
 */
package com.talsanix.library.ble.parser;

import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;

public class EddystoneUrlData extends EddystoneData {
    private final EddystoneURL url;

    EddystoneUrlData(EddystoneURL url) {
        super(url);
        this.url = url;
    }

    public String getUrl() { return url.getURL() == null ? null : url.getURL().toString(); }
    @Override public int getTxPower() { return url.getTxPower(); }
}
