/*
 * Handles a tapped push notification. It first updates launch counters and returning-user state in
 * app preferences and sends analytics events, then clears stacked notifications of the same push
 * type and picks a screen from the push type and intent extras. When the app is in use, onReceive
 * prepares one activity to start directly; otherwise it builds a back stack of the menu plus the
 * target screen, and launchIntent performs whichever of the two was prepared. For postcard and
 * recommendation pushes the choice waits on a network request, and the nested callbacks call
 * launchIntent themselves when the response arrives, falling back to the menu on failure.
 */
package com.zalreza.gogodroid.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.achievements.TrophyFragment;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.leaderboard.LeaderboardFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.moment.MomentActivityHelper;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.recommendations.RecoFullListActivity;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.trips.Trip2PlacesFragment;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.PlacerHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationsReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {

		GogoDroidApplication app = GogoDroidApplication.getApp();
		String userId = app.getUserId_2();
		String userName = ProfileManager.getDisplayName();
        final JSONObject property = new JSONObject();
		AQuery aq = new AQuery(app);

        // The flag is read before it is set, so bLaunchedOnce reflects earlier launches only:
        // false on the very first receipt, true on every receipt after that.
        boolean bLaunchedOnce = app.getBooleanPreference("launched_once");
        app.setBooleanPreference("launched_once", true);

        // Increase number of times app is opened
		int iNumOpens = app.getIntPreference("num_opens");
		iNumOpens++;
		app.setIntPreference("num_opens", iNumOpens);

        // Check if should skip welcome screens
        if (!bLaunchedOnce) {
            boolean bSkipWelcome = app.getBooleanPreference("skip_welcome_screen");

            if(bSkipWelcome) {
                bLaunchedOnce = true;
            }
        }

        app.setReturningUser(bLaunchedOnce);
        PlacerHelper.updatePlacerStatus(context.getApplicationContext());

        // bIsFirstTime is just the negation of bLaunchedOnce after the welcome-skip check above.
        boolean bIsFirstTime = false;
        if (!bLaunchedOnce) {
            bIsFirstTime = true;
        }

        // This value drives both the switch below and which stacked notifications are cleared.
        int pushType = NotificationUtils.getPushType(intent);

        // Defaults to empty, so a push without a type extra reports its source as "push
        // notification - " with nothing after the dash.
        String type = "";
        if (intent.hasExtra("type")) {
        	type = intent.getStringExtra("type");
        }

        // A JSONException is only printed; the analytics event below is still sent with whatever
        // properties were added before the failure.
        try {
            app.setOpenedAppFrom("push notification");
            property.put("is first time", String.valueOf(bIsFirstTime));

            if (pushType == NotificationUtils.NOTIFICATION_POKE) {
                property.put("Push type", "leaderboard - poke");
            }

		} catch (JSONException e) {
			e.printStackTrace();
		}

		MixPanelHelper.sendMixpanelEvent("Mobile open app", property);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(app);

        // Each branch below either sets intentStart, fills stackBuilder, or clears bLaunchIntent
        // so a network callback launches later; launchIntent starts intentStart when it is
        // non-null and uses the stack only when it is null.
        Intent intentStart = null;
        boolean bLaunchIntent = true;

        // //////////////////////////////////////////////////////////////
        // Send active user mix panel
        // //////////////////////////////////////////////////////////////

        String strSource = "push notification - " + type;

        MixPanelHelper.sendActiveUser(context, strSource);

        NotificationStacker.getInstance().clearNotifications(pushType);

        //////////////////////////////////////////////////////////////
        // Open the right activity
        //////////////////////////////////////////////////////////////


        switch (pushType) {
        case NotificationUtils.NOTIFICATION_USER: // user
			String user = intent.getStringExtra("user");
            Log.d(TAG, "Opening user from notification " + user);

            Intent intentUser = ProfileFragment.newProfileIntent(app, user);

            // In use, the profile opens on top of the current task; otherwise the menu is placed
            // under it so Back leads to the menu instead of leaving the app.
            if (app.mAppInUse) {
                intentStart = intentUser;
            }
            else {
                Intent intentHome = new Intent(app, ZalrezaMenuActivity.class);
                stackBuilder.addNextIntent(intentHome);
                stackBuilder.addNextIntent(intentUser);
            }
		    break;
	    case NotificationUtils.NOTIFICATION_TRIP: // trip
            String strTripId = intent.getStringExtra("trip");
			// A missing or blank trip extra leaves the id at 0, which is passed on to the trip
			// screen as is.
			long lTripId = 0;
			if (!StringUtils.isNullOrBlank(strTripId)) {
				lTripId = Long.parseLong(strTripId);
            }

            Intent intentTrip = Trip2PlacesFragment.newIntent(app, lTripId);

            if (app.mAppInUse) {
                intentStart = intentTrip;
            }
            else {
                Intent intentHome = new Intent(app, ZalrezaMenuActivity.class);
                stackBuilder.addNextIntent(intentHome);

                stackBuilder.addNextIntent(intentTrip);
            }
		    break;
        case NotificationUtils.NOTIFICATION_POSTCARD_LIKE: // postcard
        case NotificationUtils.NOTIFICATION_POSTCARD_FRIEND: // moment postcard
	    case NotificationUtils.NOTIFICATION_POSTCARD_FEATURED: // moment postcard update

        	// All three postcard push types share this path: the postcard is fetched by its id and
        	// PostcardCallback decides what to open.
        	PostcardCallback cb = new PostcardCallback();

            String id = intent.getStringExtra("postcard");
            ZalrezaAPI.getInstance().getIndividualPostcardFeed(aq, id, cb);

            // Don't launch any activity here, callback will do it (PostcardCallback)
            bLaunchIntent = false;

            break;
        case NotificationUtils.NOTIFICATION_NEW_PLACE: // menu
            intentStart = new Intent(app, ZalrezaMenuActivity.class);
		    break;
        case NotificationUtils.NOTIFICATION_WEB: // open web view
            String strWebUrl = intent.getStringExtra("web_url");
            // The web view is only built when the API token is valid; otherwise the app-in-use
            // path opens the menu and the other path gets a stack holding only the menu.
            Intent intentWeb = null;

            if (ZalrezaAPI.getInstance().isTokenOk()) {
                intentWeb = WebViewActivity.getWebViewIntentWithUrl(strWebUrl, app);
            }

            if (app.mAppInUse) {
                // Open intent here
                intentStart = intentWeb != null ? intentWeb : new Intent(app, ZalrezaMenuActivity.class);
            }
            else {
                Intent intentHome = new Intent(app, ZalrezaMenuActivity.class);
                stackBuilder.addNextIntent(intentHome);

                if (intentWeb != null) {
                    stackBuilder.addNextIntent(intentWeb);
                }
            }
            break;
        case NotificationUtils.NOTIFICATION_VOTE: // open topic
        case NotificationUtils.NOTIFICATION_TOPIC: // open place moment
            String strPlaceId = intent.getStringExtra("place_id");
            String placeType = intent.getStringExtra("place_type");
            if (StringUtils.isNullOrBlank(placeType)) {
                // The topic page needs the place's type; without one the menu opens, as for an
                // unknown push.
                intentStart = new Intent(app, ZalrezaMenuActivity.class);
                break;
            }
            // Upper-cases only the first character, e.g. "restaurant" becomes "Restaurant"; the
            // rest of the string is kept unchanged.
            String placeTypeFirstLetterCaps = placeType.substring(0, 1).toUpperCase() + placeType.substring(1);

            Intent intentTopic = TopicActivity.newIntent(app, strPlaceId, placeTypeFirstLetterCaps);

            if (app.mAppInUse) {
                intentStart = intentTopic;
            }
            else {
                Intent intentHome = new Intent(app, ZalrezaMenuActivity.class);
                stackBuilder.addNextIntent(intentHome);

                stackBuilder.addNextIntent(intentTopic);
            }
            break;

        case NotificationUtils.NOTIFICATION_POKE: // leaderboard poke
            String pokeType = intent.getStringExtra("poke_type");
            String regionId = intent.getStringExtra("region_id");
            String regionName = intent.getStringExtra("region_name");

            // Use splash region by default
            if (regionId == null) {
                regionId = app.getSplashRegionId();
                regionName = app.getSplashTravelUnitName();
            }

            Intent pokeIntent;
            // Check whether it's a congratulate or a leaderboard poke
            if (pokeType != null && pokeType.equals("congratulate")) {
                pokeIntent = TrophyFragment.newIntent(app, userId, userName);
            }
            else {
                String leaderboardType = intent.getStringExtra("leaderboard");
                String period = intent.getStringExtra("leaderboard_period");
                String pokeUserId = intent.getStringExtra("user_id");
                String pokeUserName = intent.getStringExtra("user_name");

                pokeIntent = LeaderboardFragment.newPokeIntent(app, leaderboardType, period,
                        pokeUserId, pokeUserName, regionId, regionName);
            }

            if (app.mAppInUse) {
                intentStart = pokeIntent;
            }
            else {
                Intent intentHome = new Intent(app, ZalrezaMenuActivity.class);
                stackBuilder.addNextIntent(intentHome);

                stackBuilder.addNextIntent(pokeIntent);
            }
            break;

        case NotificationUtils.NOTIFICATION_RECO: // reco alert
            // Don't launch any activity here, callback will do it (RecosCallback)
            bLaunchIntent = false;

            String strRecoRegionId = intent.getStringExtra("region_id");
            String strRecoRegionName = intent.getStringExtra("region_name");
            String strRecoTime = GogoDateUtils.getCurrentTimestamp();

            // The region id and name are handed to the callback because it needs them to build the
            // recommendations screen after the response arrives.
            ZalrezaAPI.getInstance().getRecos(aq, strRecoRegionId, 0, 0, strRecoTime,
                    new RecosCallback(strRecoRegionId, strRecoRegionName));

		    break;
        case NotificationUtils.NOTIFICATION_SPLASHBOARD_LIST: // show splash board page
            String strRegionId = intent.getStringExtra("region_id");
            String strListPageType = intent.getStringExtra("list_page_type");

            // The splash board list is shown by the menu activity itself, selected through this
            // action string and the two extras, with no extra back stack.
            intentStart = new Intent(app, ZalrezaMenuActivity.class);
            intentStart.setAction("gogomenu.ACTION_SHOW_SPLASHBOARD_LIST_PAGE");
            intentStart.putExtra("RegionId", strRegionId);
            intentStart.putExtra("ListPageType", strListPageType);
		    break;
        case NotificationUtils.NOTIFICATION_TROPHY: // trophies

            // If no user id is stored, use the intent's user id
            if (userId == null) {
                userId = intent.getStringExtra("user_id");
            }

            // userName is the stored display name even when userId came from the push extra above.
            Intent trophyIntent = TrophyFragment.newIntent(app, userId, userName);

            if (app.mAppInUse) {
                intentStart = trophyIntent;
            }
            else {
                Intent intentHome = new Intent(app, ZalrezaMenuActivity.class);
                stackBuilder.addNextIntent(intentHome);

                stackBuilder.addNextIntent(trophyIntent);
            }
            break;
        case NotificationUtils.NOTIFICATION_MODULE: // show notification module
            String strModuleData = intent.getStringExtra("module_data");

            // The module data string is forwarded unparsed for the menu activity to read.
            intentStart = new Intent(app, ZalrezaMenuActivity.class);
            intentStart.setAction("gogomenu.ACTION_SHOW_NOTIFICATION_MODULE");
            intentStart.putExtra("module_data", strModuleData);
            break;
        case NotificationUtils.NOTIFICATION_WRITE_REVIEW: // write review
            String strPlaceId2 = intent.getStringExtra("place_id");
            String strPlaceType2 = intent.getStringExtra("place_type");
            String strPlaceName2 = intent.getStringExtra("place_name");

            // The review screen is reached through the menu activity's action, with the place id,
            // type and name copied from the push extras.
            intentStart = new Intent(app, ZalrezaMenuActivity.class);
            intentStart.setAction("gogomenu.ACTION_WRITE_REVIEW");
            intentStart.putExtra("place_id", strPlaceId2);
            intentStart.putExtra("place_type", strPlaceType2);
            intentStart.putExtra("place_name", strPlaceName2);
            break;
        default:
            // Unknown push types fall back to the menu.
            intentStart = new Intent(app, ZalrezaMenuActivity.class);
            break;
        }

        // Skipped for postcard and recommendation pushes, whose callbacks call launchIntent once
        // the request finishes.
        if (bLaunchIntent) {
            launchIntent(intentStart, stackBuilder);
        }
	}

    /**
     * Starts intentStart directly when given, otherwise sends the back stack as a pending intent.
     * Every caller in this class either sets intentStart or adds at least the menu to the stack,
     * so one of the two paths always has something to open.
     */
    void launchIntent(Intent intentStart, TaskStackBuilder stackBuilder) {
        GogoDroidApplication app = GogoDroidApplication.getApp();

        if (intentStart != null) {
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentStart.putExtra("previous_screen", "push notification");
            app.startActivity(intentStart);
        }
        else {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // replaces its extras; the pending intent is sent right away rather than attached to a
            // notification.
            PendingIntent pending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                    pending.send();
            } catch (Exception e) {
                    // A failed send, such as a cancelled pending intent, is only logged, so
                    // nothing opens in that case.
                    Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Opens the fetched postcard's moment screen; any response code other than 200 opens the menu
     * instead.
     */
    private class PostcardCallback extends AjaxCallback<JSONObject> {

        public PostcardCallback() {

        }

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            if (status.getCode() == 200) {
                MomentActivityHelper.startMomentActivityFromPostcardNotification(json, null);
            }
            else {
                GogoDroidApplication app = GogoDroidApplication.getApp();
                // A fresh, empty stack is passed because the menu intent is non-null, so
                // launchIntent never reads the stack on this path.
                launchIntent(new Intent(app, ZalrezaMenuActivity.class), TaskStackBuilder.create(app));
            }
        }
    }

    /**
     * Builds the recommendations screen from the fetched results, using the region id and name
     * captured when the request was made.
     */
    private class RecosCallback extends AjaxCallback<JSONObject> {

        private String mRegionId;
        private String mRegionName;

        public RecosCallback(String strRegionId, String strRegionName) {
            mRegionId = strRegionId;
            mRegionName = strRegionName;
        }

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {

            JSONArray recos = null;

            // On any code other than 200, recos stays null and the menu opens below.
            if (status.getCode() == 200) {
                recos = ZalrezaAPI.getResults(json);
            }

            GogoDroidApplication app = GogoDroidApplication.getApp();

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(app);

            Intent intentStart = null;
            // An empty result array is treated like a failed request and also opens the menu.
            if (recos != null && recos.length() != 0) {
                // The results are passed to the list screen as a serialized JSON string.
                String strRecos = recos.toString();

                Intent intentRecos = RecoFullListActivity.newIntent(app, strRecos, 0, mRegionId, mRegionName);

                // Same choice as in onReceive: direct start while the app is in use, otherwise the
                // menu under the list so Back returns to the menu.
                if (app.mAppInUse) {
                    intentStart = intentRecos;
                }
                else {
                    Intent intentHome = new Intent(app, ZalrezaMenuActivity.class);
                    stackBuilder.addNextIntent(intentHome);

                    stackBuilder.addNextIntent(intentRecos);
                }
            }
            else {
                intentStart = new Intent(app, ZalrezaMenuActivity.class);
            }

            launchIntent(intentStart, stackBuilder);
        }
    }
}
