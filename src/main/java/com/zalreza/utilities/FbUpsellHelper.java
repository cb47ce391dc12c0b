/*
 * Handles the result of the Facebook connect banner. An FB_AUTH_OK result is tracked in Mixpanel
 * together with the screen type, and then every result restarts the current activity with its own
 * intent.
 */
package com.zalreza.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.welcome.Welcome2Activity;

import org.json.JSONException;
import org.json.JSONObject;

public final class FbUpsellHelper {

	private FbUpsellHelper() {
	}

	/**
	 * Banner result codes; only FB_AUTH_OK is acted on, while FB_ERROR, GENERAL_ERROR and any
	 * other code reach the default branch.
	 */
	public static final int FB_AUTH_OK = 555;
	public static final int FB_ERROR = 556;
	public static final int GENERAL_ERROR = 557;

	public static void afterFbBannerAuthentication(final Context ctx, int resultCode) {
    	switch (resultCode) {
         case FB_AUTH_OK:
        	 trackFacebookConnect(ctx);
        	 break;
         default:
         	break;
     }
    	// Requires ctx to be an Activity, whatever the result code.
    	refreshActivity((Activity) ctx);
	}
	
	public static void trackFacebookConnect(Context context) {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		JSONObject json = new JSONObject();
		try {
			// Only the menu and welcome screens are tracked; any other context returns without
			// sending an event.
			if (context instanceof ZalrezaMenuActivity) {
				json.put("Screen type", "settings");
			} else if (context instanceof Welcome2Activity) {
				json.put("Screen type", "welcome");
			} else {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		app.mMixpanel.track("Mobile Facebook Connect clicked", json);
	}
	
	private static void refreshActivity(Activity activity) {
		// Reusing getIntent restarts the same screen with the same extras; startActivity after
		// finish still works because finish only marks the activity as finishing.
		Intent refresh = activity.getIntent();
		activity.finish();
		activity.startActivity(refresh);
	}
}
