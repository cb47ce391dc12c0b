package com.zalreza.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Tells phones from tablets (smallest width of 600dp or more) and their orientation, and keeps
 * phones in portrait where a screen needs it.
 */
public class DisplayHelper {
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private final Configuration mConfiguration;

    public DisplayHelper(Context context) {
        mConfiguration = context.getResources().getConfiguration();
    }

    public boolean isTablet() {
        return mConfiguration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public boolean isTabletLandscape() {
        return isTablet() && mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Locks a phone in portrait; tablets keep turning. Returns whether the device is a phone.
     */
    public static boolean forcePortraitForPhone(Activity activity) {
        boolean isPhone = !new DisplayHelper(activity).isTablet();
        if (isPhone) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return isPhone;
    }

    public static boolean isLandscapePhone(Context context) {
        DisplayHelper helper = new DisplayHelper(context);
        return !helper.isTablet() && helper.mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Lets the activity turn with the device again.
     */
    public static void restoreNormalRotation(Activity activity) {
        // A dialog dismissed after its activity went has nothing left to turn.
        if (activity == null) {
            return;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
