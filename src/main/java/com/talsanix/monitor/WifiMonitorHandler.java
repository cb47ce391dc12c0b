package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.talsanix.client.LocationToggler;
import com.talsanix.client.PersistentData;
import com.talsanix.client.PlacerConfiguration;
import com.talsanix.client.PlacerEngine;
import com.talsanix.client.PlacerLogger;
import com.talsanix.client.PlacerReceiver;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.entities.MV_STATE;
import com.talsanix.client.entities.MiniVisitWifiTracker;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "wifi_info" readings: the active network and the latest scan. Two scans that share at least
 * half of their access points, taken between the scan interval and the report period apart, put
 * the SDK in static mode (option_enter_static_by_wifi). The scans of a static stay (mini visit)
 * are tracked and reported with its end.
 */
public class WifiMonitorHandler extends MonitorHandler {

    @Override
    public boolean isEnabled(Context context) {
        return PlacerConfiguration.getInstance().isWifiDataEnabled();
    }

    @Override
    public String getMonitorName() {
        return getClass().getSimpleName();
    }

    /** The last scan results as [{bssid, ssid, level, frequency}]. */
    public static JSONArray scanResultsJson(Context context) {
        JSONArray scan = new JSONArray();
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = (wm == null) ? null : wm.getScanResults();
            if (results != null) {
                for (ScanResult r : results) {
                    JSONObject ap = new JSONObject();
                    ap.put("bssid", r.BSSID);
                    ap.put("ssid", r.SSID);
                    ap.put("level", r.level);
                    ap.put("frequency", r.frequency);
                    scan.put(ap);
                }
            }
        } catch (JSONException | SecurityException e) {
            PlacerLogger.e("WifiMonitorHandler: scanResultsJson: exception - " + e.getMessage());
        }
        return scan;
    }

    @Override
    protected List<MonitorJsonEnvelope> runMonitor(Context context, Intent intent) {
        if (!PlatformUtils.isWifiAvailable(context)) {
            return null;
        }
        long now = System.currentTimeMillis();
        JSONArray scan = scanResultsJson(context);
        JSONObject value = new JSONObject();
        try {
            String ssid = PlatformUtils.getWifiSsid(context);
            if (!TextUtils.isEmpty(ssid)) {
                value.put("wifi_active_network", ssid);
            }
            value.put("wifi_networks_scan", scan);
            value.put("wifi_networks_scan_original_ts", now);
            if (enteredStaticByWifi(context, scan, now)) {
                value.put("enter_static", true);
            }
            trackMiniVisit(context, value);
        } catch (JSONException e) {
            PlacerLogger.e("WifiMonitorHandler: runMonitor: exception - " + e.getMessage());
            return null;
        }
        List<MonitorJsonEnvelope> monitors = new ArrayList<MonitorJsonEnvelope>(1);
        monitors.add(new MonitorJsonEnvelope(now, MonitorType.WifiData, value));
        return monitors;
    }

    private static Set<String> bssids(JSONArray scan) {
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < scan.length(); i++) {
            JSONObject ap = scan.optJSONObject(i);
            if (ap != null && !TextUtils.isEmpty(ap.optString("bssid"))) {
                set.add(ap.optString("bssid"));
            }
        }
        return set;
    }

    /** Compares this scan with the previous one and keeps this one as the next reference. */
    private static boolean enteredStaticByWifi(Context context, JSONArray scan, long now) throws JSONException {
        String prevText = PersistentData.getString(context, "pl_wifi_prev_scan", null);
        JSONObject current = new JSONObject().put("ts", now).put("scan", scan);
        PersistentData.putString(context, "pl_wifi_prev_scan", current.toString());
        PlacerConfiguration config = PlacerConfiguration.getInstance();
        if (prevText == null || !config.isOptionEnterStaticByWifi() || LocationToggler.isInStaticMode()) {
            return false;
        }
        JSONObject prev = new JSONObject(prevText);
        long gap = now - prev.optLong("ts");
        if (gap < config.getScanIntervalMs() || gap > config.getReportPeriodMs()) {
            return false;
        }
        Set<String> before = bssids(prev.optJSONArray("scan") == null ? new JSONArray() : prev.optJSONArray("scan"));
        Set<String> after = bssids(scan);
        if (before.isEmpty() || after.isEmpty()) {
            return false;
        }
        Set<String> shared = new HashSet<String>(before);
        shared.retainAll(after);
        if (shared.size() * 2 < Math.max(before.size(), after.size())) {
            return false;
        }
        return LocationToggler.enterStatic(context, PlacerEngine.getLastLocation(context), "wifi");
    }

    /** While static, the scans go to the mini visit tracker; when the stay ends they are reported. */
    private static void trackMiniVisit(Context context, JSONObject value) throws JSONException {
        String stored = PersistentData.getString(context, "pl_mv_tracker", null);
        MiniVisitWifiTracker tracker = (stored == null) ? null : MiniVisitWifiTracker.fromJson(new JSONObject(stored));
        if (LocationToggler.isInStaticMode()) {
            if (tracker == null) {
                tracker = new MiniVisitWifiTracker(new JSONObject(value.toString()));
                value.put("mini_visit_state", MV_STATE.parseMvState(MV_STATE.FRESH));
            } else {
                tracker.updateWithNewScan(value);
                value.put("mini_visit_state", MV_STATE.parseMvState(MV_STATE.IN_PROGRESS));
            }
            PersistentData.putString(context, "pl_mv_tracker", MiniVisitWifiTracker.toJson(tracker).toString());
        } else if (tracker != null) {
            tracker.didEnd = true;
            value.put("mini_visit_state", MV_STATE.parseMvState(MV_STATE.DONE));
            value.put("mini_visit_scans", new JSONArray(tracker.getAllScans(false)));
            PersistentData.removePref(context, "pl_mv_tracker");
            if (PlacerConfiguration.getInstance().isOptionAllowImmediateReportForMiniVisits()) {
                PlacerReceiver.scheduleMonitorReport(context, 0);
            }
        }
    }
}
