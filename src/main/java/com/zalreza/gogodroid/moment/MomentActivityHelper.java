/*
 * Opens the moment screen for a postcard, either from a running screen or from a tapped push
 * notification. Both paths check that the card's result has a non-empty "combined" array and build
 * the screen intent through MomentFragment.createIntent. The notification path also builds a back
 * stack with the menu activity underneath. It starts the intent directly when the app is in use,
 * and otherwise sends a pending intent for the whole stack.
 */
package com.zalreza.gogodroid.moment;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MomentActivityHelper {
	private static final String TAG = "MomentActivityHelper";	
	
    private MomentActivityHelper() {
        // No public constructor.
    }
	
    public static void startMomentActivityFromPostcard(Context context, final JSONObject cardInfo, final String previousScreen) {
    	// The card counts as present only when the result holds a non-empty "combined" array.
    	JSONArray postcardResult = JsonUtils.getJSONArray(ZalrezaAPI.getResult(cardInfo), "combined");
    	// A missing or empty array makes this method silently do nothing, with no toast as in the
    	// notification path.
    	if(postcardResult != null && postcardResult.length() > 0) {
    		Intent intentMoment = MomentFragment.createIntent(context, cardInfo, previousScreen);
    		context.startActivity(intentMoment);
        }
    }

    public static void startMomentActivityFromPostcardNotification(final JSONObject cardInfo, final String previousScreen) {
    	GogoDroidApplication app = GogoDroidApplication.getApp();

    	JSONArray postcardResult = JsonUtils.getJSONArray(ZalrezaAPI.getResult(cardInfo), "combined");
    	
    	// The menu activity goes first on the stack so that pressing back from the moment returns
    	// to it.
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(app);
    	Intent intentHome = new Intent(app, ZalrezaMenuActivity.class);
    	stackBuilder.addNextIntent(intentHome);
    	
    	// Falls back to the menu itself when there is no postcard to show.
    	Intent intentStart = intentHome; 
    	
    	if (postcardResult == null || postcardResult.length() == 0) {
    		Toast toast = Toast.makeText(app, app.getString(R.string.no_postcard), Toast.LENGTH_LONG);
    		toast.show();
    	} else {
    		Intent intentMoment = MomentFragment.createIntent(app, cardInfo, previousScreen);
    		stackBuilder.addNextIntent(intentMoment);
    		
    		intentStart = intentMoment;
    	}

    	// A running app gets the chosen intent started at once; NEW_TASK is required because the
    	// application object is not an activity context.
    	if (app.mAppInUse) {
    		// if app is open, launch the activity now
    		intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intentStart);
    	} else {
    		// When the app is not in use, the whole stack is launched so the menu sits behind the
    		// moment; FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent with
    		// request code 0.
    		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

    		try {
    			resultPendingIntent.send();
    		} catch (Exception e) {
    			Log.e(TAG, e.toString());
    		}
    	}
    }
}
