package com.zalreza.gogodroid.foryou;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.crashlytics.android.Crashlytics;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.leaderboard.LeaderboardHelper;
import com.zalreza.gogodroid.managers.ForYouRateItManager;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.map.SearchMapFragment;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.reviews.TopicReviewsFragment;
import com.zalreza.gogodroid.settings.AccountSetHomeCityFragment;
import com.zalreza.gogodroid.terminator.TerminatorGenericUpsellFragment;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.tribes.SelectTribesActivity;
import com.zalreza.gogodroid.weather.WeatherFragment;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ModalHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.animation.ExpandAnim;
import com.zalreza.utilities.animation.SimpleAnimationListener;
import com.zalreza.utilities.app.GogoManager;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.ui.ExpandableTextView;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.RoundedImageView;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used both as the main tab and, with getaway arguments, as a nested screen for one place; most
 * drawing methods check rootView because network callbacks can arrive while no view exists.
 */
public class ForYouFragment extends GogoTabFragment {

	public static final String TAG = "ForYouFragment";
	public static final String FRAGMENT_TAG = "FORYOU";
	
	public static final String ARG_GETAWAY_PLACE_ID = "getaway_place_id";
	public static final String ARG_GETAWAY_IMAGE_URL = "getaway_image_url";
	
	public static final String ARG_GETAWAY_LATLNG_BOUNDS = "getaway_latlng_bounds";
	public static final String ARG_GETAWAY_MODULE_OBJECT_TYPE = "getaway_module_object_type";
	public static final String ARG_GETAWAY_MODULE_TITLE = "getaway_module_title";
	public static final String ARG_GETAWAY_MODULE_FILTERS = "getaway_module_fitlers";
	public static final String ARG_GETAWAY_REGION_NAME = "getaway_region_name";
	public static final String ARG_GETAWAY_CAROUSEL_MAP = "getaway_carousel_map";
	public static final String ARG_GETAWAY_DESTINATIONS_MAP = "getaway_destinations_map";
	public static final String ARG_GETAWAY_DO_SEARCH = "getaway_do_search";
	
	public static final String TRAVEL_MODE_LOCAL = "local";
	public static final String TRAVEL_MODE_VISITOR = "visitor";
	
	// Keys for saved preferences
	public static final String PREF_FORYOU_LOADS = "foryou_module_loads";
	/**
	 * Set to true once the user has finished or dismissed the tribe prompt, after which
	 * displayTribeUpSell keeps it hidden.
	 */
	public static final String PREF_FORYOU_TRIBE_UPSELL = "foryou_tribe_upsell";
	/**
	 * Set to true after either hometown answer or a home city picked in settings;
	 * displayHomeTownUpSell never shows the prompt again after that.
	 */
	public static final String PREF_FORYOU_HOMETOWN_UPSELL = "foryou_hometown_upsell";
	/**
	 * Separate dismissal flags for the visitor and local education hints, chosen by mForYouState
	 * in displayLocationMode and educationClickListener.
	 */
	public static final String PREF_FORYOU_VISITOR_EDUCATION = "foryour_visitor_education";
	public static final String PREF_FORYOU_LOCAL_EDUCATION = "foryour_local_education";
	
	// States of FY modules depending on the user's login state
	public static final int MODULE_STATE_NONE = 0;
	/**
	 * Recorded at every successful module load from ProfileManager.isLoggedIn, so
	 * NewUserBroadcastReceiver knows whether the modules on screen were built for a logged-out
	 * user.
	 */
	public static final int MODULE_STATE_LOGGED_IN = 1;
	public static final int MODULE_STATE_LOGGED_OUT = 2;
	
	// Used for the selected mode 
	static final int FORYOU_STATE_LOCAL = 1;
	/**
	 * Sent to the server as a boolean (visitor or not) and drives which mode button is selected.
	 */
	static final int FORYOU_STATE_VISITOR = 2;
	
	/**
	 * Converts the metres returned by Location.distanceTo into miles.
	 */
	private static final float METERS_PER_MILE = 1609.34f;
	/**
	 * In miles: autoRefreshModules does a full refresh only when the device moved more than 0.25
	 * mi (about 402 m) since the last load.
	 */
	private static final float REFRESH_DISTANCE = 0.25f;
	/**
	 * In miles: a current location within 50 mi of the saved hometown counts as local, e.g. 30,000
	 * m / 1609.34 = 18.6 mi gives local mode.
	 */
	private static final int HOMETOWN_DISTANCE = 50;
	
	public static final int RATEIT_UPSELL_NONE = 0;
	public static final int RATEIT_UPSELL_MODAL = 1;
	public static final int RATEIT_UPSELL_WIDGET = 2;
	
	Activity mActivity = null;
	
	private View rootView = null;
	
	private View vLoaderWrapper = null;
	
	NestedScrollView scrollView = null;
	View vHeader = null;
	View vHeaderPadding = null;
	private ImageView ivLoaderImage = null;
	private ImageView ivGetawayImage = null;
	private TextView tvExploring = null;
	private TextView tvPlaceName = null;
	
	View vWeatherWrapper = null;
	private ImageView ivWeatherIcon = null;
	private TextView tvTemperature = null;
	
	private View vWhyGogoWrapper = null;
	ExpandableTextView tvWhyGogoDescription = null;
		View vWhyGogoTribeWrapper = null;
		private TextView tvWhyGogoTribes = null;
	private LinearLayout llModuleHolder = null;
	
	private View vModeWrapper = null;
	private TextView tvModeIndicator = null;
	Button localButton = null;
	Button visitorButton = null;
	
	ViewStub noModulesStub = null;
		View vEducationWrapper = null;
		private TextView tvEducationHint = null;
		private ImageView ivEducationIcon = null;
		
	private View vServerError = null;
	private Button bErrorRetry = null;
	
	View vWhyGogoReviewWrapper = null;
		View vWhyGogoSnippet1 = null;
		View vWhyGogoSnippet2 = null;
		Button btnWhyGogoAllReviews = null;
		
	View vHomeTownUpSellWrapper = null;
		TextView tvHomeTownUpSellMessage = null;
		Button btnHomeTownUpSellNo = null;
		Button btnHomeTownUpSellYes = null;
		
	View vTribesUpSellWrapper = null;
		Button btnTribesUpsSellChoose = null;
	
	AQuery mAQ = null;
	
	/**
	 * Recomputed by every refreshForYouModules and flipped by the mode buttons; changeMode then
	 * reloads with the new value.
	 */
	int mForYouState = FORYOU_STATE_VISITOR;
	int mModuleState = MODULE_STATE_NONE;
	String mPlaceId = null;
	/**
	 * True means modules are requested for the device's coordinates; false means they are
	 * requested for mPlaceId with zero coordinates.
	 */
	boolean mIsCurrentLocation = true;
	/**
	 * When true, refreshForYouModules clears the loaded flags but sends no request.
	 */
	boolean mTotallyLost = false;
	/**
	 * Device location at the last successful load; setLocationInfo and autoRefreshModules measure
	 * movement from it, and changeMode reuses its coordinates.
	 */
	Location mSplashBoardLocation = null;
	
	/**
	 * Shared recommendation data from setSharedRecoInfo; the id and region go to the first events
	 * module built and are then cleared.
	 */
	private String mSharedRecoId = null;
	private String mSharedRecoRegionId = null;
	/**
	 * Compared against mSharedRecoRegionId in setLocationInfo; any difference counts as a change
	 * and forces a reload.
	 */
	private String mLastSharedRecoRegionId = null;
	/**
	 * Passed with full and automatic refresh requests; changeMode sends null in its place.
	 */
	private String mSharedRecoTime = null;
	
	/**
	 * Hotel check-in and check-out dates sent with every module request; set from
	 * HotelsDatesManager before a refresh or from the hotel dates broadcast.
	 */
	String hotelCheckin = null;
	String hotelCheckout = null; 
	
	/**
	 * Set by a failed load or setServerError; while true, setLocationInfo always reloads and
	 * scrollToTop does nothing.
	 */
	boolean mServerError = false;
	/**
	 * Makes the first setLocationInfo call load even when nothing else looks changed; cleared at
	 * the start of refreshForYouModules.
	 */
	private boolean mFirstTime = true;
	/**
	 * Only the first fadeUsIn animates; later ones set alpha directly.
	 */
	private boolean mAnimate = true;
	/**
	 * Each of these three is cleared at the start of a refresh and set when its data arrives, so
	 * onCreateView redraws only what is complete.
	 */
	boolean mGotDashboardData = false;
	boolean mGotWeatherData = false;
	boolean mGotModuleData = false;
	/**
	 * Fixed for the instance's life from the arguments read in onCreate.
	 */
	boolean mGetawayMode = false;
	String mGetawayImageUrl = null;
	/**
	 * Remember whether tribe text and review snippets exist, so whyGogoClickListener can restore
	 * the right visibility after a toggle.
	 */
	boolean mShowWhyGogoTribes = false;
	boolean mShowWhyGogoSnippets = false;
	/**
	 * Set while the hometown or tribe prompt is showing; they block the mobile upsell, post-load
	 * upsells and the education hint.
	 */
	boolean mShowingHomeTownUpSell = false;
	boolean mShowingTribeUpSell = false;
	/**
	 * Stays true once a rate-it upsell was requested, so displayModules re-adds it after clearing
	 * the holder.
	 */
	boolean mShowingRateItUpsell = false;
	/**
	 * Stops repeated user-info broadcasts from starting more than one reload; cleared when the
	 * next load succeeds.
	 */
	boolean mIsLoadingLoggedInUser = false;
	
	/**
	 * The splashboard object of the last successful response; every region getter and most drawing
	 * code read from it.
	 */
	JSONObject mPlaceInfo = null;
	JSONObject mWeatherData = null;
	
	/**
	 * Null until the first createModules, then replaced with a new list on each load; receivers
	 * and lookups check it first.
	 */
	ArrayList<ForYouModule> mModuleList = null;
	/**
	 * Titles of the supported modules now shown; an automatic refresh redraws only if the new
	 * response's titles differ.
	 */
	List<String> mModuleTitleList = new ArrayList<>();
	
	/**
	 * Non-null while the response carried a mobile_upsell module; it takes the upsell slot and
	 * blocks the rate-it card.
	 */
	ForYouUpsell mForYouUpsell = null;
	/**
	 * Re-read on every resume and passed to every module request.
	 */
	String mUpsellTest = null;
	
	ForYouLeaderboardUpsell mLeaderboardUpsell = null;
	ForYouRateItUpsell mRateItUpsell = null;
	
	/**
	 * Time in milliseconds of the last successful load; 0 means none yet, so onResume skips its
	 * hourly check.
	 */
	long mLastRefresh = 0;
	
	/**
	 * A getaway place id in the arguments fixes this instance to that place in visitor mode;
	 * without arguments the place comes later from setLocationInfo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(ARG_GETAWAY_PLACE_ID)) {
				mPlaceId = args.getString(ARG_GETAWAY_PLACE_ID);
				mIsCurrentLocation = false;
				mForYouState = FORYOU_STATE_VISITOR;
				mGetawayMode = true;
				mGetawayImageUrl = args.getString(ARG_GETAWAY_IMAGE_URL);
			}
		}
		// Retained across configuration changes, so loaded data and flags survive and onCreateView
		// can redraw them without a new request.
		setRetainInstance(true);
	}

	/**
	 * Inflates and binds every view, then replays what is already loaded: header, weather, modules
	 * or error, in that order.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
									Bundle savedInstanceState) {
		mActivity = getActivity();
		
		mAQ = new AQuery(mActivity);
		
		rootView = inflater.inflate(R.layout.foryou, container, false);
		
		noModulesStub = (ViewStub) rootView.findViewById(R.id.foryou_no_modules_stub);
		vLoaderWrapper = rootView.findViewById(R.id.foryou_loader_wrapper);

		scrollView = (NestedScrollView) rootView.findViewById(R.id.foryou_scrollview);
		vHeader = rootView.findViewById(R.id.foryou_header);
		
		vHeaderPadding = rootView.findViewById(R.id.foryou_header_padding);
		ivLoaderImage = (ImageView) rootView.findViewById(R.id.foryou_loader_image);
		ivGetawayImage = (ImageView) rootView.findViewById(R.id.foryou_getaway_image);
		tvExploring = (TextView) rootView.findViewById(R.id.foryou_currently_exploring);
		tvPlaceName = (TextView) rootView.findViewById(R.id.foryou_place_name);
		
		vWeatherWrapper = rootView.findViewById(R.id.foryou_weather_wrapper);
		ivWeatherIcon = (ImageView) rootView.findViewById(R.id.foryou_weather_icon);
		tvTemperature = (TextView) rootView.findViewById(R.id.foryou_temperature);
		
		vWhyGogoWrapper = rootView.findViewById(R.id.foryou_whygogo_wrapper);
		tvWhyGogoDescription = (ExpandableTextView) rootView.findViewById(R.id.foryou_whygogo_description);
			vWhyGogoTribeWrapper = rootView.findViewById(R.id.foryou_whygogo_tribe_wrapper);
			tvWhyGogoTribes = (TextView) rootView.findViewById(R.id.foryou_whygogo_tribes);
			
		llModuleHolder = (LinearLayout) rootView.findViewById(R.id.foryou_module_holder);

		vModeWrapper = rootView.findViewById(R.id.foryou_module_mode_wrapper);
		tvModeIndicator = (TextView) rootView.findViewById(R.id.foryou_mode_indicator);
		localButton = (Button) rootView.findViewById(R.id.foryou_local_mode_button);
		visitorButton = (Button) rootView.findViewById(R.id.foryou_visitor_mode_button);
		
			vEducationWrapper = rootView.findViewById(R.id.foryou_education_wrapper);
			tvEducationHint = (TextView) rootView.findViewById(R.id.foryou_education_hint);
			ivEducationIcon = (ImageView) rootView.findViewById(R.id.foryou_education_icon);
			
		vServerError = rootView.findViewById(R.id.foryou_server_error);
		bErrorRetry = (Button) rootView.findViewById(R.id.server_problem_retry_button);

		vWhyGogoReviewWrapper = rootView.findViewById(R.id.foryou_whygogo_review_wrapper);
			vWhyGogoSnippet1 = rootView.findViewById(R.id.foryou_whygogo_snippet1);
			vWhyGogoSnippet2 = rootView.findViewById(R.id.foryou_whygogo_snippet2);
			btnWhyGogoAllReviews = (Button) rootView.findViewById(R.id.foryou_whygogo_review_button);
			
		vHomeTownUpSellWrapper = rootView.findViewById(R.id.foryou_hometown_upsell);
			tvHomeTownUpSellMessage = (TextView) rootView.findViewById(R.id.foryou_hometown_upsell_message);
			btnHomeTownUpSellNo = (Button) rootView.findViewById(R.id.foryou_hometown_upsell_no);
			btnHomeTownUpSellYes = (Button) rootView.findViewById(R.id.foryou_hometown_upsell_yes);
			
		vTribesUpSellWrapper = rootView.findViewById(R.id.foryou_tribes_upsell);
			btnTribesUpsSellChoose = (Button) rootView.findViewById(R.id.foryou_tribes_upsell_choose);
		
		if (mGotDashboardData) {
			displayDashboard();
		}
		if (mGotWeatherData) {
			displayWeather();
		}
		
		// A getaway instance has its place id from the arguments, so with no modules yet it starts
		// its own load here behind the placeholder.
		if (mGotModuleData) {
			displayModules();
		} else if (mGetawayMode) {
			// The root is made visible at once; displayGetawayLoader holds only the scroll view at
			// alpha 0 until fadeUsIn.
			rootView.setAlpha(1);
			displayGetawayLoader();
			refreshForYouModules();
		}
		
		if (mServerError) {
			displayServerError();
		}
		
		tvPlaceName.setOnClickListener(placeNameClickListener);
		vWeatherWrapper.setOnClickListener(weatherClickListener);
		btnWhyGogoAllReviews.setOnClickListener(seeAllReviewsClickListener);
		vWhyGogoReviewWrapper.setOnClickListener(seeAllReviewsClickListener);
		
		localButton.setOnClickListener(switchModeClickListener);
		visitorButton.setOnClickListener(switchModeClickListener);
		vEducationWrapper.setOnClickListener(educationClickListener);
		bErrorRetry.setOnClickListener(retryListener);
		
		tvWhyGogoDescription.setOnClickListener(whyGogoClickListener);
		btnHomeTownUpSellNo.setOnClickListener(hometownUpSellNoClickListener);
		btnHomeTownUpSellYes.setOnClickListener(hometownUpSellYesClickListener);
		btnTribesUpsSellChoose.setOnClickListener(tribesUpSellChooseClickListener);
		
		return rootView;
	}
	
	/**
	 * Dispatches results of screens started from this fragment; each branch acts only on its own
	 * request code and result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 101 with RESULT_OK goes on to the postcard flow.
		case 101:
			if (resultCode == Activity.RESULT_OK) {
				upsellListener.startPostcard();
			}
			break;
			
		// The card and holder saved by doLogin are cleared on every result, so a later sign-in
		// cannot reach a stale card.
		case GogoGlobals.GENERIC_SIGNIN_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				mLoginCardHolder.loginSuccess(mLoginCard);
			}
			mLoginCardHolder = null;
			mLoginCard = null;
			break;
			
		// A result code of 2 from the home city screen marks the hometown prompt done and
		// re-evaluates both pre-load upsells.
		case GogoGlobals.SET_HOME_CITY_REQUEST:
			if (resultCode == 2) {
				GogoDroidApplication.getApp().setBooleanPreference(ForYouFragment.PREF_FORYOU_HOMETOWN_UPSELL, true);
				displayPreLoadUpsells();
			}
			break;

		// Once tribes are chosen the prompt is marked done and hidden, and modules are reloaded
		// for the new tribes.
		case GogoGlobals.SELECT_TRIBES_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				GogoDroidApplication.getApp().setBooleanPreference(ForYouFragment.PREF_FORYOU_TRIBE_UPSELL, true);
				displayTribeUpSell();
				refreshForYouModules();
			}
			break;
		// A web upsell can return an "upsell_action" extra naming what to open next; unknown or
		// blank actions do nothing.
		case GogoGlobals.WEBVIEW_REQUEST:
			if (resultCode == Activity.RESULT_OK && data != null) {
				String strUpsellAction = data.getStringExtra("upsell_action");
				if (!StringUtils.isNullOrBlank(strUpsellAction)) {
					switch (strUpsellAction) {
						case "write_review":
							upsellListener.startReview();
							break;

						case "create_postcard":
							upsellListener.startPostcard();
							break;

						case "topic_page":
							String strPlaceId = data.getStringExtra("place_id");
							String strPlaceType = data.getStringExtra("place_type");
							upsellListener.openTopic(strPlaceId, strPlaceType);
							break;

						case "review_poi":
							strPlaceId = data.getStringExtra("place_id");
							strPlaceType = data.getStringExtra("place_type");
							String strPlaceName = data.getStringExtra("place_name");
							upsellListener.startTopicReview(strPlaceId, strPlaceType, strPlaceName);
							break;

						case "user_profile":
							String strUserId = data.getStringExtra("user_id");
							upsellListener.openUserProfile(strUserId);
							break;

						case "open_leaderboard":
							String strRegionId = data.getStringExtra("region_id");
							String strLeaderBoardType = data.getStringExtra("leaderboard_type");
							String strPeriodType = data.getStringExtra("period_type");
							upsellListener.openLeaderBoard(strRegionId, strLeaderBoardType, strPeriodType);
							break;

						case "change_region":
							strRegionId = data.getStringExtra("region_id");
							upsellListener.showRegion(strRegionId);
							break;
					}
				}
			}
			break;
		// With "goto_topics" set, the module named by "module_id" opens its topic carousel at
		// position 0; an unknown id is ignored.
		case GogoGlobals.RECO_CAROUSEL_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				boolean bGotoTopics = data.getBooleanExtra("goto_topics", false);
				if (bGotoTopics) {
					String strModuleId = data.getStringExtra("module_id");
					ForYouModule forYouModule = findModule(strModuleId);
					if (forYouModule != null) {
						forYouModule.launchTopicCarousel(0);
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Held between doLogin and the GENERIC_SIGNIN_REQUEST result so the card can be told about a
	 * successful sign-in.
	 */
	private ForYouCard mLoginCard;
	private ForYouCard.ForYouViewHolder mLoginCardHolder;
	
	/**
	 * Runs an automatic refresh when the clock hour or day differs from the last load, e.g. loaded
	 * at 9:55 and resumed at 10:05 refreshes, resumed at 9:59 does not.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Check if we need to do a refresh
		if (mLastRefresh != 0) {
			GregorianCalendar calLastRefresh = new GregorianCalendar();
			calLastRefresh.setTimeInMillis(mLastRefresh);
			int iRefreshDay = calLastRefresh.get(GregorianCalendar.DAY_OF_YEAR);
			int iRefreshHour = calLastRefresh.get(GregorianCalendar.HOUR_OF_DAY);
			
			GregorianCalendar calNow = new GregorianCalendar();
			int iNowDay = calNow.get(GregorianCalendar.DAY_OF_YEAR);
			int iNowHour = calNow.get(GregorianCalendar.HOUR_OF_DAY);
			
			if (iRefreshDay != iNowDay || iRefreshHour != iNowHour) {
				autoRefreshModules();
			}
		}
		mUpsellTest = TerminatorGenericUpsellFragment.getForceUpsellAction();
	}
	
	/**
	 * Saves the card to notify, then opens sign-in with the photo upsell message; onActivityResult
	 * completes the flow.
	 */
	public void doLogin(ForYouCard forYouCard, ForYouCard.ForYouViewHolder viewHolder) {
		mLoginCard = forYouCard;
		mLoginCardHolder = viewHolder;
		
		String strMessage = getString(R.string.upsell_message_photo);
    	AccountHelper.logInUpsellWithMessageForResult(this, GogoGlobals.GENERIC_SIGNIN_REQUEST, strMessage);
	}
	
	/**
	 * Pops the top child screen synchronously, then opens the recommendation carousel of the first
	 * events module at index 0, if one exists.
	 */
	public void switchToRecos() {
		FragmentManager fragmentManager = getGogoChildFragmentManager();
		fragmentManager.popBackStackImmediate();
		ForYouModule recoModule = findRecoModule();
		if (recoModule != null) {
			recoModule.launchRecoCarousel(0, false);
		}
	}

	/**
	 * After the push, a one-shot listener removes itself at the first back-stack change and asks
	 * the top activity to update its chrome; that activity is cast directly, so it must be a
	 * ZalrezaMenuActivity.
	 */
	@Override
	public void addChildFragmentToBackStack(@IdRes int containerViewId, Fragment fragment) {
		super.addChildFragmentToBackStack(containerViewId, fragment);
		getGogoChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				getGogoChildFragmentManager().removeOnBackStackChangedListener(this);
				ZalrezaMenuActivity activity = (ZalrezaMenuActivity) getTopActivity();
				activity.updateForChildFragment();
			}
		});
	}
	
	@Override
	public void sendScreenView() {
		sendMixpanelScreenView();
	}
	
	/**
	 * Sends the splashboard and tab screen views, then a tab view event carrying the travel mode;
	 * the region name is "Current Location" while the device position is used.
	 */
	public void sendMixpanelScreenView() {
		String strRegionId = getRegionId();
		String strRegionName = "Current Location";
		if (!mIsCurrentLocation) {
			strRegionName = getRegionName();
		}
		MixPanelHelper.sendScreenView("splashboard", "splashboard", false, strRegionId, strRegionName, null);
		
		MixPanelHelper.sendScreenView("for you tab", null, false, strRegionId, strRegionName, null);

		JSONObject jsonProperties = new JSONObject();
		
		JsonUtils.putJSONString(jsonProperties, "Travel mode", 
				mForYouState == FORYOU_STATE_LOCAL ? TRAVEL_MODE_LOCAL : TRAVEL_MODE_VISITOR);
		
		MixPanelHelper.sendMixpanelEvent("Mobile for you tab view", jsonProperties);
	}
	
	/**
	 * Registers all seven receivers on the attaching context before calling super; each one is
	 * paired with an unregister in onDetach.
	 */
	@Override
	public void onAttach(Context context) {
		IntentFilter weatherIntentFilter = new IntentFilter("com.zalreza.gogodroid.account.weather");
		weatherBroadcastReceiver = new UpdateWeatherBroadcastReceiver();
		context.registerReceiver(weatherBroadcastReceiver, weatherIntentFilter);
		
		IntentFilter currencyIntentFilter = new IntentFilter("com.zalreza.gogodroid.account.currency");
		currencyBroadcastReceiver = new UpdateCurrencyBroadcastReceiver();
		context.registerReceiver(currencyBroadcastReceiver, currencyIntentFilter);
		
		IntentFilter hotelDatesIntentFilter = new IntentFilter("com.zalreza.gogodroid.update_hotel_dates");
		hotelDatesBroadcastReceiver = new UpdateHotelDatesBroadcastReceiver();
		context.registerReceiver(hotelDatesBroadcastReceiver, hotelDatesIntentFilter);
		
		IntentFilter updateReviewIntentFilter = new IntentFilter("com.zalreza.gogodroid.update_review");
		updateReviewBroadcastReceiver = new UpdateReviewBroadcastReceiver();
		context.registerReceiver(updateReviewBroadcastReceiver, updateReviewIntentFilter);
		
		IntentFilter deleteReviewIntentFilter = new IntentFilter("com.zalreza.gogodroid.delete_review");
		deleteReviewBroadcastReceiver = new DeleteReviewBroadcastReceiver();
		context.registerReceiver(deleteReviewBroadcastReceiver, deleteReviewIntentFilter);
		
		IntentFilter newUserIntentFilter = new IntentFilter("com.zalreza.gogodroid.user_info_received");
		newUserBroadcastReceiver = new NewUserBroadcastReceiver();
		context.registerReceiver(newUserBroadcastReceiver, newUserIntentFilter);
		
		IntentFilter defaultTripIntentFilter = new IntentFilter("com.zalreza.gogodroid.default_trip_update");
		defaultTripUpdateReceiver = new DefaultTripUpdateReceiver();
		context.registerReceiver(defaultTripUpdateReceiver, defaultTripIntentFilter);
		
		super.onAttach(context);
	}
	
	/**
	 * Each receiver is unregistered separately so one failure does not stop the rest; the field is
	 * nulled only after a successful unregister.
	 */
	@Override
	public void onDetach() {
		if (weatherBroadcastReceiver != null) {
			try {
				mActivity.unregisterReceiver(weatherBroadcastReceiver);
				weatherBroadcastReceiver = null;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		
		if (currencyBroadcastReceiver != null) {
			try {
				mActivity.unregisterReceiver(currencyBroadcastReceiver);
				currencyBroadcastReceiver = null;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		
		if (hotelDatesBroadcastReceiver != null) {
			try {
				mActivity.unregisterReceiver(hotelDatesBroadcastReceiver);
				hotelDatesBroadcastReceiver = null;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		
		if (updateReviewBroadcastReceiver != null) {
			try {
				mActivity.unregisterReceiver(updateReviewBroadcastReceiver);
				updateReviewBroadcastReceiver = null;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		
		if (deleteReviewBroadcastReceiver != null) {
			try {
				mActivity.unregisterReceiver(deleteReviewBroadcastReceiver);
				deleteReviewBroadcastReceiver = null;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}

		if (newUserBroadcastReceiver != null) {
			try {
				mActivity.unregisterReceiver(newUserBroadcastReceiver);
				newUserBroadcastReceiver = null;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		
		if (defaultTripUpdateReceiver != null) {
			try {
				mActivity.unregisterReceiver(defaultTripUpdateReceiver);
				defaultTripUpdateReceiver = null;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		
		super.onDetach();
	}
	
	/**
	 * Clears each module's adapter when the view hierarchy goes away, while the retained module
	 * list stays for onCreateView to redraw.
	 */
	@Override
	public void onDestroyView() {
		if (mModuleList != null) {
			for (ForYouModule forYouModule : mModuleList) {
				forYouModule.clearAdapter();
			}
		}
		super.onDestroyView();
	}
	
	/**
	 * Does nothing in the error state, in a getaway, or before a view exists; otherwise shows the
	 * toolbars and scrolls to the top.
	 */
	@Override
	public void scrollToTop() {
		if (scrollView != null && !mServerError && !mGetawayMode) {
			ZalrezaMenuActivity ggbMenuActivity = ZalrezaMenuActivity.getZalrezaMenuActivity(this);
			if (ggbMenuActivity != null) {
				ggbMenuActivity.showToolBars();
			}
			scrollView.smoothScrollTo(0, 0);
		}
	}
	
	/**
	 * These getters read fields of mPlaceInfo, i.e. the splashboard object from the last
	 * successful module response.
	 */
	public String getTravelUnit() {
		return JsonUtils.getJSONString(mPlaceInfo, "travel_unit");
	}
	
	public String getTravelUnitId() {
		return JsonUtils.getJSONString(mPlaceInfo, "travel_unit_id");
	}
	
	String getRegionName() {
		return JsonUtils.getJSONString(mPlaceInfo, "name");
	}
	
	public String getRegionId() {
		return JsonUtils.getJSONString(mPlaceInfo, "id");
	}

	public String getRegionType() {
		return JsonUtils.getJSONString(mPlaceInfo, "type");
	}
	
	/**
	 * Opens another place as a nested getaway instance in this fragment's child container.
	 */
	public void launchGetaway(String regionId) {
		ForYouFragment frag = ForYouFragment.newGetawayInstance(regionId, null);
		addChildFragmentToBackStack(R.id.foryou_main_layout, frag);
	}

	/**
	 * Builds arguments whose place id key makes onCreate switch the new instance into getaway
	 * mode; a null image URL makes the header fall back to the place's own image.
	 */
	public static ForYouFragment newGetawayInstance(String strGetawayPlaceId, String strGetawayImageUrl) {
		Bundle args = new Bundle();
		args.putString(ARG_GETAWAY_PLACE_ID, strGetawayPlaceId);
		args.putString(ARG_GETAWAY_IMAGE_URL, strGetawayImageUrl);
		
		ForYouFragment fragment = new ForYouFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Each launcher below builds a SearchMapFragment and pushes it onto the child back stack in
	 * the same container.
	 */
	public void launchRegionSearchMap(String regionId, int searchType, String category) {
		SearchMapFragment frag = SearchMapFragment.newRegionIdInstance(regionId, searchType, category);
		addChildFragmentToBackStack(R.id.foryou_main_layout, frag);
	}

	public void launchLocationFilterSearch(Location splashLocation, boolean isCurrentLocation, 
			int type, String title, JSONArray filters, JSONObject jsonSearchObj) {
		SearchMapFragment frag = SearchMapFragment.newLocationFilterInstance(splashLocation, 
			isCurrentLocation, type, title, filters, jsonSearchObj);
		addChildFragmentToBackStack(R.id.foryou_main_layout, frag);
	}

	public void launchLocationCategorySearch(Location currentLocation, int type, List<String> categories, JSONObject jsonSearchObj) {
		SearchMapFragment frag = SearchMapFragment.newLocationCategoryInstance(currentLocation, type, categories, jsonSearchObj);
		addChildFragmentToBackStack(R.id.foryou_main_layout, frag);
	}

	public void launchLocationCustomSearch(String searchTerm, Location splashLocation, boolean isCurrentLocation) {
		SearchMapFragment frag = SearchMapFragment.newLocationCustomInstance(searchTerm, splashLocation, isCurrentLocation);
		addChildFragmentToBackStack(R.id.foryou_main_layout, frag);
	}

	public void launchMapBoundsCustomSearch(String searchTerm, LatLngBounds bounds) {
		SearchMapFragment frag = SearchMapFragment.newCustomInstance(searchTerm, bounds);
		addChildFragmentToBackStack(R.id.foryou_main_layout, frag);
	}
	
	/**
	 * Returns null when the module id is unknown or the module has no map bounds, so callers must
	 * check before pushing.
	 */
	public SearchMapFragment getSeeMoreMapInstance(String strModuleId) {
		SearchMapFragment fragment = null;
		String moduleTitle = getModuleTitle(strModuleId);
		JSONArray moduleFilters = getModuleFilters(strModuleId);
		LatLngBounds llBounds = getModuleMapBounds(strModuleId);
		if (llBounds != null) {
			String strModuleObjectType = getModuleObjectType(strModuleId);
			int iModuleObjectType = GogoGlobals.getCategoryIdForString(strModuleObjectType);
			String strRegionName = getRegionName();
			String regionId = getRegionId();
			fragment = SearchMapFragment.newSeeMoreInstance(llBounds, iModuleObjectType, moduleTitle, moduleFilters, strRegionName, regionId);
		}
		return fragment;
	}
	
	public void launchSeeMoreSearch(String strModuleId) {
		SearchMapFragment frag = getSeeMoreMapInstance(strModuleId);
		if (frag != null) {
			addChildFragmentToBackStack(R.id.foryou_main_layout, frag);
		}
	}
	
	/**
	 * Broadcasts a search cancel first, then opens a destination map for the module; nothing is
	 * pushed when the module has no bounds.
	 */
	void exploreAllClicked(String strModuleId) {
		Intent intentCancelSearch = new Intent("com.zalreza.gogodroid.cancel_search");
		getContext().sendBroadcast(intentCancelSearch);
		
		String moduleTitle = getModuleTitle(strModuleId);
		LatLngBounds llBounds = getModuleMapBounds(strModuleId);
		if (llBounds != null) {
			String strModuleObjectType = getModuleObjectType(strModuleId);
			int iModuleObjectType = GogoGlobals.getCategoryIdForString(strModuleObjectType);

			SearchMapFragment frag = SearchMapFragment.newDestinationInstance(llBounds, iModuleObjectType, moduleTitle);
			addChildFragmentToBackStack(R.id.foryou_main_layout, frag);
		}
	}
	
	/**
	 * Same as getSeeMoreMapInstance but builds the carousel variant; null when there are no
	 * bounds.
	 */
	public SearchMapFragment getCarouselMapInstance(String strModuleId) {
		SearchMapFragment fragment = null;
		String strModuleTitle = getModuleTitle(strModuleId);
		JSONArray moduleFilters = getModuleFilters(strModuleId);
		String strModuleObjectType = getModuleObjectType(strModuleId);
		int iModuleObjectType = GogoGlobals.getCategoryIdForString(strModuleObjectType);
		LatLngBounds llBounds = getModuleMapBounds(strModuleId);
		if (llBounds != null) {
			String strRegionName = getRegionName();
			String regionId = getRegionId();
			fragment = SearchMapFragment.newCarouselInstance(llBounds, iModuleObjectType, strModuleTitle, moduleFilters, strRegionName, regionId);
		}
		return fragment;
	}
	
	/**
	 * Shows the placeholder and hides the real content at alpha 0; with a URL from the arguments,
	 * the same image fills both the loader and the header.
	 */
	void displayGetawayLoader() {
		vLoaderWrapper.setVisibility(View.VISIBLE);
		scrollView.setAlpha(0);
		if (mGetawayImageUrl != null) {
			mAQ.id(ivLoaderImage).image(mGetawayImageUrl, true, true, 0, 0, null, 
					AQuery.FADE_IN_NETWORK);
			mAQ.id(ivGetawayImage).image(mGetawayImageUrl, true, true, 0, 0, null, 
					AQuery.FADE_IN_NETWORK);
		}
		startGetawayLoaders();
	}
	
	/**
	 * Starts the shimmer on the name shield, the description shield and both placeholder rows;
	 * stopGetawayLoaders mirrors it view for view.
	 */
	void startGetawayLoaders() {
		View vNameShield = rootView.findViewById(R.id.foryou_name_shield);
		startLoaderAnimation(vNameShield);

		View vGogoShield = rootView.findViewById(R.id.foryou_gogo_shield);
		startLoaderAnimation(vGogoShield);
		
		View vRowLoader1 = rootView.findViewById(R.id.foryou_loader_row_1);
		View vRowLoader2 = rootView.findViewById(R.id.foryou_loader_row_2);
		
		startLoaderRow(vRowLoader1);
		startLoaderRow(vRowLoader2);
	}
	
	void stopGetawayLoaders() {
		View vNameShield = rootView.findViewById(R.id.foryou_name_shield);
		stopLoaderAnimation(vNameShield);

		View vGogoShield = rootView.findViewById(R.id.foryou_gogo_shield);
		stopLoaderAnimation(vGogoShield);
		
		View vRowLoader1 = rootView.findViewById(R.id.foryou_loader_row_1);
		View vRowLoader2 = rootView.findViewById(R.id.foryou_loader_row_2);
		
		stopLoaderRow(vRowLoader1);
		stopLoaderRow(vRowLoader2);
	}
	
	/**
	 * Each placeholder row holds two row shields and three cards with one shield each, all
	 * animated together.
	 */
	void startLoaderRow(View rowView) {
		View vCardLoader1 = rowView.findViewById(R.id.foryou_loader_card_1);
		View vCardLoader2 = rowView.findViewById(R.id.foryou_loader_card_2);
		View vCardLoader3 = rowView.findViewById(R.id.foryou_loader_card_3);

		View vRowShield1 = rowView.findViewById(R.id.foryou_row_shield_1);
		View vRowShield2 = rowView.findViewById(R.id.foryou_row_shield_2);
		
		View vCardShield1 = vCardLoader1.findViewById(R.id.foryou_card_shield);
		View vCardShield2 = vCardLoader2.findViewById(R.id.foryou_card_shield);
		View vCardShield3 = vCardLoader3.findViewById(R.id.foryou_card_shield);
		
		startLoaderAnimation(vRowShield1);
		startLoaderAnimation(vRowShield2);
		
		startLoaderAnimation(vCardShield1);
		startLoaderAnimation(vCardShield2);
		startLoaderAnimation(vCardShield3);
	}
 
	void stopLoaderRow(View rowView) {
		View vCardLoader1 = rowView.findViewById(R.id.foryou_loader_card_1);
		View vCardLoader2 = rowView.findViewById(R.id.foryou_loader_card_2);
		View vCardLoader3 = rowView.findViewById(R.id.foryou_loader_card_3);

		View vRowShield1 = rowView.findViewById(R.id.foryou_row_shield_1);
		View vRowShield2 = rowView.findViewById(R.id.foryou_row_shield_2);
		
		View vCardShield1 = vCardLoader1.findViewById(R.id.foryou_card_shield);
		View vCardShield2 = vCardLoader2.findViewById(R.id.foryou_card_shield);
		View vCardShield3 = vCardLoader3.findViewById(R.id.foryou_card_shield);
		
		stopLoaderAnimation(vRowShield1);
		stopLoaderAnimation(vRowShield2);
		
		stopLoaderAnimation(vCardShield1);
		stopLoaderAnimation(vCardShield2);
		stopLoaderAnimation(vCardShield3);
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the wrapper's space in the layout.
	 */
	void hideGetawayLoader() {
		vLoaderWrapper.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Slides the shield from 0 to one full parent width and back, linear, 1000 ms each way,
	 * forever; e.g. in a 300 px parent it moves 0 to 300 to 0 every 2 s.
	 */
	void startLoaderAnimation(View v) {
		TranslateAnimation sideToSideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 
				0, Animation.RELATIVE_TO_PARENT, 1, Animation.ABSOLUTE, 
				0, Animation.ABSOLUTE, 0);
		sideToSideAnimation.setDuration(1000);
		sideToSideAnimation.setRepeatCount(Animation.INFINITE);
		sideToSideAnimation.setRepeatMode(Animation.REVERSE);
		sideToSideAnimation.setInterpolator(new LinearInterpolator());
		v.startAnimation(sideToSideAnimation);
	}
	
	/**
	 * Null-tolerant, since a shield may be absent from the layout.
	 */
	void stopLoaderAnimation(View v) {
		if (v != null) {
			v.clearAnimation();
		}
	}
	
	/**
	 * Needs both loaded data and a view; fills the header, then the why-go block and pre-load
	 * upsells before education and mode, because displayLocationMode reads the upsell flags those
	 * set.
	 */
	public void displayDashboard() {
		if (mGotDashboardData && rootView != null) {
			String regionName = getRegionName();
			tvPlaceName.setText(regionName);
			// For the device position, the analytics location property gets the travel unit name,
			// or the region name when that is blank.
			if (mIsCurrentLocation) {
				GogoDroidApplication app = GogoDroidApplication.getApp();
				Location location = app.mCurrentLocation;
				if (location != null) {
					String locationName = getTravelUnit();
					if (StringUtils.isNullOrBlank(locationName)) {
						locationName = regionName;
					}
					app.setUserLocationSuperProperty(locationName);
				}
			}
			
			// A getaway drops the top padding and shows a full header image with a larger title
			// instead of the "currently exploring" line.
			if (mGetawayMode) {
				scrollView.setPadding(0, 0, 0, 0);
				vHeaderPadding.setVisibility(View.GONE);
				ivGetawayImage.setVisibility(View.VISIBLE);
				
				mAQ.id(ivGetawayImage).image(getImageUrl(), true, true, 0, 0, null, 
						AQuery.FADE_IN_NETWORK);
				
				int iTextSize = (int) getResources().getDimensionPixelSize(R.dimen.for_you_getaway_title_text_size);
				tvExploring.setVisibility(View.GONE);
				tvPlaceName.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTextSize);
			} else {
				vHeaderPadding.setVisibility(View.VISIBLE);
				ivGetawayImage.setVisibility(View.GONE);
				tvExploring.setVisibility(View.VISIBLE);
				tvExploring.setText(Html.fromHtml(getString(R.string.currently_exploring_nearby).toUpperCase()));
			}

			displayWhyGogo();
			displayPreLoadUpsells();
			displayEducationItems();
			displayLocationMode();
		}
	}

	/**
	 * A URL passed in the arguments wins over the place's "ipad_image".
	 */
	private String getImageUrl() {
		return mGetawayImageUrl != null ? mGetawayImageUrl : JsonUtils.getJSONString(mPlaceInfo, "ipad_image");
	}
	
	/**
	 * Gives the root a white background, then fades in the scroll view (getaway) or the whole root
	 * over 400 ms the first time only; the loader is hidden when the fade ends.
	 */
	private void fadeUsIn() {
		int iWhiteColor = ContextCompat.getColor(getContext(), R.color.default_white);
		rootView.setBackgroundColor(iWhiteColor);
		if (mAnimate) {
			View viewToFadeIn;
			if (mGetawayMode) {
				viewToFadeIn = scrollView;
			} else {
				viewToFadeIn = rootView;
			}
			AnimationHelper.fadeInView(viewToFadeIn, 0, 400, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					hideGetawayLoader();
					rootView.setAlpha(1);
					scrollView.setAlpha(1);
				}
			});
			mAnimate = false;
			
			// Only the first non-getaway fade tells the activity that initial loading is done.
			if (!mGetawayMode) {
				ZalrezaMenuActivity ggbMenuActivity = ZalrezaMenuActivity.getZalrezaMenuActivity(this);
				if (ggbMenuActivity != null) {
					ggbMenuActivity.initialLoadingComplete();
				}
			}
		} else {
			rootView.setAlpha(1);
			scrollView.setAlpha(1);
			hideGetawayLoader();
		}
	}
	
	/**
	 * Returns early when the fragment is not added, since it reads resources and can be called
	 * from receivers and callbacks.
	 */
	void displayWeather() {
		if (!isAdded()) {
			return;
		}
		
		String strType = "";
		int iTravelUnit = 0;
		if (mPlaceInfo != null) {
			strType = JsonUtils.getJSONString(mPlaceInfo, "type");
			iTravelUnit = JsonUtils.getJSONInt(mPlaceInfo, "is_travel_unit", 0);
		}
		
		if (rootView != null) {
			boolean bShowTile = false;
			// The tile shows only once weather arrived and the place is of type "City" or flagged
			// is_travel_unit 1, e.g. a type "Neighborhood" with is_travel_unit 1 still shows it.
			if (strType.equals("City") && mGotWeatherData) {
				bShowTile = true;
			} 
			
			if (iTravelUnit == 1 && mGotWeatherData) {
				bShowTile = true;
			}
			
			if (bShowTile) {
				vWeatherWrapper.setVisibility(View.VISIBLE);
				JSONObject currentConditions = JsonUtils.getJSONObject(mWeatherData, "current_conditions");
				String currentTemp = "";
				if (currentConditions != null) {
					// Units are checked on every call, so the weather broadcast can switch between
					// Celsius and Fahrenheit from stored data.
					boolean isCelsius = MeasureUnitsManager.isTemperatureInCelsius();
					if (isCelsius) {
						int iTempC = JsonUtils.getJSONInt(currentConditions, "temp_c");
						currentTemp = getString(R.string.celsius_abbr, Integer.valueOf(iTempC));
					} else {
						int iTempF = JsonUtils.getJSONInt(currentConditions, "temp_f");
						currentTemp = getString(R.string.fahrenheit_abbr, Integer.valueOf(iTempF));
					}
				}
				
				tvTemperature.setText(currentTemp);
					
				int code = JsonUtils.getJSONInt (currentConditions, "weather_code");
				ivWeatherIcon.setImageDrawable(GogoUIUtils.getWeatherIcon(mActivity, code));
			} else {
				vWeatherWrapper.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The why-go block shows in a getaway, or for a chosen place in visitor mode; it stays hidden
	 * for the device's position and in local mode.
	 */
	void displayWhyGogo() {
		if (rootView != null) {
			if (mGetawayMode || !mIsCurrentLocation && mForYouState == FORYOU_STATE_VISITOR) {
				String strWhyGogoDescription = JsonUtils.getJSONString(mPlaceInfo, "description");
				if (!StringUtils.isNullOrBlank(strWhyGogoDescription)) {
					vWhyGogoWrapper.setVisibility(View.VISIBLE);
					tvWhyGogoDescription.setText(strWhyGogoDescription);
					JSONArray jaTribes = JsonUtils.getJSONArray(mPlaceInfo, "top_tribes");
					SpannableStringBuilder builder = buildTribeString(jaTribes);
					// The tribe line is hidden first and shown only when buildTribeString returns
					// text, so a place without tribes never shows an old line.
					vWhyGogoTribeWrapper.setVisibility(View.GONE);
					mShowWhyGogoTribes = false;
					if (builder != null) {
						tvWhyGogoTribes.setText(builder);
						mShowWhyGogoTribes = true;
						vWhyGogoTribeWrapper.setVisibility(View.VISIBLE);
					}
				} else {
					vWhyGogoWrapper.setVisibility(View.GONE);
				}
				
				displayWhyGogoSnippets();
			} else {
				vWhyGogoWrapper.setVisibility(View.GONE);
				vWhyGogoReviewWrapper.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Takes at most two tribe short names, moving the user's own tribes to the front and bolding
	 * them, e.g. place [A, B, C, D] and user [C, X, A] gives "C, A" both bold, and a user sharing
	 * none gives "A, B" unbolded. Returns null for a null or empty array or blank text.
	 */
	public SpannableStringBuilder buildTribeString(JSONArray jaTribes) {
		SpannableStringBuilder builder = null;
		if (jaTribes != null) {
			int iNumPlaceTribes = jaTribes.length();
			if (iNumPlaceTribes  > 0) {
				List<String> userTribeList = ProfileManager.getUserTribes();
				List<String> tribesToDisplay = new ArrayList<>();
				for (int i = 0; i < iNumPlaceTribes; i++) {
					JSONObject jsonTribe = JsonUtils.getJSONObject(jaTribes, i);
					String strShortName = JsonUtils.getJSONString(jsonTribe, "short_name");
					tribesToDisplay.add(strShortName);
				}

				int foundTribes = 0;
				if (userTribeList != null) {
					for (String tribeName : userTribeList) {
						// Each matching user tribe is moved to the next front slot, so user tribes
						// keep the user's own order ahead of the place's order.
						if (tribesToDisplay.contains(tribeName)) {
							tribesToDisplay.remove(tribeName);
							tribesToDisplay.add(foundTribes, tribeName);
							foundTribes++;
							// Two matches are enough, since only the first two entries are shown.
							if (foundTribes == 2) {
								break;
							}
						}
					}
				}
				int iNumTribes = tribesToDisplay.size();
				builder = new SpannableStringBuilder();
				String strShortName;
				SpannableString spanShortName;
				boolean bFirstTribe = true;
				for (int i = 0; i < iNumTribes && i < 2; i++) {
					strShortName = tribesToDisplay.get(i);
					if (!bFirstTribe) {
						builder.append(", ");
					}
					spanShortName = new SpannableString(strShortName);
					if (userTribeList != null) {
						if (userTribeList.contains(strShortName)) {
							spanShortName.setSpan(new StyleSpan(Typeface.BOLD), 0, spanShortName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					builder.append(spanShortName);
					bFirstTribe = false;
				}
				
				String strTestForBlank = builder.toString();
				if (StringUtils.isNullOrBlank(strTestForBlank)) {
					builder = null;
				}
			}
		}
		return builder;
	}
	
	/**
	 * Fills up to two snippets from the "recommendations" array; both are hidden first and shown
	 * only when their review has text.
	 */
	void displayWhyGogoSnippets() {
		JSONArray jaReviews = JsonUtils.getJSONArray(mPlaceInfo, "recommendations");
		String strWhyGogoDescription = JsonUtils.getJSONString(mPlaceInfo, "description");
		mShowWhyGogoSnippets = false;
		if (jaReviews != null && jaReviews.length() > 0) {
			mShowWhyGogoSnippets = true;
			vWhyGogoSnippet1.setVisibility(View.GONE);
			vWhyGogoSnippet2.setVisibility(View.GONE);
			
			JSONObject jsonReview;
			
			jsonReview = JsonUtils.getJSONObject(jaReviews, 0);
			if (jsonReview != null) {
				displayOneWhyGogoSnippet(vWhyGogoSnippet1, jsonReview);
			}

			if (jaReviews.length() > 1) {
				jsonReview = JsonUtils.getJSONObject(jaReviews, 1);
				if (jsonReview != null) {
					displayOneWhyGogoSnippet(vWhyGogoSnippet2, jsonReview);
				}
			}
		}
		
		// With snippets and no description the reviews show without the button; with a description
		// they show, with the button, only while it is expanded, and otherwise wait for
		// whyGogoClickListener.
		vWhyGogoReviewWrapper.setVisibility(View.GONE);
		if (mShowWhyGogoSnippets) {
			if (StringUtils.isNullOrBlank(strWhyGogoDescription)) {
				vWhyGogoReviewWrapper.setVisibility(View.VISIBLE);
				btnWhyGogoAllReviews.setVisibility(View.GONE);
				
			} else if (tvWhyGogoDescription.isExpanded()) {
				vWhyGogoReviewWrapper.setVisibility(View.VISIBLE);
				btnWhyGogoAllReviews.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * A review with blank text leaves its snippet hidden; otherwise it shows the quoted text, the
	 * user's avatar with a default fallback, and the pro badge when "is_pro" is set.
	 */
	private void displayOneWhyGogoSnippet(View vSnippet, JSONObject jsonReview) {
		String strReviewText = JsonUtils.getJSONString(jsonReview, "description");
		if (!StringUtils.isNullOrBlank(strReviewText)) {
			vSnippet.setVisibility(View.VISIBLE);
			RoundedImageView ivReviewUser = (RoundedImageView) vSnippet.findViewById(R.id.foryou_whygogo_snippet_user);
			View vReviewPro = vSnippet.findViewById(R.id.foryou_whygogo_snippet_pro);
			TextView tvReviewText = (TextView) vSnippet.findViewById(R.id.foryou_whygogo_snippet_text);
			JSONObject jsonUser = JsonUtils.getJSONObject(jsonReview, "user_data");
			String strUserPictureUrl = JsonUtils.getJSONString(jsonUser, "picture_large");
			boolean bIsPro = JsonUtils.getJSONBool(jsonUser, "is_pro");
			String strQuotedText = getResources().getString(R.string.quoted_text, strReviewText);
			
			mAQ.id(ivReviewUser).image(strUserPictureUrl, true, true, 0, 
					R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
			
			if (bIsPro) {
				vReviewPro.setVisibility(View.VISIBLE);
			} else {
				vReviewPro.setVisibility(View.GONE);
			}
			
			tvReviewText.setText(strQuotedText);
		}
	}
	
	/**
	 * The server's mobile upsell is kept only when neither pre-load prompt is showing.
	 */
	boolean shouldDisplayForYouUpsell() {
		return !mShowingHomeTownUpSell && !mShowingTribeUpSell;
	}
	
	/**
	 * Show upsells before modules are loaded
	 */
	void displayPreLoadUpsells() {
		displayHomeTownUpSell();
		displayTribeUpSell();
	}
	
	/**
	 * Show Upsells after modules are loaded. Leaderboards should only be shown if no special widget
	 * upsell like review/rate it or generic mobile upsell is in place. 
	 */
	void displayPostLoadUpsells() {
		// Both post-load upsells are skipped while either pre-load prompt is on screen.
		if (!mShowingHomeTownUpSell && !mShowingTribeUpSell) {
			displayRateItUpsell();
			displayLeaderboardUpsell();
		}
	}

	/**
	 * Asks whether this place is home only outside getaways, while no hometown is saved and the
	 * prompt was never answered.
	 */
	private void displayHomeTownUpSell() {
		mShowingHomeTownUpSell = false;
		if (rootView != null) {
			GogoDroidApplication app = GogoDroidApplication.getApp();
			String strHomeTownId = ProfileManager.getHomeTownId();
			boolean bHomeTownUpSellDismissed = app.getBooleanPreference(PREF_FORYOU_HOMETOWN_UPSELL, false);
			if (!mGetawayMode && StringUtils.isNullOrBlank(strHomeTownId) && !bHomeTownUpSellDismissed) {
				mShowingHomeTownUpSell = true;
				vHomeTownUpSellWrapper.setVisibility(View.VISIBLE);
				tvHomeTownUpSellMessage.setText(Html.fromHtml(getString(R.string.is_this_your_hometown, getRegionName())));
			} else {
				mShowingHomeTownUpSell = false;
				vHomeTownUpSellWrapper.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shown only outside getaways for a user with no tribes who has not answered it, and never
	 * together with the hometown prompt, which takes priority.
	 */
	void displayTribeUpSell() {
		mShowingTribeUpSell = false;
		if (rootView != null) {
			int iNumTribes = ProfileManager.getUserTribes().size();
			boolean bTribeUpSellDismissed = GogoDroidApplication.getApp().getBooleanPreference(PREF_FORYOU_TRIBE_UPSELL, false);
			if (!mGetawayMode && iNumTribes <= 0 && !bTribeUpSellDismissed && !mShowingHomeTownUpSell) {
				mShowingTribeUpSell = true;
				vTribesUpSellWrapper.setVisibility(View.VISIBLE);
			} else {
				mShowingTribeUpSell = false;
				vTribesUpSellWrapper.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The rate-it card is for local mode only and yields to a getaway, visitor mode or the server
	 * upsell; the flag stops it from being requested twice.
	 */
	private void displayRateItUpsell() {
		if (mGetawayMode || mForYouState == FORYOU_STATE_VISITOR || mForYouUpsell != null) {
			mShowingRateItUpsell = false;
		} else {
			if (!mShowingRateItUpsell && ForYouRateItManager.shouldShowUpsell()) {
				mShowingRateItUpsell = true;
				addRateItUpsell();
			}
		}
	}
	
	/**
	 * The leaderboard card needs local mode outside a getaway with no rate-it card; it is added at
	 * most once while mLeaderboardUpsell holds it.
	 */
	private void displayLeaderboardUpsell() {
		if (!mGetawayMode && mForYouState != FORYOU_STATE_VISITOR && !mShowingRateItUpsell && mLeaderboardUpsell == null) {
			String regionId = getRegionId();
			if (LeaderboardHelper.shouldShowUpsell(regionId)) {
				mLeaderboardUpsell = new ForYouLeaderboardUpsell(regionId, getRegionName());
				mLeaderboardUpsell.addToLayout(this, llModuleHolder);
			}
		}		
	}
	
	void displayEducationItems() {
		// Getaways don't show the onboarding education
		if (!mGetawayMode) {
			// Show the onboarding education while there is still an item left to display
			if (ModalHelper.getNextOnboardingEducationItem() != null && !mShowingRateItUpsell) {
				ZalrezaMenuActivity activity = ZalrezaMenuActivity.getZalrezaMenuActivity(this);
				if (activity != null) {
					activity.showEducation();
				}
			}
		}
	}
	
	/**
	 * Selects the button for the current mode and sets the "show me" line; the hint is hidden when
	 * dismissed for this mode or while any upsell is showing.
	 */
	void displayLocationMode() {
		if (rootView != null) {
			if (mGetawayMode) {
				vModeWrapper.setVisibility(View.GONE);
				vEducationWrapper.setVisibility(View.GONE);
			} else {
				String regionName = getRegionName();
				if (mForYouState == FORYOU_STATE_LOCAL) {
					localButton.setSelected(true);
					visitorButton.setSelected(false);
				} else {
					localButton.setSelected(false);
					visitorButton.setSelected(true);
				}
				String strIndicator = getString(R.string.show_me_city, regionName);
				tvModeIndicator.setText(strIndicator);
				
				boolean educationDismissed = GogoDroidApplication.getApp().getBooleanPreference(
						mForYouState == FORYOU_STATE_LOCAL ? 
								PREF_FORYOU_LOCAL_EDUCATION 
								: PREF_FORYOU_VISITOR_EDUCATION);

				if (educationDismissed || mShowingHomeTownUpSell || mShowingTribeUpSell || mShowingRateItUpsell) {
					vEducationWrapper.setVisibility(View.GONE);
				} else {
					int iEducationIconId = getEducationIcon();
					String strEducationHint = getEducationHintString();
					vEducationWrapper.setVisibility(View.VISIBLE);
					// The height goes back to WRAP_CONTENT before the wrapper is shown again, so
					// the new hint text sizes it.
					vEducationWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					tvEducationHint.setText(strEducationHint);
					ivEducationIcon.setImageResource(iEducationIconId);
				}

				// Marked after the hint text was built, so the first-time wording appears only on
				// the first display.
				ModalHelper.setModalShown("foryou_ftue_education");
			}
		}
	}
	
	/**
	 * Home icon in local mode, away icon in visitor mode.
	 */
	private int getEducationIcon() {
		return mForYouState == FORYOU_STATE_LOCAL ? R.drawable.fy_home_circle_ic : R.drawable.fy_away_circle_ic;
	}
	
	/**
	 * Chooses one of four hints from mode and first-time state, adding the user's first name when
	 * logged in and not blank.
	 */
	private String getEducationHintString() {
		String strEducationHint;
		String strFirstName = null;
		if (ProfileManager.isLoggedIn()) {
			strFirstName = ProfileManager.getUserItem().getFirstName();
		}
		boolean bFirstTime = !ModalHelper.hasModalHappened("foryou_ftue_education");
		if (mForYouState == FORYOU_STATE_LOCAL) {
			if (bFirstTime) {
				if (StringUtils.isNullOrBlank(strFirstName)) {
					strEducationHint = getString(R.string.hi_check_back);
				} else {
					strEducationHint = getString(R.string.hi_check_back_with_first_name, strFirstName);
				}
			} else {
				strEducationHint = getString(R.string.explore_like_a_local, getRegionName());
			}
		} else {
			if (bFirstTime) {
				if (StringUtils.isNullOrBlank(strFirstName)) {
					strEducationHint = getString(R.string.welcome_to_place, getRegionName());
				} else {
					strEducationHint = getString(R.string.welcome_to_place_with_first_name, getRegionName(), strFirstName);
				}
			} else {
				strEducationHint = getString(R.string.feel_like_a_visitor, getRegionName());
			}
		}
		
		return strEducationHint;
	}
	
	/**
	 * Opens the monthly travel-unit leaderboard for the current region.
	 */
	public void showLeaderboard() {
		ZalrezaMenuActivity activity = ZalrezaMenuActivity.getZalrezaMenuActivity(this);
		if (activity != null) {
			activity.launchLeaderboards(getRegionId(), "travel_unit", "monthly");
		}
	}
	
	/**
	 * Clears mLastSharedRecoRegionId so the next setLocationInfo sees a difference and reloads
	 * whenever a region id is given, e.g. region "r1" against null counts as changed.
	 */
	public void setSharedRecoInfo(String strSharedRecoId, String strSharedRecoRegionId, String strShareRecoTime, String strSharedRecoType) {
		mSharedRecoId = strSharedRecoId;
		mSharedRecoRegionId = strSharedRecoRegionId;
		mSharedRecoTime = strShareRecoTime;
		mLastSharedRecoRegionId = null;
	}
	
	//Clearing out the shared reco info so it doesn't get reused
	private void clearSharedRecoInfo() {
		mSharedRecoId = null;
		mLastSharedRecoRegionId = null;
		mSharedRecoRegionId = null;
		mSharedRecoTime = null;
	}
	
	/**
	 * Only sets the flag; displayServerError or onCreateView shows the panel.
	 */
	public void setServerError() {
		mServerError = true;
	}
	
	/**
	 * A getaway shows an error dialog and goes back when it closes; the main tab swaps the scroll
	 * view for the retry panel and hides the toolbars.
	 */
	void displayServerError() {
		if (vServerError != null) {
			if (mGetawayMode) {
				GogoUtils.showGenericServerErrorMessage(getActivity(), "ForYouFragment: Server Error", new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						getActivity().onBackPressed();
					}
				});
			} else {
				int iTransparentColor = ContextCompat.getColor(getContext(), R.color.transparent);
				rootView.setBackgroundColor(iTransparentColor);
				rootView.setAlpha(1);
				
				vServerError.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
				
				ZalrezaMenuActivity ggbMenuActivity = ZalrezaMenuActivity.getZalrezaMenuActivity(this);
				if (ggbMenuActivity != null) {
					ggbMenuActivity.hideToolBars();
				}
			}
		}
	}
	
	/**
	 * Restores the scroll view and, outside getaways, the toolbars.
	 */
	void hideServerError() {
		if (vServerError != null) {
			vServerError.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
			if (!mGetawayMode) {
				ZalrezaMenuActivity ggbMenuActivity = ZalrezaMenuActivity.getZalrezaMenuActivity(this);
				if (ggbMenuActivity != null) {
					ggbMenuActivity.showToolBars();
				}
			}
		}
	}
	
	/**
	 * Gives visible modules consecutive indices and shows the no-content header when no visible
	 * module is of type "list", e.g. visible events and destinations with a hidden list get 0 and
	 * 1 and the header.
	 */
	public void reIndexModules() {
		if (mModuleList != null) {
			int iVisibleIndex = 0;
			boolean shouldShowNoModuleHeader = true;

			for (ForYouModule forYouModule : mModuleList) {
				if (forYouModule.isVisible()) {
					forYouModule.setVisibleIndex(iVisibleIndex);
					iVisibleIndex ++;

					if (forYouModule.getModuleType().equals("list")) {
						shouldShowNoModuleHeader = false;
					}
				}
			}

			showNoModuleHeader(shouldShowNoModuleHeader);
		}
	}
	
	public ArrayList<ForYouModule> getModuleList() {
		return mModuleList;
	}

	/**
	 * A ViewStub keeps its parent only until inflated; after inflation its setVisibility is
	 * forwarded to the inflated view, so later calls can hide or show it.
	 */
	private void showNoModuleHeader(boolean shouldShow) {
		if (isAdded()) {
			// See if it has been inflated
			if (noModulesStub.getParent() != null) {
				if (shouldShow) {
					noModulesStub.inflate();
				}
			} else if (shouldShow) {
				noModulesStub.setVisibility(View.VISIBLE);
			} else {
				noModulesStub.setVisibility(View.GONE);
			}

			// If it should be showing, configure it!
			if (shouldShow) {
				TextView tvNoModules = (TextView) rootView.findViewById(R.id.foryou_no_modules_text);
				tvNoModules.setText(Html.fromHtml(getString(R.string.first_visitor, getRegionName())));
				rootView.findViewById(R.id.foryou_write_review).setOnClickListener(reviewClickListener);
			}
		}
	}
	
	/**
	 * Tapping the place name asks the activity to start a region search.
	 */
	private OnClickListener placeNameClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ZalrezaMenuActivity ggbMenuActivity = ZalrezaMenuActivity.getZalrezaMenuActivity(ForYouFragment.this);
			if (ggbMenuActivity != null) {
				ggbMenuActivity.startRegionSearch();
			}
		}
	};
	
	/**
	 * Opens the forecast screen only after weather data has arrived; otherwise the tap does
	 * nothing.
	 */
	private OnClickListener weatherClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mWeatherData != null) {
				JSONObject currentConditions = JsonUtils.getJSONObject(mWeatherData, "current_conditions");
				JSONArray forecast = JsonUtils.getJSONArray(mWeatherData, "forecast");
				Intent weatherIntent = WeatherFragment.newIntent(getContext(), currentConditions, forecast, getRegionName(), mPlaceId);
				startActivity(weatherIntent);
			}
		}
	};
	/**
	 * Opens all reviews for the place; with no place info it logs to Crashlytics instead of
	 * opening anything.
	 */
	private OnClickListener seeAllReviewsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPlaceInfo != null) {
				String strPlaceInfo = mPlaceInfo.toString();
				Intent intentAllReviews = TopicReviewsFragment.newIntent(mActivity, strPlaceInfo, getRegionName());
				startActivity(intentAllReviews);
			} else {
				String strInfo = "mGetaway mode = " + mGetawayMode;
				Crashlytics.log(strInfo);
				Crashlytics.logException(new Throwable("See all reviews - place info is null"));
			}
		}
	};
	
	/**
	 * Acts only when the unselected mode is tapped; tapping the current mode does not reload.
	 */
	private OnClickListener switchModeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == visitorButton && mForYouState == FORYOU_STATE_LOCAL) {
				mForYouState = FORYOU_STATE_VISITOR;
				changeMode();
			} else if (v == localButton && mForYouState == FORYOU_STATE_VISITOR){
				mForYouState = FORYOU_STATE_LOCAL;
				changeMode();
			}
		}
	};

	/**
	 * Toggles the description and then syncs the tribe line and review block to the new expanded
	 * state.
	 */
	private OnClickListener whyGogoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tvWhyGogoDescription.toggle();
			
			if (mShowWhyGogoTribes) {
				vWhyGogoTribeWrapper.setVisibility(View.VISIBLE);
			} else {
				vWhyGogoTribeWrapper.setVisibility(View.GONE);
			}
			
			if (tvWhyGogoDescription.isExpanded() && mShowWhyGogoSnippets) {
				vWhyGogoReviewWrapper.setVisibility(View.VISIBLE);
			} else {
				vWhyGogoReviewWrapper.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * "No" opens the home city screen for a result; onActivityResult handles its answer.
	 */
	private OnClickListener hometownUpSellNoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MixPanelHelper.sendUpsellEvent("hometown", false);
			Intent intent = AccountSetHomeCityFragment.newIntent(getActivity(), 3);
			startActivityForResult(intent, GogoGlobals.SET_HOME_CITY_REQUEST);
		}
	};
	
	/**
	 * "Yes" saves the splash region as hometown, falling back to this place's id, name and
	 * coordinates when no splash location exists and logging that case.
	 */
	private OnClickListener hometownUpSellYesClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MixPanelHelper.sendUpsellEvent("hometown", true);
			GogoDroidApplication app = GogoDroidApplication.getApp();
			String strHomeCityId = app.getSplashRegionId();
			String strHomeCityName = app.getSplashRegionName();
			double dHomeCityLat;
			double dHomeCityLng;
			
			Location splashLocation = app.getSplashLocation();
			if (splashLocation == null) {
				String strInfo = "Splashboard Region: " + strHomeCityId 
						+ " Splashboard Name: " + strHomeCityName
						+ " RegionId" + getRegionId()
						+ " RegionName" + getRegionName()
						+ " PlaceId:" + mPlaceId
						+ " isGetaway: " + mGetawayMode
						+ " gotDashboardData? " + mGotDashboardData;
				Crashlytics.log(strInfo);
				Crashlytics.logException(new Throwable("hometownUpsell - no location"));
				strHomeCityId = getRegionId();
				strHomeCityName = getRegionName();
				dHomeCityLat = JsonUtils.getJSONDouble(mPlaceInfo, "lat");
				dHomeCityLng = JsonUtils.getJSONDouble(mPlaceInfo, "lng");
			} else {
				dHomeCityLat = splashLocation.getLatitude();
				dHomeCityLng = splashLocation.getLongitude();
			}

			ProfileManager.saveHomeTownInfo(strHomeCityId, strHomeCityName, dHomeCityLat, dHomeCityLng);

			// For a logged-in user the hometown is also sent to the server; a non-200 reply is
			// only logged.
			if (ProfileManager.isLoggedIn()) {
				ZalrezaAPI.getInstance().updateUserHomeTown(mAQ, getRegionId(), new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						if (status.getCode() != 200) {
							Log.e(TAG, status.getMessage());
						}
					}
				});
			}
			
			// Marks the prompt answered and re-evaluates upsells, which may now show the tribe
			// prompt, before education.
			app.setBooleanPreference(PREF_FORYOU_HOMETOWN_UPSELL, true);
			displayPreLoadUpsells();
			displayEducationItems();
		}
	};
	
	/**
	 * Opens tribe selection for a result handled in onActivityResult.
	 */
	private OnClickListener tribesUpSellChooseClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MixPanelHelper.sendUpsellEvent("tribes", true);
			Intent tribesIntent = new Intent(getActivity(), SelectTribesActivity.class);
			startActivityForResult(tribesIntent, GogoGlobals.SELECT_TRIBES_REQUEST);
		}
	};
	
	/**
	 * Stores the dismissal for the current mode first, then animates the wrapper with ExpandAnim
	 * over 300 ms; educationCollapseListener hides it at the end.
	 */
	private OnClickListener educationClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			GogoDroidApplication.getApp().setBooleanPreference(mForYouState == FORYOU_STATE_LOCAL ?
					PREF_FORYOU_LOCAL_EDUCATION : PREF_FORYOU_VISITOR_EDUCATION, true);
			
			int iViewHeight = vEducationWrapper.getHeight();
			ExpandAnim ea = new ExpandAnim(vEducationWrapper, 0, iViewHeight);
			ea.setAnimationListener(educationCollapseListener);
			ea.setDuration(300);
			vEducationWrapper.startAnimation(ea);
		}
	};
	
	/**
	 * Reruns setLocationInfo with the same values; because mServerError is still true, it always
	 * reloads.
	 */
	private OnClickListener retryListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setLocationInfo(mPlaceId, mIsCurrentLocation, mTotallyLost);
		}
	};

	private OnClickListener reviewClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ReviewHelper.startReview(ForYouFragment.this, "for you no content upsell");
		}
	};
	
	/**
	 * Hides the education wrapper once the collapse animation ends.
	 */
	Animation.AnimationListener educationCollapseListener = new SimpleAnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			vEducationWrapper.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Receives actions from the server upsell card and from web upsell results; upsellHidden
	 * clears the card and lets the post-load upsells in.
	 */
	private ForYouUpsell.UpsellListener upsellListener = new ForYouUpsell.UpsellListener() {
		@Override
		public void startReview() {
			ReviewHelper.startReview(ForYouFragment.this, "generic mobile upsell");
		}

		@Override
		public void startPostcard() {
			ReviewHelper.startPostcard(ForYouFragment.this, "generic mobile upsell");
		}

		@Override
		public void openTopic(String strPlaceId, String strPlaceType) {
			Intent intentTopic = TopicActivity.newIntent(mActivity, strPlaceId, strPlaceType);
			startActivity(intentTopic);
		}

		@Override
		public void startTopicReview(String strPlaceId, String strPlaceType, String strPlaceName) {
			Intent writeReviewIntent = WriteReviewFragment.newIntent(mActivity, strPlaceId, strPlaceType, strPlaceName);
			startActivity(writeReviewIntent);
			MixPanelHelper.sendCreateMobileEvent("review", "generic mobile upsell");
		}

		@Override
		public void openUserProfile(String strUserId) {
			Intent profileIntent = ProfileFragment.newProfileIntent(mActivity, strUserId);
			startActivity(profileIntent);
		}

		@Override
		public void openLeaderBoard(String strRegionId, String strLeaderboardType, String strPeriodType) {
			ZalrezaMenuActivity ggbMenuActivity = ZalrezaMenuActivity.getZalrezaMenuActivity(ForYouFragment.this);
			if (ggbMenuActivity != null) {
				ggbMenuActivity.launchLeaderboards(strRegionId, strLeaderboardType, strPeriodType);
			}
		}

		@Override
		public void showRegion(String strRegionId) {
			ZalrezaMenuActivity ggbMenuActivity = ZalrezaMenuActivity.getZalrezaMenuActivity(ForYouFragment.this);
			if (ggbMenuActivity != null) {
				ggbMenuActivity.showRegionSplashboard(strRegionId);
			}
		}

		@Override
		public void showWebView(String strUrl, String strTitle) {
			Intent intent = WebViewFragment.getWebViewIntentWithUrl(mActivity, strUrl, "foryou upsell", strTitle);
			startActivityForResult(intent, GogoGlobals.WEBVIEW_REQUEST);
		}

		@Override
		public void upsellHidden() {
			mForYouUpsell = null;
			displayPostLoadUpsells();
		}
	};

	/**
	 * Rebuilds the module and title lists from the response; only supported types become modules,
	 * each keeps its original index i, and a mobile_upsell becomes the upsell card only when no
	 * pre-load prompt is showing.
	 */
	void createModules(JSONArray jaModules) {
		mModuleList = new ArrayList<>();
		mModuleTitleList = new ArrayList<>();
		mForYouUpsell = null;
		int iNumModules = jaModules.length();
		for (int i = 0; i < iNumModules; i++) {
			JSONObject jsonModule = JsonUtils.getJSONObject(jaModules, i);
			if (jsonModule != null) {
				String strModuleType = JsonUtils.getJSONString(jsonModule, "type");
				if (isSupported(strModuleType)) {
					ForYouModule forYouModule = new ForYouModule(this, jsonModule, i, 
							getRegionId(), getRegionName(), getTravelUnit(), 
							mIsCurrentLocation, mForYouState == FORYOU_STATE_LOCAL, mGetawayMode);
					// Shared recommendation data goes to the first events module only, because it
					// is cleared right after.
					if (strModuleType.equals("events") && mSharedRecoRegionId != null) {
						forYouModule.setSharedRecoInfo(mSharedRecoId, mSharedRecoRegionId);
						clearSharedRecoInfo();
					}
					mModuleList.add(forYouModule);
					mModuleTitleList.add(forYouModule.getModuleTitle());
				} else if (strModuleType.equals("mobile_upsell") && shouldDisplayForYouUpsell()) {
					mForYouUpsell = new ForYouUpsell(upsellListener, jsonModule, i);
				}
			}
		}
		// The no-content header is hidden here; reIndexModules decides later whether it returns.
		showNoModuleHeader(false);
		
		// With no server upsell, upsellHidden runs the post-load upsells straight away.
		if (mForYouUpsell == null) {
			upsellListener.upsellHidden();
		}
	}

	/**
	 * Applies the same type filter as createModules but only collects titles, so an automatic
	 * refresh can compare them with mModuleTitleList without building modules.
	 */
	List<String> buildModuleTitleList(JSONArray jaModules) {
		List<String> moduleTitleList = new ArrayList<>();
		int iNumModules = jaModules.length();
		for (int i = 0; i < iNumModules; i++) {
			JSONObject jsonModule = JsonUtils.getJSONObject(jaModules, i);
			if (jsonModule != null) {
				String strModuleType = JsonUtils.getJSONString(jsonModule, "type");
				if (isSupported(strModuleType)) {
					String strModuleTitle = JsonUtils.getJSONString(jsonModule, "title");
					moduleTitleList.add(strModuleTitle);
				}
			}
		}
		return moduleTitleList;
	}
	
	/**
	 * Only "events", "list", "destinations" and "rate_it" become modules; any other type is
	 * skipped.
	 */
	private boolean isSupported(String strModuleType) {
		boolean bReturn;
		switch (strModuleType) {
			case "events":
			case "list":
			case "destinations":
			case "rate_it":
				bReturn = true;
				break;
			default:
				bReturn = false;
				break;
		}
		return bReturn;
	}
	
	/**
	 * Stops the loader in a getaway, clears the holder and lets each module draw into it, then
	 * fills the upsell slot from exactly one source before fading in.
	 */
	void displayModules() {
		if (rootView != null) {
			if (mGetawayMode) {
				stopGetawayLoaders();
			}
			llModuleHolder.removeAllViews();
			Context context = getContext();
			int iNumModules = mModuleList.size();
			for (int i = 0; i < iNumModules; i++) {
				ForYouModule forYouModule = mModuleList.get(i);
				forYouModule.displayContents(context, llModuleHolder);
			}

			// Reset so addRateItUpsell creates a new card for the freshly cleared holder.
			mRateItUpsell = null;
			
			if (mForYouUpsell != null) {
				mForYouUpsell.addToLayout(context, llModuleHolder);
			} else if (mShowingRateItUpsell) {
				addRateItUpsell();
			} else {
				displayPostLoadUpsells();
			}
			
			fadeUsIn();
		}
	}
	
	/**
	 * Loads rate-it data asynchronously and adds a card only when one exists and none was added
	 * since the last displayModules; load errors are ignored.
	 */
	void addRateItUpsell() {
		ForYouRateItManager mgr = ForYouRateItManager.getInstance();
		mgr.getData(new GogoManager.DataLoadedListener() {
			@Override
			public void onDataLoaded(GogoManager mgr) {
				ForYouRateItCard card = ForYouModule.getFirstUpsellCard();
				if (card != null && mRateItUpsell == null) {
					mRateItUpsell = new ForYouRateItUpsell(card);
					mRateItUpsell.addToLayout(ForYouFragment.this, llModuleHolder);
				}
			}

			@Override
			public void onError(GogoManager mgr) {

			}
		});
	}
	
	/**
	 * Returns the first module whose id matches, or null; strModuleId must not be null because
	 * equals is called on it.
	 */
	private ForYouModule findModule(String strModuleId) {
		ForYouModule returnModule = null;
		if (mModuleList != null) {
			int iNumModules = mModuleList.size();
			boolean bModuleFound = false;
			ForYouModule forYouModule;
			String strThisModuleId;
			for (int i = 0; i < iNumModules && !bModuleFound; i++) {
				forYouModule = mModuleList.get(i);
				strThisModuleId = forYouModule.getModuleId();
				if (strModuleId.equals(strThisModuleId)) {
					bModuleFound = true;
					returnModule = forYouModule;
				}
			}
		}
		return returnModule;
	}

	/**
	 * Returns the first "events" module, or null when there is none.
	 */
	private ForYouModule findRecoModule() {
		ForYouModule returnModule = null;
		if (mModuleList != null) {
			int iNumModules = mModuleList.size();
			boolean bModuleFound = false;
			ForYouModule forYouModule;
			for (int i = 0; i < iNumModules && !bModuleFound; i++) {
				forYouModule = mModuleList.get(i);
				if (forYouModule.getModuleType().equals("events")) {
					bModuleFound = true;
					returnModule = forYouModule;
				}
			}
		}
		return returnModule;
	}

	/**
	 * The getters below look the module up by id and return null when it is unknown.
	 */
	public String getModuleTitle(String strModuleId) {
		String strModuleTitle = null;
		ForYouModule forYouModule = findModule(strModuleId);
		if (forYouModule != null) {
			strModuleTitle = forYouModule.getModuleTitle();
		}
		return strModuleTitle;
	}
	
	public String getModuleType(String strModuleId) {
		String strModuleType = null;
		ForYouModule forYouModule = findModule(strModuleId);
		if (forYouModule != null) {
			strModuleType = forYouModule.getModuleType();
		}
		return strModuleType;
	}
	
	public String getModuleObjectType(String strModuleId) {
		String strModuleObjectType = null;
		ForYouModule forYouModule = findModule(strModuleId);
		if (forYouModule != null) {
			strModuleObjectType = forYouModule.getModuleObjectType();
		}
		return strModuleObjectType;
	}

	public JSONArray getModuleFilters(String strModuleId) {
		JSONArray moduleFilters = null;
		ForYouModule forYouModule = findModule(strModuleId);
		if (forYouModule != null) {
			moduleFilters = forYouModule.getModuleFilters();
		}
		return moduleFilters;
	}
	
	public LatLngBounds getModuleMapBounds(String strModuleId) {
		LatLngBounds llBounds = null;
		ForYouModule forYouModule = findModule(strModuleId);
		if (forYouModule != null) {
			llBounds = forYouModule.getModuleMapBounds();
		}
		return llBounds;
	}
	
	
	/**
	 * Reloads only when something changed: lost state, current-location flag, shared region,
	 * movement beyond LOCATION_DISPLACEMENT_BIG metres from the last splash location, a different
	 * place id, or a pending server error; e.g. place "a" to place "b" off the device position
	 * reloads.
	 */
	public void setLocationInfo(String strPlaceId, boolean bCurrentLocation, boolean bTotallyLost) {
		// Can run before onCreateView, so an AQuery on the application context is made when none
		// exists.
		if (mAQ == null) {
			GogoDroidApplication app = GogoDroidApplication.getApp();
			mAQ = new AQuery(app);
		}
		boolean bChanged = false;
		
		if (mTotallyLost != bTotallyLost) {
			bChanged = true;
		}
		
		if (mIsCurrentLocation != bCurrentLocation) {
			bChanged = true;
		}
		
		if (!StringUtils.stringsEqual(mSharedRecoRegionId, mLastSharedRecoRegionId)) {
			bChanged = true;
		}
		
		if (bCurrentLocation) {
			if (mSplashBoardLocation != null) {
				GogoDroidApplication app = GogoDroidApplication.getApp();
				Location location = app.mCurrentLocation;
				if (location != null) {
					float fDistance = location.distanceTo(mSplashBoardLocation);
					if (fDistance > GogoGlobals.LOCATION_DISPLACEMENT_BIG) {
						bChanged = true;
					}
				}
			}
		} else {
			mSplashBoardLocation = null;
		}
		
		// Place ids are compared only off the device position and only when both are non-null.
		if (!bChanged && !bCurrentLocation) {
			if (mPlaceId != null && strPlaceId != null) {
				if (!mPlaceId.equals(strPlaceId)) {
					bChanged = true;
				}
			}
		}
		
		if (mServerError) {
			bChanged = true;
			if (vServerError != null) {
				vServerError.setVisibility(View.GONE);
			}
		}
		
		// Fields are stored before the refresh because refreshForYouModules reads them.
		mTotallyLost = bTotallyLost;
		mIsCurrentLocation = bCurrentLocation;
		mPlaceId = strPlaceId;

		// Being lost always calls refresh, which then clears the loaded flags without sending a
		// request.
		if (bChanged || mFirstTime || bTotallyLost) {
			refreshForYouModules();
		}
	}
	
	/**
	 * Clears the loaded flags, decides local or visitor mode, scrolls to the top, looks up hotel
	 * dates and requests modules; coordinates stay 0 unless the device position is used and known.
	 */
	void refreshForYouModules() {
		mFirstTime = false;
		
		mGotDashboardData = false;
		mGotModuleData = false;
		mGotWeatherData = false;

		double currentLat = 0;
		double currentLng = 0;
		ForYouRateItManager mgr = ForYouRateItManager.getInstance();
		mgr.resetRateItData();
		
		if (!mTotallyLost) {
			GogoDroidApplication app = GogoDroidApplication.getApp();
			Location currentLocation = app.mCurrentLocation;
			if (mIsCurrentLocation && currentLocation != null) {
				currentLat = currentLocation.getLatitude();
				currentLng = currentLocation.getLongitude();
			}

			// Visitor is the default; the device position is local within HOMETOWN_DISTANCE miles
			// of the saved hometown, and a chosen place is local when its id equals the hometown
			// id.
			mForYouState = FORYOU_STATE_VISITOR;
			if (mIsCurrentLocation) {
				Location hometownLocation = ProfileManager.getHomeTownLocation();
				if (hometownLocation != null && currentLocation != null) {
					float fDistance = currentLocation.distanceTo(hometownLocation);
					fDistance /= METERS_PER_MILE;
					if (fDistance < HOMETOWN_DISTANCE) {
						mForYouState = FORYOU_STATE_LOCAL;
					}
				}
			} else {
				String strHometownId = ProfileManager.getHomeTownId();
				if (strHometownId != null && mPlaceId != null) {
					if (strHometownId.equals(mPlaceId)) {
						mForYouState = FORYOU_STATE_LOCAL;
					}
				}
			}
			scrollToTop();

			Pair<String, String> datesPair = HotelsDatesManager.getDatesByLocation(getRegionName(), mIsCurrentLocation);
			hotelCheckin = datesPair.first;
			hotelCheckout = datesPair.second;

			ZalrezaAPI.getInstance().getCurrentModules(mAQ, mPlaceId, 
					currentLat, currentLng, hotelCheckin, hotelCheckout, 
					mForYouState == FORYOU_STATE_VISITOR, mGetawayMode, mSharedRecoTime, new ModulesCallback(), mUpsellTest);
		}
	}
	
	/**
	 * If the device moved more than REFRESH_DISTANCE miles since the last load it does a full
	 * refresh, e.g. 600 m is 0.37 mi; otherwise it asks quietly and ModulesCallback(true) redraws
	 * only if the region or module titles changed.
	 */
	private void autoRefreshModules() {
		boolean bNeedToRefresh = false;
		
		if (mIsCurrentLocation) {
			GogoDroidApplication app = GogoDroidApplication.getApp();
			Location currentLocation = app.mCurrentLocation;
			if (currentLocation != null && mSplashBoardLocation != null) {
				float fDistance = mSplashBoardLocation.distanceTo(currentLocation);
				fDistance /= METERS_PER_MILE;
				if (fDistance > REFRESH_DISTANCE) {
					bNeedToRefresh = true;
				}
			}
		}
		
		if (bNeedToRefresh) {
			refreshForYouModules();
		} else {
			double currentLat = 0;
			double currentLng = 0;
			if (mIsCurrentLocation) {
				GogoDroidApplication app = GogoDroidApplication.getApp();
				Location currentLocation = app.mCurrentLocation;
				if (currentLocation != null) {
					currentLat = currentLocation.getLatitude();
					currentLng = currentLocation.getLongitude();
				}
			}

			Pair<String, String> datesPair = HotelsDatesManager.getDatesByLocation(getRegionName(), mIsCurrentLocation);
			hotelCheckin = datesPair.first;
			hotelCheckout = datesPair.second;
			
			ZalrezaAPI.getInstance().getCurrentModules(mAQ, mPlaceId, 
					currentLat, currentLng, hotelCheckin, hotelCheckout, 
					mForYouState == FORYOU_STATE_VISITOR, mGetawayMode, mSharedRecoTime, 
					new ModulesCallback(true), mUpsellTest);
		}
	}
	
	/**
	 * Updates the mode buttons at once, then reloads modules for the new mode with the current
	 * hotel dates and the splash location's coordinates, without shared recommendation time.
	 */
	void changeMode() {
		displayLocationMode();
		
		double currentLat = 0;
		double currentLng = 0;
		if (mIsCurrentLocation && mSplashBoardLocation != null) {
			currentLat = mSplashBoardLocation.getLatitude();
			currentLng = mSplashBoardLocation.getLongitude();
		}

		ZalrezaMenuActivity ggbMenuActivity = ZalrezaMenuActivity.getZalrezaMenuActivity(this);
		if (ggbMenuActivity != null) {
			ggbMenuActivity.showToolBars();
		}
		scrollView.smoothScrollTo(0, 0);
		
		// Cleared so a view recreated before the response does not redraw the old modules.
		mGotModuleData = false;
		ForYouRateItManager mgr = ForYouRateItManager.getInstance();
		mgr.resetRateItData();

		ZalrezaAPI.getInstance().getCurrentModules(mAQ, mPlaceId, 
				currentLat, currentLng, hotelCheckin, hotelCheckout, 
				mForYouState == FORYOU_STATE_VISITOR, mGetawayMode, null, 
				new ModulesCallback(), mUpsellTest);
	}
	
	/**
	 * Created in onAttach and nulled in onDetach after unregistering.
	 */
	private UpdateWeatherBroadcastReceiver weatherBroadcastReceiver = null;
	private UpdateCurrencyBroadcastReceiver currencyBroadcastReceiver = null;
	private UpdateHotelDatesBroadcastReceiver hotelDatesBroadcastReceiver = null;
	private UpdateReviewBroadcastReceiver updateReviewBroadcastReceiver = null;
	private DeleteReviewBroadcastReceiver deleteReviewBroadcastReceiver = null;
	private NewUserBroadcastReceiver newUserBroadcastReceiver = null;
	private DefaultTripUpdateReceiver defaultTripUpdateReceiver = null;
	
	/**
	 * Redraws the weather tile from stored data.
	 */
	private class UpdateWeatherBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			displayWeather();
		}
	}
	
	/**
	 * Lets each module refresh its hotel prices.
	 */
	private class UpdateCurrencyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mModuleList != null) {
				for (ForYouModule forYouModule : mModuleList) {
					forYouModule.updateHotelPrices();
				}
			}
		}
	}
	
	/**
	 * Keeps the new dates for later requests and passes them to each module.
	 */
	private class UpdateHotelDatesBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			hotelCheckin = intent.getStringExtra("hotel_checkin");
			hotelCheckout = intent.getStringExtra("hotel_checkout");
			if (mModuleList != null) {
				for (ForYouModule forYouModule : mModuleList) {
					forYouModule.setHotelDates(hotelCheckin, hotelCheckout);
				}

			}
		}
	}
	
	/**
	 * Reads the place id from the "placeInfo" JSON; each rate_it module is told, and the rate-it
	 * card is notified inside the loop once per rate_it module.
	 */
	private class UpdateReviewBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strPlace = intent.getStringExtra("placeInfo");
			JSONObject place = JsonUtils.createJSONObject(strPlace);
			String updatedPlaceId = JsonUtils.getJSONString(place, "id");
			if (mModuleList != null) {
				for (ForYouModule forYouModule : mModuleList) {
					if (forYouModule.getModuleType().equals("rate_it")) {
						forYouModule.reviewUpdated(updatedPlaceId);

						if (mRateItUpsell != null) {
							mRateItUpsell.reviewUpdated(updatedPlaceId);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tells each rate_it module about the deleted place id.
	 */
	private class DeleteReviewBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strDeletedPlaceId = intent.getStringExtra("placeid");
			
			if (mModuleList != null) {
				for (ForYouModule forYouModule : mModuleList) {
					if (forYouModule.getModuleType().equals("rate_it")) {
						forYouModule.reviewDeleted(strDeletedPlaceId);
					}
				}
			}
		}
	}
	
	/**
	 * Reloads only when the modules on screen were built logged out and no such reload is already
	 * running.
	 */
	private class NewUserBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mModuleState == MODULE_STATE_LOGGED_OUT && !mIsLoadingLoggedInUser) {
				mIsLoadingLoggedInUser = true;
				refreshForYouModules();
			}
		}
	}
	
	/**
	 * Lets each module refresh its bookmarks.
	 */
	private class DefaultTripUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mModuleList != null) {
				for (ForYouModule forYouModule : mModuleList) {
					forYouModule.updateBookmarks();
				}
			}
		}
	}
	
	/**
	 * Success with a result stores it and shows the tile; a non-200 status hides it; success
	 * without a result leaves things as they were.
	 */
	private class WeatherAjaxCallback extends AjaxCallback<JSONObject> {
		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {
			if (status.getCode() == 200) {
				JSONObject result = ZalrezaAPI.getResult(object);
				if (result != null) {
					mWeatherData = result;
					mGotWeatherData =true;
					displayWeather();
				}
			} else {
				mGotWeatherData = false;
				displayWeather();
			}
		}
	}
	
	/**
	 * Handles both full loads and the quiet check sent by autoRefreshModules.
	 */
	private class ModulesCallback extends AjaxCallback<JSONObject> {
		private boolean mCheckingForRefresh = false;
		
		ModulesCallback() {
			
		}
		
		ModulesCallback(boolean bCheckingForRefresh) {
			mCheckingForRefresh = bCheckingForRefresh;
		}
		
		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {
			// In check mode a 200 reply is compared with what is shown, and nothing happens unless
			// the region id or module titles differ; a non-200 reply falls through to error
			// handling.
			if (mCheckingForRefresh) {
				boolean bRefreshIt = false;
				if (status.getCode() == 200) {
					JSONObject jsonResult = ZalrezaAPI.getResult(object);
					if (jsonResult != null) {
						JSONObject jsonPlace = JsonUtils.getJSONObject(jsonResult, "splashboard");
						String strNewId = JsonUtils.getJSONString(jsonPlace, "id");
						String strOldId = getRegionId();
						if (!StringUtils.stringsEqual(strNewId, strOldId)) {
							bRefreshIt = true;
						}
					}
					
					if (!bRefreshIt) {
						JSONArray jaModules = JsonUtils.getJSONArray(jsonResult, "modules");
						List<String> newModuleTitleList = buildModuleTitleList(jaModules);
						if (!StringUtils.equalLists(mModuleTitleList, newModuleTitleList)) {
							bRefreshIt = true;
						}
					}

					// Without a change mLastRefresh is not updated, so the next resume in a
					// different hour checks again.
					if (!bRefreshIt) {
						return;
					}
				}
			} 
			
			// On success: record the time and the device location, request weather, note login
			// state and clear any error before drawing.
			if (status.getCode() == 200) {
				mLastRefresh = new GregorianCalendar().getTimeInMillis();
				double currentLat = 0;
				double currentLng = 0;
				GogoDroidApplication app = GogoDroidApplication.getApp();
				if (mIsCurrentLocation) {
					Location currentLocation = app.mCurrentLocation;
					if (currentLocation != null) {
						currentLat = currentLocation.getLatitude();
						currentLng = currentLocation.getLongitude();
						mSplashBoardLocation = currentLocation;
					}
				}
	
				ZalrezaAPI.getInstance().getCurrentWeather(mAQ, mPlaceId, 
						currentLat, currentLng, new WeatherAjaxCallback());
				
				mModuleState = ProfileManager.isLoggedIn() ? MODULE_STATE_LOGGED_IN : MODULE_STATE_LOGGED_OUT;
				
				mIsLoadingLoggedInUser = false;
				
				// A chosen place outside getaways is saved as the last splashboard location.
				if (!mIsCurrentLocation && mPlaceId != null && !mGetawayMode) {
					app.setLastSplashboardLocation(mPlaceId);
				}
	
				mServerError = false;
				hideServerError();
				
				JSONObject jsonResult = ZalrezaAPI.getResult(object);
				if (jsonResult != null) {
					mPlaceInfo = JsonUtils.getJSONObject(jsonResult, "splashboard");
					
					// Only the main tab updates the app-wide splash data; a getaway leaves it
					// untouched.
					if (!mGetawayMode) {
						double lat = JsonUtils.getJSONDouble(mPlaceInfo, "lat");
						double lng = JsonUtils.getJSONDouble(mPlaceInfo, "lng");
						Location splashLocation = new Location("oprah");
						splashLocation.setLatitude(lat);
						splashLocation.setLongitude(lng);
						app.updateSplashData(splashLocation, getRegionId(), getRegionName(), 
								getRegionType(), getTravelUnit(), getTravelUnitId());
					}
	
					mGotDashboardData = true;
					
					// The load counter stops at 2: 0, 1, 2, then unchanged.
					int loads = app.getIntPreference(PREF_FORYOU_LOADS);
					if (loads < 2) {
						loads ++;
						app.setIntPreference(PREF_FORYOU_LOADS, loads);
					}
					
					displayDashboard();
					// The tile is re-evaluated for the new place while hidden, before the weather
					// reply arrives.
					if (vWeatherWrapper != null && vWeatherWrapper.getVisibility() != View.VISIBLE) {
						displayWeather();
					}
					
					JSONArray jaModules = JsonUtils.getJSONArray(jsonResult, "modules");
					createModules(jaModules);
					mGotModuleData = true;
					// Rate-it data is reset again after modules are built and before they are
					// drawn.
					ForYouRateItManager.getInstance().resetRateItData();
					displayModules();
					
					sendMixpanelScreenView();
				}
			} else {
				// Any non-200 reply marks the error and shows the retry panel or the getaway error
				// dialog.
				mServerError = true;
				displayServerError();
			}
		}
	}
}
