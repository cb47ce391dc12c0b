package com.zalreza.gogodroid.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime-permission checks. Location counts as granted when either the coarse or the fine
 * permission is held; photos need WRITE_EXTERNAL_STORAGE, the permission the callers request
 * (code 101, GogoGlobals.PERM_REQUEST_PHOTO; location is 103, PERM_REQUEST_LOCATION).
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean haveLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * True when the GPS or the network location provider is switched on.
     */
    public static boolean locationServicesEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean havePhotoPermission(Context context) {
        return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * True when the system dialog may still be shown for location, so the caller asks again;
     * false after "don't ask again", when the caller sends the user to the app settings.
     */
    public static boolean askForLocationPermission(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * As askForLocationPermission, for the photo permission.
     */
    public static boolean askForPhotoPermission(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
