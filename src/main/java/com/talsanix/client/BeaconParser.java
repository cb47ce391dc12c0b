/*
 * Collects BLE beacon advertisements during a five-second scan window and broadcasts them, grouped
 * by beacon type, to the app's receiver. startScanningForBeacons checks Bluetooth, an in-progress
 * flag held in persistent storage and a minimum interval between scans, then starts a legacy LE
 * scan and posts a delayed stop. MyLeScanCallback parses each advertisement through
 * scanRecordToPlBeacon and adds beacons not already held to one of four per-type lists.
 * stopScanningForBeacons ends the scan and calls sendBeaconsListToEngine, which serializes the
 * lists to JSON and may flag entry into static mode when a beacon from the previous scan is heard
 * again nearby within the configured time window. It then moves the lists into the previous-scan
 * fields, persists them to shared preferences and starts fresh lists; the constructor restores
 * that state, so the comparison carries over process restarts.
 */
package com.talsanix.client;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.talsanix.client.entities.LocationJSONProvider;
import com.talsanix.client.entities.PLBeaconAbstract;
import com.talsanix.client.entities.PLEddystoneTLM;
import com.talsanix.client.entities.PLEddystoneUID;
import com.talsanix.client.entities.PLEddystoneURL;
import com.talsanix.client.entities.PLiBeacon;
import com.talsanix.library.ble.parser.BeaconData;
import com.talsanix.library.ble.parser.EddystoneData;
import com.talsanix.library.ble.parser.EddystoneTlmData;
import com.talsanix.library.ble.parser.EddystoneUidData;
import com.talsanix.library.ble.parser.EddystoneUrlData;
import com.talsanix.library.ble.parser.IBeaconData;
import com.talsanix.library.ble.parser.ScanRecordParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Scans for BLE beacons and reports the ranged ones to the engine
public class BeaconParser {

    // ########################################################################################
    // ########################################################################################
    // ############################### Static
    // ########################################################################################
    // ########################################################################################

    private static BeaconParser mInstance = null;
    static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Beacons of the last completed scan. They are static so resetBuffers can clear them without
     * an instance. sendBeaconsListToEngine replaces them with the lists it has just sent,
     * restoreFromDisk fills them from preferences, and the hasShared* methods compare the current
     * lists against them.
     */
    private static ArrayList<PLiBeacon> mPrevIBeacons = null;
    private static ArrayList<PLEddystoneURL> mPrevEddystoneURLs = null;
    private static ArrayList<PLEddystoneUID> mPrevEddystoneUIDs = null;
    /**
     * Readable record of the latest static-mode decision. shouldEnterStaticDueToBeacons resets it
     * to a header holding both scan times, and the hasShared* check that finds a match appends
     * that beacon.
     */
    public static String sLoggedMatches = null;

    // ########################################################################################
    // ########################################################################################
    // ############################### Data
    // ########################################################################################
    // ########################################################################################

    private Context mContext = null;
    /**
     * Left null when the Bluetooth service is unavailable; isBluetoothAvailable and
     * stopScanningForBeacons test for that.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Beacons collected in the current scan window, one list per type. After each send they become
     * the previous-scan lists and are replaced by new empty lists, so the two sets never share one
     * list object.
     */
    private ArrayList<PLiBeacon> mIBeaconList;
    private ArrayList<PLEddystoneUID> mEddystoneUIDList;
    private ArrayList<PLEddystoneURL> mEddystoneURLList;
    private ArrayList<PLEddystoneTLM> mEddystoneTLMList;

    /**
     * Stays null if the constructor returned early, which makes both start and stop log and
     * return.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    /**
     * Cached copy of the flag kept in PersistentData. isScanInProgress re-reads the stored value
     * on each call, so the persisted flag is the one that decides.
     */
    private boolean mIsScanInProgress = false;
    /**
     * Location passed to the latest start call. The scan callback rejects advertisements when this
     * fix is a minute old or more, and the static check compares it with mPrevLocation.
     */
    private Location sCurrentLocation = null;
    /**
     * Location of the scan before the current one; restored from disk at construction and
     * overwritten at the end of each send.
     */
    private Location mPrevLocation = null;
    /**
     * Time the previous send finished. A value of 0 means no earlier scan, and
     * shouldEnterStaticDueToBeacons refuses in that case.
     */
    private long mLastScanTimestamp = 0;

    // ########################################################################################
    // ########################################################################################
    // ############################### Methods
    // ########################################################################################
    // ########################################################################################

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BeaconParser(Context context) {
        // If the Bluetooth manager is missing, the constructor stops right after this, before the
        // adapter, the beacon lists and the callback are set. Those fields stay null, so start and
        // stop return early and the add methods log errors.
        mContext = context;
        BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if ( btManager == null ) {
            PlacerLogger.e("BeaconScanner: ctor: bluetoothManager is null");
            return;
        }
        mBluetoothAdapter = btManager.getAdapter();
        // Restoring before the lists exist is fine, because restoreFromDisk touches only the
        // previous-scan lists, mPrevLocation and mLastScanTimestamp.
        restoreFromDisk(context);

        mIBeaconList = new ArrayList<PLiBeacon>();
        mEddystoneUIDList = new ArrayList<PLEddystoneUID>();
        mEddystoneURLList = new ArrayList<PLEddystoneURL>();
        mEddystoneTLMList = new ArrayList<PLEddystoneTLM>();

        mLeScanCallback = new BeaconParser.MyLeScanCallback();
    }

    /**
     * Lazy singleton under the class lock. The context from the first call is kept for the
     * instance's lifetime, and contexts passed later are ignored.
     */
    public static synchronized BeaconParser getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BeaconParser(context);
        }
        return mInstance;
    }

    /**
     * Turns one raw advertisement into a beacon entity, returning the first parsed item of a known
     * type, or null when there is none. iBeacon items are also checked against the raw bytes: the
     * 0x02 0x15 pair must appear at offsets j+2 and j+3 for some j from 2 to 5. If it does not,
     * that item is skipped and the next item is tried. Eddystone TLM, UID and URL items are
     * accepted exactly as the parser returns them.
     */
    @Nullable
    public static PLBeaconAbstract scanRecordToPlBeacon(BluetoothDevice bleDevice, int rssi, byte[] scanRecord) {
        List<BeaconData> list = ScanRecordParser.getInstance().parse(scanRecord);
        String macAddress = bleDevice.getAddress();
        for (BeaconData dr : list) {
            if (dr instanceof IBeaconData) {   // IBeacon
                // Example: j = 2 tests bytes 4 and 5, and j = 5 tests bytes 7 and 8. The loop
                // stops as soon as j + 3 reaches the record length, so a 6-byte record is tested
                // only at j = 2.
                for (int j = 2; j <= 5; j++) {
                    if (j + 3 >= scanRecord.length) {
                        break;
                    }
                    // iBeacon prefix: 0x02 0x15
                    int patternLeft = j + 2;
                    if ((scanRecord[patternLeft] & 0xff) != 0x02) {
                        continue;
                    }
                    patternLeft++;
                    if ((scanRecord[patternLeft] & 0xff) != 0x15) {
                        continue;
                    }
                    IBeaconData ibeacon = (IBeaconData) dr;
                    // Concatenating with an empty string turns a null uuid into the text "null"
                    // instead of a null reference.
                    String uuid = ibeacon.getUuid() + "";
                    int minor = ibeacon.getMinor();
                    int major = ibeacon.getMajor();
                    int txPwr = ibeacon.getTxPower();
                    PlacerLogger.d("BeaconScanner: scanRecordToPlBeacon: [+] IBeacon : uuid=" + uuid + ", major=" + major + ", minor=" + minor + ", txpower=" + txPwr + ", mac=" + macAddress);
                    return new PLiBeacon(uuid, major, minor, txPwr, rssi, macAddress);
                }
            } else if (dr instanceof EddystoneData) { // Eddystone
                if (dr instanceof EddystoneUidData) { // Eddystone UID
                    EddystoneUidData uidPkt = (EddystoneUidData) dr;
                    PlacerLogger.d("BeaconScanner: scanRecordToPlBeacon: [+] EddystoneUID : namespace=" + uidPkt.getNamespace() + ", id=" + uidPkt.getId() + ", instanceid=" + uidPkt.getInstanceId() + ", txpower=" + uidPkt.getTxPower() + ", ServiceUUID=" + uidPkt.getServiceUuid() + ", mac=" + macAddress);
                    return new PLEddystoneUID(uidPkt.getNamespace(), uidPkt.getInstanceId(), uidPkt.getTxPower(), rssi, macAddress);
                } else if (dr instanceof EddystoneUrlData) { // Eddystone URL
                    EddystoneUrlData urlPkt = (EddystoneUrlData) dr;
                    // Same concatenation as for the iBeacon uuid, so the entity always receives a
                    // non-null string.
                    String url = urlPkt.getUrl() + "";
                    PlacerLogger.d("BeaconScanner: scanRecordToPlBeacon: [+] EddystoneURL : URL=" + url + ", txpower=" + urlPkt.getTxPower() + ", ServiceUUID=" + urlPkt.getServiceUuid() + ", mac=" + macAddress);
                    return new PLEddystoneURL(url, urlPkt.getTxPower(), rssi, macAddress);
                } else if (dr instanceof EddystoneTlmData) {
                    EddystoneTlmData tlmPkt = (EddystoneTlmData) dr;
                    PlacerLogger.d("BeaconScanner: scanRecordToPlBeacon: [+] EddystoneTLM : adcount=" + tlmPkt.getAdvertisementCount() + ", voltage=" + tlmPkt.getVoltage() + ", temperature=" + tlmPkt.getTemperature() + ", uptime=" + tlmPkt.getUptime() + ", ServiceUUID=" + tlmPkt.getServiceUuid() + ", mac=" + macAddress);
                    return new PLEddystoneTLM(tlmPkt.getAdvertisementCount(), tlmPkt.getVoltage(), tlmPkt.getTemperature(), tlmPkt.getUptime(), tlmPkt.getVersion(), rssi, macAddress);
                }
            }
        }
        // Reached for an empty parse result, for iBeacon items without the prefix, and for
        // Eddystone subtypes other than UID, URL and TLM.
        PlacerLogger.d("BeaconScanner: scanRecordToPlBeacon: skipping failed parsing scan record for mac address - " + bleDevice.getAddress());
        return null;

    }

    /**
     * Serializes each entity with getJSONObj. An entity whose serialization throws is dropped, so
     * the array can be shorter than the list. Returns null only for a null list.
     */
    private JSONArray toJsonArray(ArrayList<? extends PLBeaconAbstract> array) {
        if ( array == null ) {
            return null;
        }
        JSONArray vJsonArray = new JSONArray();
        for (PLBeaconAbstract iBeacon : array) {
            try {
                JSONObject obj = iBeacon.getJSONObj();
                vJsonArray.put(obj);
            } catch (Exception e) { /* do nothing*/ }
        }
        return vJsonArray;
    }

    /**
     * Adds the TLM frame only if no equal entry is already listed, so repeated advertisements of
     * one beacon during a scan are kept once, with the values of the first sighting. What counts
     * as equal is decided by the entity's equals.
     */
    private synchronized void addEddystoneTlm(PLEddystoneTLM tlmIn) {
        boolean updated = false;
        if (mEddystoneTLMList != null) {
            for (PLEddystoneTLM tlm : mEddystoneTLMList) {
                if (tlm.equals(tlmIn)) {
                    updated = true;
                }
            }
            if (!updated) {
                mEddystoneTLMList.add(tlmIn);
            }
        } else {
            PlacerLogger.e("BeaconScanner: addBeaconCollected: mEddystoneTLMList is NULL");
        }
    }

    /**
     * Same rule as addEddystoneTlm: an entry equal to one already in the UID list is dropped.
     */
    private synchronized void addEddystoneUid(PLEddystoneUID uidIn) {
        boolean updated = false;
        if (mEddystoneUIDList != null) {
            for (PLEddystoneUID eUid : mEddystoneUIDList) {
                if (eUid.equals(uidIn)) {
                    updated = true;
                }
            }
            if (!updated) {
                mEddystoneUIDList.add(uidIn);
            }
        } else {
            PlacerLogger.e("BeaconScanner: addBeaconCollected: mEddystoneUIDList is NULL");
        }
    }

    /**
     * Same rule for URL frames: the first equal entry of the scan wins.
     */
    private synchronized void addEddystoneUrl(PLEddystoneURL urlIn) {
        boolean updated = false;
        if (mEddystoneURLList != null) {
            for (PLEddystoneURL eUrl : mEddystoneURLList) {
                if (eUrl.equals(urlIn)) {
                    updated = true;
                }
            }
            if (!updated) {
                mEddystoneURLList.add(urlIn);
            }
        } else {
            PlacerLogger.e("BeaconScanner: addBeaconCollected: mEddystoneURLList is NULL");
        }
    }

    /**
     * Same rule for iBeacons. The method is synchronized because the scan callback adds entries
     * while sendBeaconsListToEngine may swap the lists.
     */
    private synchronized void addIBeacon(PLiBeacon iBeaconIn) {
        boolean iBeaconUpdated = false;
        if (mIBeaconList != null) {
            for (PLiBeacon iBeaconItr : mIBeaconList) {
                if (iBeaconItr.equals(iBeaconIn)) {
                    iBeaconUpdated = true;
                }
            }
            if (!iBeaconUpdated) {
                mIBeaconList.add(iBeaconIn);
            }
        } else {
            PlacerLogger.e("BeaconScanner: addBeaconCollected: mIBeaconList is NULL");
        }
    }

    /**
     * Reads the end time of the last scan written by setLastScanTimestamp. It returns 0 if nothing
     * was written yet, which makes the interval check in startScanningForBeacons measure from the
     * epoch.
     */
    private synchronized long getLastScanTimestamp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("monitor_aux", PlacerConstants.SHARED_PREF_OPEN_MODE);
        return prefs.getLong("last_beacon_scan_ts", 0);
    }

    /**
     * Drops the in-memory previous-scan lists, so the next static check has nothing to compare and
     * returns false. Stored copies stay until the next storeToDisk, which then removes their keys
     * because the lists are null.
     */
    public static synchronized void resetBuffers() {

        mPrevIBeacons = null;
        mPrevEddystoneUIDs = null;
        mPrevEddystoneURLs = null;
        PlacerLogger.d("BeaconScanner: resetBuffersOfPreviousScan done");

    }

    /**
     * Called by stopScanningForBeacons after the send; startScanningForBeacons measures its
     * minimum interval from this stored time.
     */
    private synchronized void setLastScanTimestamp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("monitor_aux", Context.MODE_MULTI_PROCESS);
        prefs.edit().putLong("last_beacon_scan_ts", System.currentTimeMillis()).apply();
    }

    private synchronized void setCurrentLocation(Location loc) {
        sCurrentLocation = loc;
    }

    /**
     * Start time of the running scan, written at scan start; used to spot a scan that has been
     * flagged as running for more than a minute.
     */
    private synchronized long getLastScanBeginTimestamp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("monitor_aux", PlacerConstants.SHARED_PREF_OPEN_MODE);
        return prefs.getLong("last_beacon_scan_begin_ts", 0);
    }

    /**
     * Synchronized so the scan callback, running on another thread, sees the location set by
     * startScanningForBeacons.
     */
    private synchronized Location getCurrentLocation() {
        return sCurrentLocation;
    }

    /**
     * Builds a BEACON_DETECTED broadcast that holds each non-empty list as a JSON string, plus the
     * scan location, and sends it to PlacerReceiver when at least one beacon was ranged. Once the
     * method gets past the early returns, the finally block rolls the current lists and location
     * into the previous-scan state, persists them and installs empty lists, whatever happens
     * during the send.
     */
    private synchronized void sendBeaconsListToEngine(Location loc) {
        if (mContext == null) {
            PlacerLogger.e("BeaconScanner: sendBeaconsListToEngine: mContext is NULL, aborting");
            return;
        }
        if (mIBeaconList == null || mEddystoneTLMList == null || mEddystoneURLList == null || mEddystoneUIDList == null) {
            PlacerLogger.e("BeaconScanner: sendBeaconsListToEngine: one of the Beacon lists is NULL, aborting");
            return;
        }
        // When every list is empty outside static mode, the method returns before the finally
        // block, so the previous-scan state survives an empty scan. In static mode it continues:
        // nothing is sent because the count is 0, but the empty lists then replace the previous
        // ones and storeToDisk removes their keys.
        if (((mIBeaconList.size() < 1) && (mEddystoneTLMList.size() < 1) && (mEddystoneUIDList.size() < 1) && (mEddystoneURLList.size() < 1))
                && (!LocationToggler.isInStaticMode())) {
            PlacerLogger.d("BeaconScanner: sendBeaconsListToEngine: All Beacon lists empty, aborting");
            return;
        }
        // construct the intent:
        Intent intent = new Intent("com.talsanix.action.BEACON_DETECTED");
        Bundle bundle = new Bundle();
        // The location extra is added only when loc is non-null, so the receiver must handle a
        // missing beacons_location key.
        if (loc != null) {
            bundle.putParcelable("beacons_location", loc);
        }


        // Each list goes under its own key only when it is non-empty, so a missing key means no
        // beacons of that type were heard.
        if (mIBeaconList.size() > 0) {
            JSONArray iBeaconListJsArr = toJsonArray(mIBeaconList);
            bundle.putString("array_ibeacons", iBeaconListJsArr.toString());
        }
        if (mEddystoneUIDList.size() > 0) {
            JSONArray eddyStoneUidListJsArr = toJsonArray(mEddystoneUIDList);
            bundle.putString("array_eddystone_uid", eddyStoneUidListJsArr.toString());
        }
        if (mEddystoneURLList.size() > 0) {
            JSONArray mEddystoneUrlListJsArr = toJsonArray(mEddystoneURLList);
            bundle.putString("array_eddystone_url", mEddystoneUrlListJsArr.toString());
        }
        if (mEddystoneTLMList.size() > 0) {
            JSONArray mEddyStoneTlmListJsArr = toJsonArray(mEddystoneTLMList);
            bundle.putString("array_eddystone_tlm", mEddyStoneTlmListJsArr.toString());
        }

        // Evaluated before the finally block, so it compares this scan's lists with the previous
        // scan's lists while mLastScanTimestamp still holds the time of the previous send.
        boolean shouldEnterStatic = shouldEnterStaticDueToBeacons();
        if (shouldEnterStatic) {
            PlacerLogger.d("BeaconScanner: sendBeaconsListToEngine: adding extra EXTRA_KEY_BEACONS_ENTER_STATIC");
            bundle.putBoolean("beacons_enter_static", true);
        }

        intent.putExtras(bundle);

        try {
            // TLM frames count toward the total, so a scan that heard only telemetry is still
            // broadcast.
            int vNumBeacons = mIBeaconList.size() + mEddystoneUIDList.size() + mEddystoneURLList.size() + mEddystoneTLMList.size();
            PlacerLogger.d("BeaconScanner: sendBeaconsListToEngine: ranged " + vNumBeacons + " beacons in total, with location:" + (loc == null ? "null" : (" lat=" + loc.getLatitude() + ", lon=" + loc.getLongitude())));
            if (vNumBeacons > 0) {
                // Use explicit broadcasts to the installed receiver
                intent.setClass(mContext, PlacerReceiver.class);
                mContext.sendBroadcast(intent);
            } else {
                PlacerLogger.d("BeaconScanner: sendBeaconsListToEngine: NOT sending to service, bCount - " + vNumBeacons);
            }
        } catch (Exception e) {
            PlacerLogger.e("BeaconScanner: sendBeaconsListToEngine: (1) exception - " + e.getMessage());
            PlacerLogger.handleException(e);
        } catch (Throwable thr) {
            PlacerLogger.e("BeaconScanner: sendBeaconsListToEngine: (2) exception - " + thr.getMessage());
            PlacerLogger.handleException(thr);
        } finally {
            // mPrevLocation takes the location stored by the start call, not the loc argument. The
            // two match for the delayed stop, but the stop for a stuck scan passes null while
            // sCurrentLocation still holds the last start location. TLM frames are not carried
            // into the previous-scan state, so they never take part in the static comparison.
            mLastScanTimestamp = System.currentTimeMillis();
            mPrevLocation = sCurrentLocation;
            mPrevIBeacons = mIBeaconList;
            mPrevEddystoneURLs = mEddystoneURLList;
            mPrevEddystoneUIDs = mEddystoneUIDList;
            // Takes the class lock as well, which hasAnySharedBeacon and resetBuffers also use for
            // the static previous-scan fields.
            synchronized (BeaconParser.class) {
                storeToDisk(mContext);
            }
            // clear the Beacon lists:
            mIBeaconList = new ArrayList<PLiBeacon>();
            mEddystoneURLList = new ArrayList<PLEddystoneURL>();
            mEddystoneUIDList = new ArrayList<PLEddystoneUID>();
            mEddystoneTLMList = new ArrayList<PLEddystoneTLM>();
        }
    }

    /**
     * Written just before the LE scan starts; read by the stuck-scan check in
     * startScanningForBeacons.
     */
    private synchronized void setLastScanBeginTimestamp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("monitor_aux", Context.MODE_MULTI_PROCESS);
        prefs.edit().putLong("last_beacon_scan_begin_ts", System.currentTimeMillis()).apply();
    }

    /**
     * Tries iBeacons, then Eddystone URLs, then UIDs, and stops at the first type with a match, so
     * sLoggedMatches gets at most one matched beacon. The class lock keeps resetBuffers from
     * clearing the previous lists during the check.
     */
    private synchronized boolean hasAnySharedBeacon() {
        boolean retVal = false;
        synchronized (BeaconParser.class) {
            retVal = hasSharedIBeacon();
            if (!retVal) {
                retVal = hasSharedEddystoneURL();
                if (!retVal) {
                    retVal = hasSharedEddystoneUID();
                    if (!retVal) {
                        PlacerLogger.d("BeaconScanner: checkIfAnySameBeaconAppearedInLastScan: return false :(");
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Writes the previous-scan state to the bs_file_beacon_scanner preferences in one asynchronous
     * apply; restoreFromDisk reads the same keys. A null location, or a list that is null or
     * empty, removes its key, so an older value is not restored later.
     */
    private synchronized void storeToDisk(Context context) {
        PlacerLogger.d("BeaconScanner: storeToDisk");
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("bs_file_beacon_scanner", PlacerConstants.SHARED_PREF_OPEN_MODE);
        SharedPreferences.Editor ed = prefs.edit();

        // mPrevLocation:
        if (mPrevLocation != null) {
            JSONObject mPrevLocationJSON = LocationJSONProvider.serialize(mPrevLocation);
            // If serialization returns null, the location stored earlier is left as it was.
            if (mPrevLocationJSON != null) {
                String mPrevLocationStrJs = mPrevLocationJSON.toString();
                ed.putString("bs_prev_location", mPrevLocationStrJs);
            }
        } else {
            PlacerLogger.d("BeaconScanner: storeToDisk: mPrevLocation was null, clearing stored value");
            ed.remove("bs_prev_location");
        }

        // mLastScanTimestamp
        ed.putLong("bs_last_scan_ts", mLastScanTimestamp);

        // last_sIBeaconList
        if (mPrevIBeacons != null && mPrevIBeacons.size() > 0) {
            // toJsonArray returns null only for a null list, which the size check above has
            // already ruled out, so this branch always writes the list.
            JSONArray serializedObj = toJsonArray(mPrevIBeacons);
            if (serializedObj != null) {
                String last_sIBeaconListStrJs = serializedObj.toString();
                PlacerLogger.d("BeaconScanner: storeToDisk: last_sIBeaconListStrJs - " + last_sIBeaconListStrJs);
                ed.putString("bs_ibeacons_list", last_sIBeaconListStrJs);
            }
        } else {
            PlacerLogger.d("BeaconScanner: storeToDisk: last_sIBeaconList was null or empty, , clearing stored value");
            ed.remove("bs_ibeacons_list");
        }

        // mPrevEddystoneURLs
        if ( mPrevEddystoneURLs != null && mPrevEddystoneURLs.size() > 0 ) {
            JSONArray prevUrlsJson = toJsonArray(mPrevEddystoneURLs);
            if ( prevUrlsJson != null ) {
                String last_sEddystoneURLListStrJs = prevUrlsJson.toString();
                PlacerLogger.d("BeaconScanner: storeToDisk: last_sEddystoneURLListStrJs - " + last_sEddystoneURLListStrJs);
                ed.putString("bs_eddystone_url_list", last_sEddystoneURLListStrJs);
            }
        } else {
            PlacerLogger.d("BeaconScanner: storeToDisk: last_sEddystoneURLList was null or empty, clearing stored value");
            ed.remove("bs_eddystone_url_list");
        }

        if ( mPrevEddystoneUIDs != null && mPrevEddystoneUIDs.size() > 0 ) {
            JSONArray prevUidsJson = toJsonArray(mPrevEddystoneUIDs);
            if (prevUidsJson != null) {
                String last_sEddystoneUIDListStrJs = prevUidsJson.toString();
                PlacerLogger.d("BeaconScanner: storeToDisk: last_sEddystoneUIDListStrJs - " + last_sEddystoneUIDListStrJs);
                ed.putString("bs_eddystone_uid_list", last_sEddystoneUIDListStrJs);
            }
        } else {
            PlacerLogger.d("BeaconScanner: storeToDisk: last_sEddystoneUIDList was null or empty, clearing stored value");
            ed.remove("bs_eddystone_uid_list");
        }

        // Finally
        ed.apply();
    }

    /**
     * Indexes the previous iBeacons by uuid, then looks up each current iBeacon. A match needs the
     * same uuid and also equals() to hold against the indexed entry. When several previous beacons
     * share a uuid, only the last one in list order stays in the map. Example: previous A (uuid U,
     * minor 1) then B (uuid U, minor 2) leaves B as the only candidate for any current beacon with
     * uuid U.
     */
    private boolean hasSharedIBeacon() {

        boolean retVal = false;

        if (mPrevIBeacons == null || mIBeaconList == null || mPrevIBeacons.size() <= 0 || mIBeaconList.size() <= 0) {
            return retVal;
        }

        // build a map for (iBeacon -> UUID)
        Map<String, PLiBeacon> iBeaconsUUIDsLastSeenMap = new HashMap<String, PLiBeacon>();
        for (int ix = 0; ix < mPrevIBeacons.size(); ++ix) {
            PLiBeacon currItem = mPrevIBeacons.get(ix);
            iBeaconsUUIDsLastSeenMap.put(currItem.uuid, currItem);
        }

        // go over current beacons scan
        for (int ix = 0; ix < mIBeaconList.size(); ++ix) {
            PLiBeacon itr = mIBeaconList.get(ix);
            // (1) Check if we have the uuid in the last scan
            if (iBeaconsUUIDsLastSeenMap.containsKey(itr.uuid)) {
                // (2) Check if the un-ordered lists are equal (in their most inner levels)
                PLiBeacon iBeaconObj = iBeaconsUUIDsLastSeenMap.get(itr.uuid);
                if (iBeaconObj.equals(itr)) {
                    retVal = true;
                    PlacerLogger.d("BeaconScanner: checkIfSameIBeaconAppearedInLastScan: found shared ibeacon! UUID - " + itr.uuid + ", major - " + itr.major + ", minor - " + itr.minor);
                    // sLoggedMatches was reset by shouldEnterStaticDueToBeacons just before this
                    // check runs, so this line adds to that header.
                    sLoggedMatches = sLoggedMatches + "iBeacon: UUID - " + itr.uuid + ", major - " + itr.major + ", minor - " + itr.minor + "\n";
                    break;
                }
            }
        }

        return retVal;
    }

    /**
     * Rebuilds mPrevLocation, mLastScanTimestamp and the three previous-scan lists from the keys
     * that storeToDisk writes. A stored list that fails to parse logs an error; entries read
     * before the bad one are kept and the rest are dropped. Every list ends non-null, so later
     * size checks need not handle a missing restore.
     */
    private synchronized void restoreFromDisk(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("bs_file_beacon_scanner", PlacerConstants.SHARED_PREF_OPEN_MODE);

        // mPrevLocation
        String mPrevLocationStrJs = prefs.getString("bs_prev_location", null);
        PlacerLogger.d("BeaconScanner: restoreFromDisk: mPrevLocationStrJs - " + mPrevLocationStrJs);
        if (mPrevLocationStrJs != null) {
            try {
                JSONObject mPrevLocationJSON = new JSONObject(mPrevLocationStrJs);
                // Any failure while parsing or deserializing leaves mPrevLocation null, which
                // blocks static entry until the next scan has stored a location.
                mPrevLocation = LocationJSONProvider.deserialize(mPrevLocationJSON);
            } catch (Exception exception) {
                PlacerLogger.e("BeaconScanner: restoreFromDisk: mPrevLocation, exception - " + exception.getMessage());
            }
        } else {
            PlacerLogger.i("BeaconScanner: restoreFromDisk: mPrevLocationStrJs is null");
        }

        // mLastScanTimestamp
        mLastScanTimestamp = prefs.getLong("bs_last_scan_ts", 0);
        PlacerLogger.d("BeaconScanner: restoreFromDisk: mLastScanTimestamp - " + mLastScanTimestamp);

        // last_sIBeaconList
        String last_sIBeaconListStrJs = prefs.getString("bs_ibeacons_list", null);
        PlacerLogger.d("BeaconScanner: restoreFromDisk: last_sIBeaconListStrJs - " + last_sIBeaconListStrJs);
        JSONArray iBeaconArrayJs;
        if (last_sIBeaconListStrJs != null) {
            try {
                // Malformed JSON throws here, before the list is created, so the null check below
                // then supplies an empty list.
                iBeaconArrayJs = new JSONArray(last_sIBeaconListStrJs);
                if (iBeaconArrayJs != null) {
                    mPrevIBeacons = new ArrayList<PLiBeacon>();

                    for (int i = 0; i < iBeaconArrayJs.length(); ++i) {
                        JSONObject currItem = iBeaconArrayJs.getJSONObject(i);
                        PLiBeacon b = new PLiBeacon(currItem);
                        mPrevIBeacons.add(b);
                    }
                }
            } catch (Exception exception) {
                PlacerLogger.e("BeaconScanner: restoreFromDisk: last_sIBeaconList, exception - " + exception.getMessage());
            }
        }
        // Covers both a missing key and a parse failure before the list was created, so
        // mPrevIBeacons is never null after construction.
        if (mPrevIBeacons == null) {   // just be on the safe side
            PlacerLogger.d("BeaconScanner: restoreFromDisk: last_sIBeaconList was null, even after de-serialization");
            mPrevIBeacons = new ArrayList<PLiBeacon>();
        }

        // mPrevEddystoneUIDs
        String last_sEddystoneUIDListStrJs = prefs.getString("bs_eddystone_uid_list", null);
        PlacerLogger.d("BeaconScanner: restoreFromDisk: last_sEddystoneUIDListStrJs - " + last_sEddystoneUIDListStrJs);
        JSONArray eddystoneUidArrayJs;
        if (last_sEddystoneUIDListStrJs != null) {
            try {
                eddystoneUidArrayJs = new JSONArray(last_sEddystoneUIDListStrJs);
                if (eddystoneUidArrayJs != null) {
                    mPrevEddystoneUIDs = new ArrayList<PLEddystoneUID>();

                    for (int i = 0; i < eddystoneUidArrayJs.length(); ++i) {
                        JSONObject currItem = eddystoneUidArrayJs.getJSONObject(i);
                        PLEddystoneUID b = new PLEddystoneUID(currItem);
                        mPrevEddystoneUIDs.add(b);
                    }
                }
            } catch (Exception exception) {
                PlacerLogger.e("BeaconScanner: restoreFromDisk: last_sEddystoneUIDList, exception - " + exception.getMessage());
            }
        }
        // Same fallback for UIDs: a missing key or a bad array leaves an empty list.
        if (mPrevEddystoneUIDs == null) {   // just be on the safe side
            PlacerLogger.d("BeaconScanner: restoreFromDisk: last_sEddystoneUIDList was null, even after de-serialization");
            mPrevEddystoneUIDs = new ArrayList<PLEddystoneUID>();
        }

        String last_sEddystoneURLListStrJs = prefs.getString("bs_eddystone_url_list", null);
        PlacerLogger.d("BeaconScanner: restoreFromDisk: last_sEddystoneURLListStrJs - " + last_sEddystoneURLListStrJs);
        JSONArray eddystoneUrlArrayJs;
        if (last_sEddystoneURLListStrJs != null) {
            try {
                eddystoneUrlArrayJs = new JSONArray(last_sEddystoneURLListStrJs);
                if (eddystoneUrlArrayJs != null) {
                    mPrevEddystoneURLs = new ArrayList<PLEddystoneURL>();

                    for (int i = 0; i < eddystoneUrlArrayJs.length(); ++i) {
                        JSONObject currItem = eddystoneUrlArrayJs.getJSONObject(i);
                        PLEddystoneURL b = new PLEddystoneURL(currItem);
                        mPrevEddystoneURLs.add(b);
                    }
                }
            } catch (Exception exception) {
                PlacerLogger.e("BeaconScanner: restoreFromDisk: last_sEddystoneURLList, exception - " + exception.getMessage());
            }
        }
        // Same fallback for URLs.
        if (mPrevEddystoneURLs == null) {   // just to be on the safe side
            PlacerLogger.d("BeaconScanner: restoreFromDisk: last_sEddystoneURLList was null, even after de-serialization");
            mPrevEddystoneURLs = new ArrayList<PLEddystoneURL>();
        }
    }

    /**
     * Same two-step match as hasSharedIBeacon, keyed by the URL field; the last previous entry
     * with a given URL is the one compared.
     */
    private boolean hasSharedEddystoneURL() {
        boolean retVal = false;

        if (mPrevEddystoneURLs == null || mEddystoneURLList == null || mPrevEddystoneURLs.size() <= 0 || mEddystoneURLList.size() <= 0) {
            return retVal;
        }

        // build a map for (EddystoneURL -> URL)
        Map<String, PLEddystoneURL> eddystoneURLsurlLastSeenMap = new HashMap<String, PLEddystoneURL>();
        for (int i = 0; i < mPrevEddystoneURLs.size(); ++i) {
            PLEddystoneURL currItem = mPrevEddystoneURLs.get(i);
            eddystoneURLsurlLastSeenMap.put(currItem.URL, currItem);
        }

        // go over current beacons scan
        for (int i = 0; i < mEddystoneURLList.size(); ++i) {
            PLEddystoneURL itr = mEddystoneURLList.get(i);
            // (1) Check if we have the URL in the last scan
            if (eddystoneURLsurlLastSeenMap.containsKey(itr.URL)) {
                // (2) Check if the un-ordered lists are equal (in their most inner levels)
                PLEddystoneURL lastSeenUrl = eddystoneURLsurlLastSeenMap.get(itr.URL);
                if (lastSeenUrl.equals(itr)) {
                    retVal = true;
                    PlacerLogger.d("BeaconScanner: checkIfSameEddystoneURLAppearedInLastScan: found shared EddystoneURL ! URL - " + itr.URL);
                    sLoggedMatches = sLoggedMatches + "Eddystone beacon: URL - " + itr.URL + "\n";
                    break;
                }
            }
        }

        return retVal;
    }

    /**
     * Same two-step match again, keyed by getId().
     */
    private boolean hasSharedEddystoneUID() {
        boolean retVal = false;

        if (mPrevEddystoneUIDs == null || mEddystoneUIDList == null || mPrevEddystoneUIDs.size() <= 0 || mEddystoneUIDList.size() <= 0) {
            return retVal;
        }

        // build a map for (EddystoneUID -> UID)
        Map<String, PLEddystoneUID> eddystoneUIDsurlLastSeenMap = new HashMap<String, PLEddystoneUID>();
        for (int i = 0; i < mPrevEddystoneUIDs.size(); ++i) {
            PLEddystoneUID currItem = mPrevEddystoneUIDs.get(i);
            eddystoneUIDsurlLastSeenMap.put(currItem.getId(), currItem);
        }

        // go over current beacons scan
        for (int i = 0; i < mEddystoneUIDList.size(); ++i) {
            PLEddystoneUID itr = mEddystoneUIDList.get(i);
            // (1) Check if we have the UID in the last scan
            if (eddystoneUIDsurlLastSeenMap.containsKey(itr.getId())) {
                // (2) Check if the un-ordered lists are equal (in their most inner levels)
                PLEddystoneUID lastSeenUid = eddystoneUIDsurlLastSeenMap.get(itr.getId());
                if (lastSeenUid.equals(itr)) {
                    retVal = true;
                    PlacerLogger.d("BeaconScanner: checkIfSameEddystoneURLAppearedInLastScan: found shared EddystoneUID ! UID - " + itr.getId());
                    sLoggedMatches = sLoggedMatches + "Eddystone beacon: UID - " + itr.getId() + "\n";
                    break;
                }
            }
        }

        return retVal;
    }

    /**
     * Decides whether this scan shows that the device has stayed in place. All of these must hold:
     * not already static, the option enabled in config, a previous scan exists, the gap since it
     * lies between the scan interval and the report period, both locations known and close enough,
     * and at least one beacon heard in both scans. Each check that fails returns false at once.
     */
    private boolean shouldEnterStaticDueToBeacons() {
        if (LocationToggler.isInStaticMode()) {
            PlacerLogger.d("BeaconScanner: shouldEnterStaticDueToBeacons: already in static");
            return false;
        }

        if (!PlacerConfiguration.getInstance().isOptionEnterStaticByBeacons()) {
            PlacerLogger.d("BeaconScanner: shouldEnterStaticDueToBeacons: disabled by config");
            return false;
        }

        if (mLastScanTimestamp == 0) {
            PlacerLogger.w("BeaconScanner: shouldEnterStaticDueToBeacons: mLastScanTimestamp is 0 - first run");
            return false;
        }

        // make sure that the time that passed between the two scans is within allowed limits:
        long timeDiffBetweenScans = (System.currentTimeMillis() - mLastScanTimestamp);
        // Reset on every call that passes the first three checks, even when a later check then
        // refuses.
        sLoggedMatches = "Entered Static - Beacon \n";
        sLoggedMatches += "First: " + PlatformUtils.formatTimestamp(mLastScanTimestamp) + "\n";
        sLoggedMatches += "Second: " + PlatformUtils.formatTimestamp(System.currentTimeMillis()) + "\n";
        PlacerLogger.d("BeaconScanner: shouldEnterStaticDueToBeacons: timeDiffBetweenScans - " + timeDiffBetweenScans / 1000 + " seconds");

        // Example with a scan interval of 5 minutes and a report period of 30 minutes: a previous
        // scan 2 minutes ago is too short, one 40 minutes ago is too long, and one 10 minutes ago
        // passes both bounds.
        if (timeDiffBetweenScans < PlacerConfiguration.getInstance().getScanIntervalMs()) {
            PlacerLogger.w("BeaconScanner: shouldEnterStaticDueToBeacons: timeDiffBetweenScans too short");
            return false;
        }
        if (timeDiffBetweenScans > PlacerConfiguration.getInstance().getReportPeriodMs()) {
            PlacerLogger.w("BeaconScanner: shouldEnterStaticDueToBeacons: timeDiffBetweenScans too long");
            return false;
        }

        // distance between the two scan locations, widened by their accuracies
        double weightedDistance = -1.0;
        // Without both locations, weightedDistance stays at -1 and the negative check below
        // refuses.
        if (mPrevLocation != null && sCurrentLocation != null) {
            double currentLat = sCurrentLocation.getLatitude();
            double currentLon = sCurrentLocation.getLongitude();
            double currentAccuracy = sCurrentLocation.getAccuracy();

            double prevLat = mPrevLocation.getLatitude();
            double prevLon = mPrevLocation.getLongitude();
            double prevAccuracy = mPrevLocation.getAccuracy();

            float[] distanceRes = new float[1];
            Location.distanceBetween(currentLat, currentLon, prevLat, prevLon, distanceRes);

            // Takes the largest of the distance and the two accuracy radii, so a poor fix can
            // block entry even when the two centers coincide. Example: fixes 12 m apart with
            // accuracies of 30 m and 8 m give 30; that passes a beacon limit of 50 but fails one
            // of 25.
            weightedDistance = Math.max(distanceRes[0], Math.max(currentAccuracy, prevAccuracy));
            PlacerLogger.d("BeaconScanner: shouldEnterStaticDueToBeacons: weighted distance - " + weightedDistance);
        }
        if (weightedDistance < 0.0) {
            PlacerLogger.e("BeaconScanner: shouldEnterStaticDueToBeacons: weighted is negative. mPrevLocation - " + mPrevLocation + ", mCurrentLocation - " + sCurrentLocation);
            return false;
        }
        if (weightedDistance > PlacerConfiguration.getInstance().getBeaconLimit()) {
            PlacerLogger.e("BeaconScanner: shouldEnterStaticDueToBeacons: weighted distance too far apart - " + weightedDistance + ", can be maximum  " + PlacerConfiguration.getInstance().getBeaconLimit());
            return false;
        }

        // Runs last, so the beacon lists are compared only after the time and distance conditions
        // hold.
        boolean resultHasAnySharedBeacon = hasAnySharedBeacon();
        PlacerLogger.d("BeaconScanner: shouldEnterStaticDueToBeacons: return - " + resultHasAnySharedBeacon);
        return resultHasAnySharedBeacon;
    }

    /**
     * Starts a five-second legacy LE scan after a series of guards, and records loc for the
     * callback's freshness check and for the static decision. The stop is scheduled through a
     * Runnable on a background handler and, when SmartTimer uses the job scheduler, also through a
     * single STOP_BLE_SCAN wakeup.
     */
    @SuppressLint("NewApi")
    public synchronized void startScanningForBeacons(final Location loc) {
        // From Android O onward no scan starts while the device is in static mode.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && LocationToggler.isInStaticMode()) {
            PlacerLogger.d("BeaconScanner: startScanningForBeacons: SDK_INT > 27 and in static, aborting");
            return;
        }

        // (1) make sure that we can scan at this device
        if (!isBluetoothAvailable()) {
            PlacerLogger.e("BeaconScanner: startScanningForBeacons: can not scan for beacons (probably bluetooth adapter disabled), aborting scan");
            return;
        }
        if (mLeScanCallback == null) {
            PlacerLogger.e("BeaconScanner: startScanningForBeacons: mLeScanCallback is NULL, aborting scan");
            return;
        }

        // (2) make sure we're not already scanning
        if (isScanInProgress()) {
            // A scan flagged as running for more than a minute since its recorded start is treated
            // as stuck. It is stopped with a null location, which also sends whatever was
            // collected, and this call still returns without starting a new scan. Example: flag
            // set and begin time 90 s ago leads to a stop; begin time 30 s ago just returns.
            long lastRunTs = getLastScanBeginTimestamp(mContext);
            PlacerLogger.w("BeaconScanner: startScanningForBeacons: scan already in progress. lastRunTs - " + PlatformUtils.formatTimestamp(lastRunTs));
            final int MILLIS_MAX_THRESHOLD_TO_RESET_SCANNER_STATE = 60 * 1000;
            if (System.currentTimeMillis() - lastRunTs > MILLIS_MAX_THRESHOLD_TO_RESET_SCANNER_STATE) {
                PlacerLogger.w("BeaconScanner: startScanningForBeacons: warning scan time > MILLIS_MAX_THRESHOLD_TO_RESET_SCANNER_STATE, stopping scan");
                stopScanningForBeacons((Location) null);
            }
            return;
        }

        // (3) make sure the context was set
        if (mContext == null) {
            PlacerLogger.e("BeaconScanner: startScanningForBeacons: mContext is null, aborting scan");
            return;
        }

        // (4) make sure the Scan interval is not violated
        long lastScan = getLastScanTimestamp(mContext);
        // Measured from the end of the previous scan, as stored by stopScanningForBeacons, and
        // compared with the configured beacon scan interval.
        long timeSinceLastScan = System.currentTimeMillis() - lastScan;  // millisecond scale
        if (timeSinceLastScan < PlacerConfiguration.getInstance().getBeaconScanMs()) {
            PlacerLogger.w("BeaconScanner: startScanningForBeacons: not enough time passed since last scan. delta - " + (timeSinceLastScan / 1000) + " seconds, aborting scan");
            return;
        }

        // (5) start the scan
        try {
            // The flag and begin time are set before startLeScan, so a call arriving meanwhile
            // sees the scan as running; both catch blocks clear the flag if anything in this block
            // throws.
            setScanInProgress(true);
            setLastScanBeginTimestamp(mContext);
            setCurrentLocation(loc);
            mBluetoothAdapter.startLeScan(mLeScanCallback);

            // The same length drives both the delayed Runnable and the wakeup request below.
            final int MILLIS_SCAN_LENGTH = 5 * 1000;
            // Stops scanning after MILLIS_SCAN_LENGTH.
            PlatformUtils.createBgHandler("placer-bg-cs").postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the background handler after the scan length. It stops the scan with
                    // the start location, cancels the job with this fixed id when the job
                    // scheduler is in use, flushes the log, then quits the looper it ran on unless
                    // that is the main looper.
                    PlacerLogger.initIfNeeded(mContext);
                    PlacerLogger.d("BeaconScanner: startScanningForBeacons: $Handler2$run");
                    stopScanningForBeacons(loc);
                    try {
                        SmartTimer st = SmartTimer.getInstance(mContext);
                        if (st.shouldUseJobScheduler()) {
                            st.cancelJobById(91453713);  // stop the job
                        }
                    } catch (Exception e) {
                        PlacerLogger.e("BeaconScanner: startScanningForBeacons: (Handler2) run: exception - " + e.getMessage());
                    }
                    PlacerLogger.handleLogFile("BeaconScanner: startScanningForBeacons: $Handler2$run");
                    if (Looper.myLooper() != null && (Looper.getMainLooper() != Looper.myLooper())) {
                        Looper.myLooper().quit();
                    }
                }
            }, MILLIS_SCAN_LENGTH);
            // Second route to the stop, requested only when the job scheduler is in use, with the
            // same 5 s delay as the Runnable.
            SmartTimer st = SmartTimer.getInstance(mContext);
            if (st.shouldUseJobScheduler()) {
                st.requestSingleWakeup("com.talsanix.action.STOP_BLE_SCAN", MILLIS_SCAN_LENGTH, 1 * 1000); // request to stop scanning inside 5 seconds
            }
        } catch (Exception e) {
            // The scan flag is cleared so the next start is not treated as a scan in progress.
            setScanInProgress(false);
            PlacerLogger.e("BeaconScanner: startScanningForBeacons: exception - " + e.getMessage());
        } catch (Throwable thr) {
            setScanInProgress(false);
            PlacerLogger.e("BeaconScanner: startScanningForBeacons: exception - " + thr.getMessage());
        }
    }

    /**
     * Also writes the flag to PersistentData, which isScanInProgress reads back, so the state
     * outlives this object and the process.
     */
    public synchronized void setScanInProgress(boolean val) {
        PlacerLogger.d("BeaconScanner: setScanInProgress: val - " + val);
        mIsScanInProgress = val;
        PersistentData.putBoolean(mContext, "bs_scan_in_progress", mIsScanInProgress);
    }

    /**
     * True only when the adapter exists and is enabled and the platform is JELLY_BEAN_MR2 or
     * later, the level that introduced the legacy LE scan API used here.
     */
    public boolean isBluetoothAvailable() {
        boolean retVal = (mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled();
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && retVal) {
            retVal = true;
        } else {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Stops the LE scan and sends the collected beacons. The end timestamp is stored after the
     * send and the flag is cleared last. It serves both the delayed stop and the stuck-scan
     * recovery, and it does not check whether a scan is actually running, so a repeated call stops
     * again and sends whatever the lists hold at that moment.
     */
    @SuppressLint("NewApi")
    public synchronized void stopScanningForBeacons(final Location loc) {
        if (mBluetoothAdapter == null) {
            PlacerLogger.e("BeaconScanner: stopScanningForBeacons: mBluetoothAdapter is NULL");
            return;
        }
        if (mLeScanCallback == null) {
            PlacerLogger.e("BeaconScanner: stopScanningForBeacons: mLeScanCallback is NULL");
            return;
        }
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        sendBeaconsListToEngine(loc);
        setLastScanTimestamp(mContext);
        setScanInProgress(false);
        PlacerLogger.d("BeaconScanner: stopScanningForBeacons: isScanInProgress - " + mIsScanInProgress);
        PlacerLogger.handleLogFile("BeaconScanner: stopScanningForBeacons");
    }

    /**
     * Refreshes the cached field from persistent storage on each call, so a flag set in another
     * process or before a restart is seen.
     */
    public synchronized boolean isScanInProgress() {
        mIsScanInProgress = PersistentData.getBoolean(mContext, "bs_scan_in_progress", false);
        return mIsScanInProgress;
    }

    // Collects the beacons reported by the BLE scan
    private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {
        /**
         * Called for each advertisement heard. It drops the advertisement when the start
         * location's fix time is 60 s or more in the past; with no location, no age check is made.
         * Otherwise it parses the advertisement and adds it to the list for its type.
         */
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] bytes) {

            Location scanLocation = null;
            scanLocation = getCurrentLocation();
            if (scanLocation != null) {
                long timeDiff = System.currentTimeMillis() - scanLocation.getTime(); // milliseconds
                if (timeDiff >= 60 * 1000) {
                    PlacerLogger.e("BeaconScanner: onLeScan: timeDiff too big: " + timeDiff + " (millis). aborting");
                    return;
                }
            }
            PLBeaconAbstract currentBeacon = scanRecordToPlBeacon(bluetoothDevice, rssi, bytes);
            if (currentBeacon == null) {
                PlacerLogger.d("BeaconScanner: onLeScan: failed to parse ranged beacon. MAC address - " + bluetoothDevice.getAddress());
            } else {
                long currentTimeMillis = System.currentTimeMillis();
                // First and last seen get the same time. Because the add methods discard an entry
                // equal to one already held, the times kept are those of the first sighting in
                // this scan.
                currentBeacon.setFirstSeen(currentTimeMillis);
                currentBeacon.setLastSeen(currentTimeMillis);
                String beaconType = currentBeacon.getBeaconType();
                // Dispatches on the type string each entity reports; an unknown string is logged
                // and the beacon is dropped.
                switch (beaconType) {
                    case "ibeacon":
                        addIBeacon((PLiBeacon) currentBeacon);
                        break;
                    case "eddystoneurl":
                        addEddystoneUrl((PLEddystoneURL) currentBeacon);
                        break;
                    case "eddystoneuid":
                        addEddystoneUid((PLEddystoneUID) currentBeacon);
                        break;
                    case "eddystonetlm":
                        addEddystoneTlm((PLEddystoneTLM) currentBeacon);
                        break;
                    default:
                        PlacerLogger.e("BeaconScanner: onLeScan: matching beacon type failed - " + beaconType);
                        break;
                } // switch
            } // else (parsing was successful)

        } // method

    } // class
}
