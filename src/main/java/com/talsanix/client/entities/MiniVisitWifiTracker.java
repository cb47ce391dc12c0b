/*
 * Keeps a bounded record of Wi-Fi scans taken during one mini visit: the first three scans,
 * counting the reference scan, and a sliding window of the latest three after those.
 * updateWithNewScan fills the begin list first and then hands further scans to updateEndWifiScans.
 * getAllScans returns the scans in order and can skip the ones already counted as stored. toJson
 * and fromJson persist the state under the public key names, and the synchronized methods share
 * one lock on the instance.
 */
package com.talsanix.client.entities;

import com.talsanix.client.PlacerLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniVisitWifiTracker {
    public static final String STR_KEY_REFERENCE_WIFI_SCAN_JO = "reference_wifi_scan";
    public static final String STR_KEY_MV_BEGIN_WIFI_SCANS_JA = "mv_begin_wifi_scans";
    public static final String STR_KEY_MV_END_WIFI_SCANS_JA = "mv_end_wifi_scans";
    public static final String STR_KEY_TS_REF_SCAN_LONG = "ts_ref_scan";
    public static final String STR_KEY_DID_END_BOOL = "did_end";
    public static final String STR_KEY_NUM_OF_SCANS_ALREADY_STORED_INT = "num_of_scans_already_stored";

    /**
     * numOfScansAlreadyStored counts scans at the front of the combined begin-then-end list, which
     * getAllScans can skip.
     */
    public JSONObject referenceWifiScan = null;
    public JSONArray miniVisitBeginWifiScans = new JSONArray();
    public JSONArray miniVisitEndWifiScans = new JSONArray();
    public long timestampOfRefScan = 0;
    public boolean didEnd = false;
    public int numOfScansAlreadyStored = 0;

    /**
     * The reference scan becomes the first begin scan, and its wifi_networks_scan_original_ts sets
     * timestampOfRefScan. A missing timestamp is logged and leaves the value at 0.
     */
    public MiniVisitWifiTracker(JSONObject refWifiScan) {
        try {
            JSONObject copyOfRefWS = new JSONObject(refWifiScan.toString());
            if (copyOfRefWS != null) {
                this.referenceWifiScan = refWifiScan;
                this.miniVisitBeginWifiScans.put(this.referenceWifiScan);
            }
            this.timestampOfRefScan = refWifiScan.getLong("wifi_networks_scan_original_ts");
        } catch (JSONException e){
            PlacerLogger.e("MiniVisitWifiTracker: exception - " + e.getMessage());
        }
        PlacerLogger.d("MiniVisitWifiTracker: now tracking new mini visit, timestamp - " +
                this.timestampOfRefScan + ", ref scan - " + refWifiScan);
    }

    // returns null in case of a problem or failure.
    public static MiniVisitWifiTracker fromJson(JSONObject jo){
        MiniVisitWifiTracker miniVisitWifiTracker = null;

        if (jo == null) {
            PlacerLogger.e("MiniVisitWifiTracker: fromJson: argument is null");
        } else {
            try {
                // Any missing key throws JSONException, and the whole restore then yields null
                // rather than a partial tracker.
                JSONObject refWifiScan = jo.getJSONObject(STR_KEY_REFERENCE_WIFI_SCAN_JO);
                // The constructor seeds the begin list and the timestamp, but the stored values
                // below replace both, so the saved state wins.
                MiniVisitWifiTracker tracker = new MiniVisitWifiTracker(refWifiScan);

                tracker.timestampOfRefScan = jo.getLong(STR_KEY_TS_REF_SCAN_LONG);
                // The arrays are rebuilt from their text, so the tracker holds parsed copies apart
                // from the input object.
                tracker.miniVisitBeginWifiScans = new JSONArray(jo.getJSONArray(STR_KEY_MV_BEGIN_WIFI_SCANS_JA).toString());
                tracker.miniVisitEndWifiScans = new JSONArray(jo.getJSONArray(STR_KEY_MV_END_WIFI_SCANS_JA).toString());
                tracker.didEnd = jo.getBoolean(STR_KEY_DID_END_BOOL);
                tracker.numOfScansAlreadyStored = jo.getInt(STR_KEY_NUM_OF_SCANS_ALREADY_STORED_INT);
                miniVisitWifiTracker = tracker;
            } catch(JSONException e) {
                PlacerLogger.e("MiniVisitWifiTracker: fromJson: exception - " + e.getMessage());
            }
        }

        return miniVisitWifiTracker;
    }

    // returns null in case of problem or failure.
    public static JSONObject toJson(MiniVisitWifiTracker miniVisitWifiTracker) {
        JSONObject jo = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so a null referenceWifiScan
            // leaves it absent and fromJson would then return null.
            jo.put(STR_KEY_REFERENCE_WIFI_SCAN_JO, miniVisitWifiTracker.referenceWifiScan);
            jo.put(STR_KEY_MV_BEGIN_WIFI_SCANS_JA, miniVisitWifiTracker.miniVisitBeginWifiScans);
            jo.put(STR_KEY_MV_END_WIFI_SCANS_JA, miniVisitWifiTracker.miniVisitEndWifiScans);
            jo.put(STR_KEY_TS_REF_SCAN_LONG, miniVisitWifiTracker.timestampOfRefScan);
            jo.put(STR_KEY_DID_END_BOOL, miniVisitWifiTracker.didEnd);
            jo.put(STR_KEY_NUM_OF_SCANS_ALREADY_STORED_INT, miniVisitWifiTracker.numOfScansAlreadyStored);
        } catch (JSONException e) {
            PlacerLogger.e("MiniVisitWifiTracker: toJson: exception - " + e.getMessage());
            jo = null;
        }

        return jo;
    }

    /**
     * Keeps the newest three end scans: with fewer than three it appends, otherwise it drops the
     * oldest. For example, end scans [A,B,C] plus a new D give [B,C,D].
     */
    private void updateEndWifiScans(JSONObject argWifiScan) {
        if (this.miniVisitEndWifiScans.length() < 3) {
            this.miniVisitEndWifiScans.put(argWifiScan);
        } else {
            JSONArray newEndScans = new JSONArray();
            try {
                JSONObject secondOldestEndScan = this.miniVisitEndWifiScans.getJSONObject(1);
                JSONObject thirdOldestEndScan = this.miniVisitEndWifiScans.getJSONObject(2);
                newEndScans.put(secondOldestEndScan);
                newEndScans.put(thirdOldestEndScan);
                newEndScans.put(argWifiScan);
                this.miniVisitEndWifiScans = newEndScans;
            } catch (JSONException e) {
                // If reading the window fails, the end window is cleared rather than left in a
                // mixed state.
                PlacerLogger.e("MiniVisitWifiTracker: updateEndWifiScans: exception - " + e.getMessage());
                this.miniVisitEndWifiScans = new JSONArray();
            }
        }
    }

    /**
     * Returns begin scans, then end scans, in stored order. With skipUnReportedScans set, the
     * first numOfScansAlreadyStored entries are dropped across both lists. For example, with three
     * begin scans, two end scans and a count of 4, only the last end scan is returned.
     */
    public synchronized List<JSONObject> getAllScans(boolean skipUnReportedScans){
        PlacerLogger.d("MiniVisitWifiTracker: getAllScans: total scans - " + this.getNumberOfSavedScans() +
                ", skipReported - " + skipUnReportedScans);
        if (skipUnReportedScans) {
            PlacerLogger.d("MiniVisitWifiTracker: getAllScans: will skip " +
                    this.numOfScansAlreadyStored + " scans");
        }
        List<JSONObject> allScansList = new ArrayList<>();
        int scansSkipped = 0;
        for (int i = 0; i < miniVisitBeginWifiScans.length(); i++) {
            boolean didSkip = false;
            if (skipUnReportedScans) {
                if (scansSkipped < numOfScansAlreadyStored) {
                    didSkip = true;
                    scansSkipped++;
                    PlacerLogger.w("MiniVisitWifiTracker: getAllScans: skipping scan number " + scansSkipped);
                }
            }
            if (!didSkip) {
                try {
                    // An entry that is not an object is logged and left out, so the list can be
                    // shorter than expected.
                    JSONObject wifiScan = miniVisitBeginWifiScans.getJSONObject(i);
                    allScansList.add(wifiScan);
                } catch (JSONException e) {
                    PlacerLogger.e("MiniVisitWifiTracker: getAllScans: (" +
                            i + ") exception - " + e.getMessage());
                }
            }
        }
        for (int i = 0; i < miniVisitEndWifiScans.length(); i++) {
            boolean didSkip = false;
            if (skipUnReportedScans) {
                if (scansSkipped < numOfScansAlreadyStored) {
                    didSkip = true;
                    scansSkipped++;
                    PlacerLogger.w("MiniVisitWifiTracker: getAllScans: skipping scan number " + scansSkipped);
                }
            }
            if (!didSkip) {
                try {
                    JSONObject wifiScan = miniVisitEndWifiScans.getJSONObject(i);
                    allScansList.add(wifiScan);
                } catch (JSONException e) {
                    PlacerLogger.e("MiniVisitWifiTracker: getAllScans: (" +
                            i + ") exception - " + e.getMessage());
                }
            }
        }

        return allScansList;
    }

    /**
     * When filled only by the constructor and updateWithNewScan, the total reaches at most six:
     * three begin scans and three end scans.
     */
    public synchronized int getNumberOfSavedScans(){
        return (miniVisitBeginWifiScans.length() + miniVisitEndWifiScans.length());
    }

    // this method can be used to cache wifi scans during a mini visit.
    public synchronized void updateWithNewScan(JSONObject argWifiScan) {
        PlacerLogger.d("MiniVisitWifiTracker: updateWithNewScan");
        // No scan is kept until a reference scan exists, and a null scan is ignored.
        if (this.referenceWifiScan == null) {
            PlacerLogger.e("MiniVisitWifiTracker: updateWithNewScan: referenceWifiScan is null");
        } else if (argWifiScan == null) {
            PlacerLogger.e("MiniVisitWifiTracker: updateWithNewScan: argWifiScan is null");
        } else {
            JSONObject copyOfArgWifiScan;
            try {
                // The scan is stored as a parsed copy, so later changes to the caller's object do
                // not alter the cache.
                copyOfArgWifiScan = new JSONObject(argWifiScan.toString());
            } catch (JSONException e) {
                PlacerLogger.e("MiniVisitWifiTracker: updateWithNewScan: exception - " + e.getMessage());
                return;
            }

            if (copyOfArgWifiScan == null) {
                PlacerLogger.e("MiniVisitWifiTracker: updateWithNewScan: copyOfArgWifiScan is null");
            } else if (miniVisitBeginWifiScans.length() < 3){
                miniVisitBeginWifiScans.put(copyOfArgWifiScan);
            } else {
                this.updateEndWifiScans(copyOfArgWifiScan);
            }
        }
    }

}
