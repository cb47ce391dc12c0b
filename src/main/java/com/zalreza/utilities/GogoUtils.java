/*
 * Static helpers shared across the app: the app package id, a URI for a bundled notification
 * sound, a heap check before large allocations, two themed alert dialogs for network and server
 * failures, Crashlytics logging of server errors, a check that some activity can view a URI, and a
 * broadcast announcing a trip place-list change. The class holds no state. Both dialog methods
 * show the dialog first and then pass it to brandAlertDialog, which recolors its title; the
 * server-error dialog also logs to Crashlytics before building.
 */
package com.zalreza.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zalreza.gogodroid.R;

public final class GogoUtils {

    private static final String TAG = "GogoUtils";
    /**
     * Trailing marker stripped by getAppId, so "a.b.mdev" becomes "a.b"; only one occurrence at
     * the very end is cut.
     */
    private static final String MDEV_SUFFIX = ".mdev";

    private GogoUtils() {}    // Make non-instantiable

    public static String getAppId() {
        String strAppName = "com.zalreza.gogodroid.cityguide.newyorkcity";
        if (strAppName.endsWith(MDEV_SUFFIX)) {
            strAppName = strAppName.substring(0, strAppName.length() - MDEV_SUFFIX.length());
        }
        return strAppName;
    }


    public static Uri getNotificationSound() {
        // The numeric raw resource id is appended as the path of an android.resource URI, which
        // the platform resolves to the bundled sound file.
        String strAppName = "com.zalreza.gogodroid.cityguide.newyorkcity" + "/" + R.raw.solemn;
        return Uri.parse("android.resource://" + strAppName);
    }


    public static boolean memoryLow(Context context, int iMemSizeRequested) {
        boolean bReturn = false;

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        if (mi.lowMemory) {
            bReturn = true;
        }
        else {
            // Check amount of free space in the java heap
            Runtime info = Runtime.getRuntime();
            long currentHeapSize = info.totalMemory();
            long currentHeapFree = info.freeMemory();
            long currentHeapUsed = currentHeapSize - currentHeapFree;
            long maxHeapSize = info.maxMemory();
            // Headroom is the heap ceiling minus bytes in use, not just the free part of the
            // current heap: with max 64 MB, total 32 MB and free 8 MB, used is 24 MB and 40 MB
            // remain, so a 48 MB request counts as low memory.
            long availableHeap = maxHeapSize - currentHeapUsed;

            // The request is compared in bytes, the unit Runtime reports.
            if (iMemSizeRequested > availableHeap) {
                bReturn = true;
            }
        }

        return bReturn;
    }


    public static void showNetworkFailureMessage(Activity activity, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.GogoDroid));
        builder.setMessage(R.string.no_connection_description)
                .setTitle(R.string.no_connection);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        if(dismissListener != null){
            dialog.setOnDismissListener(dismissListener);
        }
        // Branding must follow show(), because the views it looks up live in the window content
        // the dialog sets up when shown.
        dialog.show();
        brandAlertDialog(dialog);
    }

    public static void showGenericServerErrorMessage(Activity activity, String strError,
                                                     DialogInterface.OnDismissListener dismissListener) {
        logServerError(strError);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.GogoDroid));
        builder.setMessage(R.string.generic_server_problem)
                .setTitle(R.string.generic_server_problem_title);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        if(dismissListener != null){
            dialog.setOnDismissListener(dismissListener);
        }
        dialog.show();
        brandAlertDialog(dialog);
    }

    /**
     * Colors the dialog title and, when present, its divider with the app pink, finding both
     * through platform ids looked up by name.
     */
    public static void brandAlertDialog(AlertDialog dialog) {
        try {
            Resources resources = dialog.getContext().getResources();
            int defaultPink = ContextCompat.getColor(dialog.getContext(), R.color.default_pink);

            int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
            // An unknown name makes getIdentifier return 0 and alertTitle null; the resulting
            // exception is caught below, leaving the dialog in its default look.
            TextView alertTitle = (TextView) dialog.getWindow().getDecorView().findViewById(alertTitleId);
            alertTitle.setTextColor(defaultPink);

            int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
            View titleDivider = dialog.getWindow().getDecorView().findViewById(titleDividerId);
            // Some layouts have no divider view, so it is null-checked rather than left to the
            // catch.
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(defaultPink);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void logServerError(String strError) {
        // The message is logged first so it accompanies the non-fatal exception recorded next,
        // whose text is always the same.
        Crashlytics.log(strError);
        Crashlytics.logException(new Throwable("Server Error"));
    }


    /**
     * Indicates whether or not the intent specified by the given uri string can be handled.
     *
     * @param context   calling context
     * @param strIntentUri  Given intent uri string
     * @return True, if the intent can be handled.
     */
    public static boolean isIntentUriAvailable(Context context, String strIntentUri) {
        Uri uriGiven = Uri.parse(strIntentUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uriGiven);
        // A null result means no installed activity can view the URI, so starting such an intent
        // would fail.
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    public static void sendTripBroadcast(Activity activity, int action,
                                         String placeId, String placeType, long tripId){
        // Implicit broadcast; receivers for this action read the four extras under these exact
        // keys.
        Intent intentTrip = new Intent("com.zalreza.gogodroid.trips.updateplacelist");
        intentTrip.putExtra("action", action);
        intentTrip.putExtra("placeid", placeId);
        intentTrip.putExtra("placetype", placeType);
        intentTrip.putExtra("tripid", tripId);
        activity.sendBroadcast(intentTrip);
    }
}
