/*
 * Shows one promotional card in the "For You" list and turns a tap on it into an app action. The
 * constructor reads the request endpoint and params from the module JSON. addToLayout inserts a
 * hidden view at mPosition and then either fetches the card through ZalrezaAPI.getModuleData or
 * re-shows data it already has. moduleDataCallback parses the first result and reveals the card
 * with an expand animation. A tap dismisses the card on the server, hides it after a second and
 * passes the stored action to the UpsellListener. mGotData and mDismissed outlive each addToLayout
 * call, so re-adding the card neither refetches it nor shows it again after a dismissal, and
 * addToLayout must run first because it sets mContext, mAq and vUpsell.
 */
package com.zalreza.gogodroid.foryou;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.animation.ExpandAnim;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForYouUpsell {

	private static final String TAG = "ForYouUpsell";

	// General module request/data field constants
	public static final String MODULE_REQUEST = "request";
	public static final String MODULE_REQUEST_ENDPOINT = "endpoint";
	public static final String MODULE_REQUEST_PARAMS = "params";
	public static final String MODULE_DATA = "data";
	

	// Upsell-specific params field constants
	private static final String UPSELLPARAM_MEDIA = "media";
	/**
	 * Keys that parseData reads from the first result object and from its nested params object.
	 */
	private static final String UPSELLPARAM_ORIGINAL = "original";
	private static final String UPSELLPARAM_SUBMODULE_ID = "mobile_upsell_submodule_id";
	private static final String UPSELLPARAM_ACTION = "action";
	private static final String UPSELLPARAM_PARAMS = "params";
	private static final String UPSELLPARAM_LEADERBOARD_TYPE = "leaderboard_type";
	private static final String UPSELLPARAM_LEADERBOARD_PERIOD = "period";
	private static final String UPSELLPARAM_WEB_URL = "url";
	private static final String UPSELLPARAM_WEB_TITLE = "web_title";
	
	public static final String UPSELL_AUDIENCE_ALL_USERS = "all_users";
	
	// Upsell actions
	public static final String UPSELL_ACTION_WEBVIEW = "webview_url";
	/**
	 * Matched against the result's action value in upsellClickListener; an action not listed here
	 * still dismisses the card but calls no listener method.
	 */
	public static final String UPSELL_ACTION_POSTCARD = "create_postcard";
	public static final String UPSELL_ACTION_REVIEW = "write_review";
	public static final String UPSELL_ACTION_TOPIC_REVIEW = "review_poi";
	public static final String UPSELL_ACTION_OPEN_TOPIC = "topic_page";
	public static final String UPSELL_ACTION_USER_PROFILE = "user_profile";
	public static final String UPSELL_ACTION_LEADERBOARD = "open_leaderboard";
	public static final String UPSELL_ACTION_FORYOU_REGION = "change_region";
	

	
	// Listener for upsell actions to be handled
	interface UpsellListener {
		void showWebView(String strURL, String strTitle);
		void startPostcard();
		void startReview();
		void startTopicReview(String strTopicID, String strTopicType, String strTopicName);
		void openTopic(String strTopicID, String strTopicType);
		void openUserProfile(String strUserID);
		void openLeaderBoard(String strRegion, String strType, String strPeriod);
		void showRegion(String strRegionId);
		/**
		 * Called when a fetch yields nothing to show, and again one second after a dismissal, so
		 * the listener must accept both cases.
		 */
		void upsellHidden();
	}
	/**
	 * May stay null; the click listener and the data callback check it before use.
	 */
	UpsellListener mUpsellListener = null;
	
	// Location of this item in the final list
	int mPosition = 0;

	// Indicates if the upsell has loaded from the network
	boolean mGotData = false;
	// Indicates if this upsell has been dismissed by the user
	boolean mDismissed = false;

	// Info about the upsell that are requried to properly show and respond to it
	String mImageUrl;
	/**
	 * Set only by parseData and read later by the click listener to choose which listener method
	 * to call and with which arguments.
	 */
	String mUpsellAction;
	String mSubmoduleId;
	String mUserId;
	String mPlaceId;
	String mPlaceType;
	String mPlaceName;
	String mLeaderboardType;
	String mPeriodType;
	String mRegionId;
	String mUrl;
	String mTitle;

	/**
	 * Assigned in addToLayout and used by showUpsell for Glide, so showUpsell cannot run before
	 * addToLayout.
	 */
	Context mContext;
	AQuery mAq = null;

	// Request data
	Map<String, String> mRequestParams = null;
	/**
	 * Built once in the constructor, so each later addToLayout fetch reuses the same endpoint and
	 * params.
	 */
	String mRequestEndpoint = null;
	
	// View
	View vUpsell = null;
	ImageView ivUpsellImage;
	
	
	public ForYouUpsell(UpsellListener listener, JSONObject upsellInfo, int position) {

		mUpsellListener = listener;
		mPosition = position;

        JSONObject jsonData = JsonUtils.getJSONObject(upsellInfo, MODULE_DATA);
        JSONObject jsonRequest = JsonUtils.getJSONObject(jsonData, MODULE_REQUEST);
        // The endpoint and params come from the module's data.request object, so they are set
        // whether or not the upsell is ever fetched.
        mRequestEndpoint = buildRequestEndpoint(jsonRequest);
        mRequestParams = buildRequestParams(jsonRequest);
	}
	
	private String buildRequestEndpoint(JSONObject jsonRequest) {
		String strRawEndpoint = JsonUtils.getJSONString(jsonRequest, MODULE_REQUEST_ENDPOINT);
		// The raw endpoint is wrapped in the v5 path with a trailing "?", so "upsells" becomes
		// "/api/v5/upsells.json?" and the params are appended after it.
		return "/api/v5/" + strRawEndpoint + ".json?";
	}
	
	
	private Map<String, String> buildRequestParams(JSONObject jsonRequest) {
		JSONObject jsonParams = JsonUtils.getJSONObject(jsonRequest, MODULE_REQUEST_PARAMS);
		JSONArray jaNames = jsonParams != null ? jsonParams.names() : null;
		// names() returns null for an object without entries
		int iNumParams = jaNames != null ? jaNames.length() : 0;
		// Starts from the shared version/region map and then overlays each request param, so a
		// param with the same name replaces the base value; with no params the base map is
		// returned unchanged.
		Map<String, String> params = ZalrezaAPI.getVersionRegionStringMap();
		for (int i=0; i<iNumParams; i++) {
			String strName = JsonUtils.getJSONString(jaNames, i);
			String strValue = JsonUtils.getJSONString(jsonParams, strName);
			params.put(strName, strValue);
		}
		return params;
	}


	public void addToLayout(Context context, LinearLayout llModuleHolder) {

		this.mContext = context;
		this.mAq = new AQuery(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching so that the addView call below controls the index.
		vUpsell = inflater.inflate(R.layout.foryou_upsell, llModuleHolder, false);
		vUpsell.setOnClickListener(upsellClickListener);

		vUpsell.setVisibility(View.GONE);
		// Kept GONE until the image has loaded; the index must not exceed the holder's child
		// count, or addView throws.
		llModuleHolder.addView(vUpsell, mPosition);

		if (mGotData) {
			// The upsell has already been download, so we just need to add it to our outer layout and show it again
			if (!mDismissed) {
				showUpsell(false);
			}
		}
		else {
			// Fetch the upsell data
			ZalrezaAPI api = ZalrezaAPI.getInstance();
			// The answer arrives in moduleDataCallback, which decides whether the card is shown or
			// reported as hidden.
			api.getModuleData(mAq, mRequestEndpoint, mRequestParams, moduleDataCallback);
		}
	}

	
	void showUpsell(boolean bAnimate) {

		// The view becomes visible only in onResourceReady, so a failed image load leaves the card
		// GONE.
		ivUpsellImage = (ImageView) vUpsell.findViewById(R.id.foryou_upsell_image);
		
		// Show the image
		Glide.with(mContext).load(mImageUrl).asBitmap().dontAnimate().into(new SimpleTarget<Bitmap>() {

		    @Override
			public void onLoadFailed(Exception e, Drawable errorDrawable) {
				super.onLoadFailed(e, errorDrawable);
			}

			@Override
		    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
		    	
		        // Show a copy of the bitmap and release the loaded one
		        vUpsell.setVisibility(View.VISIBLE);
		        // Copies as mutable, using ARGB_8888 when the bitmap reports no config, so the
		        // view keeps its own bitmap after Glide.clear hands the loaded one back to Glide.
		        final Bitmap bmCopy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
		        Glide.clear(this);
				ivUpsellImage.setImageBitmap(bmCopy);

				// Show with animation if desired
				if (bAnimate) {
					
					// The pre-draw hook runs after the view turned VISIBLE, so getHeight gives the
					// full height, for example 240; the height is then set to 0 and ExpandAnim
					// grows it back to 240 over 300 ms.
					ViewTreeObserver vtaUpsell = vUpsell.getViewTreeObserver();
					vtaUpsell.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							
							vUpsell.getViewTreeObserver().removeOnPreDrawListener(this);
							int iTargetHeight = vUpsell.getHeight();
							vUpsell.getLayoutParams().height = 0;
							vUpsell.requestLayout();
							ExpandAnim ea = new ExpandAnim(vUpsell, iTargetHeight, 0);
							ea.setDuration(300);
							vUpsell.startAnimation(ea);
							
							// Returning false skips this frame, so the full-height card is never
							// drawn before the animation starts.
							return false;
						}
					});
					
				}			
		    }
		});

	}
	
	/**
	 * Only the first result is used, and it counts as valid only when it has a media object; the
	 * action, submodule id and params fields are read only in that case.
	 */
	boolean parseData(JSONArray upsellsInfo) {

		boolean bGotData = false;

		JSONObject jsonUpsellInfo = JsonUtils.getJSONObject(upsellsInfo, 0);
		JSONObject jsonImages = JsonUtils.getJSONObject(jsonUpsellInfo, UPSELLPARAM_MEDIA);
		if (jsonImages != null) {
			mImageUrl = JsonUtils.getJSONString(jsonImages, UPSELLPARAM_ORIGINAL);
			mUpsellAction = JsonUtils.getJSONString(jsonUpsellInfo, UPSELLPARAM_ACTION);
			mSubmoduleId = JsonUtils.getJSONString(jsonUpsellInfo, UPSELLPARAM_SUBMODULE_ID);
			JSONObject jsonParams = JsonUtils.getJSONObject(jsonUpsellInfo, UPSELLPARAM_PARAMS);
			
			mUserId = JsonUtils.getJSONString(jsonParams, "user_id");
			mPlaceId = JsonUtils.getJSONString(jsonParams, "place_id");
			mPlaceType = JsonUtils.getJSONString(jsonParams, "place_type");
			mPlaceName = JsonUtils.getJSONString(jsonParams, "place_name");
			mRegionId = JsonUtils.getJSONString(jsonParams, "region_id");
			mLeaderboardType = JsonUtils.getJSONString(jsonParams, UPSELLPARAM_LEADERBOARD_TYPE);
			mPeriodType = JsonUtils.getJSONString(jsonParams, UPSELLPARAM_LEADERBOARD_PERIOD);
			
			mUrl = JsonUtils.getJSONString(jsonParams, UPSELLPARAM_WEB_URL);
			mTitle = JsonUtils.getJSONString(jsonParams, UPSELLPARAM_WEB_TITLE);
			
			bGotData = true;
		}
		
		return bGotData;
	}
	
	
    View.OnClickListener upsellClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// With no listener a tap does nothing at all, not even a dismissal.
        	if (mUpsellListener != null) {
        		// Dismiss the view
        		dismissUpsell();
        		
        		// The dismissal is started before dispatching, so every case, including an unknown
        		// action, removes the card.
        		switch (mUpsellAction) {
        			case UPSELL_ACTION_POSTCARD:
        				mUpsellListener.startPostcard();
        				break;
        				
        			case UPSELL_ACTION_REVIEW:
        				mUpsellListener.startReview();
        				break;
        				
        			case UPSELL_ACTION_OPEN_TOPIC:
        				mUpsellListener.openTopic(mPlaceId, mPlaceType);
        				break;
        				
        			case UPSELL_ACTION_TOPIC_REVIEW:
        				mUpsellListener.startTopicReview(mPlaceId, mPlaceType, mPlaceName);
        				break;
        				
        			case UPSELL_ACTION_USER_PROFILE:
        				mUpsellListener.openUserProfile(mUserId);
        				break;
        				
        			case UPSELL_ACTION_LEADERBOARD:
        				mUpsellListener.openLeaderBoard(mRegionId, mLeaderboardType, mPeriodType);
        				break;

        			case UPSELL_ACTION_FORYOU_REGION:
        				mUpsellListener.showRegion(mRegionId);
        				break;
        				
        			case UPSELL_ACTION_WEBVIEW:
        				mUpsellListener.showWebView(mUrl, mTitle);
        				break;
        		}
        	}
        }
    };
    
    
	AjaxCallback<JSONObject> moduleDataCallback = new AjaxCallback<JSONObject>() {
		
		@Override
		public void callback(String strUrl, JSONObject json, AjaxStatus status) {
			
			// Data is taken only from a 200 response whose results array is non-empty and whose
			// first item has media; any other outcome leaves mGotData false.
			if (status.getCode() == 200) {
				// We're good to go, now get the real results portion
				JSONArray upsellsInfo = ZalrezaAPI.getResults(json);
				if (upsellsInfo != null && upsellsInfo.length() > 0) {
					// We have our upsell item for this submodule, parse it out
					if (parseData(upsellsInfo)) {
						mGotData = true;
						// Animated here because this is the first reveal; a re-add from
						// addToLayout shows the card without animation.
						showUpsell(true);
					}
				}
			}
			
			// We haven't gotten anything to show, so make sure the listener knows about it
			if (!mGotData && mUpsellListener != null) {
				mUpsellListener.upsellHidden();
			}
		}
	};

	
	/**
	 * mDismissed is set at once, so an addToLayout during the one-second delay already skips
	 * showing the card, and the server call is not waited on.
	 */
	void dismissUpsell() {

		// Call the API to dismiss this upsell
		ZalrezaAPI api = ZalrezaAPI.getInstance();
		api.dismissUpsell(mAq, mSubmoduleId, dismissCallback);

		// Remove it from the UI and notify the listener
		mDismissed = true;
		vUpsell.postDelayed(new Runnable() {
			public void run() {
				vUpsell.setVisibility(View.GONE);
				if (mUpsellListener != null) {
					mUpsellListener.upsellHidden();
				}
			}
		}, 1000);
	}
	

	AjaxCallback<JSONObject> dismissCallback = new AjaxCallback<JSONObject>() {
		
		@Override
		public void callback(String strUrl, JSONObject json, AjaxStatus status) {
			
			// The server result does not change the UI; a non-200 status is only logged.
			if (status.getCode() == 200) {
				// Don't worry too much if it fails, the user won't care and would just like the upsell to go away
			}
			else {
				Log.d(TAG, status.toString());
			}
			
		}
	};

	

}
