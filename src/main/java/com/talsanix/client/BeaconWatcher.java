/*
 * Scans for Bluetooth LE beacons that match a server-supplied list, records which of them are in
 * range, and throttles client notifications and server reports for newly seen ones. A
 * location-based fetch stores the beacon list as JSON in PersistentData, then stops and restarts
 * scanning so the scan filters are rebuilt from that list. Scan results arrive through one static
 * ScanCallback or through a PendingIntent, are parsed into beacon objects, and are merged into a
 * persisted recently-seen list. A beacon not already in that list goes through processFreshBeacon.
 * Two persisted JSON strings are the shared state: the fetched server beacons and the recently
 * seen beacons.
 */
package com.talsanix.client;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsanix.client.comm.BeaconsRequest;
import com.talsanix.client.comm.NetworkRequestQueue;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.entities.LocationJson;
import com.talsanix.client.entities.PLBeaconAbstract;
import com.talsanix.client.entities.PLiBeacon;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single process-wide instance obtained through getInstance. The scanner calls need API 21, which
 * getInstance and startMonitoringForBeacons check at run time.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BeaconWatcher {
    /**
     * Context from the first getInstance call. It is used for storage, broadcasts and logger
     * initialisation.
     */
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    /**
     * Rebuilt on every startMonitoringForBeacons call so the report delay follows the current
     * frequent-place flag. It stays null if the constructor returned early.
     */
    private ScanSettings mScanSettings;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile BeaconWatcher instance;
    /**
     * Static and created once, so stopScan in stopMonitoringForBeacons refers to the same callback
     * that startScan registered, across every restart.
     */
    private static ScanCallback sScanCallback;

    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Private; reach it through getInstance. It resolves the adapter and LE scanner, builds the
     * shared callback and starts a scan. When the Bluetooth service is missing it returns early
     * and leaves adapter, scanner, settings and a not-yet-created callback unset, so later start
     * calls abort.
     */
    private BeaconWatcher(@NonNull Context context) {
        PlacerLogger.d("BeaconWatcher: ctor");

        this.mContext = context;

        // Initializes Bluetooth adapter
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            PlacerLogger.e("BeaconWatcher: ctor: bluetoothManager is null");
            return;
        }

        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The adapter may be null on a device without Bluetooth. The scanner then stays null, and
        // startScanning and stopMonitoringForBeacons bail out.
        if (mBluetoothAdapter != null) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        // These initial settings assume the device is not in a frequent place;
        // startMonitoringForBeacons replaces them before scanning.
        mScanSettings = buildScanSettings(false);

        if (sScanCallback == null) {
            PlacerLogger.d("BeaconWatcher: ctor: creating ScanCallback");
            sScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Each of the three callbacks initialises the logger before logging and
                    // handles its file after the delivery is processed.
                    PlacerLogger.initIfNeeded(mContext);
                    PlacerLogger.d("BeaconWatcher: onScanResult: callbackType - " + callbackType);

                    handleScanResult(callbackType, result);

                    PlacerLogger.handleLogFile("BeaconWatcher: onScanResult");
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Once a report delay is set, results arrive here in batches; an empty batch
                    // is only logged.
                    if (results.size() < 1) {
                        PlacerLogger.e("BeaconWatcher: onBatchScanResults: no results");
                        return;
                    }

                    PlacerLogger.initIfNeeded(mContext);
                    PlacerLogger.d("BeaconWatcher: onBatchScanResults: results.size - " + results.size());

                    for (ScanResult result : results) {
                        // batch results carry no callbackType
                        handleScanResult(-1, result);
                    }

                    PlacerLogger.handleLogFile("BeaconWatcher: onBatchScanResults");
                }

                @Override
                public void onScanFailed(int errorCode) {
                    PlacerLogger.initIfNeeded(mContext);
                    PlacerLogger.e("BeaconWatcher: onScanFailed: errorCode - " + errorCode);
                    PlacerLogger.handleLogFile("BeaconWatcher: onScanFailed");
                }
            };
        }

        // Stopping first clears any scan still registered with the shared callback, because the
        // platform rejects starting a second scan with a callback already in use.
        stopMonitoringForBeacons();
        startMonitoringForBeacons();
    }

    /**
     * Low-power mode is always used. A report delay is set only when the adapter supports
     * offloaded batching: 10 s normally and 30 s in a frequent place. Otherwise the delay stays 0
     * and each result comes through onScanResult instead of onBatchScanResults.
     */
    private ScanSettings buildScanSettings(boolean pInFrequentPlace) {
        ScanSettings.Builder builder = new ScanSettings.Builder();

        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

        // batch results when the adapter supports offloaded batching
        if (mBluetoothAdapter != null && mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
            PlacerLogger.d("BeaconWatcher: buildScanSettings: isOffloadedScanBatchingSupported() - true");
            builder.setReportDelay(10 * 1000L);
            PlacerLogger.d("BeaconWatcher: buildScanSettings: isInFrequentPlace - " + pInFrequentPlace);
            if (pInFrequentPlace) {
                builder.setReportDelay(30 * 1000L);
            }
        }

        return builder.build();
    }

    /**
     * Returns null below API 21 or when the constructor threw. In the latter case instance stays
     * null, so the next call tries again. Only the first caller's context is kept.
     */
    @Nullable
    public static BeaconWatcher getInstance(@NonNull Context context) {
        if (PlatformUtils.isPreLollipop()) {
            PlacerLogger.e("BeaconWatcher: getInstance: feature requires Android >= 5");
            return null;
        }

        // The outer unsynchronized check skips locking once the instance exists. The inner check
        // stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (BeaconWatcher.class) {
                if (instance == null) {
                    try {
                        instance = new BeaconWatcher(context);
                    } catch (Exception e) {
                        PlacerLogger.e("BeaconWatcher: getInstance: exception - " + e.getMessage());
                    }
                }
            }
        }

        return instance;
    }

    public boolean isAvailable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Synchronized on the instance. It rebuilds settings, turns the saved server beacons into
     * filters and starts one filtered scan.
     */
    @SuppressLint("NewApi")
    public synchronized void startMonitoringForBeacons() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            PlacerLogger.d("BeaconWatcher: startMonitoringForBeacons: SDK_INT > 27 and in static, aborting");
            return;
        }

        // Registration happens before the availability check, so it is made even when the scan is
        // then aborted.
        PlacerReceiver.registerForBluetoothAdapterStateChanges(mContext);

        if (!isAvailable()) {
            PlacerLogger.e("BeaconWatcher: startMonitoringForBeacons: can not scan for beacons (probably bluetooth adapter disabled), aborting scan");
            return;
        }

        if (mContext == null) {
            PlacerLogger.e("BeaconWatcher: startMonitoringForBeacons: mContext is null, aborting scan");
            return;
        }

        // get the most up-to-date settings
        boolean inFrequentPlace = PersistentData.getBoolean(mContext, "pref_name_visit_in_frequent_place", false);
        mScanSettings = buildScanSettings(inFrequentPlace);

        List<ScanFilter> filters = new ArrayList<>();

        // A fresh list parsed from storage, so sorting it changes nothing persisted.
        List<PLBeaconAbstract> beacons = getSavedServerBeacons();

        // sort the beacons by priority ascending
        Collections.sort(beacons, new Comparator<PLBeaconAbstract>() {
            public int comparePriority(PLBeaconAbstract a, PLBeaconAbstract b) {
                return a.getPriority() - b.getPriority();
            }

            @Override
            public int compare(PLBeaconAbstract a, PLBeaconAbstract b) {
                return comparePriority(a, b);
            }
        });

        // build a filter per saved server beacon
        for (PLBeaconAbstract beacon : beacons) {
            ScanFilter filter = beacon.getScanFilter();

            if (filter == null) {
                PlacerLogger.w("BeaconWatcher: startMonitoringForBeacons: scan filter was null for beacon - " + beacon.getId());
                continue;
            }

            filters.add(filter);
        }

        // No filters means no scan at all; an unfiltered scan is never started here.
        if (filters.size() < 1) {
            PlacerLogger.e("BeaconWatcher: startMonitoringForBeacons: got 0 filters, aborting");
            return;
        }

        // A positive batch size caps the filter count. With 12 filters and a batch size of 5, only
        // the first five in priority order are kept. Zero or a negative value keeps all of them.
        int maxFiltersToUse = PlacerConfiguration.getInstance().getBatchSize();
        if (maxFiltersToUse > 0) {
            PlacerLogger.d("BeaconWatcher: startMonitoringForBeacons: maxFiltersToUse - " + maxFiltersToUse);
            filters = filters.subList(0, Math.min(filters.size(), maxFiltersToUse));
        }

        PlacerLogger.d("BeaconWatcher: startMonitoringForBeacons: filters.size - " + filters.size());

        startScanning(filters);

        PlacerLogger.d("BeaconWatcher: startMonitoringForBeacons: done");
    }

    /**
     * Needs both the scanner and the shared callback. A startScan exception is logged and
     * swallowed, so callers get no signal of it; platform scan failures arrive through
     * onScanFailed instead.
     */
    @SuppressLint("NewApi")
    public void startScanning(List<ScanFilter> filters) {
        if (mLEScanner == null) {
            PlacerLogger.e("BeaconWatcher: startMonitoringForBeacons21: mLEScanner is null");
            return;
        }

        if (sScanCallback == null) {
            PlacerLogger.e("BeaconWatcher: startMonitoringForBeacons21: sScanCallback is null");
            return;
        }

        try {
            mLEScanner.startScan(filters, mScanSettings, sScanCallback);
        } catch (Exception e) {
            PlacerLogger.e("BeaconWatcher: startMonitoringForBeacons21: exception - " + e.getMessage());
        }
    }

    /**
     * Unregistering the receiver and stopping the scan share one try, so an exception from either
     * is only logged.
     */
    public void stopMonitoringForBeacons() {
        PlacerLogger.d("BeaconWatcher: stopMonitoringForBeacons");

        if (mLEScanner == null) {
            PlacerLogger.e("BeaconWatcher: stopMonitoringForBeacons: mLEScanner is null");
            return;
        }

        try {
            PlacerReceiver.unregisterForBluetoothAdapterStateChanges(mContext);
            mLEScanner.stopScan(sScanCallback);
        } catch (Exception e) {
            PlacerLogger.e("BeaconWatcher: stopMonitoringForBeacons: exception - " + e.getMessage());
        }
    }

    /**
     * Handles scan results delivered by a PendingIntent (API 26). A missing callback-type extra
     * reads as -1 and the intent is dropped. Otherwise each result in the list goes through
     * handleScanResult with that callback type.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void handlePendingIntent(Intent intent) {
        if (intent == null) {
            PlacerLogger.e("BeaconWatcher: handleSinglePendingIntentWithScanResult: intent was null");
            return;
        }

        if (mContext == null) {
            PlacerLogger.e("BeaconWatcher: handleSinglePendingIntentWithScanResult: mContext was null");
            return;
        }

        int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
        PlacerLogger.d("BeaconWatcher: handleSinglePendingIntentWithScanResult: callbackType - " + callbackType);

        if (callbackType == -1) {
            return;
        }

        ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);

        PlacerLogger.d("BeaconWatcher: handleSinglePendingIntentWithScanResult: results.size - " + results.size());

        for (ScanResult result : results) {
            handleScanResult(callbackType, result);
        }
    }

    /**
     * Parses the raw advertisement bytes, together with the RSSI, into a beacon. A null from the
     * parser means no recognised beacon and is ignored; a result without a scan record is only
     * logged.
     */
    public void handleScanResult(int callbackType, ScanResult result) {
        if (result == null) {
            PlacerLogger.e("BeaconWatcher: handleSingleScanResult: argument was null");
            return;
        }

        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();

        if (record != null) {
            byte[] scanRecordBytes = record.getBytes();
            PLBeaconAbstract beacon = BeaconParser.scanRecordToPlBeacon(device, result.getRssi(), scanRecordBytes);

            if (beacon != null) {
                updateRecentlySeenBeacons(callbackType, beacon);
            }
        } else {
            PlacerLogger.e("BeaconWatcher: handleSingleScanResult: scanRecord was null for mac address - " + device.getAddress());
        }

    }

    /**
     * Reads the list written by saveBeaconsToLocalStorage. Missing, empty or unparseable storage
     * gives an empty list. Elements that fail to parse or yield null are skipped one at a time, so
     * one bad entry does not drop the rest.
     */
    public List<PLBeaconAbstract> getSavedServerBeacons() {
        PlacerLogger.d("BeaconWatcher: getSavedServerBeacons");

        List<PLBeaconAbstract> ret = new ArrayList<>();

        String jsonArrStr = PersistentData.getString(mContext, "pl_bw_fetched_beacons", null);

        PlacerLogger.d("BeaconWatcher: getSavedServerBeacons: jsonArrStr - " + jsonArrStr);

        if (TextUtils.isEmpty(jsonArrStr)) {
            PlacerLogger.d("BeaconWatcher: getSavedServerBeacons: ret - " + ret);
            return ret;
        }

        JSONArray jsonArr;

        try {
            jsonArr = new JSONArray(jsonArrStr);
        } catch (Exception e) {
            PlacerLogger.e("BeaconWatcher: getSavedServerBeacons: (1) exception - " + e.getMessage());
            return ret;
        }

        if (jsonArr != null && jsonArr.length() > 0) {
            for (int i = 0; i < jsonArr.length(); i++) {
                try {
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    PLBeaconAbstract beacon = PLBeaconAbstract.fromJson(jsonObj);
                    if (beacon != null) {
                        ret.add(beacon);
                    }
                } catch (JSONException e) {
                    PlacerLogger.e("BeaconWatcher: getSavedServerBeacons: (2) exception - " + e.getMessage());
                }
            }
        }

        return ret;
    }

    /**
     * Wraps the beacon's JSON in a one-element array stored under a bundle key chosen by its type;
     * an unknown type returns before anything is broadcast. It then broadcasts BEACON_DETECTED
     * with that bundle and schedules a monitor report 10 s later.
     */
    public void reportBeaconToServer(PLBeaconAbstract beacon) {
        if (beacon == null) {
            PlacerLogger.e("BeaconWatcher: reportBeaconToServer: argBeacon is null");
            return;
        }

        Bundle metadata = new Bundle();

        JSONArray tempJsonArr = new JSONArray();
        try {
            tempJsonArr.put(beacon.getJSONObj());
        } catch (JSONException e) {
            PlacerLogger.e("BeaconWatcher: reportBeaconToServer: exception - " + e.getMessage());
            return;
        }

        switch (beacon.getBeaconType()) {
            case "ibeacon":
                metadata.putString("array_ibeacons", tempJsonArr.toString());
                break;
            case "eddystoneurl":
                metadata.putString("array_eddystone_url", tempJsonArr.toString());
                break;
            case "eddystoneuid":
                metadata.putString("array_eddystone_uid", tempJsonArr.toString());
                break;
            case "eddystonetlm":
                metadata.putString("array_eddystone_tlm", tempJsonArr.toString());
                break;
            default:
                PlacerLogger.e("BeaconWatcher: reportBeaconToServer: should not happen :(");
                return;
        }

        PlatformUtils.sendBroadcastToPlacerReceiver("com.talsanix.action.BEACON_DETECTED", metadata, mContext);

        // schedule the report in 10 seconds
        final long expirationTempReportFreq = 10 * 1000;

        PlacerReceiver.scheduleMonitorReport(mContext, expirationTempReportFreq);

        PlacerLogger.d("BeaconWatcher: reportBeaconToServer: scheduled beacon report for - " + beacon.getId());
    }


    /**
     * Runs for a beacon not yet in the recently-seen list. First-seen and last-seen both take the
     * observation time. Masking flags then decide notification and reporting, each throttled per
     * beacon id.
     */
    public synchronized void processFreshBeacon(PLBeaconAbstract beacon, long observedTimestamp) {

        // set 'first seen'
        beacon.setFirstSeen(observedTimestamp);

        // set 'last seen'
        beacon.setLastSeen(observedTimestamp);

        PlacerLogger.d("BeaconWatcher: processFreshBeacon: argBeacon - " + beacon.getId() + ", firstSeen updated");

        // take over notify/report flags from masking server beacons
        applyMaskedBeaconFlags(beacon);

        if (beacon.shouldNotifyClient()) {
            // notify at most once every two hours

            String keyNameLastNotifyForBeaconById = "notify_client_" + beacon.getId();

            PlacerLogger.d("BeaconWatcher: processFreshBeacon: keyNameLastNotifyForBeaconById - " + keyNameLastNotifyForBeaconById);

            // A key that was never stored reads 0, so the difference equals the current epoch time
            // and the first notification always passes.
            long lastNotifyMillis = PersistentData.getLong(mContext, keyNameLastNotifyForBeaconById, 0L);
            long lastNotifyDiffMillis = System.currentTimeMillis() - lastNotifyMillis;

            PlacerLogger.d("BeaconWatcher: processFreshBeacon: lastNotifyDiffMillis - " + lastNotifyDiffMillis);

            // 7,200,000 ms is two hours. If the last notification was at t, a sighting at t plus
            // one hour gives 3,600,000 and is skipped; a sighting at t plus two hours and one
            // minute passes.
            if (lastNotifyDiffMillis > 7200000L) {
                Bundle metadata = new Bundle();

                metadata.putLong("timestamp", System.currentTimeMillis());

                String beaconType = beacon.getBeaconType();
                if ("ibeacon".equals(beaconType)) {
                    // These casts assume that a beacon of type "ibeacon" is a PLiBeacon.
                    String beaconUuid = ((PLiBeacon) beacon).getUuid();
                    int beaconMajor = ((PLiBeacon) beacon).getMajor();
                    int beaconMinor = ((PLiBeacon) beacon).getMinor();

                    metadata.putString("uuid", beaconUuid);
                    metadata.putInt("major", beaconMajor);
                    metadata.putInt("minor", beaconMinor);
                }

                // record notify time
                PersistentData.putLong(mContext, keyNameLastNotifyForBeaconById, System.currentTimeMillis());

                PlatformUtils.sendNotificationToUser(mContext, "com.talsanix.action.BEACON_DETECTED", beacon.getId(), metadata);
            }
        }

        if (beacon.shouldReportToServer()) {
            String keyNameLastReportForBeaconById = "server_report_" + beacon.getId();

            PlacerLogger.d("BeaconWatcher: processFreshBeacon: keyNameLastReportForBeaconById - " + keyNameLastReportForBeaconById);

            long lastReportMillis = PersistentData.getLong(mContext, keyNameLastReportForBeaconById, 0L);
            long lastReportDiffMillis = System.currentTimeMillis() - lastReportMillis;

            PlacerLogger.d("BeaconWatcher: processFreshBeacon: lastReportDiffMillis - " + lastReportDiffMillis);

            // Uses the same two-hour window as notifications but under its own key, so a beacon
            // can be reported while its notification is throttled, or the other way round.
            if (lastReportDiffMillis > 7200000L) {
                // record report time
                PersistentData.putLong(mContext, keyNameLastReportForBeaconById, System.currentTimeMillis());
                reportBeaconToServer(beacon);
            }

        }
    }

    // try to identify if this beacon should get a flag set based on masking-beacon logic
    public synchronized void applyMaskedBeaconFlags(@NonNull PLBeaconAbstract candidateBeacon) {

        // Storage is re-read on each call. Flags are only ever switched on, never cleared.
        // Priority is overwritten on each match, so when several server beacons mask the
        // candidate, the last one in stored order sets it.
        List<PLBeaconAbstract> serverBeacons = getSavedServerBeacons();

        for (PLBeaconAbstract serverBeacon : serverBeacons) {
            if (candidateBeacon.maskedBy(serverBeacon)) {

                if (serverBeacon.shouldNotifyClient()) {
                    candidateBeacon.setNotifyClient(true);
                }

                if (serverBeacon.shouldReportToServer()) {
                    candidateBeacon.setReportToServer(true);
                }

                // propagate priority
                candidateBeacon.setPriority(serverBeacon.getPriority());
            }
        }
    }

    /**
     * Read-modify-write of the persisted recently-seen list. Holding the instance lock across get,
     * process and save keeps concurrent scan deliveries from overwriting each other's updates.
     * Entries are only added here, never removed.
     */
    public synchronized void updateRecentlySeenBeacons(int callbackType, PLBeaconAbstract beacon) {
        if (beacon == null) {
            PlacerLogger.e("BeaconWatcher: updateRecentlySeenBeacons: argBeacon was null");
            return;
        }

        PlacerLogger.d("BeaconWatcher: updateRecentlySeenBeacons: argBeacon - " + beacon.getId());

        boolean isNewBeacon = true;
        long timestamp = System.currentTimeMillis();

        List<PLBeaconAbstract> recentlySeenBeacons = getRecentlySeenBeacons();

        for (PLBeaconAbstract otherBeacon : recentlySeenBeacons) {
            // Every matching entry gets its last-seen time updated, not only the first match.
            if (beacon.equalsTo(otherBeacon)) {
                isNewBeacon = false;
                // update last seen
                otherBeacon.setLastSeen(timestamp);
                PlacerLogger.d("BeaconWatcher: updateRecentlySeenBeacons: beacon - " + beacon.getId() + ", lastSeen updated");
            }
        }

        // Fresh processing runs before the append, so the beacon is stored with the timestamps and
        // flags that processFreshBeacon set.
        if (isNewBeacon) {
            processFreshBeacon(beacon, timestamp);
            recentlySeenBeacons.add(beacon);
        }

        // Saved even when nothing new was added, so the updated last-seen times are persisted.
        saveRecentlySeenBeacons(recentlySeenBeacons);
    }

    /**
     * Replaces the whole stored list; a beacon whose JSON cannot be built is dropped from it.
     */
    public synchronized void saveRecentlySeenBeacons(List<PLBeaconAbstract> recentlySeenBeacons) {
        JSONArray jsonArrRecentlySeenBeacons = new JSONArray();

        for (PLBeaconAbstract recentlySeenBeacon : recentlySeenBeacons) {
            try {
                jsonArrRecentlySeenBeacons.put(recentlySeenBeacon.getJSONObj());
            } catch (JSONException e) {
                PlacerLogger.e("BeaconWatcher: saveRecentlySeenBeacons: exception - " + e.getMessage());
            }
        }

        PersistentData.putString(mContext, "pl_bw_recently_seen_beacons", jsonArrRecentlySeenBeacons.toString());
    }

    /**
     * Missing or corrupt storage gives an empty list, so the next save starts the list over;
     * unparseable elements are skipped.
     */
    public synchronized List<PLBeaconAbstract> getRecentlySeenBeacons() {
        String recentlySeenBeaconsStr = PersistentData.getString(mContext, "pl_bw_recently_seen_beacons", null);

        JSONArray recentlySeenBeaconsJsonArr = new JSONArray();

        if (!TextUtils.isEmpty(recentlySeenBeaconsStr)) {
            try {
                recentlySeenBeaconsJsonArr = new JSONArray(recentlySeenBeaconsStr);
            } catch (JSONException e) {
                PlacerLogger.e("BeaconWatcher: getRecentlySeenBeacons: json exception - " + e.getMessage());
                recentlySeenBeaconsJsonArr = new JSONArray();
            }
        }

        List<PLBeaconAbstract> recentlySeenBeaconsList = new ArrayList<>();
        int numRecentlySeenBeacons = recentlySeenBeaconsJsonArr.length();

        for (int i = 0; i < numRecentlySeenBeacons; i++) {
            try {
                JSONObject bjson = recentlySeenBeaconsJsonArr.getJSONObject(i);
                PLBeaconAbstract recentlySeenBeacon = PLBeaconAbstract.fromJson(bjson);
                if (recentlySeenBeacon != null) {
                    recentlySeenBeaconsList.add(recentlySeenBeacon);
                }
            } catch (JSONException e) {
                PlacerLogger.e("BeaconWatcher: getRecentlySeenBeacons: exception - " + e.getMessage());
            }
        }

        return recentlySeenBeaconsList;
    }

    /**
     * When offline, it asks SmartTimer for a single FETCH_BEACONS_FROM_SERVER wakeup with zero
     * delay and expiration, then returns. When online, it marks a request in progress, cancels any
     * pending scheduled fetch and queues a GET that carries the location as JSON. Both listeners
     * clear the in-progress flag after their handler runs.
     */
    public void fetchBeaconsFromServer(Location location) {
        if (location == null) {
            PlacerLogger.e("BeaconWatcher: fetchBeaconsFromServer: null location, aborting");
            return;
        }

        if (PlacerLogger.isOn()) {
            PlacerLogger.d("BeaconWatcher: fetchBeaconsFromServer: location - " + location);
        }

        SmartTimer smartTimer = SmartTimer.getInstance(mContext);

        if (!PlatformUtils.isNetworkConnected(mContext)) {
            PlacerLogger.w("BeaconWatcher: fetchBeaconsFromServer: no internet");

            if (smartTimer != null) {
                long expirationFetch = 0;
                smartTimer.requestSingleWakeup("com.talsanix.action.FETCH_BEACONS_FROM_SERVER", 0L, expirationFetch);
            }

            return;
        }

        PlatformUtils.prepForNetworking(mContext);

        // The flag is persisted rather than kept in memory, and only the listeners clear it, so it
        // stays set if no response ever arrives.
        setRequestInProgress(true);

        // if there is a pending scheduled fetch - cancel it
        if (smartTimer != null) {
            smartTimer.cancelJobByActionName("com.talsanix.action.FETCH_BEACONS_FROM_SERVER");
        }

        // The same batch size also caps the scan filters in startMonitoringForBeacons.
        int batchSize = PlacerConfiguration.getInstance().getBatchSize();

        BeaconsRequest request = new BeaconsRequest(location, batchSize);
        LocationJson requestJson = new LocationJson(location);

        // request method 0 (GET)
        PlacerObjectRequest placerRequest = new PlacerObjectRequest(0,
                request.getRequestUrl(),
                requestJson.toJson(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleFetchSuccess(response);
                        setRequestInProgress(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleFetchFailure(error);
                        setRequestInProgress(false);
                    }
                });

        NetworkRequestQueue.add(placerRequest);
    }

    private synchronized void setRequestInProgress(boolean bool) {
        PlacerLogger.d("BeaconWatcher: setIsRequestInProgress: val - " + bool);
        PersistentData.putBoolean(mContext, "pl_bw_server_request_in_progress", bool);
    }

    /**
     * Needs a top-level "data" object. Its "beacons" array replaces the stored list, and then
     * scanning is stopped and restarted so the filters are rebuilt from it.
     */
    private void handleFetchSuccess(JSONObject response) {
        PlacerLogger.d("BeaconWatcher: onFetchBeaconsFromServerSuccess: response - " + response);

        if (response == null) {
            PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerSuccess: null response");
            return;
        }

        JSONObject data = response.optJSONObject("data");

        if (data == null) {
            PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerSuccess: no data value");
            return;
        }

        // persist a json array of beacons to disk
        saveBeaconsToLocalStorage(data);

        // restart monitoring
        stopMonitoringForBeacons();
        startMonitoringForBeacons();
    }

    /**
     * Only logs the status code and the response body; no retry is scheduled here.
     */
    private void handleFetchFailure(VolleyError error) {
        PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerFailure: error - " + error);

        if (error != null) {
            NetworkResponse networkResponse = error.networkResponse;

            PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerFailure: networkResponse - " + networkResponse);

            if (networkResponse != null) {
                PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerFailure: statusCode - " + networkResponse.statusCode);
                try {
                    PlacerLogger.e("BeaconWatcher: onFetchBeaconsFromServerFailure: responseData - " + new String(networkResponse.data));
                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Writes only a non-null, non-empty object that holds a "beacons" array, replacing the
     * previous list. An empty array still passes: {"beacons":[]} stores "[]", and the next start
     * finds zero filters and does not scan.
     */
    public void saveBeaconsToLocalStorage(JSONObject beaconsToSave) {
        if (beaconsToSave == null) {
            PlacerLogger.e("BeaconWatcher: saveBeaconsToLocalStorage: beaconsToSave is null");
            return;
        } else if (beaconsToSave.length() == 0) {
            PlacerLogger.e("BeaconWatcher: saveBeaconsToLocalStorage: beaconsToSave is empty");
            return;
        }

        JSONArray jsonArr = beaconsToSave.optJSONArray("beacons");
        if (jsonArr == null) {
            PlacerLogger.e("BeaconWatcher: saveBeaconsToLocalStorage: missing expected field 'beacons'");
            return;
        }

        PlacerLogger.d("BeaconWatcher: saveBeaconsToLocalStorage: saving " + jsonArr.length() + " fetched beacons to disk");

        PersistentData.putString(mContext, "pl_bw_fetched_beacons", jsonArr.toString());
    }
}
