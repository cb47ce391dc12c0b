package com.talsanix.client;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.talsanix.client.entities.LocationJSONProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static (visit) versus moving mode. Static mode is entered on Wi-Fi or beacon evidence and left
 * when a fix lies farther from where it began than the beacon limit and both accuracies. Each
 * change opens a transition of TIME_MILLIS_GPS_TIMEOUT during which the heartbeat always runs and
 * a GPS burst pins the position. The mode is persisted (PERSISTENT_STATIC_MODE).
 */
public class LocationToggler {

    private static boolean sLoaded = false;
    private static boolean sStatic = false;
    private static long sTransitionUntil = 0;
    private static Location sAnchor = null;

    private LocationToggler() {}

    public static synchronized void init(Context context) {
        if (sLoaded) {
            return;
        }
        if (PlacerConstants.PERSISTENT_STATIC_MODE) {
            sStatic = PersistentData.getBoolean(context, "pl_static_mode", false);
            String anchor = PersistentData.getString(context, "pl_static_anchor", null);
            if (!TextUtils.isEmpty(anchor)) {
                try {
                    sAnchor = LocationJSONProvider.deserialize(new JSONObject(anchor));
                } catch (JSONException e) {
                    sAnchor = null;
                }
            }
        }
        sLoaded = true;
    }

    public static synchronized boolean isInStaticMode() {
        return sStatic;
    }

    public static synchronized boolean isInTransition() {
        return System.currentTimeMillis() < sTransitionUntil;
    }

    /** Enters static mode at location (may be null); false when already static. */
    public static synchronized boolean enterStatic(Context context, Location location, String reason) {
        init(context);
        if (sStatic) {
            return false;
        }
        PlacerLogger.d("LocationToggler: enterStatic: reason - " + reason);
        setMode(context, true, location);
        PersistentData.setLastNonReportedStaticModeEntry(context, System.currentTimeMillis());
        startTransition(context);
        return true;
    }

    /** Leaves static mode when the fix is out of reach of the anchor; true when it did. */
    public static synchronized boolean onLocation(Context context, Location location) {
        init(context);
        if (!sStatic || location == null) {
            return false;
        }
        if (sAnchor == null) {
            setMode(context, true, location);
            return false;
        }
        float reach = Math.max(PlacerConfiguration.getInstance().getBeaconLimit(),
                Math.max(location.getAccuracy(), sAnchor.getAccuracy()));
        if (location.distanceTo(sAnchor) <= reach) {
            return false;
        }
        PlacerLogger.d("LocationToggler: onLocation: moved " + location.distanceTo(sAnchor) + " m, leaving static");
        setMode(context, false, null);
        startTransition(context);
        return true;
    }

    private static void setMode(Context context, boolean isStatic, Location anchor) {
        sStatic = isStatic;
        sAnchor = anchor;
        PersistentData.putBoolean(context, "pl_static_mode", isStatic);
        JSONObject json = LocationJSONProvider.serialize(anchor);
        if (json == null) {
            PersistentData.removePref(context, "pl_static_anchor");
        } else {
            PersistentData.putString(context, "pl_static_anchor", json.toString());
        }
    }

    private static void startTransition(Context context) {
        sTransitionUntil = System.currentTimeMillis() + PlacerConstants.TIME_MILLIS_GPS_TIMEOUT;
        if (PlacerConstants.REQUEST_GPS_LOCATION_ON_ENTERING_STATIC
                && PlacerConfiguration.getInstance().isOptionAllowGpsForMiniVisits()) {
            PlacerReceiver.requestGpsBurst(context);
        }
    }

    /** Forgets the in-memory state, so the next use reloads it (deactivation). */
    static synchronized void reset() {
        sLoaded = false;
        sStatic = false;
        sAnchor = null;
        sTransitionUntil = 0;
    }
}
