/*
 * Checks the host app's manifest and runtime permissions against the SDK configuration.
 * validateManifest reads the configuration from file and checks, on API 21 and above, that the
 * PlacerScheduler service is declared. It then checks that three base permissions and every
 * permission of each enabled monitor are requested, throwing IllegalStateException at the first
 * gap. disableMonitorsWithoutPermissions and enableMonitorsWithNewPermissions move monitors
 * between the enabled set and a recorded set of monitor names lacking runtime permissions, both
 * held in the PlacerConfiguration passed in. getMissingPermissionsFromDisabledMonitors turns that
 * recorded set into the permissions still needed.
 */
package com.talsanix.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.talsanix.client.entities.MonitorType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class VerifyManifest
{
    /**
     * Builds the union of the permissions of every recorded monitor; the HashSet drops permissions
     * shared between monitors, and an empty record gives an empty set.
     */
    public static Set<String> getMissingPermissionsFromDisabledMonitors(PlacerConfiguration configuration)
    {
        Set<String> missingPermissions = new HashSet<String>();
        Set<String> disabledMonitors = configuration.getMonitorsWithoutRTPermissions();
        PlacerLogger.d("getMissingPermissionsFromDisabledMonitors: MonitorsWithoutRTPermissions: " + disabledMonitors.size());
        if (disabledMonitors != null && !disabledMonitors.isEmpty())
        {
            for (String monitorName : disabledMonitors)
            {
                PlacerLogger.d("getMissingPermissionsFromDisabledMonitors: disabled monitor: " + monitorName);
                String[] permissions = MonitorType.parseName(monitorName).getPermissions();
                if (permissions != null)
                {
                    for (String permission : permissions)
                    {
                        PlacerLogger.d("getMissingPermissionsFromDisabledMonitors: missing permission: " + permission);
                        missingPermissions.add(permission);
                    }
                }
            }
        }

        return missingPermissions;
    }

    /**
     * Reads the singleton configuration, not the one that validateManifest loads from file.
     */
    private static void logEnabledMonitors()
    {
        Iterator iterator = PlacerConfiguration.getInstance().getEnabledMonitors().iterator();
        while (iterator.hasNext()) {
            MonitorType monitor = (MonitorType) iterator.next();
            PlacerLogger.d("PlacerSDK", "Enabled monitor: " + monitor.getName());
        }
    }

    public static void validateManifest(Context context)
    {
        PlacerLogger.d("VerifyManifest", "Validating application manifest");
        if (PlacerLogger.isOn()) {
            VerifyManifest.logEnabledMonitors();
        }

        // The configuration read from file, rather than the singleton, drives the monitor
        // permission check below.
        PlacerConfiguration configuration = PlatformUtils.readPlacerConfigFromFile(context);
        // checkPlacerService runs only from API 21 up.
        if (!PlatformUtils.isPreLollipop())
        {
            VerifyManifest.checkPlacerService(context);  // only available from API 21 (lollipop)
        }

        VerifyManifest.checkRequiredPermissions(context);
        VerifyManifest.checkMonitorPermissions(context, configuration);
        PlacerLogger.i("VerifyManifest: validateManifest: Application manifest valid!");
    }

    /**
     * A result other than 0 (PERMISSION_GRANTED) disables the monitor and records its name, so
     * that enableMonitorsWithNewPermissions can restore it once the permission is granted.
     */
    public static void disableMonitorsWithoutPermissions(Context context, PlacerConfiguration configuration)
    {
        for (MonitorType monitor : configuration.getEnabledMonitors()) {
            String[] permissions = monitor.getPermissions();
            if (permissions != null && permissions.length > 0) {
                for (String permission : permissions) {
                    if (context.checkCallingOrSelfPermission(permission) != 0) {
                        PlacerLogger.w("PlacerSDK", "No Runtime permissions for monitor " + monitor.getName());
                        configuration.setMonitorEnabled(monitor, false);
                        PlacerLogger.w("PlacerSDK", "Disabled monitor " + monitor.getName());
                        configuration.addMonitorWithoutRTPermission(monitor.getName());
                    }
                }
            }
        }

        if (PlacerLogger.isOn()) {
            VerifyManifest.logEnabledMonitors();
        }
    }

    /**
     * A monitor is re-enabled only when all its permissions are granted; the loop stops at the
     * first missing one. Names are collected and removed from the record after the loop, so the
     * set is not changed while it is being iterated. A recorded monitor with no listed permissions
     * stays recorded.
     */
    public static void enableMonitorsWithNewPermissions(Context context, PlacerConfiguration configuration)
    {
        PlacerLogger.d("VerifyManifest: checkNewRTPermissions: enter");
        Set<String> disabledMonitors = configuration.getMonitorsWithoutRTPermissions();
        Set<String> enabledMonitors = new HashSet<String>();
        if (disabledMonitors != null && disabledMonitors.size() > 0)
        {
            for (String monitorName : disabledMonitors) {
                MonitorType monitor = MonitorType.parseName(monitorName);
                String[] permissions = monitor.getPermissions();
                if ((permissions != null) && (permissions.length > 0)) {
                    boolean allGranted = true;
                    for (String permission : permissions) {
                        if (context.checkCallingOrSelfPermission(permission) != 0) {
                            PlacerLogger.w("PlacerSDK", "VerifyManifest: checkNewRTPermissions: still missing permission - " + permission + ", for monitor - " + monitorName);
                            allGranted = false;
                            break;
                        }
                    }

                    if (allGranted) {
                        PlacerLogger.w("PlacerSDK", "VerifyManifest: checkNewRTPermissions: Sweet! got all needed permissions for monitor " + monitorName);
                        configuration.setMonitorEnabled(monitor, true);
                        PlacerLogger.w("PlacerSDK", "VerifyManifest: checkNewRTPermissions: New enabled monitor " + monitorName);
                        enabledMonitors.add(monitorName);
                    }
                }
            }

            if (enabledMonitors != null && enabledMonitors.size() > 0) {
                for (String monitorName : enabledMonitors) {
                    configuration.removeMonitorWithoutRTPermission(monitorName);
                }
            }
        }
    }

    /**
     * Flag 4096 is PackageManager.GET_PERMISSIONS. A package that cannot be found is reported as
     * IllegalStateException.
     */
    public static String[] getManifestPermissions(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try
        {
            return packageManager.getPackageInfo(packageName, 4096).requestedPermissions;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException("Could not get manifest permissions for package " + packageName);
        }
    }

    /**
     * The app must request INTERNET, ACCESS_NETWORK_STATE and RECEIVE_BOOT_COMPLETED; the first
     * one missing throws.
     */
    private static void checkRequiredPermissions(Context context)
    {
        String[] requiredPermissions = new String[]{"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.RECEIVE_BOOT_COMPLETED"};
        List manifestPermissions = Arrays.asList(VerifyManifest.getManifestPermissions(context));
        for (String permission : requiredPermissions) {
            if (!manifestPermissions.contains(permission)) {
                throw new IllegalStateException("Permission " + permission + " is required for PlacerSDK");
            }
        }
    }

    /**
     * When there are no enabled monitors, or the manifest permission list is empty, nothing is
     * checked; otherwise the first permission a monitor lacks throws.
     */
    private static void checkMonitorPermissions(Context context, PlacerConfiguration configuration)
    {
        Set<MonitorType> enabledMonitors = configuration.getEnabledMonitors();
        if (enabledMonitors != null && !enabledMonitors.isEmpty())
        {
            List manifestPermissions = Arrays.asList(VerifyManifest.getManifestPermissions(context));
            if (!manifestPermissions.isEmpty())
            {
                for (MonitorType monitor : enabledMonitors) {
                    String[] permissions = monitor.getPermissions();
                    if (permissions != null) {
                        for (String permission : permissions) {
                            if (!manifestPermissions.contains(permission)) {
                                throw new IllegalStateException("Monitor " + monitor.getName() + " requires permission: " + permission);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flag 4 is PackageManager.GET_SERVICES. The declared service names must include
     * PlacerScheduler's fully qualified class name exactly, or an IllegalStateException is thrown.
     */
    @TargetApi(value=21)
    private static void checkPlacerService(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String serviceName = PlacerScheduler.class.getName();
        PackageInfo packageInfo;
        try
        {
            packageInfo = packageManager.getPackageInfo(packageName, 4);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException("Could not get services for package " + packageName);
        }

        ServiceInfo[] services = packageInfo.services;
        if ((services == null) || (services.length == 0)) {
            throw new IllegalStateException("No receiver for package " + packageName);
        }

        PlacerLogger.v("VerifyManifest", "number of receivers for " + packageName + ": " + services.length);
        for (int index = 0; index < services.length; ++index) {
            if (serviceName.equals(services[index].name)) {
                return;
            }
        }

        throw new IllegalStateException("Missing Placer service: " + serviceName);
    }
}
