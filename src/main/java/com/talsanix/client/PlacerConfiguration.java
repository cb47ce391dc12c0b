/*
 * Holds the running SDK's settings in memory as one process-wide instance created by getInstance,
 * with the defaults set in the field initializers. On/off flags for monitors live in a list
 * indexed by MonitorType ordinal, so entry i always belongs to MonitorType.values()[i]. Some
 * setters change linked flags together: GeoData with LocationProviderStatus, push with both push
 * monitors, and background permission with BackgroundSettings. getEnabledMonitors and
 * getMonitorActions turn the flags into sets. The set of monitors lacking runtime permissions is
 * shared with callers through synchronized methods.
 */
package com.talsanix.client;

import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Holds an in-program state of the configuration of the running SDK instance,
 *  with the defaults defined below.
 */

@SuppressWarnings("unused")
public class PlacerConfiguration {

    /**
     * setPushEnabled copies this value into the PushConsumed and PushRecived monitor flags.
     */
    private boolean pushEnabled = false;
    private boolean sharingEnabled = false;
    private boolean backgroundAllowed = false;
    private boolean legacyMode = false;
    private boolean strictMode = false;
    /**
     * The SDK counts as enabled by default; setEnabled changes only this field, not any monitor
     * flag.
     */
    private boolean enabled = true;
    private int batchSize = 20;
    private boolean defaultInfoUpdate = true;

    /**
     * One Boolean per MonitorType, in ordinal order. The constructor sizes it, and every getter
     * and setter indexes it by ordinal.
     */
    private List<Boolean> monitorStates; // enabled/disabled state per monitor type
    /**
     * 3 × 60 × 1000 = 180000 ms.
     */
    private int reportIntervalMs = 3 * 60 * 1000; // 3 minutes
    private int maxIntervalMs = 120 * 60 * 1000; // 2 hours
    /**
     * 4 × 60 × 1000 = 240000 ms, four minutes.
     */
    private int shortIntervalMs = 4 * 60 * 1000;
    private int longIntervalMs = 30 * 60 * 1000; // 30 minutes
    /**
     * 40000 ms, that is 40 seconds.
     */
    private long minIntervalMs = 40000L;
    private int maxLocations = 300;

    /**
     * 120000 ms, two minutes.
     */
    private int scanIntervalMs = 2 * 60 * 1000;
    /**
     * 3600000 ms, one hour.
     */
    private int reportPeriodMs = 60 * 60 * 1000;
    private long shortTimeoutMs = 2 * 60 * 1000;
    /**
     * 900000 ms, fifteen minutes.
     */
    private long longTimeoutMs = 15 * 60 * 1000;
    private long beaconScanMs = 3 * 60 * 1000;
    /**
     * Both values are in dBm, so -65 is a stronger signal than -75.
     */
    private int minRssi = -75;
    private int nearbyRssi = -65;

    /**
     * 120000 ms, two minutes.
     */
    private int geofenceTtlMs = 2 * 60 * 1000;
    private int beaconLimit = 100;
    private boolean optionEnterStaticByWifi = true;
    private boolean optionEnterStaticByBeacons = true;
    private boolean optionDisplayNotifications = false;
    private boolean optionAllowLocationUpdates = false;
    private boolean optionAllowGpsForMiniVisits = true;
    private boolean optionAllowImmediateReportForMiniVisits = true;
    private boolean optionUseAlternateLocation = true;

    // holds the monitor names which have no runtime permissions in app:
    private Set<String> monitorsWithoutPermissions = new HashSet<>();

    private Set<Object> pendingObjects = new HashSet<>();

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized PlacerConfiguration getInstance() {
        if (instance == null) {
            instance = new PlacerConfiguration();
        }
        return instance;
    }

    private static PlacerConfiguration instance = null;
    private PlacerConfiguration() {
        int size = MonitorType.values().length;
        monitorStates = new ArrayList<>(size);
        // new ArrayList(size) only reserves capacity and its size is still 0. Padding with false
        // gives one entry per MonitorType, which the set calls below need or they would throw.
        while (monitorStates.size() < MonitorType.values().length) {
            monitorStates.add(false);
        }
        // On by default are InfoUpdate, GeoData, LocationProviderStatus and WifiData, and Beacons
        // from API 18 (JELLY_BEAN_MR2) up. Every other monitor starts off.
        monitorStates.set(MonitorType.InfoUpdate.ordinal(), true);
        monitorStates.set(MonitorType.GeoData.ordinal(), true);
        monitorStates.set(MonitorType.LocationProviderStatus.ordinal(), true);
        monitorStates.set(MonitorType.WifiData.ordinal(), true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            monitorStates.set(MonitorType.Beacons.ordinal(), true);
        }
    }

    public void setStrictMode(boolean value) {
        strictMode = value;
    }
    public boolean isStrictMode() {
        return strictMode;
    }

    public void setLegacyMode(boolean value) {
        legacyMode = value;
    }
    public boolean isLegacyMode() {
        return legacyMode;
    }

    /**
     * Power is not in the default list, so this is false until setPowerEnabled or
     * setMonitorEnabled turns it on.
     */
    public boolean isPowerEnabled() {
        return monitorStates.get(MonitorType.Power.ordinal());
    }

    public void setPowerEnabled(boolean value) {
        monitorStates.set(MonitorType.Power.ordinal(), value);
    }


    public boolean isInfoUpdateEnabled() {
        return monitorStates.get(MonitorType.InfoUpdate.ordinal());
    }

    public boolean isGeoDataEnabled() {
        return monitorStates.get(MonitorType.GeoData.ordinal());
    }
    /**
     * Setting GeoData always sets LocationProviderStatus to the same value, so turning one off
     * stops both.
     */
    public void setGeoDataEnabled(boolean value) {
        monitorStates.set(MonitorType.GeoData.ordinal(), value);
        monitorStates.set(MonitorType.LocationProviderStatus.ordinal(), value);
    }

    public boolean isWifiDataEnabled() {
        return monitorStates.get(MonitorType.WifiData.ordinal());
    }

    public void setWifiDataEnabled(boolean value) {
        monitorStates.set(MonitorType.WifiData.ordinal(), value);
    }

    public boolean isBeaconsEnabled() {
        return monitorStates.get(MonitorType.Beacons.ordinal());
    }
    public void setBeaconsEnabled(boolean value) {
        monitorStates.set(MonitorType.Beacons.ordinal(), value);
    }
    public void setInstalledAppsEnabled(boolean value) {
        monitorStates.set(MonitorType.InstalledApps.ordinal(), value);
    }
    public boolean isInstalledAppsEnabled() {
        return monitorStates.get(MonitorType.InstalledApps.ordinal());
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    /**
     * These three methods lock the same instance, so adds, removes and the size log do not
     * interleave.
     */
    public synchronized void addMonitorWithoutRTPermission(String monitorName) {
        monitorsWithoutPermissions.add(monitorName);
    }

    public synchronized void removeMonitorWithoutRTPermission(String monitorName) {
        monitorsWithoutPermissions.remove(monitorName);
    }

    /**
     * The field itself is returned, not a copy, so changes made through it change this
     * configuration.
     */
    public synchronized Set<String> getMonitorsWithoutRTPermissions() {
        PlacerLogger.d("PlacerConfiguration: getMonitorsWithoutRTPermissions: " + monitorsWithoutPermissions.size());
        return monitorsWithoutPermissions;
    }

    /**
     * The flag and both push monitor entries are set together, so getEnabledMonitors reflects the
     * push choice.
     */
    public void setPushEnabled(boolean value) {
        this.pushEnabled = value;
        monitorStates.set(MonitorType.PushConsumed.ordinal(), value);
        monitorStates.set(MonitorType.PushRecived.ordinal(), value);
    }

    public void setSharingEnabled(boolean value) {
        this.sharingEnabled = value;
    }

    /**
     * The value is also copied to the static BackgroundSettings.backgroundAllowed, so code reading
     * that field sees the change.
     */
    public void setBackgroundAllowed(boolean value) {
        this.backgroundAllowed = value;
        BackgroundSettings.backgroundAllowed = backgroundAllowed;
    }

    public boolean isOptionEnterStaticByBeacons() {
        return optionEnterStaticByBeacons;
    }

    public void setOptionEnterStaticByBeacons(boolean optionEnterStaticByBeacons) {
        this.optionEnterStaticByBeacons = optionEnterStaticByBeacons;
        PlacerLogger.d("PlacerConfiguration: setOptionEnterStaticByBeacons: " + optionEnterStaticByBeacons);
    }

    public boolean isOptionEnterStaticByWifi() {
        return optionEnterStaticByWifi;
    }

    public void setOptionEnterStaticByWifi(boolean optionEnterStaticByWifi) {
        this.optionEnterStaticByWifi = optionEnterStaticByWifi;
        PlacerLogger.d("PlacerConfiguration: setOptionEnterStaticByWifi: " + optionEnterStaticByWifi);
    }

    public boolean isOptionDisplayNotifications() {
        return optionDisplayNotifications;
    }

    public void setOptionDisplayNotifications(boolean optionDisplayNotifications) {
        this.optionDisplayNotifications = optionDisplayNotifications;
        PlacerLogger.d("PlacerConfiguration: setOptionDisplayNotifications: " + optionDisplayNotifications);
    }

    public boolean isOptionAllowLocationUpdates() {
        return optionAllowLocationUpdates;
    }

    public boolean isOptionAllowGpsForMiniVisits() {
        return optionAllowGpsForMiniVisits;
    }

    public void setOptionAllowGpsForMiniVisits(boolean optionAllowGpsForMiniVisits) {
        this.optionAllowGpsForMiniVisits = optionAllowGpsForMiniVisits;
        PlacerLogger.d("PlacerConfiguration: setOptionAllowGpsForMiniVisits: " + optionAllowGpsForMiniVisits);
    }

    public boolean isOptionAllowImmediateReportForMiniVisits() {
        return optionAllowImmediateReportForMiniVisits;
    }

    public void setOptionAllowImmediateReportForMiniVisits(boolean optionAllowImmediateReportForMiniVisits) {
        this.optionAllowImmediateReportForMiniVisits = optionAllowImmediateReportForMiniVisits;
        PlacerLogger.d("PlacerConfiguration: setOptionAllowImmediateMonitorReportForMiniVisits: " + optionAllowImmediateReportForMiniVisits);
    }

    public boolean isOptionUseAlternateLocation() {
        return optionUseAlternateLocation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getBatchSize() {
        return batchSize;
    }



    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * The match is by name. GeoData or LocationProviderStatus goes through setGeoDataEnabled, so
     * setMonitorEnabled(LocationProviderStatus, false) also turns GeoData off. Any other type
     * changes only its own entry.
     */
    public void setMonitorEnabled(MonitorType monitorType, boolean enabled) {
        if (monitorType.getName().equals(MonitorType.GeoData.getName())
                || monitorType.getName().equals(MonitorType.LocationProviderStatus.getName())) {
            // special case: both enabled/disabled together
            setGeoDataEnabled(enabled);
        } else {
            monitorStates.set(monitorType.ordinal(), enabled);
        }
    }

    /**
     * Builds a new set on each call, mapping list index i back to MonitorType.values()[i].
     */
    public Set<MonitorType> getEnabledMonitors() {
        Set<MonitorType> enabledMonitors = new HashSet<>();
        for (int i=0; i<monitorStates.size(); i++) {
            if (monitorStates.get(i)) {
                enabledMonitors.add(MonitorType.values()[i]);
            }
        }
        return enabledMonitors;
    }

    // returns the actions of the enabled monitors, or null if there are none
    public Set<String> getMonitorActions() {
        Set<String> actions = new HashSet<>();
        for (int i=0; i<MonitorType.values().length; i++) {
            // Enabled monitors whose getActions is null add nothing. An action shared by two
            // monitors appears once.
            if (monitorStates.get(i) && (MonitorType.values()[i].getActions() != null)) {
                for (String action : MonitorType.values()[i].getActions()) {
                    if (!actions.contains(action)) {
                        actions.add(action);
                    }
                }
            }
        }
        if (actions.size() > 0) {
            return actions;
        }
        else {
            return null;
        }
    }

    public int getReportIntervalMs() {
        return reportIntervalMs;
    }

    public int getMaxLocations() {
        return maxLocations;
    }

    public int getMaxIntervalMs() {
        return maxIntervalMs;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getScanIntervalMs() {
        return scanIntervalMs;
    }

    public int getReportPeriodMs() {
        return reportPeriodMs;
    }

    public long getBeaconScanMs() {
        return beaconScanMs;
    }

    public int getMinRssi() {
        return minRssi;
    }

    public int getBeaconLimit() {
        return beaconLimit;
    }

    public int getGeofenceTtlMs() {
        return geofenceTtlMs;
    }

    public long getMinIntervalMs() {
        return minIntervalMs;
    }

}
