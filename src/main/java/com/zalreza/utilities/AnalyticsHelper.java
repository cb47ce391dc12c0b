/*
 * Wraps Google Analytics: a lazily created, process-wide Tracker configured from the app_tracker
 * XML resource, plus helpers that report an activity's start and stop.
 */
package com.zalreza.utilities;

import android.app.Activity;
import android.content.Context;

import com.zalreza.gogodroid.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public final class AnalyticsHelper {

    private static Tracker sTracker;

    private AnalyticsHelper() {

    }

	public static Tracker getTracker(Context context) {
		if (sTracker == null) {
		    // Built from the application context, so the cached tracker does not hold on to an
		    // Activity.
		    GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
		    sTracker = analytics.newTracker(R.xml.app_tracker);
		}
		return sTracker;
	}
	
	public static void OnStartHelper(Activity context) {
		GoogleAnalytics.getInstance(context).reportActivityStart(context);
	}
	
	public static void OnStopHelper(Activity context) {
		GoogleAnalytics.getInstance(context).reportActivityStop(context);
	}

}
