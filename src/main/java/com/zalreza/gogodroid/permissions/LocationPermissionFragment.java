package com.zalreza.gogodroid.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.app.RequestPermissionsFragment;
import com.zalreza.utilities.app.TranslucentFragmentActivity;

/**
 * First-run step that asks for the location permission. Whatever the answer, the first-time
 * experience is marked finished; when this screen is the root of its task (the welcome screen
 * has already finished) it goes on to the main screen, otherwise it only closes.
 */
public class LocationPermissionFragment extends RequestPermissionsFragment {

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    public static boolean shouldLaunch(Context context) {
        return !PermissionUtils.haveLocationPermission(context);
    }

    public static Intent newIntent(Context context) {
        Intent intent = new TranslucentFragmentActivity.IntentBuilder(context,
                LocationPermissionFragment.class).create();
        intent.putExtra(ARG_PERMISSIONS_ARRAY, LOCATION_PERMISSIONS);
        intent.putExtra(ARG_REQUEST_CODE, GogoGlobals.PERM_REQUEST_LOCATION);
        return intent;
    }

    /**
     * The next start no longer sends the user through the join-tribes flow.
     */
    public static void setFtueFinished() {
        GogoDroidApplication.getApp().setBooleanPreference(GogoDroidApplication.SKIP_FTUE, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Activity activity = getActivity();
        // Read before the super call finishes the activity.
        boolean goOn = activity != null && activity.isTaskRoot();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GogoGlobals.PERM_REQUEST_LOCATION) {
            setFtueFinished();
            if (goOn) {
                startActivity(new Intent(activity, ZalrezaMenuActivity.class));
            }
        }
    }
}
