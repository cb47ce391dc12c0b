package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.GeofenceRequest;
import com.talsanix.client.comm.GeofenceResponse;
import com.talsanix.client.comm.NetworkRequestQueue;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.comm.ServerError;
import com.talsanix.client.entities.LocationJSONProvider;
import com.talsanix.client.entities.MonitorJsonEnvelope;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.SDK_STATE;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talsanix.monitor.MonitorHandler;
import com.talsanix.monitor.TimerMonitorHandler;
import com.talsanix.monitor.store.MonitorStorage;
import com.talsanix.monitor.store.SqliteMonitorStore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's state machine: runs the action of each intent that PlacerReceiver hands on, stores
 * what the monitors produce and reports it, checks geofences at each new fix and drives the beacon
 * scans.
 */
public class PlacerEngine {

    private static PlacerEngine instance = null;

    private final Context context;

    private PlacerEngine(Context context) {
        this.context = context;
        LocationToggler.init(context);
    }

    /** Null only for a null context. */
    public static synchronized PlacerEngine getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new PlacerEngine(context.getApplicationContext());
        }
        return instance;
    }

    public void handleIntent(Intent intent) {
        String action = (intent == null) ? null : intent.getAction();
        if (action == null) {
            return;
        }
        PlacerLogger.d("PlacerEngine: handleIntent: action - " + action);
        try {
            switch (action) {
                case Intent.ACTION_BOOT_COMPLETED:
                case "com.talsanix.action.ENABLE_PLACER":
                    enable();
                    break;
                case "com.talsanix.action.DISABLE_PLACER":
                    deactivateSDK(context);
                    break;
                case "com.talsanix.action.LOGIN":
                    UserManager.getInstance(context).login(false);
                    break;
                case "com.talsanix.action.LOGIN_AND_SEND":
                    UserManager.getInstance(context).login(true);
                    break;
                case "com.talsanix.action.TIMER_TRIGGER":
                case "com.talsanix.action.TIMER_TRIGGER_ALARM":
                    heartbeat();
                    break;
                case "com.talsanix.action.MONITOR_REPORT":
                    sendMonitorReport();
                    break;
                case "com.talsanix.action.USER_UPDATE":
                    handleMonitorEvent(new Intent("com.talsanix.action.SEND_USER_UPDATE"), MonitorType.InfoUpdate.getHandler().newInstance());
                    break;
                case "com.talsanix.action.CANCEL_GPS":
                    PlacerReceiver.cancelGpsBurst(context);
                    break;
                case "com.talsanix.action.START_INTERACTIVE":
                    SmartTimer.getInstance(context).setInteractive(true);
                    PlacerReceiver.requestImmediateLocations(context);
                    SmartTimer.getInstance(context).requestSingleWakeup("com.talsanix.action.CANCEL_INTERACTIVE", PlacerConstants.TIME_MILLIS_GPS_TIMEOUT, 0);
                    break;
                case "com.talsanix.action.STOP_INTERACTIVE":
                case "com.talsanix.action.CANCEL_INTERACTIVE":
                    SmartTimer.getInstance(context).setInteractive(false);
                    PlacerReceiver.removeImmediateLocations(context);
                    break;
                case "com.talsanix.action.LOCATION_IMMEDIATE":
                    onInteractiveLocation(intent);
                    break;
                case "com.talsanix.action.STOP_BLE_SCAN":
                    BeaconParser.getInstance(context).stopScanningForBeacons(null);
                    break;
                case "com.talsanix.action.FETCH_BEACONS_FROM_SERVER":
                    fetchBeacons(getLastLocation(context), true);
                    break;
                case PlacerConstants.INTENT_ACTION_CONNECTIVITY_CHANGE:
                    if (PlatformUtils.isNetworkConnected(context) && SqliteMonitorStore.getInstance(context).getStoredCount() > 0) {
                        maybeReport();
                    }
                    break;
                default:
                    MonitorType type = MonitorType.parseAction(action);
                    if (type != null && type.getHandler() != null) {
                        handleMonitorEvent(intent, type.getHandler().newInstance());
                    } else {
                        PlacerLogger.w("PlacerEngine: handleIntent: unhandled action - " + action);
                    }
                    break;
            }
        } catch (InstantiationException | IllegalAccessException e) {
            PlacerLogger.e("PlacerEngine: handleIntent: exception - " + e.getMessage());
        }
    }

    /** ENABLE_PLACER: check the manifest, then register or log in; a known user resumes at once. */
    private void enable() {
        try {
            VerifyManifest.validateManifest(context);
        } catch (IllegalStateException e) {
            PlacerLogger.errorWithLogcat("Placer initialization failed - " + e.getMessage());
            return;
        }
        PersistentData.putInt(context, "pl_session_serial", PersistentData.getInt(context, "pl_session_serial", 0) + 1);
        PlacerReceiver.registerForUpdates(context);
        UserManager.getInstance(context).registerUserAtServer();
        if (!PersistentData.isFirstRun(context)) {
            SmartTimer.getInstance(context).recordHeartbeat();
            if (PlacerConfiguration.getInstance().isGeoDataEnabled()) {
                PlacerReceiver.requestLocations(context);
            }
        }
        if (PlacerConfiguration.getInstance().isBeaconsEnabled()) {
            BeaconWatcher.getInstance(context);
        }
    }

    /**
     * TIMER_TRIGGER: schedules the next beat, runs the timed monitors and the Wi-Fi monitor, asks
     * for a fresh fix while moving (in static mode the passive updates suffice) and reports what
     * is still stored.
     */
    private void heartbeat() throws InstantiationException, IllegalAccessException {
        SmartTimer.getInstance(context).scheduleNextWakeupIfNeeded();
        handleMonitorEvent(null, new TimerMonitorHandler());
        if (PlacerConfiguration.getInstance().isWifiDataEnabled()) {
            handleMonitorEvent(new Intent("com.talsanix.action.REQUEST_WIFI_MONITOR"), MonitorType.WifiData.getHandler().newInstance());
        }
        if (PlacerConfiguration.getInstance().isGeoDataEnabled() && !LocationToggler.isInStaticMode()) {
            PlacerReceiver.requestLocations(context);
        }
        if (SqliteMonitorStore.getInstance(context).getStoredCount() > 0) {
            maybeReport();
        }
    }

    /**
     * Runs the handler, numbers its readings, stores them and reacts to a new fix. Readings of a
     * network action (a user update) are reported at once, others by the report interval.
     */
    public void handleMonitorEvent(Intent intent, MonitorHandler handler) {
        if (handler == null || !handler.isEnabled(context)) {
            return;
        }
        List<MonitorJsonEnvelope> monitors = handler.execute(context, intent);
        if (monitors == null || monitors.isEmpty()) {
            return;
        }
        PersistentData data = PersistentData.getInstance(context);
        int session = PersistentData.getInt(context, "pl_session_serial", 0);
        Location newFix = null;
        for (MonitorJsonEnvelope monitor : monitors) {
            MonitorType type = monitor.getMonitorType();
            monitor.setSerialNumber(data.getSerialNum(type));
            data.increaseRunningMonitorSerialNum(type);
            monitor.setSessionSerialNumber(session);
            if (type == MonitorType.GeoData) {
                newFix = getLastLocation(context);
            }
        }
        SqliteMonitorStore.getInstance(context).storeMonitors(monitors);
        PlacerLogger.d("PlacerEngine: handleMonitorEvent: stored " + monitors.size() + " from " + handler.getMonitorName());
        if (newFix != null) {
            onNewLocation(newFix);
        }
        if (intent != null && SmartTimer.doesActionRequireNetwork(intent.getAction())) {
            sendMonitorReport();
        } else {
            maybeReport();
        }
    }

    /** Reports now when the report interval has passed since the last success, else later. */
    private void maybeReport() {
        long last = PersistentData.getLastSuccessfulReportTime(context);
        long since = System.currentTimeMillis() - last;
        long interval = PlacerConfiguration.getInstance().getReportIntervalMs();
        if (last < 0 || since >= interval) {
            if (PlatformUtils.isNetworkConnected(context)) {
                sendMonitorReport();
            } else {
                PlacerReceiver.scheduleMonitorReport(context, 0);
            }
        } else {
            PlacerReceiver.scheduleMonitorReport(context, interval - since);
        }
    }

    /**
     * MONITOR_REPORT: posts up to DEFAULT_LIMIT_AMOUNT_OF_TO_READ_FROM_DB_AT_ONCE stored readings.
     * On success they are deleted and the rest, if any, follows at once; on failure they are
     * released for the next report, and an expired login is renewed before resending.
     */
    void sendMonitorReport() {
        if (TextUtils.isEmpty(PersistentData.getAccessToken(context))) {
            PlacerLogger.w("PlacerEngine: sendMonitorReport: not logged in yet");
            return;
        }
        final MonitorStorage store = SqliteMonitorStore.getInstance(context);
        final List<MonitorJsonEnvelope> monitors = store.loadMonitors(true, PlacerConstants.DEFAULT_LIMIT_AMOUNT_OF_TO_READ_FROM_DB_AT_ONCE);
        if (monitors == null) {
            return;
        }
        JSONArray items = new JSONArray();
        for (MonitorJsonEnvelope monitor : monitors) {
            JSONObject json = monitor.toJson();
            if (json != null) {
                items.put(json);
            }
        }
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", PersistentData.readDeviceId(context));
            body.put("sdk_version", PlacerConstants.SDK_VERSION);
            body.put("monitors", items);
        } catch (JSONException e) {
            store.clearAllEarmarks();
            return;
        }
        PlatformUtils.prepForNetworking(context);
        if (!NetworkRequestQueue.isInitialized()) {
            NetworkRequestQueue.Init(context);
        }
        NetworkRequestQueue.add(new PlacerObjectRequest(1, Endpoints.MONITOR_REPORT, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        store.clearMonitorSet(monitors);
                        PersistentData.setLastSuccessfulReportTime(context, System.currentTimeMillis());
                        PlacerLogger.d("PlacerEngine: sendMonitorReport: reported " + monitors.size());
                        if (monitors.size() >= PlacerConstants.DEFAULT_LIMIT_AMOUNT_OF_TO_READ_FROM_DB_AT_ONCE && store.getStoredCount() > 0) {
                            PlacerReceiver.scheduleMonitorReport(context, 0);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        store.clearAllEarmarks();
                        PlacerLogger.e(PlatformUtils.buildErrorMessage("PlacerEngine: sendMonitorReport: failed", error));
                        int code = serverErrorCode(error);
                        if (code == Endpoints.SRV_ERR_CODE_USER_NOT_LOGGED_IN || code == Endpoints.SRV_ERR_CODE_MISSING_ACCESS_TOKEN) {
                            UserManager.loginAndResendMonitors(context);
                        }
                    }
                }));
    }

    private static int serverErrorCode(VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            return 0;
        }
        try {
            return new ServerError(new JSONObject(new String(error.networkResponse.data))).getErrorCode();
        } catch (JSONException e) {
            return 0;
        }
    }

    /** A stored fix: geofence check, legacy beacon scan and the monitored-beacons fetch. */
    private void onNewLocation(Location location) {
        checkGeofences(location);
        if (PlacerConfiguration.getInstance().isBeaconsEnabled()) {
            BeaconParser scanner = BeaconParser.getInstance(context);
            if (scanner != null) {
                scanner.startScanningForBeacons(location);
            }
            fetchBeacons(location, false);
        }
    }

    /** At most once per geofence TTL; every hit is broadcast to the app. */
    private void checkGeofences(Location location) {
        long now = System.currentTimeMillis();
        if (now - PersistentData.getLong(context, "pl_last_geofence_check", 0) < PlacerConfiguration.getInstance().getGeofenceTtlMs()) {
            return;
        }
        if (TextUtils.isEmpty(PersistentData.getAccessToken(context)) || !PlatformUtils.isNetworkConnected(context)) {
            return;
        }
        PersistentData.putLong(context, "pl_last_geofence_check", now);
        PlatformUtils.prepForNetworking(context);
        if (!NetworkRequestQueue.isInitialized()) {
            NetworkRequestQueue.Init(context);
        }
        GeofenceRequest request = new GeofenceRequest(location);
        NetworkRequestQueue.add(new PlacerObjectRequest(0, request.getRequestUrl(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        GeofenceResponse geofences = new GeofenceResponse(response);
                        for (int i = 0; i < geofences.getGeofenceHitCount(); i++) {
                            GeofenceBroadcaster.broadcastGeofenceHit(context, geofences.getGeofenceHit(i));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        PlacerLogger.e(PlatformUtils.buildErrorMessage("PlacerEngine: checkGeofences: failed", error));
                    }
                }));
    }

    /** The monitored beacons are fetched again once per report period, or when asked to. */
    private void fetchBeacons(Location location, boolean force) {
        if (location == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!force && now - PersistentData.getLong(context, "pl_bw_last_fetch_ts", 0) < PlacerConfiguration.getInstance().getReportPeriodMs()) {
            return;
        }
        BeaconWatcher watcher = BeaconWatcher.getInstance(context);
        if (watcher != null) {
            PersistentData.putLong(context, "pl_bw_last_fetch_ts", now);
            watcher.fetchBeaconsFromServer(location);
        }
    }

    /** A fix of interactive mode is stored like any other and handed to the app at once. */
    private void onInteractiveLocation(Intent intent) {
        Location location = PlacerReceiver.extractLocation(intent);
        if (location == null) {
            return;
        }
        Intent update = new Intent(PlacerConstants.INTENT_ACTION_LOCATION_CHANGE).putExtras(intent);
        update.putExtra(PlacerConstants.EXTRA_KEY_IS_INTERACTIVE, true);
        try {
            handleMonitorEvent(update, MonitorType.GeoData.getHandler().newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            PlacerLogger.e("PlacerEngine: onInteractiveLocation: exception - " + e.getMessage());
        }
        Intent toApp = new Intent(PlacerConstants.INTENT_ACTION_INTERACTIVE_LOCATION_RECEIVED);
        toApp.setPackage(context.getPackageName());
        toApp.putExtra("location", location);
        context.sendBroadcast(toApp);
    }

    /** Stops for ms and enables again afterwards. */
    public void pausePlacerEngine(long ms) {
        PlacerLogger.w("PlacerEngine: pausePlacerEngine: ms - " + ms);
        PersistentData.setPaused(context);
        SmartTimer.getInstance(context).scheduleEnablePlacerAlarm(ms);
    }

    /** Stops every timer, location request, scan and request, and marks the SDK deactivated. */
    public static void deactivateSDK(Context context) {
        Context appContext = context.getApplicationContext();
        PlacerLogger.i("PlacerEngine: deactivateSDK");
        PersistentData.setSdkState(appContext, SDK_STATE.DEACTIVATED);
        SmartTimer.destroy();
        PlacerReceiver.removeLocationUpdates(appContext);
        PlacerReceiver.unregisterForUpdates(appContext);
        BeaconWatcher watcher = BeaconWatcher.getInstance(appContext);
        if (watcher != null) {
            watcher.stopMonitoringForBeacons();
        }
        NetworkRequestQueue.cancelAll();
        LocationToggler.reset();
    }

    /** Last fix stored by GeoDataMonitor, or null. */
    public static Location getLastLocation(Context context) {
        String json = PersistentData.getString(context, "pl_last_location", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return LocationJSONProvider.deserialize(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setLastLocation(Context context, Location location) {
        JSONObject json = LocationJSONProvider.serialize(location);
        if (json != null) {
            PersistentData.putString(context, "pl_last_location", json.toString());
        }
    }
}
