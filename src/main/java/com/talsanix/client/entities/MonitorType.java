/*
 * Describes each kind of device monitoring as an enum constant with four settings: a name that
 * identifies it, the broadcast actions that trigger it, the Android permissions it needs and the
 * MonitorHandler subclass that handles it. Any of the array or class settings may be null, meaning
 * that kind has none of them. Two static lookups turn an incoming broadcast action or a stored
 * name back into a constant. Both return null when nothing matches, so callers must check the
 * result before using it.
 */
package com.talsanix.client.entities;

import android.Manifest;
import android.content.Intent;

import com.talsanix.monitor.BeaconScanHandler;
import com.talsanix.monitor.GeoDataMonitor;
import com.talsanix.monitor.InfoUpdateMonitor;
import com.talsanix.monitor.InstalledAppsMonitor;
import com.talsanix.monitor.LocationProvidersStatusHandler;
import com.talsanix.monitor.MonitorHandler;
import com.talsanix.monitor.PowerMonitorHandler;
import com.talsanix.monitor.WifiMonitorHandler;

public enum MonitorType {

    /**
     * GeoData lists three actions, so parseAction maps any one of them to this same constant.
     */
    GeoData                 ("location",                 new String[]{"com.talsanix.action.LOCATION_CHANGE",
                                                                          "com.talsanix.action.LOCATION_CHANGE_OWN_GPS",
                                                                          "com.talsanix.action.LOCATION_CHANGE_PASSIVE"},
                                                                          new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                                          GeoDataMonitor.class),
    WifiData                ("wifi_info",                new String[]{"com.talsanix.action.REQUEST_WIFI_MONITOR"},
                                                                          new String[]{Manifest.permission.ACCESS_NETWORK_STATE,
                                                                          Manifest.permission.ACCESS_WIFI_STATE}, WifiMonitorHandler.class),
    Beacons                 ("beacon_scan",              new String[]{"com.talsanix.action.BEACON_DETECTED"},
                                                                          new String[]{Manifest.permission.BLUETOOTH,
                                                                          Manifest.permission.BLUETOOTH_ADMIN,
                                                                          Manifest.permission.ACCESS_FINE_LOCATION}, BeaconScanHandler.class),
    /**
     * Power listens to the system power connected and disconnected actions rather than this
     * package's own actions; its permission array is null, so getPermissions returns null for it.
     */
    Power                   ("power_info",               new String[]{Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED},
                                                                          null, PowerMonitorHandler.class),
    /**
     * MediaFiles has no actions, permissions or handler, so parseAction can never return it; only
     * parseName can.
     */
    MediaFiles              ("media",                    null, null, null),
    PushRecived             ("push_received",            new String[]{"com.talsanix.action.PUSH_RECIVED"}, null, null),
    PushConsumed            ("push_consumed",            new String[]{"com.talsanix.action.PUSH_CONSUMED"}, null, null),
    LocationProviderStatus  ("location_provider_status", new String[]{"android.location.PROVIDERS_CHANGED"},
                                                                          null, LocationProvidersStatusHandler.class),
    InstalledApps           ("android_installed_apps",   null, null, InstalledAppsMonitor.class),
    InfoUpdate              ("info_update",              new String[]{"com.talsanix.action.SEND_USER_UPDATE"}, null, InfoUpdateMonitor.class),
    ;

    private String mName;
    private String[] mBrodcastActions;
    private String[] mPermissions;
    /**
     * Holds a handler class, not an instance; it is null for MediaFiles, PushRecived and
     * PushConsumed.
     */
    private Class<? extends MonitorHandler> mHandler;

    MonitorType(String name, String[] brodcastActions, String[] permissions, Class<? extends MonitorHandler> handler) {
        this.mName = name;
        this.mBrodcastActions = brodcastActions;
        this.mPermissions = permissions;
        this.mHandler = handler;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes them for
     * every later caller; the result may be null.
     */
    public String[] getActions() {
        return mBrodcastActions;
    }

    public String[] getPermissions() {
        return mPermissions;
    }

    public Class<? extends MonitorHandler> getHandler() {
        return mHandler;
    }

    // returns the last type whose actions contain the given action
    public static MonitorType parseAction(String action) {
        // Constants are scanned in declaration order, and the break leaves only the inner loop, so
        // the outer scan continues and a later match would replace an earlier one. Constants with
        // null or empty action arrays are skipped. A null or unknown action matches nothing,
        // because a.equals(null) is false, and the result is null. Example:
        // Intent.ACTION_POWER_DISCONNECTED matches Power's second entry and returns Power.
        MonitorType result = null;
        for(MonitorType mt : MonitorType.values()) {
            if(mt.getActions()!= null && mt.getActions().length>0) {
                for (String a : mt.getActions()) {
                    if (a.equals(action)) {
                        result = mt;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static MonitorType parseName(String name) {
        MonitorType result = null;
        // name must not be null, because name.equals is called on it and would throw
        // NullPointerException; an unmatched name falls through every branch and returns null.
        // Each constant needs its own branch here, so a newly added constant cannot be found by
        // name until a branch is added.
        if(name.equals(GeoData.mName)) result = GeoData;
        else if(name.equals(WifiData.mName)) result = WifiData;
        else if(name.equals(Beacons.mName)) result = Beacons;
        else if(name.equals(Power.mName)) result = Power;
        else if(name.equals(MediaFiles.mName)) result = MediaFiles;
        else if(name.equals(PushRecived.mName)) result = PushRecived;
        else if(name.equals(PushConsumed.mName)) result = PushConsumed;
        else if(name.equals(LocationProviderStatus.mName)) result = LocationProviderStatus;
        else if(name.equals(InstalledApps.mName)) result = InstalledApps;
        else if(name.equals(InfoUpdate.mName)) result = InfoUpdate;
        return result;
    }

}
