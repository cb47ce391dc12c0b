/*
 * Acts as the app's launcher and router: each start updates launch counters and first-run
 * preferences, reports an app open to Mixpanel, then decides which screen to show before finishing
 * itself. onCreate tries routes in a fixed order: custom deep links matched by URI host
 * (doDeepLink), app-index web paths (doDeepLinkFromAppIndex), then a Branch link, whose routing
 * waits for the Branch session callback in initBranchMetrics, and finally the welcome or menu
 * screen. Most routes start another activity and call finish at once, but the postcard and nearby
 * routes finish only when their network or helper callback returns. The fields filled in by
 * onCreate (bLaunchedOnce, bBranchLink and the mMP* analytics values) are read again by
 * sendMixpanelMessages and by the Branch listener.
 */
package com.zalreza.gogodroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.branch.WelcomeBranchActivity;
import com.zalreza.gogodroid.dialogs.WhatsNewDialogFragment;
import com.zalreza.gogodroid.managers.PlaceManager;
import com.zalreza.gogodroid.managers.ReviewManager;
import com.zalreza.gogodroid.moment.MomentActivityHelper;
import com.zalreza.gogodroid.postcards.PostcardUtils;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.welcome.Welcome2Activity;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.PlacerHelper;
import com.zalreza.utilities.StringUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public class MainActivity extends Activity {
	
	/**
	 * Application singleton that holds the preferences and the Mixpanel instance used throughout
	 * this activity.
	 */
	private GogoDroidApplication mApp = GogoDroidApplication.getApp();
	
	static final String TAG = "MainActivity";
	
	private AQuery mAQ;
	
	/**
	 * True when the "launched_once" preference was already set before this start, or when
	 * skip_welcome_screen is set on a first start; drives the first-time analytics and the Branch
	 * install attribution.
	 */
	boolean bLaunchedOnce = false;
	
	/**
	 * Label of the notification that opened the app, or "direct"; a Branch channel can replace it
	 * before the open event is sent.
	 */
	String mMPOpenedAppFrom = null;
	boolean mMPFirstTime = false;
	/**
	 * Source string for the active-user report, built once in onCreate from the notification
	 * label.
	 */
	String mMPSource = null;
	
	/**
	 * True when the launch intent is a VIEW whose URI host is "open"; onCreate then leaves routing
	 * to the Branch listener.
	 */
	boolean bBranchLink = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	
    	mAQ = new AQuery(this);
    	
    	// Read before the next line overwrites the preference, so it reflects earlier launches and
    	// not this one.
    	bLaunchedOnce = mApp.getBooleanPreference("launched_once");
    	
    	// set launched once for now
		mApp.setBooleanPreference("launched_once", true);
	
		// number of opens
		int iNumOpens = mApp.getIntPreference("num_opens");
		// Each onCreate adds one to the stored count, so a stored 4 becomes 5.
		iNumOpens++;
		mApp.setIntPreference("num_opens", iNumOpens);
		
		// Resets the per-session nudge flag so a nudge may show again in this session.
		NudgeHelper.setNudgeSeenThisSession(false);
    	
    	// Runs only on the first launch of the installation.
    	if( !bLaunchedOnce ) {
    		
    		// Need to send a new mixpanel id
    		mApp.setBooleanPreference("new_mixpanel_id", true);
    		// need to save the postcard
    		PostcardUtils.setSavePostcard(true);
    		
    	}
    	
    	mApp.registerMixpanelSuperPropertiesInitial();
    	
    	// Saved searches do not survive an app launch.
    	mApp.clearSavedSearches();
	
		// On a first launch, a preset skip_welcome_screen preference makes the user count as
		// returning, and the what's-new modal is marked as shown.
		if( !bLaunchedOnce ) {
			
			boolean bSkipWelcome = mApp.getBooleanPreference("skip_welcome_screen");
			
			if( bSkipWelcome ) {
				// This override flows into setReturningUser, mMPFirstTime and the Branch listener
				// checks, so such a user is never reported as first time.
				bLaunchedOnce = true;
			}

			// if it is the first time we ever see it, we shall never see it again
			// (at least in this intallation)
			WhatsNewDialogFragment.setModalShown();
		}
		
		mApp.setReturningUser(bLaunchedOnce);
    	
    	PlacerHelper.updatePlacerStatus(getApplicationContext());
    	
		// Must run before initBranchMetrics, because the Branch listener reads bBranchLink to
		// decide whether to report and route.
		bBranchLink = doBranchLink();
		
		// handle app reference
		initBranchMetrics();
		
		// Taken after the skip override above, so a first launch with skip_welcome_screen set
		// reports "is first time" as false.
		mMPFirstTime = !bLaunchedOnce;
		
		// Example: a notification extra of "reminder" gives the source "local notification -
		// reminder"; with no extra, both values are "direct".
		mMPOpenedAppFrom = getIntent().getStringExtra("mixpanel_notif_label");
		
		if( mMPOpenedAppFrom == null ) {
			mMPOpenedAppFrom = "direct";
		}
		
		if( mMPOpenedAppFrom.equals("direct") ) {
			mMPSource = "direct";
		}
		else {
			mMPSource = "local notification - " + mMPOpenedAppFrom;
		}
		
		// For Branch links the open event is sent from the Branch listener instead, so it can
		// carry the link's campaign.
		if( bBranchLink == false ) {
			// if there is a branch link,
			// we shall send mixpanel after the branch metrics are back 
			sendMixpanelMessages(null);
		}
		
		if( getActionBar() != null)
			getActionBar().hide();
		
		// Deep links win over app-index paths, which win over Branch links; each returns true once
		// it has taken over routing, so nothing below runs.
		if( doDeepLink() == true ) {
			return;
		}
		
		if( doDeepLinkFromAppIndex() == true ) {
			return;
		}
		
		if( bBranchLink ) {
			return;
		}
		
	    // When this activity is not the root of its task, it was started on top of an existing
	    // task, so it only finishes and shows what is already beneath it.
	    if (!isTaskRoot()) {
	        finish();
	    } else {
	        launchInitialActivity();
	    }
	        
	}
    
    /**
     * Stores the opened-from label on the app, sends "Mobile open app" with the first-time flag
     * and an optional Branch campaign, then reports an active user. A Branch channel replaces
     * mMPOpenedAppFrom but not mMPSource, so the active-user report keeps the source worked out in
     * onCreate.
     */
    private void sendMixpanelMessages(String branchCampaign) {
    	
		GogoDroidApplication app = GogoDroidApplication.getApp();
		
		app.setOpenedAppFrom(mMPOpenedAppFrom);
		
		JSONObject jsonMobileAppOpen = new JSONObject();
		
		JsonUtils.putJSONString(jsonMobileAppOpen, "is first time", String.valueOf(mMPFirstTime));
		if( branchCampaign != null ) {
			JsonUtils.putJSONString(jsonMobileAppOpen, "Branch campaign", branchCampaign);
		}
		
		
		MixPanelHelper.sendMixpanelEvent("Mobile open app", jsonMobileAppOpen);
		
		MixPanelHelper.sendActiveUser(this, mMPSource);
    	
    }
    
    private String code = null;
    @Override
    protected void onNewIntent(Intent intent) {
        Uri data = intent.getData();
        if ( data != null && data.toString().startsWith("myapp://oauthresponse") ){
            code = data.getQueryParameter("code");

        }
        // Replacing the intent makes later getIntent calls see the newest intent; routing in
        // onCreate is not run again here.
        setIntent(intent);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returns true without inflating a menu, so no items appear.
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean bRet = true;
	    switch (item.getItemId()) {
	   		// Home is consumed with no action.
	   		case android.R.id.home: {
	   			break;
	   		}
	    	default:
	    		bRet = super.onOptionsItemSelected(item);
	    }

	    return bRet;
	}
	
	/**
	 * Places ZalrezaMenuActivity under the target, so Back from the target returns to the menu. A
	 * send failure is only logged, and callers still finish this activity.
	 */
	private void launchStackIntent(Intent intentTop) {

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(MainActivity.this);	
		Intent intentHome = new Intent(MainActivity.this, ZalrezaMenuActivity.class);
		stackBuilder.addNextIntent(intentHome);
		
		stackBuilder.addNextIntent( intentTop );

		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and overwrites
		// its extras, so the newest target's extras are the ones delivered.
		PendingIntent pending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		try {
			
			// Sent as a PendingIntent so the menu and the target start together as one back stack.
			pending.send();
		}
		catch( Exception e) {
			Log.e( TAG, e.toString() );
		}
		
	}

	/**
	 * Opens Welcome2Activity when the token is not OK and the welcome screen has not been skipped,
	 * or whenever skip_jointribes_screen is unset; otherwise it opens the menu. Example: a user
	 * with a valid token who never skipped join-tribes still gets Welcome2Activity. This activity
	 * finishes in both cases.
	 */
	void launchInitialActivity() {
		
		Intent welcome;
		if( ZalrezaAPI.getInstance().isTokenOk()==false && !mApp.getBooleanPreference("skip_welcome_screen") 
				|| !mApp.getBooleanPreference("skip_jointribes_screen")){
				    
					welcome = new Intent(MainActivity.this, Welcome2Activity.class);
					startActivity( welcome );
			 	   
		}
		else {
				welcome = new Intent(MainActivity.this, ZalrezaMenuActivity.class);
				startActivity( welcome );
			 	   
		}
		
		finish();
		
	}
	
	/**
	 * With bBuildStack the topic opens above the menu; without it the topic starts a new task and
	 * clears the old one, so Back leaves the app.
	 */
	private void launchTopic(String strPlaceId, String strPlaceType, boolean bBuildStack ) {
		
		Intent intentTopic = TopicActivity.newIntent(this, strPlaceId, strPlaceType);
		
		// launch topic
		if( bBuildStack ) {
			
			launchStackIntent(intentTopic);
		}
		else {
			
			intentTopic.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			startActivity(intentTopic);
			
		}
		
		finish();
	}
	
	/**
	 * Same stack choice as launchTopic, applied to a user profile.
	 */
	private void launchUserProfile( String strUserId, boolean bBuildStack) {
		
		Intent intentProfile = ProfileFragment.newProfileIntent(MainActivity.this, strUserId);
		
		if( bBuildStack ) {	
			launchStackIntent(intentProfile);
		}
		else {
			
			// launch user profile
			intentProfile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			startActivity(intentProfile);
			
		}
		
		finish();
		
	}
	
	private boolean doBranchLink() {
		
		boolean bReturn = false;
		
		String action = getIntent().getAction();
		if("android.intent.action.VIEW".equals(action)) {

			Uri u = getIntent().getData();
			if( u != null ) {

				String host = u.getHost();
				
				if( host != null ) {
					
					bReturn = host.equals("open");
				}
			}
		}
		
		return bReturn;
		
	}
    
	/**
	 * Returns true only when a route has been taken. It returns false for a non-VIEW action, a
	 * missing URI or host, a missing required parameter or an unknown host, and onCreate then
	 * tries the next route. Hosts are compared ignoring case; example: host showTopicPage with
	 * PlaceId=12 and PlaceType=Hotel calls launchTopic("12", "Hotel", true).
	 */
	private boolean doDeepLink() {
		
		boolean bReturn = false;
		
		String action = getIntent().getAction();
	
		if("android.intent.action.VIEW".equals(action) == false) 
			return false;
		
		Uri u = getIntent().getData();
		if( u == null )
			return false;
		
		String host = u.getHost();
		
		if( host == null )
			return false;
		
		if( host.equalsIgnoreCase( DeepLinks.SHOW_TOPIC_PAGE )) {
			
			// Query keys are matched by Uri.getQueryParameter with exact case, unlike the host.
			String strPlaceId = u.getQueryParameter(DeepLinks.PLACE_ID);
			String strPlaceType = u.getQueryParameter(DeepLinks.PLACE_TYPE);
			
			if( strPlaceId == null || strPlaceType == null )
				return false;

			launchTopic( strPlaceId, strPlaceType, true );
			
			// succeeded
			bReturn = true;
			
		}
		else  if( host.equalsIgnoreCase( DeepLinks.SHOW_SPALSHBOARD )) {
		
			String strRegionId = u.getQueryParameter(DeepLinks.REGION_ID);

			if( strRegionId == null ) {
				return false;
			}
			
			Intent intent = getMenuIntentFromAction("gogomenu.ACTION_SHOW_SPLASHBOARD");
			
			intent.putExtra(DeepLinks.REGION_ID, strRegionId);
			
			startActivity(intent);
			
			finish();

			bReturn = true;
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_SPALSHBOARD_LIST_PAGE)) {
			
			String strRegionId = u.getQueryParameter(DeepLinks.REGION_ID);
			String strListType = u.getQueryParameter(DeepLinks.LIST_PAGE_TYPE);
			
			if( strRegionId == null || strListType == null ) {
				return false;
			}
			
			Intent intent = getMenuIntentFromAction("gogomenu.ACTION_SHOW_SPLASHBOARD_LIST_PAGE");
			
			intent.putExtra(DeepLinks.REGION_ID, strRegionId);
			intent.putExtra(DeepLinks.LIST_PAGE_TYPE, strListType);
			
			startActivity(intent);
			
			finish();
			
			bReturn = true;
			
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_WEEKLY_RECOMMENDATION)) {
			
			String strRegionId = u.getQueryParameter(DeepLinks.REGION_ID);
			// The recommendation id is optional and is put as a null extra when absent.
			String strRecoId = u.getQueryParameter(DeepLinks.WEEKLY_RECOMMENDATION_ID);
			
			if( strRegionId == null ) {
				return false;
			}
			
			Intent intent = getMenuIntentFromAction("gogomenu.ACTION_SHOW_WEEKLY_RECOMMENDATION");
			
			intent.putExtra(DeepLinks.REGION_ID, strRegionId);
			intent.putExtra(DeepLinks.WEEKLY_RECOMMENDATION_ID, strRecoId);
			
			startActivity(intent);
			
			finish();
			
			bReturn = true;
			
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_WEEKLY_RECOMMENDATION_CAROUSAL)) {
			
			String strRegionId = u.getQueryParameter(DeepLinks.REGION_ID);
			
			if( strRegionId == null ) {
				return false;
			}

			Intent intent = getMenuIntentFromAction("gogomenu.ACTION_SHOW_WEEKLY_RECOMMENDATION_CAROUSEL");
			
			intent.putExtra(DeepLinks.REGION_ID, strRegionId);
			
			startActivity(intent);
			
			finish();
			
			bReturn = true;
			
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_USER_PROFILE)) {
			
			String strUserId = u.getQueryParameter(DeepLinks.USER_ID);
			
			if( strUserId == null )
				return false;
			
			launchUserProfile( strUserId, true );
			
			bReturn = true;
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_POSTCARD)) {
			
			String strPostcardId = u.getQueryParameter(DeepLinks.POSTCARD_ID);
			
			if( strPostcardId == null )
				return false;
			
			// get postcard
			ZalrezaAPI api = ZalrezaAPI.getInstance();
			
			// Asynchronous: this activity stays open until PostcardCallback finishes it, and
			// returning true stops onCreate from launching the initial screen meanwhile.
			api.getIndividualPostcardFeed(mAQ, strPostcardId, new PostcardCallback());
			
			bReturn = true;
		}
		else if( host.equalsIgnoreCase(DeepLinks.START_REVIEW)) {
			
			// Hosts without parameters go straight to the menu with a fixed action.
			openMenuActivityWithAction("gogomenu.START_REVIEW");
			bReturn = true;
		}
		else if( host.equalsIgnoreCase(DeepLinks.START_POSTCARD )) {
			
			openMenuActivityWithAction("gogomenu.START_POSTCARD");
			bReturn = true;
			
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_REVIEW)) {
			
			
			String reviewId = u.getQueryParameter(DeepLinks.REVIEW_ID);
			String placeId = u.getQueryParameter(DeepLinks.PLACE_ID);
			String placeType = u.getQueryParameter(DeepLinks.PLACE_TYPE);
			
			if( reviewId == null || placeId == null || placeType == null )
				return false;

			Intent intent = getMenuIntentFromAction("gogomenu.START_SHOW_REVIEW");
			
			ReviewManager.addReviewParamsToIntent(reviewId, placeId, placeType, intent);
			
			startActivity(intent);
			
			finish();
			
			// Returns directly, which has the same effect as setting bReturn.
			return true;
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_NEARBY_POI)) {
			
			String listType = u.getQueryParameter(DeepLinks.LIST_TYPE);
			String placeId = u.getQueryParameter(DeepLinks.PLACE_ID);
			String placeType = u.getQueryParameter(DeepLinks.PLACE_TYPE);
			
			if( listType == null || placeId == null || placeType == null )
				return false;
			
			Intent intent = getMenuIntentFromAction("gogomenu.ACTION_OPEN_NEARBY_POI");
			
			PlaceManager.addPlaceParamsToIntent(listType, placeId, placeType, intent);
			
			startActivity(intent);
			
			finish();
			
			return true;
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_EXPERTISES)) {

			openMenuActivityWithAction("gogomenu.ACTION_SHOW_EXPERTISES");
			return true;
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_BADGES)) {
			
			openMenuActivityWithAction("gogomenu.ACTION_SHOW_BADGES");
			return true;
			
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_TROPHIES)) {
			
		
			openMenuActivityWithAction("gogomenu.ACTION_SHOW_TROPHIES");
			return true;
			
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_LEADERBOARDS)) {
			
			String strRegionId = u.getQueryParameter(DeepLinks.REGION_ID);
			String strLeaderboardType = u.getQueryParameter(DeepLinks.LEADERBOARD_TYPE);
			String strPeriodType = u.getQueryParameter(DeepLinks.PERIOD_TYPE);
		
			if( strRegionId == null || strLeaderboardType == null || strPeriodType == null )
				return false;
			
			Intent intent = getMenuIntentFromAction( "gogomenu.ACTION_SHOW_LEADERBOARDS" );
			
			intent.putExtra(DeepLinks.REGION_ID, strRegionId);
			intent.putExtra(DeepLinks.LEADERBOARD_TYPE, strLeaderboardType );
			intent.putExtra(DeepLinks.PERIOD_TYPE, strPeriodType );
			
			startActivity(intent);
			
			finish();
			
			return true;
			
		}
		else if( host.equalsIgnoreCase(DeepLinks.SHOW_EOM_CELEBRATION )) {
			
			// The travel unit id is optional and is only added as an extra when the link carries
			// it.
			String strTravelUnitId = u.getQueryParameter(DeepLinks.TRAVEL_UNIT_ID);
			
			Intent intent = getMenuIntentFromAction("gogomenu.ACTION_SHOW_EOM_CELEBRATION");
			
			if( strTravelUnitId != null ) {
				intent.putExtra(DeepLinks.TRAVEL_UNIT_ID, strTravelUnitId);
			}
			
			startActivity(intent);
			
			finish();
			
			return true;
		}
			
		
		// Still false here when the host matched none of the branches.
		return bReturn;
		
	}
	
    /**
     * Starts the menu with the given action and finishes this activity.
     */
    private void openMenuActivityWithAction(String strAction) {
    	
		Intent ggbMenuIntent = getMenuIntentFromAction(strAction);
		
		startActivity( ggbMenuIntent );
		
		finish();
		
    }
    
	@NonNull
	Intent getMenuIntentFromAction(String strAction) {
		return ZalrezaMenuActivity.newActionIntent(this, strAction);
	}
	
	// app index links have paths like /topics_<type>_<id>, /hotels_<regionId> or /nearby_<listType>_<placeType>_<placeId>
	private boolean doDeepLinkFromAppIndex() {
		
		String action = getIntent().getAction();
		
		if("android.intent.action.VIEW".equals(action) == false)
			return false;
		
		Uri u = getIntent().getData();
		if( u == null )
			return false;
		
		String path = u.getPath();
		
		if( path == null )
			return false;
		
		// Example: "/topics_hotel_42" splits into "/topics", "hotel" and "42". Every underscore
		// splits, so only the listed positions are read.
		String[] pathParts = path.split("_");
		int iNumPathParts = pathParts.length;
		
		// split drops trailing empty strings, so a path made only of underscores yields an empty
		// array; this guard protects pathParts[0].
		if( iNumPathParts == 0 )
			return false;
		
		if( pathParts[0].equalsIgnoreCase("/topics") ) {
			
			if( iNumPathParts >= 3 ) {
				
				String strType = getPlaceType(pathParts[1]);
				String strId = pathParts[2];
				
				// getPlaceType maps any unknown type to "Region", so "/topics_city_7" opens the
				// splashboard for region 7.
				if( strType.equalsIgnoreCase("Region") ) {
					
					Intent intent = getMenuIntentFromAction("gogomenu.ACTION_SHOW_SPLASHBOARD");
					
					intent.putExtra(DeepLinks.REGION_ID, strId);
					
					startActivity(intent);
					
					finish();
					
					return true;
				}
				
				// Built without the menu stack: the topic replaces the task, since the link came
				// from outside the app.
				launchTopic( strId, strType, false );
				
				return true;
			}
		}
		else if( pathParts[0].equalsIgnoreCase("/hotels")
				|| pathParts[0].equalsIgnoreCase("/restaurants")
				|| pathParts[0].equalsIgnoreCase("/attractions") ) {
			
			if( iNumPathParts >= 2 ) {
				
				// strip the leading slash
				String strTempType = pathParts[0].substring(1);
				String strListType = getPlaceType(strTempType);
				String strRegionId = pathParts[1];
				
				Intent intent = getMenuIntentFromAction("gogomenu.ACTION_SHOW_SPLASHBOARD_LIST_PAGE");
				
				intent.putExtra(DeepLinks.REGION_ID, strRegionId);
				intent.putExtra(DeepLinks.LIST_PAGE_TYPE, strListType);
				
				startActivity(intent);
				
				finish();
				
				return true;
			}
		}
		else if( pathParts[0].equalsIgnoreCase("/nearby") && iNumPathParts >= 4 ) {
			
			String strListType = getPlaceType(pathParts[1]);
			String strPlaceType = getPlaceType(pathParts[2]);
			String strPlaceId = pathParts[3];
			
			// The list type string is turned into the numeric category that showNearByPOI expects.
			int dType = GogoGlobals.getCategoryIdForString(strListType);
			
			// Asynchronous: returning true keeps onCreate from routing, and the callback later
			// finishes this activity. When no map was launched it falls back to the initial screen
			// first, which itself also calls finish.
			PlaceManager.showNearByPOI(strPlaceType, strPlaceId, dType, this, new PlaceManager.ShowNearByPOICallback() {
				
				@Override
				public void onSuccess(boolean bLaunchedMap) {
					
					if( !bLaunchedMap ) {
						launchInitialActivity();
					}
					
					finish();
				}
				
				@Override
				public void onFail() {
					finish();
				}
			});
			
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Accepts the singular or plural form in any case; null or any unrecognised value becomes
	 * "Region". Example: "attractions" gives "Attraction", while "Trip" has no plural form.
	 */
	private String getPlaceType(String strRawPlaceType) {
		
		if( strRawPlaceType == null )
			return "Region";
		
		if( strRawPlaceType.equalsIgnoreCase("Restaurant") || strRawPlaceType.equalsIgnoreCase("restaurants") )
			return "Restaurant";
		
		if( strRawPlaceType.equalsIgnoreCase("Hotel") || strRawPlaceType.equalsIgnoreCase("hotels") )
			return "Hotel";
		
		if( strRawPlaceType.equalsIgnoreCase("Attraction") || strRawPlaceType.equalsIgnoreCase("attractions") )
			return "Attraction";
		
		if( strRawPlaceType.equalsIgnoreCase("Trip") )
			return "Trip";
		
		return "Region";
		
	}
	
    /**
     * Handles the postcard fetch from doDeepLink: a 200 status opens the moment screen from the
     * returned JSON, any other status falls back to the initial screen, and both paths finish this
     * activity.
     */
    class PostcardCallback extends AjaxCallback<JSONObject> {
    	
    	@Override
    	public void callback(String url, JSONObject json, AjaxStatus status) {
    		
    		if( status.getCode() == 200 ) {

    			MomentActivityHelper.startMomentActivityFromPostcardNotification(json, null);
    			
    		} else {
    			launchInitialActivity();
    		}
    		
    		finish();
    	}
    }
    
    /**
     * Host names and query parameter keys for the links handled in doDeepLink; the same keys are
     * reused as intent extras for ZalrezaMenuActivity.
     */
    public static class DeepLinks {
    	public static final String SCHEME = "zalreza";
    	
        public static final String PLACE_TYPE = "PlaceType";
        public static final String PLACE_ID = "PlaceId";
        
        public static final String POSTCARD_ID = "PostcardId";
        public static final String REVIEW_ID = "ReviewId";
        public static final String WEEKLY_RECO_ID = "WeeklyRecoId";
     
        // show a splashboard
        public static final String SHOW_SPALSHBOARD = "showSplashboard";
        public static final String REGION_ID = "RegionId";
 
        // show a topic page
        public static final String SHOW_TOPIC_PAGE = "showTopicPage";
    
        // show a splashboard list page
        public static final String SHOW_SPALSHBOARD_LIST_PAGE = "showSplashboardListPage";
        public static final String LIST_PAGE_TYPE = "ListPageType";
        
        // show a weekly recommendation page
        public static final String SHOW_WEEKLY_RECOMMENDATION = "showWeeklyRecommendation";
        /**
         * The constant name and its value differ in spelling; only the value is compared with the
         * host.
         */
        public static final String SHOW_WEEKLY_RECOMMENDATION_CAROUSAL = "showWeeklyRecommendationCarousel";
        public static final String WEEKLY_RECOMMENDATION_ID = "WeeklyRecommendationId";
        /**
         * This key and the next are filled only by the Branch listener's weekly recommendation
         * route.
         */
        public static final String WEEKLY_RECOMMENDATION_TIME = "WeeklyRecommendationTime";
        public static final String WEEKLY_RECOMMENDATION_TYPE = "WeeklyRecommendationType";
        
        // profile
        public static final String SHOW_USER_PROFILE = "showUserProfile";
        public static final String USER_ID = "UserId";
        
        // postcards
        public static final String SHOW_POSTCARD = "showPostcard";
        
        // review
        public static final String START_REVIEW = "startReview";
        public static final String START_POSTCARD = "startPostcard";
        public static final String SHOW_REVIEW = "showReview";
        
        // review suggestions
        public static final String SHOW_REVIEW_SUGGESTIONS = "showReviewSuggestions";
        
        // nearby places
        public static final String SHOW_NEARBY_POI = "showNearbyPOI";
        public static final String LIST_TYPE = "ListType";
        
        // expertises
        public static final String SHOW_EXPERTISES = "showExpertises";
        
        // badges
        public static final String SHOW_BADGES = "showBadges";
        
        // trophies
        public static final String SHOW_TROPHIES = "showTrophy";
        
        // leaderboards
        public static final String SHOW_LEADERBOARDS = "showLeaderboards";
        public static final String LEADERBOARD_TYPE = "LeaderboardType";
        public static final String PERIOD_TYPE = "PeriodType";
        
        // end of month celebration
        public static final String SHOW_EOM_CELEBRATION = "showEndOfMonthCelebration";
        
        // end of month
        public static final String TRAVEL_UNIT_ID = "travelUnitId";
    
    };
    
    /**
     * Starts a Branch session with the launch URI; the listener decides routing for Branch links.
     * When Branch.getInstance returns null, a Branch link is reported without a campaign and sent
     * straight to the initial screen.
     */
    private void initBranchMetrics() {
    	
    	Branch branch = Branch.getInstance();
        if( branch != null ) {
        	
        	branch.initSession(new Branch.BranchReferralInitListener() {
        	    
        		// Belongs to this listener instance and is set only when the install attribution
        		// block runs; a later callback on the same listener then sends a "duplicate
        		// callback" error event and does no routing.
        		boolean runOnce = false;
        		
        	    @Override
        	    public void onInitFinished(JSONObject referringParams, BranchError error) {
        	        
        	    	Log.d(TAG, "initBranchMetrics");
        	    	Log.d("BranchConfigTest", "deep link data: " + referringParams.toString());
        	        // On error, a Branch link still falls back to the initial screen so this
        	        // activity does not stay open; other launches were already routed in onCreate.
        	        if (error != null) {
        	            Log.e(TAG, "Branch onInitFinished error: " + error.getMessage());
        	        	
        	          	if( bBranchLink ) {
        	        		launchInitialActivity();
        	        	}
        	          	
        	        } else {
        	            // params are the deep linked params associated with the link that the user clicked before showing up

        	        	GogoDroidApplication app = GogoDroidApplication.getApp();

        	        	if( runOnce ) {

        	        		JSONObject jsonProperties = new JSONObject();
        	        		
        	        		JsonUtils.putJSONString(jsonProperties, "Error type", "duplicate callback");
        	        		JsonUtils.putJSONString(jsonProperties, "Error value", referringParams.toString());
        	        		JsonUtils.putJSONString(jsonProperties, "Device id", ZalrezaAPI.getDeviceId() ); 
        	        		MixPanelHelper.sendMixpanelEvent("Mobile install error", jsonProperties);
        	        		
        	        	}
        	        	else {
        	        		
        	        		
	        	        	// report the app open with the branch channel and campaign
	        	        	if( bBranchLink ) {

	        	        		// "~channel" and "~campaign" are Branch link fields; the channel
	        	        		// replaces the opened-from label before the open event is sent.
	        	        		String strChannel = JsonUtils.getJSONString(referringParams, "~channel");
	        	        		String strCampaign = JsonUtils.getJSONString(referringParams, "~campaign" );
	        	        		if( strChannel != null ) {
		        	        		mMPOpenedAppFrom = strChannel; 
	        	        		}
	        	        		sendMixpanelMessages(strCampaign);
	        	        	}
	        	        	
	        	            String strTripId = JsonUtils.getJSONString(referringParams, "inviting_tripplan_id");
	        	            String strTripName = JsonUtils.getJSONString(referringParams, "inviting_tripplan_name");
	        	            String strTripToken = JsonUtils.getJSONString(referringParams, "inviting_tripplan_token");
	        	            
	        	            // Stores the trip invite values from the link, whichever of them are
	        	            // present.
	        	            app.addBMListInvite(strTripId, strTripName, strTripToken);
	        	            
	        	            String strRecoId = JsonUtils.getJSONString(referringParams, "weekly_recommendation_id");
	        	            // Checked on every successful callback, not only for Branch links; a
	        	            // recommendation id takes precedence over review suggestions and
	        	            // install attribution.
	        	            if( strRecoId != null ) {
	        	            	
	        	            	String strRecoRegionId = JsonUtils.getJSONString(referringParams, "weekly_recommendation_region_id");
	        	                String strRecoShareTime = JsonUtils.getJSONString(referringParams, "weekly_recommendation_shared_time");
	        	                String strRecoType = JsonUtils.getJSONString(referringParams, "weekly_recommendation_type");
	        	            	
	        	                Intent ggbMenuIntent = getMenuIntentFromAction("gogomenu.ACTION_SHOW_WEEKLY_RECOMMENDATION");
	        	                
	        	                ggbMenuIntent.putExtra(DeepLinks.WEEKLY_RECOMMENDATION_ID, strRecoId);
	        	                ggbMenuIntent.putExtra(DeepLinks.REGION_ID, strRecoRegionId);
	        	                ggbMenuIntent.putExtra(DeepLinks.WEEKLY_RECOMMENDATION_TIME, strRecoShareTime);
	        	                ggbMenuIntent.putExtra(DeepLinks.WEEKLY_RECOMMENDATION_TYPE, strRecoType);

	        	                startActivity(ggbMenuIntent);
	        	                
	        	                finish();
	        	            }
	        	            else {
	        	            	
	        	            	String strDeepLinkPath = JsonUtils.getJSONString(referringParams, "$android_deeplink_path" );
	        	            	
	        	            	// A Branch deep link path equal to "showReviewSuggestions" opens
	        	            	// the review suggestions in the menu.
	        	            	if( strDeepLinkPath != null && strDeepLinkPath.equals(DeepLinks.SHOW_REVIEW_SUGGESTIONS)) {

	    	        				Intent ggbMenuIntent = getMenuIntentFromAction("gogomenu.ACTION_SHOW_REVIEW_SUGGESTIONS");
	    	        				
	    	        		        startActivity(ggbMenuIntent);
	    	        		        
	    	        		        finish();
	        	            	}
	        	            	else {
		
			        	            // True when the user is logged out and the link carries a trip
			        	            // token, so a trip invite is attributed even after the first
			        	            // launch.
			        	            boolean bAddToTripLoggedOut = !ZalrezaAPI.getInstance().isTokenOk() && strTripToken != null ? true : false;
			        	            
			        	            // Attribution runs on a first launch or for a logged-out trip
			        	            // invite; runOnce is set at once so a repeat callback is
			        	            // treated as a duplicate.
			        	            if( !bLaunchedOnce || bAddToTripLoggedOut ) {
			        	            	
			        	            	runOnce = true;
			        	            	
			        	                boolean bClickedBranchLink = JsonUtils.getJSONBool(referringParams, "+clicked_branch_link", false);
	
			        	                //need to pass this along
			        	            	String strUserId = JsonUtils.getJSONString(referringParams, "inviting_user_id");
			        	                String strUserName = JsonUtils.getJSONString(referringParams, "inviting_user_name");
			        	                String strFirstName = JsonUtils.getJSONString(referringParams, "inviting_user_first_name");
			        	                String strLargePicture = JsonUtils.getJSONString(referringParams, "inviting_user_picture");
			        	                String strInviteChannel = JsonUtils.getJSONString(referringParams, "inviting_channel", "direct");
			        	                String strInstallSource = JsonUtils.getJSONString(referringParams, "inviting_source", "direct");
			        	                // Saves the inviter's details and install source as
			        	                // preferences, whichever of them are present, for use
			        	                // after this activity finishes.
			        	                app.setStringPreference("inviting_user_id", strUserId);
			        	                app.setStringPreference("inviting_user_name", strUserName);
			        	                app.setStringPreference("inviting_user_first_name", strFirstName);
			        	                app.setStringPreference("inviting_user_picture", strLargePicture);
			        	                app.setStringPreference("install_source", strInstallSource);
			        	                
			        	                String strSource = "branch invite";
			        	                // Example: empty params or no "+clicked_branch_link" gives
			        	                // Source "direct"; a clicked link with no inviting_source
			        	                // gives install source "web sms widget" and invite channel
			        	                // "web widget".
			        	                if( referringParams.length() == 0 || !bClickedBranchLink ) {
			        	                	strSource = "direct";
			        	                }
			        	                else {
			        	                	
			        	                	if( strInstallSource.equals("direct")) {
			        	                		strInstallSource = "web sms widget";
			        	                		strInviteChannel = "web widget";
			        	                	}
			        	                	
			        	                }
			        	                
			        	                JSONObject jsonInstall = new JSONObject();
			        	                
			        	                JsonUtils.putJSONString(jsonInstall, "Source", strSource );
			        	                JsonUtils.putJSONString(jsonInstall, "Install source", strInstallSource );
			        	                JsonUtils.putJSONString(jsonInstall, "Invite channel", strInviteChannel );
			        	                
			        	                // The install event is sent only for a clicked link on a
			        	                // first launch, not for later logged-out trip invites.
			        	                if( bClickedBranchLink && !bLaunchedOnce ) {	
			        	                	MixPanelHelper.sendMobileInstall(jsonInstall);
			        	                }
			        	                
			        	                JSONObject jsonSuperProperties = new JSONObject();
			        	                JsonUtils.putJSONString(jsonSuperProperties, "Install source", strInstallSource );
			        	                // Registered as a super property so later Mixpanel events
			        	                // carry the install source.
			        	                app.mMixpanel.registerSuperProperties(jsonSuperProperties);
			        	                
			        	                // an inviting user name means the user came in through a branch invite
			        	                if( !StringUtils.isNullOrBlank(strUserName) ) {
			        	                	
			        	                	Log.d(TAG, "launch branch: username not blank");
			        	                	
			        	                	Branch branch = Branch.getInstance();
			        	                	branch.userCompletedAction("mobile_signup_start");
			        	                	
			        	                	Intent branchIntent = new Intent( MainActivity.this, WelcomeBranchActivity.class);
			        	                	branchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			        	                	startActivity(branchIntent);
			        	                	finish();
			        	                	return;
			        	                	
			        	                }
			        	            }
			        	            
			        	            // Any other Branch link ends on the normal initial screen.
			        	            if( bBranchLink ) {
			        	            	launchInitialActivity();
			        	            }
	        	            	}
	        	            }
        		            
        	        	}
        	        	
        	        }
        	    }
        	    
        	}, getIntent().getData(), this );
        }
        else if( bBranchLink ) {

    		sendMixpanelMessages(null);
        	launchInitialActivity();
        }
        
    }
	
}
