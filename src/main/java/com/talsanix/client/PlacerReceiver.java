package com.talsanix.client;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

/**
 * Entry point of every broadcast aimed at the SDK: the alarms and PendingIntents of SmartTimer, the
 * location updates, the beacon reports, boot and the device-state broadcasts registered here at
 * run time. onReceive hands each intent to PlacerJobIntentService, which runs preProcessIntent off
 * the main thread; PlacerScheduler calls preProcessIntent directly.
 */
public class PlacerReceiver extends BroadcastReceiver {

    private static BroadcastReceiver sUpdatesReceiver = null;
    private static BroadcastReceiver sBluetoothReceiver = null;
    private static PlacerGmsLocationHelper sGmsHelper = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        PlacerJobIntentService.enqueueIntent(context, intent);
    }

    /**
     * Prepares logging, settings and the request layer, applies the SDK state and hands the intent
     * to the engine. Only ENABLE_PLACER leaves the PAUSED state; a deactivated SDK only tears down.
     */
    public static void preProcessIntent(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        PlacerLogger.initIfNeeded(appContext);
        PersistentData.getInstance(appContext);
        PlatformUtils.prepForNetworking(appContext);
        PlacerConfiguration config = PlatformUtils.readPlacerConfigFromFile(appContext);
        if (Build.VERSION.SDK_INT >= 23) {
            VerifyManifest.disableMonitorsWithoutPermissions(appContext, config);
            VerifyManifest.enableMonitorsWithNewPermissions(appContext, config);
        }

        String action = intent.getAction();
        PlacerLogger.d("PlacerReceiver: preProcessIntent: action - " + action);
        if ("com.talsanix.action.DISABLE_PLACER".equals(action)) {
            PlacerEngine.deactivateSDK(appContext);
            return;
        }
        boolean enabling = "com.talsanix.action.ENABLE_PLACER".equals(action);
        if (Placer.isPaused(appContext) && enabling) {
            PlacerLogger.i("PlacerReceiver: preProcessIntent: pause is over, SDK_STATE changed to ACTIVE");
            PersistentData.setSdkState(appContext, com.talsanix.client.entities.SDK_STATE.ACTIVE);
        }
        if (!Placer.isActive(appContext)) {
            PlacerLogger.d("PlacerReceiver: preProcessIntent: SDK is not active, ignoring - " + action);
            return;
        }
        PlacerEngine engine = PlacerEngine.getInstance(appContext);
        if (engine != null) {
            engine.handleIntent(intent);
        }
    }

    /**
     * Registers, once per process, for the device broadcasts that manifest receivers no longer get
     * on API 26+: power, location providers and connectivity.
     */
    public static synchronized void registerForUpdates(Context context) {
        if (sUpdatesReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(PlacerConstants.INTENT_ACTION_CONNECTIVITY_CHANGE);
        sUpdatesReceiver = new PlacerReceiver();
        context.getApplicationContext().registerReceiver(sUpdatesReceiver, filter);
        PlacerLogger.d("PlacerReceiver: registerForUpdates: registered");
    }

    static synchronized void unregisterForUpdates(Context context) {
        if (sUpdatesReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(sUpdatesReceiver);
            } catch (IllegalArgumentException e) {
                PlacerLogger.d("PlacerReceiver: unregisterForUpdates: " + e.getMessage());
            }
            sUpdatesReceiver = null;
        }
    }

    public static synchronized void registerForBluetoothAdapterStateChanges(Context context) {
        if (sBluetoothReceiver != null) {
            return;
        }
        sBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                PlatformUtils.handleBluetoothAdapterStateChange(intent, ctx.getApplicationContext());
            }
        };
        context.getApplicationContext().registerReceiver(sBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static synchronized void unregisterForBluetoothAdapterStateChanges(Context context) {
        if (sBluetoothReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(sBluetoothReceiver);
            } catch (IllegalArgumentException e) {
                PlacerLogger.d("PlacerReceiver: unregisterForBluetoothAdapterStateChanges: " + e.getMessage());
            }
            sBluetoothReceiver = null;
        }
    }

    /** Bluetooth came back: run a beacon scan at the last known location. */
    public static void onBluetoothTurnedOn(Context context) {
        if (!PlacerConfiguration.getInstance().isBeaconsEnabled() || !Placer.isActive(context)) {
            return;
        }
        BeaconParser scanner = BeaconParser.getInstance(context.getApplicationContext());
        if (scanner != null) {
            scanner.startScanningForBeacons(PlacerEngine.getLastLocation(context));
        }
    }

    /** Asks for a monitor report ms from now. */
    public static void scheduleMonitorReport(Context context, long ms) {
        SmartTimer.getInstance(context.getApplicationContext()).requestSingleWakeup("com.talsanix.action.MONITOR_REPORT", ms, 0);
    }

    public static PendingIntent getOwnGpsPendingIntent(Context context) {
        return locationPendingIntent(context, PlacerConstants.INTENT_ACTION_LOCATION_GPS_REQUEST, PlacerConstants.REQUEST_CODE_GPS_LOCATION);
    }

    static PendingIntent locationPendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setClassName(context, PlacerReceiver.class.getName());
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static boolean hasLocationPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Google Play services is there when its package is installed. */
    private static boolean isGmsAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static synchronized PlacerGmsLocationHelper gmsHelper(Context context) {
        if (sGmsHelper == null) {
            sGmsHelper = PlacerGmsLocationHelper.create(context.getApplicationContext(), null);
        }
        return sGmsHelper;
    }

    /**
     * Passive updates every 3 minutes / 10 m and one network fix, through the fused provider when
     * Google Play services is installed, else through LocationManager with the same request codes.
     */
    public static void requestLocations(Context context) {
        final Context appContext = context.getApplicationContext();
        if (!hasLocationPermission(appContext)) {
            PlacerLogger.w("PlacerReceiver: requestLocations: no location permission");
            return;
        }
        if (isGmsAvailable(appContext)) {
            PlacerGmsLocationHelper helper = gmsHelper(appContext);
            helper.unregisterNetworkLocations();
            helper.requestLocationUpdates();
            return;
        }
        PlacerLogger.w("PlacerSDK: " + PlacerConstants.MESSAGE_FOR_DEVELOPER_MISSING_GMS);
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        try {
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    PlacerConstants.TIME_MILLIS_PASSIVE_PROVIDER_TIME_INTERVAL,
                    PlacerConstants.DISTANCE_METERS_PASSIVE_PROVIDER_INTERVAL,
                    locationPendingIntent(appContext, PlacerConstants.INTENT_ACTION_LOCATION_CHANGE_PASSIVE, PlacerConstants.REQUEST_CODE_PASSIVE_LOCATION));
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
                        locationPendingIntent(appContext, PlacerConstants.INTENT_ACTION_LOCATION_CHANGE, PlacerConstants.REQUEST_CODE_NETWORK_LOCATION));
            }
        } catch (SecurityException | IllegalArgumentException e) {
            PlacerLogger.e("PlacerReceiver: requestLocations: exception - " + e.getMessage());
        }
    }

    /** A GPS burst (5 s / 1 m) that CANCEL_GPS ends after TIME_MILLIS_GPS_TIMEOUT. */
    static void requestGpsBurst(Context context) {
        final Context appContext = context.getApplicationContext();
        if (!hasLocationPermission(appContext)) {
            return;
        }
        if (isGmsAvailable(appContext)) {
            gmsHelper(appContext).requestGpsLocations();
        } else {
            LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            try {
                if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            PlacerConstants.TIME_MILLIS_GMS_GPS_LOCATION_TIME_INTERVAL,
                            PlacerConstants.GMS_GPS_DISPLACEMENT_METERES, getOwnGpsPendingIntent(appContext));
                }
            } catch (SecurityException | IllegalArgumentException e) {
                PlacerLogger.e("PlacerReceiver: requestGpsBurst: exception - " + e.getMessage());
            }
        }
        SmartTimer.getInstance(appContext).requestSingleWakeup("com.talsanix.action.CANCEL_GPS", PlacerConstants.TIME_MILLIS_GPS_TIMEOUT, 0);
    }

    static void cancelGpsBurst(Context context) {
        final Context appContext = context.getApplicationContext();
        if (sGmsHelper != null) {
            sGmsHelper.unregisterGpsLocations(getOwnGpsPendingIntent(appContext));
        }
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(getOwnGpsPendingIntent(appContext));
        }
    }

    /** Removes every location request of the SDK. */
    static void removeLocationUpdates(Context context) {
        final Context appContext = context.getApplicationContext();
        if (sGmsHelper != null) {
            sGmsHelper.unregisterPassiveLocations();
            sGmsHelper.unregisterNetworkLocations();
            sGmsHelper.unregisterGpsLocations(getOwnGpsPendingIntent(appContext));
            sGmsHelper.unregisterImmediateLocations(immediatePendingIntent(appContext));
        }
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(locationPendingIntent(appContext, PlacerConstants.INTENT_ACTION_LOCATION_CHANGE_PASSIVE, PlacerConstants.REQUEST_CODE_PASSIVE_LOCATION));
            lm.removeUpdates(locationPendingIntent(appContext, PlacerConstants.INTENT_ACTION_LOCATION_CHANGE, PlacerConstants.REQUEST_CODE_NETWORK_LOCATION));
            lm.removeUpdates(getOwnGpsPendingIntent(appContext));
            lm.removeUpdates(immediatePendingIntent(appContext));
        }
    }

    static PendingIntent immediatePendingIntent(Context context) {
        return locationPendingIntent(context, PlacerConstants.INTENT_ACTION_LOCATION_IMMEDIATE, PlacerConstants.REQUEST_CODE_IMMEDIATE_LOCATION);
    }

    /** Interactive mode: high-rate fixes for the next minute. */
    static void requestImmediateLocations(Context context) {
        final Context appContext = context.getApplicationContext();
        if (!hasLocationPermission(appContext)) {
            return;
        }
        if (isGmsAvailable(appContext)) {
            gmsHelper(appContext).requestImmediateLocation(immediatePendingIntent(appContext));
            return;
        }
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            String provider = (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            if (lm != null) {
                lm.requestLocationUpdates(provider, PlacerConstants.TIME_MILLIS_IMMEDIATE_LOCATION_TIME_INTERVAL,
                        PlacerConstants.DISTANCE_METERS_IMMEDIATE_LOCATION_DISTANCE_INTERVAL, immediatePendingIntent(appContext));
            }
        } catch (SecurityException | IllegalArgumentException e) {
            PlacerLogger.e("PlacerReceiver: requestImmediateLocations: exception - " + e.getMessage());
        }
    }

    static void removeImmediateLocations(Context context) {
        final Context appContext = context.getApplicationContext();
        if (sGmsHelper != null) {
            sGmsHelper.unregisterImmediateLocations(immediatePendingIntent(appContext));
        }
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(immediatePendingIntent(appContext));
        }
    }

    /** The fix carried by a LocationManager or fused-provider update intent, else null. */
    static Location extractLocation(Intent intent) {
        if (intent == null) {
            return null;
        }
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            location = intent.getParcelableExtra("com.google.android.location.LOCATION");
        }
        return location;
    }
}
