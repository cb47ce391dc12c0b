/*
 * Hosts a web page in a JavaScript-enabled WebView and turns calls from the page's scripts into a
 * result for the activity that hosts this fragment. The URL and an analytics screen name travel
 * under private keys, either in the fragment arguments (newInstance) or as Intent extras
 * (getWebViewIntentWithUrl). onCreate reads them back, onCreateView binds the script bridge and
 * loads the URL, and onNewScreenView reports the screen to Mixpanel. Each bridge method packs an
 * action name and its arguments into an Intent under the public ARG_ keys, sets RESULT_OK and
 * finishes the activity.
 */
package com.zalreza.utilities.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;

/**
 * Shows the page at the URL passed in the arguments. Page scripts can call the "zalreza" interface
 * to finish the hosting activity with a result describing the chosen action.
 */
public class WebViewFragment extends GogoFragment {	
    /**
     * Keys the caller reads from the result Intent: ARG_UPSELL_ACTION holds a fixed string such as
     * "write_review" naming which bridge method ran, and the other keys carry that method's
     * arguments.
     */
    public static final String ARG_UPSELL_ACTION = "upsell_action";
    public static final String ARG_PLACE_ID = "place_id";
    public static final String ARG_PLACE_NAME = "place_name";
    public static final String ARG_PLACE_TYPE = "place_type";
    public static final String ARG_USER_ID = "user_id";
    public static final String ARG_REGION_ID = "region_id";	
    public static final String ARG_LEADERBOARD_TYPE = "leaderboard_type";	
    public static final String ARG_PERIOD_TYPE = "period_type";
    
	/**
	 * The same two keys are used for Intent extras and for fragment arguments; onCreate reads them
	 * only from the arguments.
	 */
	private static final String ARG_WEB_URL = "web_url";
	private static final String ARG_MIXPANEL_SCREEN = "mixpanel_screen";
	
	/**
	 * Filled in onCreate and read later, so onCreate must run before onCreateView (mUrl) and
	 * onNewScreenView (mMixpanelScreen).
	 */
	private String mUrl;
	private String mMixpanelScreen;
	
    /**
     * Values go into the arguments Bundle rather than fields, because the framework restores a
     * fragment's arguments when it recreates the fragment.
     */
    public static WebViewFragment newInstance(String url, String mixpanelScreen) {
        Bundle args = new Bundle();
        args.putString(ARG_WEB_URL, url);
        args.putString(ARG_MIXPANEL_SCREEN, mixpanelScreen);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Builds an Intent for SimpleFragmentActivity that shows this fragment with the app name as
     * its title, and adds the URL and screen name as extras.
     */
    public static Intent getWebViewIntentWithUrl(Context context, String url, String mixpanelScreen) {
        Intent ci = new SimpleFragmentActivity.IntentBuilder(context,WebViewFragment.class).setTitle(R.string.app_name).create();
        ci.putExtra(ARG_WEB_URL, url);
        ci.putExtra(ARG_MIXPANEL_SCREEN, mixpanelScreen);
        return ci;
    }
    
    /**
     * Same as the overload above, but the title is the caller's string instead of the app name
     * resource.
     */
    public static Intent getWebViewIntentWithUrl(Context context, String url, String mixpanelScreen, String strTitle) {
        Intent ci = new SimpleFragmentActivity.IntentBuilder(context,WebViewFragment.class).setTitle(strTitle).create();
        ci.putExtra(ARG_WEB_URL, url);
        ci.putExtra(ARG_MIXPANEL_SCREEN, mixpanelScreen);
        return ci;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle b = getArguments();
        // Without arguments, or without a URL, there is nothing to load, so the hosting activity
        // is asked to close.
        if(b == null) {
        	getActivity().finish();
        }
        else {
        	mUrl = b.getString(ARG_WEB_URL);
        	mMixpanelScreen = b.getString(ARG_MIXPANEL_SCREEN);
        	
            if(mUrl == null) {
            	getActivity().finish();
            } else {
            	Log.i("WebView", mUrl);
            }
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The pushweb layout must contain a WebView with id webview, or the cast below fails.
    	View v = inflater.inflate(R.layout.pushweb, container, false);
   
        WebView webView = (WebView) v.findViewById(R.id.webview);
        // Page scripts reach this object as the global "zalreza", for example
        // zalreza.startReview(). Renaming it breaks every page that calls it.
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "zalreza");
        // Scripts must be enabled for the page to call the bridge at all; the SuppressLint
        // annotation only silences lint's warning about this.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to a browser app.
        WebViewClient viewClient = new WebViewClient();
        webView.setWebViewClient(viewClient);
        webView.loadUrl(mUrl);
        
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.changeLocale();
        
        return v;
	}

	@Override
	protected void onNewScreenView() {
		if (!StringUtils.isNullOrBlank(mMixpanelScreen)) {
        	MixPanelHelper.sendScreenView(mMixpanelScreen, null, false, null, null, null);
        }
	}

    private class WebAppInterface {
        /**
         * The activity captured in onCreateView; every bridge method sets its result and finishes
         * it.
         */
        Activity mActivity;

        /** Instantiate the interface and keep the hosting activity */
        WebAppInterface(Activity activity) {
            mActivity = activity;           
        }
        
        /** finish current activity and return the result to front */
        @JavascriptInterface
        public void startReview() {
        	Intent i = new Intent();
        	// A page call such as zalreza.startReview() returns extras
        	// upsell_action="write_review" and nothing else.
        	i.putExtra(ARG_UPSELL_ACTION, "write_review");
            mActivity.setResult(Activity.RESULT_OK, i);
            mActivity.finish();
        }
        
        /** finish current activity and return the result to front */
        @JavascriptInterface
        public void startPostcard() {
        	Intent i = new Intent();
        	i.putExtra(ARG_UPSELL_ACTION, "create_postcard");
            mActivity.setResult(Activity.RESULT_OK, i);
            mActivity.finish();
        }
        
        /** finish current activity and return the result to front */
        @JavascriptInterface
        public void openTopic(String strPlaceId, String strPlaceType) {
        	// Example: openTopic("42", "city") returns upsell_action="topic_page", place_id="42"
        	// and place_type="city".
        	Intent i = new Intent();
        	i.putExtra(ARG_UPSELL_ACTION, "topic_page");
        	i.putExtra(ARG_PLACE_ID, strPlaceId);
        	i.putExtra(ARG_PLACE_TYPE, strPlaceType);
            mActivity.setResult(Activity.RESULT_OK, i);
            mActivity.finish();
        }
        
        /** finish current activity and return the result to front */
        @JavascriptInterface
        public void startTopicReview(String strPlaceId, String strPlaceType, String strPlaceName) {
        	Intent i = new Intent();
        	i.putExtra(ARG_UPSELL_ACTION, "review_poi");
        	i.putExtra(ARG_PLACE_ID, strPlaceId);
        	i.putExtra(ARG_PLACE_TYPE, strPlaceType);
        	i.putExtra(ARG_PLACE_NAME,strPlaceName);
            mActivity.setResult(Activity.RESULT_OK, i);
            mActivity.finish();
        }
        
        /** finish current activity and return the result to front */
        @JavascriptInterface
        public void openUserProfile(String strUserId) {
        	Intent i = new Intent();
        	i.putExtra(ARG_UPSELL_ACTION, "user_profile");
        	i.putExtra(ARG_USER_ID, strUserId);
            mActivity.setResult(Activity.RESULT_OK, i);
            mActivity.finish();
        }    
        
        /** finish current activity and return the result to front */
        @JavascriptInterface
        public void openLeaderBoard(String strRegionId, String strLeaderboardType, String strPeriodType) {
        	Intent i = new Intent();
        	// Three extras are added; the arguments are stored exactly as the page passed them,
        	// including null.
        	i.putExtra(ARG_UPSELL_ACTION, "open_leaderboard");
        	i.putExtra(ARG_REGION_ID, strRegionId);
        	i.putExtra(ARG_LEADERBOARD_TYPE, strLeaderboardType);
        	i.putExtra(ARG_PERIOD_TYPE, strPeriodType);
            mActivity.setResult(Activity.RESULT_OK, i);
            mActivity.finish();
        }  
        
        /** finish current activity and return the result to front */
        @JavascriptInterface
        public void showRegion(String strRegionId) {
        	Intent i = new Intent();
        	i.putExtra(ARG_UPSELL_ACTION, "change_region");
        	i.putExtra(ARG_REGION_ID, strRegionId);
            mActivity.setResult(Activity.RESULT_OK, i);
            mActivity.finish();
        }  
        
        /** finish current activity and return the result to front */
        @JavascriptInterface
        public void closeWebView() {
            // The caller still gets RESULT_OK, but with no data Intent, so there is no
            // upsell_action to read.
            mActivity.setResult(Activity.RESULT_OK, null);
            mActivity.finish();
        }

    }
}
