/*
 * Shows one place's detail page, either full screen or as a card in a carousel, and keeps it in
 * step with the server and with the rest of the app. onCreate reads the arguments and either
 * restores saved JSON or starts network requests for the place, the user's own review and hotel
 * prices. Each callback stores its JSON in fields and calls displayContents or
 * displayHotelPriceData to redraw. A header can be drawn first from search preload data and is
 * then overwritten by the extended place data. bOnSaveInstanceStateCalled and isAdded() stop view
 * work once state is saved or the fragment is detached. Map drawing is shared through
 * TopicListAdapter's static fields, so only one page builds a live map at a time and the rest show
 * a cached snapshot.
 */
package com.zalreza.gogodroid.topic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.exploresearch.CalendarFragment;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.foryou.ForYouModule;
import com.zalreza.gogodroid.managers.CurrencyManager;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.gogodroid.map.GogoMapMarker;
import com.zalreza.gogodroid.map.TopicMapFragment;
import com.zalreza.gogodroid.models.Review;
import com.zalreza.gogodroid.permissions.PermissionUtils;
import com.zalreza.gogodroid.permissions.PostcardPermissionDialogFragment;
import com.zalreza.gogodroid.postcardgallery.GalleryFragment;
import com.zalreza.gogodroid.postcards.PhotoGalleryFragment;
import com.zalreza.gogodroid.reviews.TopicReviewsFragment;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.HotelPriceUtils;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.ShareHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.animation.ExpandAnim;
import com.zalreza.utilities.animation.SimpleAnimationListener;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.network.NetworkConnectivity;
import com.zalreza.utilities.ui.ActionBarTitleHelper;
import com.zalreza.utilities.ui.CustomScrollView;
import com.zalreza.utilities.ui.ExpandableTextView;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.HistoCircle;
import com.zalreza.utilities.ui.StringResourceArrayList;
import com.zalreza.utilities.ui.TextViewPlus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the place page. Subclasses supply the layout-specific parts (bookmark icon,
 * review panel, hotel rows, postcard counter, likes); this class owns loading, saved state,
 * receivers, map snapshots, scrolling and analytics.
 */
public abstract class TopicFragment extends GogoFragment {
	/**
	 * onCreate sets mTopicVersion from the runtime class. It then picks layouts, the rating bar
	 * drawable, map pin, price colours and the tribe circle background.
	 */
	public static final int TOPIC_VERSION_4 = 4;
	public static final int TOPIC_VERSION_5 = 5;
	int mTopicVersion = TOPIC_VERSION_4;

	public static final String TAG = "TopicFragment";
	public static final String FRAGMENT_TAG = "TOPIC";

	/**
	 * Keys of the arguments bundle, all read in onCreate. Those for hotel dates and price data are
	 * overridden by saved state on a restore.
	 */
	public static final String ARG_PLACE_ID = "placeId";
	public static final String ARG_PLACE_TYPE = "placeType";
	public static final String ARG_DISPLAY_TYPE = "displayType";
	public static final String ARG_IMAGE_URL = "transitionImageUrl";
	public static final String ARG_HOTEL_CHECKIN = "hotelCheckin";
	public static final String ARG_HOTEL_CHECKOUT = "hotelCheckout";
	public static final String ARG_HOTEL_PRICE_DATA = "hotel_price_data";
	public static final String ARG_CURRENCY = "currency";
	public static final String ARG_FROM_MORE_HOTELS = "fromMoreHotels";
	public static final String ARG_CAROUSEL_MODE = "carousel_mode";
	public static final String ARG_SEARCH_MAP_MODE = "search_map_mode";
	public static final String ARG_SEARCH_PRELOAD = "search_preload";
	public static final String ARG_TRIBE_FILTER = "tribe_filter";
	public static final String ARG_SHOW_WHY_GOGO = "show_why_gogo";
	public static final String ARG_NEW_IN_TOWN = "new_in_town";

	/**
	 * Returned by getMixpanelSource as the "Added from" value when a place is added to a trip.
	 */
	static final String MIXPANEL_SOURCE = "topic";
	static final String MIXPANEL_SOURCE_CAROUSEL = "carousel topic";

	/**
	 * Values for mCurrentFlow. After a successful sign-in result, onActivityResult uses it to
	 * resume either the postcard flow or the review flow.
	 */
	static final int FLOW_NONE = 0;
	static final int FLOW_POSTCARD = 1;
	static final int FLOW_REVIEW = 2;

	/**
	 * Keys of the saved-state bundle. Three of them share their strings with ARG_ keys, but they
	 * are read from savedInstanceState and not from the arguments.
	 */
	static final String SAVED_HOTEL_CHECKIN = "hotelCheckin";
	static final String SAVED_HOTEL_CHECKOUT = "hotelCheckout";
	static final String SAVED_HOTEL_PRICE_DATA = "hotel_price_data";
	static final String SAVED_TOPIC_INFO = "topic_info";
	static final String SAVED_REVIEW = "review";
	static final String SAVED_REVIEWS = "raw_reviews";
	static final String SAVED_REVIEW_PAGE = "review_page";
	static final String SAVED_SUMMARY_FLAG = "animate_review_summary";
	static final String SAVED_RATING = "rating";

	/**
	 * Page size sent with each getMoreReviews request.
	 */
	static final int REVIEW_PAGE_SIZE = 20;

	/**
	 * Milliseconds between automatic postcard advances by nextPostcard.
	 */
	static final long POSTCARD_DELAY = 6000;

	/**
	 * Limits on tribe score circles. The carousel value is also the multiplier in the width check
	 * that shrinks circles to fit a card.
	 */
	static final int MAX_TRIBE_SCORES_TO_DISPLAY_NORMAL = 6;
	static final int MAX_TRIBE_SCORES_TO_DISPLAY_CAROUSEL = 4;

	/**
	 * Number of partner prices shown in the main holder; the rest go into the expanded holder.
	 * With 5 partners, rows 0 and 1 are shown and rows 2 to 4 sit behind the more/less toggle.
	 */
	static final int NUM_TOP_HOTEL_PRICES = 2;

	/**
	 * Passed to animateBookmark and, on failure, to setBookmark. These share the values 1 and 2
	 * with BOOKMARK_IMAGE and CHECKMARK_IMAGE, so a failed add passes the same value as the plain
	 * bookmark icon.
	 */
	static final int BOOKMARK_ADD = 1;
	static final int BOOKMARK_REMOVE = 2;

	View mAboveTheTabs = null;
	CustomScrollView mScrollView = null;
	TextView tvPriceOrClass = null;
	TextView tvPriceDistanceBullet = null;
	TextView tvLocalFavoriteBullet = null;
	TextView tvLocalFavorite = null;
	ImageView mPostcardImageOld = null;
	ImageView mPostcardImage = null;
	RatingBar rbAvgRating = null;
	TextView tvReviewCount = null;
	Button mButtonReserve = null;
	TextViewPlus mMainTitle = null;
	LinearLayout mMainTitleWrapper = null;
	ProgressBar pbLoader = null;
	View vMainContent = null;
	View mCarouselOptions = null;
	View mCarouselMenu = null;
	View mCarouselShare = null;
	TextView btnSeeMore = null;
	ProgressBar pbReviewsLoading = null;
	LinearLayout llReviewSummaryWrapper = null;
	LinearLayout llAddress = null;
	TextView tvAddress = null;
	RelativeLayout rlMapHolder = null;
	Button btnMap = null;
	LinearLayout llPhone = null;
	TextView tvPhone = null;
	TextView tvPlaceType = null;
	TextView tvPlaceSubtype = null;
	View vHotelDateSelect = null;
	TextView tvHotelSavings = null;
	LinearLayout llHotelPriceHolder = null;
	LinearLayout llHotelPriceHolderExpanded = null;
	LinearLayout llHotelPriceHolderPinned = null;
	View vHotelPriceMoreLessWrapper = null;
	TextView tvHotelPriceMoreLess = null;
	View vHotelPriceNoAvailability = null;
	LinearLayout llTribeScoreSection = null;
	LinearLayout llTribeScoreList = null;
	LinearLayout llDescriptionSection = null;
	ExpandableTextView tvDescription = null;
	LinearLayout llWhyGogoSection = null;
	TextView tvWhyGogo = null;
	/**
	 * bCarouselMode picks card layouts and turns off the fading action bar and animations.
	 * bCurrentCarouselItem is set by the carousel host and gates postcard rotation and map timing.
	 */
	boolean bCarouselMode = false;
	boolean bSearchMapMode = false;
	boolean bCurrentCarouselItem = false;

	/**
	 * Runs postcard rotation, map drawing, the map watchdog and the delayed review panel redraw.
	 * Its callbacks are removed in onPause and onDestroyView.
	 */
	Handler mHandler = new Handler();

	GogoUIUtils.ThemeColors.ThemeColor mTheme = null;
	ActionBarTitleHelper mActionBarHelper = null;
	boolean mButtonsInitialized = false;
	Drawable mActionBarBackgroundDrawable;
	/**
	 * True only outside the carousel. When true, scrolling fades the action bar background and
	 * title in.
	 */
	boolean bFadingActionBar = true;
	GogoDroidApplication app = null;
	/**
	 * Last scroll offset. The pre-draw listener added in onResume applies it again once the view
	 * has been laid out.
	 */
	int mLastT = 0;
	AQuery aq = null;
	/**
	 * While true, the loader spins and the content fades in after the first extended-info
	 * response. It is cleared in carousel mode, after a restore, and once that fade has run.
	 */
	boolean mAnimate = true;
	/**
	 * The review summary animates once, the first time it scrolls into view. The flag is saved so
	 * a restore does not replay it.
	 */
	boolean bAnimateSummary = true;

	String placeName = null;
	String placeId = null;
	String placeType = null;
	String displayType = null;
	String affiliateUrl = null;
	String tribeFilter = null;
	/**
	 * Taken from the place address. Both being 0 counts as "no location", which hides the map and
	 * can hide the address row.
	 */
	float lat = 0;
	float lng = 0;

	/**
	 * bGotReviews says mReviewsList is ready for displayReviews. page is the last review page
	 * requested and is incremented before each request.
	 */
	boolean bGotReviews = false;
	int page = 0;
	boolean bNewInTown = true;

	/**
	 * Counts failed extended-info requests. With MAX_RETRIES at 2 the request runs at most three
	 * times before an error is shown.
	 */
	int mRetries = 0;
	private static final int MAX_RETRIES = 2;

	/**
	 * Derived in displayPreloadedContents from the place JSON and the current device location.
	 */
	String mDistance = null;
	boolean mWalkable = false;
	CharSequence mPriceClass = null;
	String mPhone = null;
	boolean mLocalFavorite = false;

	/**
	 * Partner prices for this hotel as returned by the price search. It is read through
	 * HotelPriceUtils by the display, booking and analytics code.
	 */
	JSONObject hotelPriceData = null;
	boolean bShowingAllHotelPrices = false;
	String hotelCheckin = null;
	String hotelCheckout = null;
	String currency = null;
	/**
	 * Maps each nearby hotel id to its index in mMoreHotels, so price results arriving later can
	 * be attached to the right entry.
	 */
	HashMap<String, Integer> moreHotelHashMap = new HashMap<String, Integer>();
	JSONArray mMoreHotels = null;
	/**
	 * Set when opened from the more-hotels list. Booking then skips searching for further nearby
	 * hotels.
	 */
	boolean mGotHereViaMoreHotels = false;

	/**
	 * Rebuilt by displayExtendedContents and addNewTempPhoto. mCurrentPostcardIndex wraps back to
	 * 0 after the last postcard.
	 */
	TopicPostcardManager postcardManager = null;
	int mCurrentPostcardIndex = 0;

	// For new postcard bitmaps
	List<Bitmap> mNewPostcardBitmaps = null;

	/**
	 * mCurrentFlow records which flow a sign-in interrupted. mTempRating is the rating passed to
	 * launchReview when the review flow resumes.
	 */
	int mCurrentFlow = FLOW_NONE;
	float mTempRating = 0;

	/**
	 * Whether the place is in the default trip. It picks the bookmark or checkmark image and
	 * whether a tap adds or removes.
	 */
	boolean mBookMarked = false;
	long mTripId = 0;

	/**
	 * Place JSON handed over from search, used to draw the header before extended info arrives.
	 * bPreloadDisplayed limits that header pass to once per view.
	 */
	JSONObject mSearchPreload = null;
	private boolean bPreloadDisplayed = false;
	/**
	 * Result of the extended-info request, holding "place", "medias", "reviews", "reviews_count"
	 * and "travel_unit". It is saved as a string across recreation.
	 */
	JSONObject mTopicInformation = null;

	/**
	 * The signed-in user's own review and its rating. Both are updated by MyReviewAjaxCallback and
	 * the review broadcast receivers.
	 */
	float currentRating = 0;
	JSONObject jsonReview = null;

	static final int BOOKMARK_IMAGE = 1;
	static final int CHECKMARK_IMAGE = 2;

	/**
	 * Set when a screen view is due before mTopicInformation exists. ExtendedInfoAjaxCallback then
	 * sends it and clears the flag.
	 */
	boolean mMPWaitingForData = false;
	String mMPCreateFrom = null;

	/**
	 * mRawReviews keeps the unparsed review JSON so it can be saved. mReviewsList and
	 * mExtendedReviewIds are filled from it by TopicUtils.loadReviews.
	 */
	JSONArray mRawReviews = null;
	List<Review> mReviewsList = new ArrayList<Review>();
	HashMap<String, Boolean> mExtendedReviewIds = new HashMap<String, Boolean>();

	/**
	 * Registered on the application context in onAttach and unregistered in onDetach. A new
	 * instance of each is created on every attach.
	 */
	private UpdateReviewReceiver updateReviewReceiver = null;
	private DeleteReviewReceiver deleteReviewReceiver = null;
	private UpdateHotelPricesReceiver updateHotelPricesReceiver = null;
	private UpdateDefaultTripReceiver updateDefaultTripReceiver = null;

	private CurrencyManager mCurrencyMgr = CurrencyManager.getInstance();

	/**
	 * mMapFragment exists only while a live map is being built. The snapshot bitmap replaces it
	 * and is reused when the view is recreated, unless the orientation has changed since
	 * mMapOrientation was recorded.
	 */
	SupportMapFragment mMapFragment = null;
	Bitmap mMapSnapshot = null;
	boolean bMapDisplayed = false;
	int mMapOrientation = Configuration.ORIENTATION_UNDEFINED;

	boolean bShowWhyGogo = false;
	/**
	 * Set in onSaveInstanceState and cleared in onCreateView and onResume. While set, display
	 * methods and map fragment transactions do nothing.
	 */
	boolean bOnSaveInstanceStateCalled = false;

	/**
	 * Always builds a TopicV5Fragment, so onCreate sets mTopicVersion to 5 for pages made here.
	 */
	public static TopicFragment newInstance(Bundle args) {

		TopicFragment topicFragment = new TopicV5Fragment();
		topicFragment.setArguments(args);

		return topicFragment;
	}

	/**
	 * Packs the carousel arguments with carousel mode forced on. Hotel price data and preload
	 * arrive as JSON strings, which onCreate parses.
	 */
	public static TopicFragment newCarouselInstance(String placeId,
			String placeType, String displayType, boolean bShowWhyGogo,
			boolean bNewInTown, String checkin, String checkout,
			String currency, String hotelPriceData, String preloadSearch) {

		Bundle args = new Bundle();
		args.putString(TopicFragment.ARG_PLACE_ID, placeId);
		args.putString(TopicFragment.ARG_PLACE_TYPE, placeType);
		args.putString(TopicFragment.ARG_DISPLAY_TYPE, displayType);
		args.putBoolean(ARG_CAROUSEL_MODE, true);
		args.putBoolean(ARG_SHOW_WHY_GOGO, bShowWhyGogo);
		args.putBoolean(ARG_NEW_IN_TOWN, bNewInTown);
		args.putString(ARG_HOTEL_CHECKIN, checkin);
		args.putString(ARG_HOTEL_CHECKOUT, checkout);
		args.putString(ARG_CURRENCY, currency);
		args.putString(ARG_HOTEL_PRICE_DATA, hotelPriceData);
		args.putString(TopicFragment.ARG_SEARCH_PRELOAD, preloadSearch);
		return newInstance(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a page hosted directly by TopicActivity keeps its instance across configuration
		// changes, which keeps its loaded JSON and map snapshot. Pages in other hosts are
		// recreated and restore from the bundle.
		if (getActivity() instanceof TopicActivity) {
			setRetainInstance(true);
		}

		if (this instanceof TopicV5Fragment) {
			mTopicVersion = 5;
		}

		else {
			mTopicVersion = 4;
		}

		// Warms the currency data used for price symbols in displayPreloadedContents.
		mCurrencyMgr.preloadData();

		app = GogoDroidApplication.getApp();
		aq = new AQuery(app);

		// reads the place id, place type, and display type

		Bundle args = getArguments();
		// The arguments are read without a null check, so the fragment must be created through
		// newInstance or newCarouselInstance.
		placeId = args.getString(ARG_PLACE_ID);
		placeType = args.getString(ARG_PLACE_TYPE);

		displayType = args.getString(ARG_DISPLAY_TYPE);
		// displayType falls back to placeType. Region subtypes collapse into "Region", so theme,
		// pin and review lookups all use one key for them.
		if (displayType == null)
			displayType = placeType;

		if (TopicUtils.isRegion(displayType)) {
			displayType = "Region";
		}

		mTheme = GogoUIUtils.ThemeColors.get(displayType);

		hotelCheckin = args.getString(ARG_HOTEL_CHECKIN);
		hotelCheckout = args.getString(ARG_HOTEL_CHECKOUT);
		currency = args.getString(ARG_CURRENCY);
		// Currency comes from the arguments first, then the saved hotel search, then the device's
		// measure-unit currency.
		if (currency == null) {
			ExploreSearchInternalData exploreSearchData = app
					.getSavedSearch(GogoGlobals.HOTELS);
			currency = (exploreSearchData != null) ? (exploreSearchData.currency)
					: (MeasureUnitsManager.getCurrencyCode());
		}
		mGotHereViaMoreHotels = args.getBoolean(ARG_FROM_MORE_HOTELS);

		bCarouselMode = args.getBoolean(ARG_CAROUSEL_MODE);
		bSearchMapMode = args.getBoolean(ARG_SEARCH_MAP_MODE);
		if (bCarouselMode) {
			// Carousel cards show their content at once, with no loader and no animated tribe
			// circles.
			mAnimate = false;
		}

		bShowWhyGogo = args.getBoolean(ARG_SHOW_WHY_GOGO);
		bNewInTown = args.getBoolean(ARG_NEW_IN_TOWN);
		String strHotelPriceData = args.getString(ARG_HOTEL_PRICE_DATA);
		tribeFilter = args.getString(ARG_TRIBE_FILTER);

		String searchPreload = args.getString(ARG_SEARCH_PRELOAD);
		// The preload string may be missing; in that case mSearchPreload stays null and the header
		// waits for extended info.
		mSearchPreload = JsonUtils.createJSONObject(searchPreload);

		// Restore path: the page is rebuilt from the saved JSON strings, and only the user's own
		// review is fetched again. No extended-info request is made here, so the page relies on
		// the saved place data.
		if (savedInstanceState != null) {
			currentRating = savedInstanceState.getFloat(SAVED_RATING);

			String strTopicInfo = savedInstanceState.getString(SAVED_TOPIC_INFO);
			String strReview = savedInstanceState.getString(SAVED_REVIEW);
			strHotelPriceData = savedInstanceState
					.getString(SAVED_HOTEL_PRICE_DATA);
			hotelCheckin = savedInstanceState.getString(SAVED_HOTEL_CHECKIN);
			hotelCheckout = savedInstanceState.getString(SAVED_HOTEL_CHECKOUT);
			bAnimateSummary = savedInstanceState.getBoolean(SAVED_SUMMARY_FLAG);

			// A parse failure is caught and logged, leaving mTopicInformation or jsonReview null.
			try {
				mTopicInformation = new JSONObject(strTopicInfo);
				if (!StringUtils.isNullOrBlank(strReview)) {
					jsonReview = new JSONObject(strReview);
				}
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());
			}

			// A restored page is shown at once without the loader fade.
			mAnimate = false;

			if ((placeId != null) && (ProfileManager.isLoggedIn())) {
				ZalrezaAPI.getInstance().getMyPlaceReview(aq, placeId,
						placeType, new MyReviewAjaxCallback());
			}

			// Saved reviews are parsed again with the same helper as a fresh load, and bGotReviews
			// is set only if parsing succeeds.
			String strRawReviews = savedInstanceState
					.getString(SAVED_REVIEWS);
			try {
				mRawReviews = new JSONArray(strRawReviews);
				TopicUtils.loadReviews(mRawReviews, true, mReviewsList,
						mExtendedReviewIds);
				bGotReviews = true;
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());
			}

			page = savedInstanceState.getInt(SAVED_REVIEW_PAGE);

		} else {

			// A fresh page clears any new-photo bitmaps held by the application, so photos for
			// another place are never attached here. addNewTempPhoto also checks the place id.
			app.mNewPostcardBitmaps = null;

			if (placeId != null) {
				// if hotel dates are not set and this is a hotel, set them to
				// a one night stay three weeks from now
				if (placeType.equals("Hotel")) {
					// Default stay: today, normalized by GogoDateUtils, plus 21 days, for one
					// night. If today normalizes to day D, checkin is D+21 and checkout D+22, both
					// stored as epoch seconds in strings.
					if ((hotelCheckin == null) && (hotelCheckout == null)) {
						GregorianCalendar checkinDate = new GregorianCalendar();
						GogoDateUtils.normalizeDate(checkinDate);
						checkinDate.add(Calendar.DAY_OF_MONTH, 21);
						GregorianCalendar checkoutDate = (GregorianCalendar) checkinDate
								.clone();
						checkoutDate.add(Calendar.DAY_OF_MONTH, 1);

						hotelCheckin = String.valueOf(checkinDate
								.getTimeInMillis() / 1000);
						hotelCheckout = String.valueOf(checkoutDate
								.getTimeInMillis() / 1000);
					}

					// Get from hotel price data
					int iLowestRate = HotelPriceUtils
							.getLowestRateInt(hotelPriceData);
					// A lowest rate of 0 means there are no usable prices yet, so a price search
					// runs for this single hotel with the chosen dates and currency.
					if (iLowestRate == 0) {
						List<String> hotelIds = new ArrayList<String>();
						hotelIds.add(placeId);
						ZalrezaAPI
								.getInstance()
								.metaSearchHotelPrices(aq, hotelCheckin,
										hotelCheckout, currency, hotelIds, 1,
										true, new HotelPricesAjaxCallback());
					}
				}

				// The retry count is reset before each fresh extended-info request, because
				// ExtendedInfoAjaxCallback reuses itself for retries.
				mRetries = 0;
				ZalrezaAPI.getInstance().getPlaceExtendedInformation(aq,
						placeId, placeType, tribeFilter,
						new ExtendedInfoAjaxCallback());

				if (ProfileManager.isLoggedIn()) {
					ZalrezaAPI.getInstance().getMyPlaceReview(aq, placeId,
							placeType, new MyReviewAjaxCallback());
				}
			}

			// The bookmark state is read from the locally cached default trip, not from the
			// server.
			mBookMarked = TripManager.getInstance().isPartOfDefaultTrip(placeId);

		}

		// Parsed after both branches, so it holds either the saved price data or the argument's
		// price data.
		hotelPriceData = JsonUtils.createJSONObject(strHotelPriceData);

		// Starts a user info download if none is cached yet; the empty callback ignores the result
		// here.
		if (app.userInfo == null) {
			app.downloadUserInfo(new AjaxCallback<>());
		}

		// Label sent with create events for postcards and reviews so analytics can tell carousel
		// pages from full pages.
		mMPCreateFrom = (bCarouselMode) ? ("carousel topic page") : ("topic page");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A retained instance keeps field values across view recreation, so these per-view flags
		// must be reset for the new hierarchy.
		bOnSaveInstanceStateCalled = false;
		bFadingActionBar = true;
		bPreloadDisplayed = false;
		bMapDisplayed = false;

		Resources res = getResources();
		int currentOrientation = res.getConfiguration().orientation;
		// A snapshot taken in the other orientation is dropped, so displayMap draws a fresh map
		// sized for this layout.
		if (mMapOrientation != currentOrientation) {
			mMapSnapshot = null;
		}

		View rootView = null;

		// Carousel cards use the card layout and carousel-specific stubs. The details, map and
		// tribe score stubs differ by mode, while the review panel stub is the same in both.
		if (bCarouselMode) {
			bFadingActionBar = false;
			if (TOPIC_VERSION_5 == mTopicVersion) {
				rootView = inflater.inflate(R.layout.topic5_cardview, container, false);
			} else {
				rootView = inflater.inflate(R.layout.topic4_cardview, container, false);
			}

			ViewStub vsDetailsAndMap = (ViewStub) rootView
					.findViewById(R.id.topic_details_and_map_stub_carousel);
			vsDetailsAndMap.inflate();

			ViewStub vsTribeScores = (ViewStub) rootView
					.findViewById(R.id.topic_tribe_score_list_carousel);
			vsTribeScores.inflate();

			ImageView ivCornerFlag = (ImageView) rootView
					.findViewById(R.id.topic_corner_flag);
			// The corner flag marks places passed as new in town and is used only on cards.
			ivCornerFlag.setVisibility((bNewInTown) ? (View.VISIBLE)
					: (View.GONE));

		} else {
			if (TOPIC_VERSION_5 == mTopicVersion) {
				rootView = inflater.inflate(R.layout.topic5_fragment, container, false);
			} else {
				rootView = inflater.inflate(R.layout.topic4_fragment, container, false);
			}

			ViewStub vsDetailsAndMap = (ViewStub) rootView
					.findViewById(R.id.topic_details_and_map_stub_normal);
			vsDetailsAndMap.inflate();

			ViewStub vsTribeScores = (ViewStub) rootView
					.findViewById(R.id.topic_tribe_score_list_normal);
			vsTribeScores.inflate();
		}

		ViewStub vsReviewPanel = (ViewStub) rootView
				.findViewById(R.id.topic_user_review_panel_stub_1);
		vsReviewPanel.inflate();

		vMainContent = rootView.findViewById(R.id.topic_main_content);
		pbLoader = (ProgressBar) rootView.findViewById(R.id.topic_loader);

		// The loader shows only while the fade-in is still to come; otherwise the content is made
		// fully opaque at once.
		if (mAnimate) {
			pbLoader.setVisibility(View.VISIBLE);
		} else {
			pbLoader.setVisibility(View.GONE);
			vMainContent.setAlpha(1);
		}

		mAboveTheTabs = rootView.findViewById(R.id.topic_above_the_tabs);
		mScrollView = (CustomScrollView) rootView.findViewById(R.id.topic_sv);
		mScrollView.setOnScrollChangedListener(mOnScrollChangedListener);
		mPostcardImageOld = (ImageView) rootView
				.findViewById(R.id.topic_postcard_old);
		mPostcardImage = (ImageView) rootView.findViewById(R.id.topic_postcard);

		mButtonReserve = (Button) rootView.findViewById(R.id.topic_reserve_now_button);
		mMainTitleWrapper = (LinearLayout) rootView.findViewById(R.id.topic_title_wrapper);
		mMainTitle = (TextViewPlus) rootView.findViewById(R.id.topic_title);
		rbAvgRating = (RatingBar) rootView.findViewById(R.id.topic_place_ratings);
		tvReviewCount = (TextView) rootView.findViewById(R.id.topic_review_count);
		tvPriceOrClass = (TextView) rootView.findViewById(R.id.topic_price_class);
		tvPriceDistanceBullet = (TextView) rootView.findViewById(R.id.topic_price_distance_bullet);
		tvLocalFavoriteBullet = (TextView) rootView.findViewById(R.id.topic_local_fav_bullet);
		tvLocalFavorite = (TextView) rootView.findViewById(R.id.topic_local_favorite);
		vHotelDateSelect = rootView.findViewById(R.id.topic_hotel_date_select);
		tvHotelSavings = (TextView) rootView.findViewById(R.id.topic_hotel_savings_percentage);
		llHotelPriceHolder = (LinearLayout) rootView.findViewById(R.id.topic_hotel_price_holder);
		llHotelPriceHolderExpanded = (LinearLayout) rootView.findViewById(R.id.topic_hotel_price_holder_expanded);
		llHotelPriceHolderPinned = (LinearLayout) rootView.findViewById(R.id.topic_hotel_price_holder_pinned);
		vHotelPriceMoreLessWrapper = rootView.findViewById(R.id.topic_hotel_more_less_wrapper);
		tvHotelPriceMoreLess = (TextView) rootView.findViewById(R.id.topic_hotel_more_less_text);
		vHotelPriceNoAvailability = rootView.findViewById(R.id.topic_hotel_no_availability_wrapper);
		pbReviewsLoading = (ProgressBar) rootView.findViewById(R.id.topic_reviews_progress_bottom);
		btnSeeMore = (TextView) rootView.findViewById(R.id.topic_see_more_reviews_button);
		llReviewSummaryWrapper = (LinearLayout) rootView.findViewById(R.id.topic_review_summary_wrapper);
		llAddress = (LinearLayout) rootView.findViewById(R.id.topic_address_wrapper);
		tvAddress = (TextView) rootView.findViewById(R.id.topic_address);
		rlMapHolder = (RelativeLayout) rootView.findViewById(R.id.topic_map);
		btnMap = (Button) rootView.findViewById(R.id.topic_map_button);
		llPhone = (LinearLayout) rootView.findViewById(R.id.topic_phone_wrapper);
		tvPhone = (TextView) rootView.findViewById(R.id.topic_phone);
		tvPlaceType = (TextView) rootView.findViewById(R.id.topic_place_type);
		tvPlaceSubtype = (TextView) rootView.findViewById(R.id.topic_place_subtype);
		llTribeScoreSection = (LinearLayout) rootView.findViewById(R.id.topic_tribescore_section);
		llTribeScoreList = (LinearLayout) rootView.findViewById(R.id.tribe_score_list);
		llDescriptionSection = (LinearLayout) rootView.findViewById(R.id.topic_description_section);
		tvDescription = (ExpandableTextView) rootView.findViewById(R.id.topic_description_text);
		llWhyGogoSection = (LinearLayout) rootView.findViewById(R.id.topic_whygogo_section);
		tvWhyGogo = (TextView) rootView.findViewById(R.id.topic_whygogo_text);

		// Click listeners are wired before mButtonsInitialized is set. displayButtons checks that
		// flag before touching the reserve button.
		mButtonReserve.setOnClickListener(reserveClickListener);
		btnMap.setOnClickListener(mapClickListener);
		llAddress.setOnClickListener(mapClickListener);
		llPhone.setOnClickListener(phoneClickListener);
		btnSeeMore.setOnClickListener(seeMoreClickListener);

		mPostcardImage.setOnClickListener(postcardGalleryClickListener);
		mPostcardImageOld.setOnClickListener(postcardGalleryClickListener);
		llReviewSummaryWrapper.setOnClickListener(reviewSummaryClickListener);
		mButtonsInitialized = true;

		// Cards get their own options row, with share only in version 5 and a popup menu. Full
		// pages get an action bar title helper whose text and alpha handleScroll drives.
		if (bCarouselMode) {

			mCarouselOptions = rootView
					.findViewById(R.id.topic_carousel_options_wrapper);
			mCarouselOptions.setVisibility(View.VISIBLE);

			if (TOPIC_VERSION_5 == mTopicVersion) {
				mCarouselShare = rootView.findViewById(R.id.topic_share);
				mCarouselShare.setOnClickListener(shareClickListener);
			}

			mCarouselMenu = rootView.findViewById(R.id.topic_more);
			mCarouselMenu.setOnClickListener(carouselMenuListener);

		} else {
			mActionBarHelper = new ActionBarTitleHelper("",
					ContextCompat.getColor(getContext(), R.color.default_white));
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fading background is a mutated copy of the theme colour drawable, so changing its
		// alpha leaves other users of that drawable alone. It starts fully transparent.
		if (bFadingActionBar) {
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			mActionBarBackgroundDrawable = ContextCompat.getDrawable(
					activity,
					GogoUIUtils.getAttrId(R.attr.theme_color, activity));

			mActionBarBackgroundDrawable.mutate();
			mActionBarBackgroundDrawable.setAlpha(0);

			ActionBar ab = getGogoActionBar();
			if (ab != null) {
				ab.setBackgroundDrawable(mActionBarBackgroundDrawable);
			}
			mActionBarHelper.setAlpha(this, 0);
			// Below API 17 the callback sets the drawable on the action bar again on each
			// invalidate, so alpha changes from handleScroll appear.
			if (Build.VERSION.SDK_INT < 17) {
				mActionBarBackgroundDrawable.setCallback(mDrawableCallback);
			}
		}
		setHasOptionsMenu(true);
	}

	/**
	 * Called by the carousel host as pages change. Any pending advance is cancelled, and rotation
	 * restarts only for the current card.
	 */
	public void setCurrentCarouselItem(boolean bFlag) {
		bCurrentCarouselItem = bFlag;
		mHandler.removeCallbacks(nextPostcard);
		if (bCurrentCarouselItem) {
			mHandler.postDelayed(nextPostcard, POSTCARD_DELAY);
		}

	}

	/**
	 * Advances the postcard, updates the counter and schedules itself again. The chain stops once
	 * the fragment is detached, the manager is missing, or a card is no longer current.
	 */
	Runnable nextPostcard = new Runnable() {

		@Override
		public void run() {
			if ((postcardManager != null)
					&& (isAdded())
					&& ((!bCarouselMode || (bCurrentCarouselItem)))) {
				setNextPostcard();
				postcardManager.displayPostcard(mCurrentPostcardIndex);
				displayPostcardCount(mCurrentPostcardIndex + 1,
						postcardManager.getCount());
				mHandler.postDelayed(nextPostcard, POSTCARD_DELAY);
			}

		}
	};

	/**
	 * Wraps to the first postcard. With 3 postcards, index 2 becomes 3 and resets to 0; with none,
	 * it also lands on 0.
	 */
	void setNextPostcard() {
		int iNumPostcards = postcardManager.getCount();
		mCurrentPostcardIndex++;
		if (mCurrentPostcardIndex >= iNumPostcards) {
			mCurrentPostcardIndex = 0;
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// Stops rotation while paused; onResume starts it again.
		mHandler.removeCallbacks(nextPostcard);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The one-shot pre-draw listener applies the last scroll offset after layout, when header
		// heights are known.
		ViewTreeObserver aboveTheTabsObserver = mAboveTheTabs
				.getViewTreeObserver();
		aboveTheTabsObserver.addOnPreDrawListener(aboveTheTabsPreDrawListener);

		// Picks up photos the user just created for this place before the rotation restarts.
		addNewTempPhoto();

		bOnSaveInstanceStateCalled = false;

		mHandler.removeCallbacks(nextPostcard);
		if ((!bCarouselMode) || (bCurrentCarouselItem)) {
			mHandler.postDelayed(nextPostcard, POSTCARD_DELAY);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Add menu items
		if (!bCarouselMode) {
			MenuItem suggest = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_SUGGEST_EDIT,
					0, R.string.suggest_an_edit);
			suggest.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			MenuItem closed = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_MARK_CLOSED,
					0, R.string.mark_closed);
			closed.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			MenuItem dupe = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_DUPLICATE,
					0, R.string.mark_duplicate);
			dupe.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			if (TOPIC_VERSION_5 == mTopicVersion) {
				MenuItem share = menu.add(GogoGlobals.MENU_GROUP, GogoGlobals.MENU_SHARE,
						0, R.string.share);
				share.setIcon(R.drawable.ab_share_white);
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = true;
		// Items this class added are handled here and report true; every other item goes to the
		// superclass.
		switch (item.getItemId()) {
		case GogoGlobals.MENU_SUGGEST_EDIT:
			launchEditInfo();
			break;

		case GogoGlobals.MENU_MARK_CLOSED:
			markClosed();
			break;

		case GogoGlobals.MENU_DUPLICATE:
			markDuplicate();
			break;

		case GogoGlobals.MENU_SHARE:
			shareTopic();
			break;

		default:
			bResult = super.onOptionsItemSelected(item);
		}
		return bResult;
	}

	@Override
	protected void onNewScreenView() {
		// Full pages report their screen view here; cards report from setUserVisibleHint when they
		// become visible.
		if (!bCarouselMode) {
			trackMixpanel();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// A card counts as viewed each time it becomes visible to the user.
		if (bCarouselMode && isVisibleToUser) {
			trackMixpanel();
		}
	}

	@Override
	public void onAttach(Context context) {
		// Receivers and the login listener are attached before super.onAttach, and they are
		// removed in onDetach.
		registerReceivers();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.registerOnSharedPreferenceChangeListener(mOnLoginListener);

		super.onAttach(context);
	}

	@Override
	public void onDestroyView() {
		// Frees the shared map slot if this page holds it, so another page's drawTheMap stops
		// waiting. Pending map runnables are cancelled with the view.
		if (isMyMapBuilding()) {
			TopicListAdapter.sCurrentMapTopic = null;
		}
		mHandler.removeCallbacks(drawTheMap);
		mHandler.removeCallbacks(mapWatcher);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		unregisterReceivers();
		// The same default preferences the listener was registered on are used to remove it.
		Activity activity = getTopActivity();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		sp.unregisterOnSharedPreferenceChangeListener(mOnLoginListener);
		super.onDetach();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code given to the permission dialog in startPostcard; an OK result starts the
		// postcard flow again.
		case 101:
			if (resultCode == Activity.RESULT_OK) {
				startPostcard();
			}
			break;

		case GogoGlobals.GENERIC_SIGNIN_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				// We had a login flow either for a postcard or a review
				if (mCurrentFlow == FLOW_POSTCARD) {
					startPostcard();
				}

				else if (mCurrentFlow == FLOW_REVIEW) {
					TopicUtils.launchReview(currentRating, mTempRating,
							getActivity(), jsonReview, mTopicInformation,
							displayType, mMPCreateFrom);
				}
			}
			break;

		case GogoGlobals.SHARE_REQUEST:
			// The rating nudge runs after any share result, whatever the result code.
			NudgeHelper.nudgeRatingAfterShare(getActivity());
			break;

		case GogoGlobals.CHOOSE_DATE_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				// The calendar returns dates in milliseconds with -1 as the default. Both are
				// normalized and stored as epoch seconds, matching the format of the default dates
				// in onCreate.
				long lCheckin = data.getLongExtra("checkinDate", -1);
				GregorianCalendar gregCheckin = new GregorianCalendar();
				gregCheckin.setTimeInMillis(lCheckin);
				GogoDateUtils.normalizeDate(gregCheckin);
				hotelCheckin = String.valueOf(gregCheckin
						.getTimeInMillis() / 1000);

				long lCheckout = data.getLongExtra("checkoutDate", -1);
				GregorianCalendar gregCheckout = new GregorianCalendar();
				gregCheckout.setTimeInMillis(lCheckout);
				GogoDateUtils.normalizeDate(gregCheckout);
				hotelCheckout = String.valueOf(gregCheckout.getTimeInMillis() / 1000);

				displayHotelDates();

				// A card only broadcasts the new dates and does not search itself. A full page
				// searches prices for this hotel directly. Search map mode also broadcasts on a
				// second action, and the loader is shown either way.
				if (bCarouselMode) {
					Intent intent = new Intent(
							"com.zalreza.gogodroid.update_hotel_dates");
					intent.putExtra("hotel_checkin", hotelCheckin);
					intent.putExtra("hotel_checkout", hotelCheckout);
					getActivity().sendBroadcast(intent);

				} else {
					List<String> hotelIds = new ArrayList<String>();
					hotelIds.add(placeId);
					ZalrezaAPI.getInstance().metaSearchHotelPrices(aq,
							hotelCheckin, hotelCheckout, currency, hotelIds, 1,
							true, new HotelPricesAjaxCallback());
				}
				if (bSearchMapMode) {
					Intent intent = new Intent(
							"com.zalreza.gogodroid.update_search_hotel_dates");
					intent.putExtra("hotel_checkin", hotelCheckin);
					intent.putExtra("hotel_checkout", hotelCheckout);
					getActivity().sendBroadcast(intent);

				}

				startHotelPriceLoader();
			}
			break;

		case GogoGlobals.BOOK_HOTEL_REQUEST:
			// Once the booking web view returns, any nearby hotels found by BookClickListener are
			// shown. They are handed over through the application because the list is too large
			// for an intent.
			if (mMoreHotels != null) {
				GogoDroidApplication app = GogoDroidApplication.getApp();
				app.mTempMoreHotels = mMoreHotels;
				Intent intentMoreHotels = MoreHotelsFragment.newIntent(
						getActivity(), placeId, hotelCheckin, hotelCheckout,
						currency);
				startActivityForResultNested(intentMoreHotels, GogoGlobals.MORE_HOTELS_REQUEST);
			}
			break;

		case GogoGlobals.MORE_HOTELS_REQUEST:
			// Clears the application handoff once the more-hotels screen is done.
			GogoDroidApplication app = GogoDroidApplication.getApp();
			app.mTempMoreHotels = null;
			break;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Set first, so callbacks arriving after this point skip view updates and fragment
		// commits.
		bOnSaveInstanceStateCalled = true;

		// Dates are saved only as a pair. Anything missing restores as null, and hotel pages then
		// get no default dates on restore.
		if ((hotelCheckin != null) && (hotelCheckout != null)) {
			outState.putString(SAVED_HOTEL_CHECKIN, hotelCheckin);
			outState.putString(SAVED_HOTEL_CHECKOUT, hotelCheckout);
		}

		if (hotelPriceData != null) {
			String strHotelPriceData = hotelPriceData.toString();
			outState.putString(SAVED_HOTEL_PRICE_DATA, strHotelPriceData);
		}

		if (mTopicInformation != null) {
			String strTopicInfo = mTopicInformation.toString();
			outState.putString(SAVED_TOPIC_INFO, strTopicInfo);
		}

		if (jsonReview != null) {
			String strReview = jsonReview.toString();
			outState.putString(SAVED_REVIEW, strReview);
		}

		if (mRawReviews != null) {
			String strRawReviews = mRawReviews.toString();
			outState.putString(SAVED_REVIEWS, strRawReviews);
		}

		// The review page and summary flag are always saved, so paging continues from the same
		// page after recreation.
		outState.putInt(SAVED_REVIEW_PAGE, page);

		outState.putBoolean(SAVED_SUMMARY_FLAG, bAnimateSummary);
		outState.putFloat(SAVED_RATING, currentRating);
	}

	public String getPlaceId() {
		return placeId;
	}

	/**
	 * Null until extended info or preload provides a "place" with a "url".
	 */
	public String getShareLink() {
		String placeUrl = JsonUtils.getJSONString(JsonUtils.getJSONObject(
				mTopicInformation, "place"), "url");
		return placeUrl;
	}

	/**
	 * Checks photo permission first. Without it, the permission dialog is shown with request code
	 * 101 and the flow resumes in onActivityResult. Without storage a toast is shown instead, and
	 * without loaded place info nothing happens.
	 */
	public void startPostcard() {
		Activity activity = getActivity();
		if (PermissionUtils.havePhotoPermission(activity)) {
			MixPanelHelper.sendCreateMobileEvent(
					"postcard", mMPCreateFrom);
			if (!ImageHelper.isSDPresent()) {
				Toast toast = Toast.makeText(
						activity,
						activity.getString(R.string.yo_no_sd_card),
						Toast.LENGTH_LONG);
				toast.show();
			} else {

				JSONObject placeInfo = JsonUtils.getJSONObject(
						mTopicInformation, "place");

				if (placeInfo != null) {
					Intent photoIntent = PhotoGalleryFragment
							.newTopicPostcardPhotoInstance(activity,
									placeInfo.toString());

					startActivity(photoIntent);

				}
			}
		}

		else {
			PostcardPermissionDialogFragment dialog = new PostcardPermissionDialogFragment();
			dialog.setTargetFragment(this, 101);
			dialog.show(getFragmentManager(), "dialog");
		}
	}

	private void registerReceivers() {
		// Receivers live on the application context, so they keep receiving between attach and
		// detach even while the activity changes.
		Context context = GogoDroidApplication.getApp();
		// Register the update receivers

		IntentFilter intentFilterReview = new IntentFilter(
				"com.zalreza.gogodroid.update_review");
		updateReviewReceiver = new UpdateReviewReceiver();
		registerAppReceiver(context, updateReviewReceiver, intentFilterReview);

		IntentFilter intentFilterReviewDelete = new IntentFilter(
				"com.zalreza.gogodroid.delete_review");
		deleteReviewReceiver = new DeleteReviewReceiver();
		registerAppReceiver(context, deleteReviewReceiver, intentFilterReviewDelete);

		IntentFilter intentFilterHotelPrices = new IntentFilter(
				"com.zalreza.gogodroid.update_carousel_hotel_prices");
		updateHotelPricesReceiver = new UpdateHotelPricesReceiver();
		registerAppReceiver(context, updateHotelPricesReceiver,
				intentFilterHotelPrices);

		IntentFilter intentUpdateDefaultTrip = new IntentFilter(
				"com.zalreza.gogodroid.default_trip_update");
		updateDefaultTripReceiver = new UpdateDefaultTripReceiver();
		registerAppReceiver(context, updateDefaultTripReceiver,
				intentUpdateDefaultTrip);

	}

	/**
	 * On API 33 and later, registration needs an export flag; RECEIVER_NOT_EXPORTED keeps other
	 * apps from sending to these receivers.
	 */
	public static void registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Each unregister is wrapped separately, so one failure does not leave the others registered.
	 * A receiver that fails keeps its field set.
	 */
	private void unregisterReceivers() {
		Context context = GogoDroidApplication.getApp();
		if (updateReviewReceiver != null) {
			try {
				context.unregisterReceiver(updateReviewReceiver);
				updateReviewReceiver = null;
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());

			}
		}

		if (deleteReviewReceiver != null) {
			try {
				context.unregisterReceiver(deleteReviewReceiver);
				deleteReviewReceiver = null;
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());

			}
		}

		if (updateHotelPricesReceiver != null) {
			try {
				context.unregisterReceiver(updateHotelPricesReceiver);
				updateHotelPricesReceiver = null;
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());

			}
		}

		if (updateDefaultTripReceiver != null) {
			try {
				context.unregisterReceiver(updateDefaultTripReceiver);
				updateDefaultTripReceiver = null;
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());

			}
		}

	}

	/**
	 * Opens the place's edit page in a web view. Nothing happens until extended info has provided
	 * "place".
	 */
	public void launchEditInfo() {

		JSONObject placeInfo = JsonUtils.getJSONObject(mTopicInformation,
				"place");
		if (placeInfo != null) {
			String url = JsonUtils.getJSONString(placeInfo, "edit_info");

			Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(), url, null, getString(R.string.edit_cap));
			startActivity(intent);
		}

	}

	private View.OnClickListener phoneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The number is read from extended info at tap time and dialled through a chooser. An
			// IllegalStateException from starting it is logged, and the analytics event is still
			// sent.
			JSONObject placeInfo = JsonUtils.getJSONObject(mTopicInformation, "place");
			String strPhone = JsonUtils.getJSONString(placeInfo, "phone");

			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + strPhone));
			try {
				startActivity(Intent.createChooser(callIntent, null));
			} catch (IllegalStateException e) {
				Log.d(TAG, e.toString());
			}

			// MixPanel - Phone call
			JSONObject jsonProperties = new JSONObject();
			JsonUtils.putJSONString(jsonProperties, "place type", placeType.toLowerCase());
			MixPanelHelper.sendMixpanelEvent("Mobile call", jsonProperties);
		}
	};

	/**
	 * Runs only when the application holds new photos for this very place. It takes them over,
	 * appends them to any already held, clears the application's copy, and rebuilds the postcard
	 * manager at the first postcard.
	 */
	private void addNewTempPhoto() {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		if ((app.mNewPostcardBitmaps != null) && (app.mNewPostcardPlaceId != null) && (app.mNewPostcardPlaceId.equals(placeId))) {
			if (mNewPostcardBitmaps == null) {
				mNewPostcardBitmaps = new ArrayList<Bitmap>();
			}

			int iNumNewPostcards = app.mNewPostcardBitmaps.size();
			for (int i = 0; i < iNumNewPostcards; i++) {
				Bitmap bmNewPostcard = app.mNewPostcardBitmaps.get(i);
				mNewPostcardBitmaps.add(bmNewPostcard);
			}
			app.mNewPostcardBitmaps = null;

			JSONArray medias = JsonUtils.getJSONArray(mTopicInformation, "medias");
			postcardManager = new TopicPostcardManager(this);
			postcardManager.setViews(mPostcardImage, mPostcardImageOld);
			postcardManager.setJSON(medias);
			postcardManager.setTempPhoto(mNewPostcardBitmaps);
			mCurrentPostcardIndex = 0;
			postcardManager.displayPostcard(0);
			displayPostcardCount(mCurrentPostcardIndex + 1, postcardManager.getCount());
		}

	}

	View.OnClickListener postcardClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startPostcard();
		}
	};

	/**
	 * Checks the network first, then the login; signed-out users see the trips upsell. Otherwise a
	 * tap removes the place if it is bookmarked and adds it if not.
	 */
	View.OnClickListener bookmarkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Activity activity = getActivity();

			if (!NetworkConnectivity.isConnected(activity)) {
				GogoUtils.showNetworkFailureMessage(activity, null);
			}

			else if (ProfileManager.isLoggedIn()) {

				if (mBookMarked) {
					removeFromTrip();
				}

				else {
					addToTrip();
				}

			}

			else {
				String strMessage = getString(R.string.upsell_message_trips);
				AccountHelper.logInUpsellWithMessage(activity, strMessage);
			}

		}
	};

	View.OnClickListener shareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			shareTopic();
		}
	};

	/**
	 * The icon animates before the request, on the expectation that it will succeed. Both "no
	 * error" and HTTP 500 count as success and update the cached default trip and analytics. Any
	 * other failure restores the icon with setBookmark and shows a toast.
	 */
	void addToTrip() {
		animateBookmark(BOOKMARK_ADD);

		ZalrezaAPI.getInstance().addPlaceToTrip(getContext(), null, placeId, placeType,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {

						if ((status.getError() == null)
								|| (status.getCode() == 500)) {
							Toast.makeText(getActivity(),
									getString(R.string.trip_place_success),
									Toast.LENGTH_SHORT).show();
							mBookMarked = true;

							JSONObject jsonPlaceInfo = JsonUtils.getJSONObject(
									mTopicInformation, "place");
							TripManager.getInstance().addPlaceToDefaultTrip(
									placeId, jsonPlaceInfo);

							int iReviewCount = getReviewCount();
							int iPhotoCount = getPhotoCount();

							JSONObject jsonProperties = new JSONObject();
							JsonUtils.putJSONString(jsonProperties, "Item type",
									placeType.toLowerCase());
							JsonUtils.putJSONString(jsonProperties, "Item ID",
									placeId);
							JsonUtils.putJSONString(jsonProperties,
									"Added from", getMixpanelSource());
							JsonUtils.putJSONInt(jsonProperties, "Review count",
									iReviewCount);
							JsonUtils.putJSONInt(jsonProperties, "Photo count",
									iPhotoCount);
							MixPanelHelper.sendMixpanelEvent(
									"Mobile add success", jsonProperties);

							NudgeHelper
									.nudgeRatingAfterBookmark(getActivity());
						} else {
							setBookmark(BOOKMARK_ADD);

							Toast.makeText(
									getActivity(),
									getString(R.string.add_place_problems),
									Toast.LENGTH_SHORT).show();
						}
					}

				});

	}

	/**
	 * Same pattern as addToTrip, except that 404 also counts as success along with "no error" and
	 * 500.
	 */
	void removeFromTrip() {
		animateBookmark(BOOKMARK_REMOVE);
		ZalrezaAPI.getInstance().removePlaceFromTrip(getContext(), null, placeId,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if ((status.getError() == null)
								|| (status.getCode() == 500)
								|| (status.getCode() == 404)) {
							Toast.makeText(getActivity(),
									getString(R.string.place_remove_success_trip),
									Toast.LENGTH_SHORT).show();
							mBookMarked = false;

							TripManager.getInstance()
									.removePlaceFromDefaultTrip(placeId);

						} else {
							setBookmark(BOOKMARK_REMOVE);

							Toast.makeText(
									getActivity(),
									getString(R.string.cannot_remove_place),
									Toast.LENGTH_SHORT).show();

						}
					}

				});

	}

	abstract void animateBookmark(int iAction);

	abstract void setBookmark(int iAction);

	/**
	 * Coordinates come from extended info at tap time. The local lat and lng shadow the fields
	 * with the same names.
	 */
	private View.OnClickListener mapClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			JSONObject placeInfo = JsonUtils.getJSONObject(mTopicInformation,
					"place");
			String mPlaceName = JsonUtils.getJSONString(placeInfo, "name");
			JSONObject addressObj = JsonUtils.getJSONObject(placeInfo,
					"address");
			float lat = (float) JsonUtils.getJSONDouble(addressObj, "lat");
			float lng = (float) JsonUtils.getJSONDouble(addressObj, "lng");

			Intent mapIntent = TopicMapFragment.newTopicMapIntent(
					getActivity(), lat, lng, placeId, displayType, mPlaceName);
			startActivity(mapIntent);

		}

	};

	/**
	 * Main redraw entry, called when extended info arrives. It does nothing after state is saved,
	 * when detached, or without a view. The header is drawn once per view, extended content on
	 * every call, and reviews once loaded.
	 */
	void displayContents(View rootView) {

		if ((!bOnSaveInstanceStateCalled) && (isAdded()) && (rootView != null)) {

			if (((mSearchPreload != null) || (mTopicInformation != null)) && (!bPreloadDisplayed)) {

				displayPreloadedContents(rootView);
				bPreloadDisplayed = true;
			}

			if (mTopicInformation != null) {
				displayExtendedContents(rootView);
			}

			if (bGotReviews) {
				displayReviews(rootView);
			}
		}

	}

	/**
	 * Fills the header from the extended "place" if present, else from the search preload, and
	 * returns false when there is neither. placeId and placeType are overwritten from that JSON,
	 * so later requests use the server's values.
	 */
	boolean displayPreloadedContents(View rootView) {

		JSONObject jsonPlaceInfo = null;
		if (mTopicInformation != null) {
			jsonPlaceInfo = JsonUtils.getJSONObject(mTopicInformation, "place");
		} else if (mSearchPreload != null) {
			jsonPlaceInfo = mSearchPreload;
		} else {
			return false;
		}
		JSONObject jsonMedia = JsonUtils.getJSONObject(jsonPlaceInfo, "media");
		String strImageUrl = JsonUtils.getJSONString(jsonMedia, "topic");

		Glide.with(this)
				.load(strImageUrl)
				.crossFade()
				.into(mPostcardImageOld);

		// The review count is read before placeName, but getReviewCount reads the JSON objects
		// directly, so this order does not matter.
		placeId = JsonUtils.getJSONString(jsonPlaceInfo, "id");
		placeType = JsonUtils.getJSONString(jsonPlaceInfo, "type");
		int iReviewCount = getReviewCount();
		placeName = JsonUtils.getJSONString(jsonPlaceInfo, "name");
		JSONArray jsonTopTribes = JsonUtils
				.getJSONArray(jsonPlaceInfo, "top_tribes");
		double dUserAvgRating = JsonUtils.getJSONDouble(jsonPlaceInfo,
				"user_avg_rating");
		int iUserPriceRange = JsonUtils.getJSONInt(jsonPlaceInfo,
				"user_price_range");
		int iHotelClass = JsonUtils.getJSONInt(jsonPlaceInfo, "hotel_class");
		mLocalFavorite = JsonUtils.getJSONBool(jsonPlaceInfo,
				"local_favorite");

		JSONObject addressObj = JsonUtils.getJSONObject(jsonPlaceInfo,
				"address");
		String strAddress = JsonUtils.getJSONString(addressObj, "address");
		lat = (float) JsonUtils.getJSONDouble(addressObj, "lat");
		lng = (float) JsonUtils.getJSONDouble(addressObj, "lng");

		// Extended info has a single "phone", while preload has a "phones" array from which the
		// first entry is taken.
		if (mTopicInformation != null) {
			mPhone = JsonUtils.getJSONString(jsonPlaceInfo, "phone");
		} else if (mSearchPreload != null) {
			JSONArray jsonPhones = JsonUtils.getJSONArray(jsonPlaceInfo, "phones");
			if ((jsonPhones != null) && (jsonPhones.length() > 0)) {
				mPhone = JsonUtils.getJSONString(jsonPhones, 0);
			}
		}

		if (!bCarouselMode) {
			// The title starts invisible under a fading action bar and at full alpha otherwise;
			// handleScroll then drives the fade.
			mActionBarHelper.setTitleWithAlpha(this, placeName, (bFadingActionBar) ? (0) : (255));
		}

		mMainTitle.setText(placeName);

		Drawable drwTopicRatingBar = null;
		if (TOPIC_VERSION_5 == mTopicVersion) {
			drwTopicRatingBar = mTheme.getTopicV5RatingBar();
		} else {
			drwTopicRatingBar = mTheme.getTopicRatingBar();
		}
		rbAvgRating.setProgressDrawable(drwTopicRatingBar);

		// A place with no average rating is shown with 3 stars, not an empty bar.
		float fRating = (dUserAvgRating == 0) ? 3 : (float) dUserAvgRating;
		rbAvgRating.setRating(fRating);

		if (iReviewCount == 0) {
			tvReviewCount.setVisibility(View.INVISIBLE);
		} else {
			String strReviewCount = String.format(getResources()
					.getQuantityText(R.plurals.reviews_capital, iReviewCount)
					.toString(), iReviewCount);
			tvReviewCount.setVisibility(View.VISIBLE);
			tvReviewCount.setText(strReviewCount);
		}

		// Distance and walkability are computed only when the application's current location is
		// known and marked as current; otherwise mDistance is cleared.
		if ((app.mIsCurrentLocation) && (app.mCurrentLocation != null)) {
			Location itemLocation = new Location("travelapp");
			itemLocation.setLatitude(lat);
			itemLocation.setLongitude(lng);

			mDistance = StringUtils.getDistanceString(getContext(),
					app.mCurrentLocation, itemLocation);

			float fDistance = app.mCurrentLocation.distanceTo(itemLocation);
			mWalkable = MeasureUnitsManager.isDistanceWalkable(fDistance);

		} else {
			mDistance = null;
		}

		if (placeType.equals("Hotel")) {

			if (iHotelClass > 0) {
				mPriceClass = getString(R.string.hotel_class_colon,
						iHotelClass);
			} else {
				mPriceClass = null;
			}

		} else {

			if (iUserPriceRange > 0) {
				int iFadedColor = 0;
				if (TOPIC_VERSION_5 == mTopicVersion) {
					iFadedColor = ContextCompat.getColor(getContext(), R.color.light_bluish_grey_40);
				} else {
					iFadedColor = ContextCompat.getColor(getContext(), R.color.white_50);
				}
				String symbol = mCurrencyMgr.getCurrencySymbolCharacter(currency);
				// Four currency symbols are built, and the ones after the price range are faded.
				// With a range of 2 and "$$$$", the span covers characters 2 to 4, so the last two
				// are faded. The indices count characters, so this split assumes a one-character
				// symbol.
				String strPriceRange = (new StringBuilder()).append(symbol)
						.append(symbol).append(symbol).append(symbol)
						.toString();
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(
						iFadedColor);

				SpannableString spannablePriceRange = new SpannableString(
						strPriceRange);
				spannablePriceRange.setSpan(colorSpan, iUserPriceRange,
						strPriceRange.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mPriceClass = spannablePriceRange;
			} else {
				mPriceClass = null;
			}
		}

		// add proper background selectors
		btnMap.setBackgroundResource(mTheme.semiTransparentSelector);
		llAddress.setBackgroundResource(mTheme.semiTransparentSelector);
		llPhone.setBackgroundResource(mTheme.semiTransparentSelector);

		// The icon is set from the cached trip state each time the header is drawn.
		if (mBookMarked) {
			setBookmark(CHECKMARK_IMAGE);
		} else {
			setBookmark(BOOKMARK_IMAGE);
		}

		displayTribeScores(jsonTopTribes);

		// A blank address or the literal text "null" counts as missing. The row then says "View on
		// map" when coordinates exist, and is hidden when both are 0.
		if (StringUtils.isNullOrBlank(strAddress)
				|| (strAddress.equals("null"))) {
			if ((lat == 0) && (lng == 0)) {
				llAddress.setVisibility(View.GONE);
			} else {
				llAddress.setVisibility(View.VISIBLE);
				tvAddress.setText(getString(R.string.view_on_map));
			}
		} else {
			llAddress.setVisibility(View.VISIBLE);
			tvAddress.setText(strAddress);
		}

		// Coordinates of 0,0 hide the whole map wrapper; otherwise the map is shown from a
		// snapshot or scheduled to be drawn.
		if ((lat == 0) && (lng == 0)) {
			View mapWrapper = rootView.findViewById(R.id.topic_map_wrapper);
			mapWrapper.setVisibility(View.GONE);
		} else {
			displayMap();
		}

		TopicUtils.displayHoursPanel(jsonPlaceInfo, rootView, getResources());
		TopicUtils.TopicTypeInfo ttInfo = TopicUtils.getTopicTypeInfo(getActivity(), jsonPlaceInfo,
				placeType);

		tvPlaceType.setText(ttInfo.strType);
		tvPlaceSubtype.setText(ttInfo.strSubType);

		displayHotelPriceData(rootView);

		return true;
	}

	/**
	 * Rebuilds every price row from hotelPriceData on each call, so it can run again whenever
	 * prices or dates change. Non-hotel places hide every hotel view.
	 */
	void displayHotelPriceData(View rootView) {

		if ((!bOnSaveInstanceStateCalled) && (isAdded()) && (rootView != null)) {

			if (placeType.equals("Hotel")) {
				displayHotelDates();

				int iSavings = HotelPriceUtils.getSavingsInt(hotelPriceData);
				if (iSavings > 0) {
					String strSavingsText = getString(R.string.save_percent,
							iSavings);
					tvHotelSavings.setText(strSavingsText);
					tvHotelSavings.setVisibility(View.VISIBLE);
				} else {
					tvHotelSavings.setVisibility(View.GONE);
				}

				llHotelPriceHolder.removeAllViews();
				llHotelPriceHolderExpanded.removeAllViews();
				llHotelPriceHolderPinned.removeAllViews();
				int iNumPartners = HotelPriceUtils.getNumPartners(hotelPriceData);
				// With partners, the top rows go into the main holder and a copy of the first row
				// goes into the pinned holder that handleScroll shows. With no partners, the
				// no-availability view replaces the rows.
				if (iNumPartners > 0) {
					vHotelPriceMoreLessWrapper.setVisibility(View.VISIBLE);
					vHotelPriceNoAvailability.setVisibility(View.GONE);
					llHotelPriceHolder.setVisibility(View.VISIBLE);
					for (int i = 0; (i < NUM_TOP_HOTEL_PRICES) && (i < iNumPartners); i++) {
						View vHotelPriceRow = createHotelPriceRow(llHotelPriceHolder, i,
								new BookClickListener(i));
						llHotelPriceHolder.addView(vHotelPriceRow);

						if (i == 0) {
							View vHotelPinnedPriceRow = createHotelPriceRow(llHotelPriceHolderPinned,
									i, new BookClickListener(i));
							llHotelPriceHolderPinned.addView(vHotelPinnedPriceRow);
						}
					}
				} else {
					vHotelPriceNoAvailability.setVisibility(View.VISIBLE);
					vHotelPriceMoreLessWrapper.setVisibility(View.GONE);
				}

				// More than two partners shows the toggle. The expanded holder is filled with the
				// remaining rows and its visibility follows bShowingAllHotelPrices, so a redraw
				// keeps the expanded or collapsed state. With 4 partners, rows 2 and 3 go into the
				// expanded holder.
				if (iNumPartners > NUM_TOP_HOTEL_PRICES) {
					tvHotelPriceMoreLess.setVisibility(View.VISIBLE);
					vHotelPriceMoreLessWrapper.setClickable(true);

					String strMoreLessText = null;
					if (bShowingAllHotelPrices) {
						strMoreLessText = getString(R.string.show_less_pricing_options);
						llHotelPriceHolderExpanded.setVisibility(View.VISIBLE);
					} else {
						strMoreLessText = getString(R.string.show_more_pricing_options);
						llHotelPriceHolderExpanded.setVisibility(View.GONE);
					}
					tvHotelPriceMoreLess.setText(strMoreLessText);
					for (int i = NUM_TOP_HOTEL_PRICES; i < iNumPartners; i++) {
						View vHotelPriceRow = createHotelPriceRow(
								llHotelPriceHolderExpanded, i,
								new BookClickListener(i));
						llHotelPriceHolderExpanded.addView(vHotelPriceRow);
					}
				} else {

					tvHotelPriceMoreLess.setVisibility(View.GONE);
					vHotelPriceMoreLessWrapper.setClickable(false);
					llHotelPriceHolderExpanded.setVisibility(View.GONE);
				}

			} else {
				vHotelDateSelect.setVisibility(View.GONE);
				tvHotelSavings.setVisibility(View.GONE);
				llHotelPriceHolder.setVisibility(View.GONE);
				llHotelPriceHolderExpanded.setVisibility(View.GONE);
				vHotelPriceMoreLessWrapper.setVisibility(View.GONE);
				vHotelPriceNoAvailability.setVisibility(View.GONE);

			}

		}
	}

	/**
	 * Builds one partner row: the logo, the nightly rate, and a struck-through "was" price shown
	 * only when the highest rate is positive and above this partner's rate. With highest 250 and
	 * nightly 199, "was 250" appears struck through. Both the deal text and the whole row open the
	 * booking.
	 */
	public View createHotelPriceRow(LinearLayout layout,
			int iPartnerIndex, View.OnClickListener bookListener) {

		Context context = getContext();
		View vHotelPriceRow = inflateHotelPriceRow(layout);
		View vRowWrapper = vHotelPriceRow
				.findViewById(R.id.hotel_price_row_wrapper);
		ImageView ivPartnerLogo = (ImageView) vHotelPriceRow
				.findViewById(R.id.hotel_price_partner_logo);
		TextView tvWasPrice = (TextView) vHotelPriceRow
				.findViewById(R.id.hotel_price_was);
		TextView tvNightlyRate = (TextView) vHotelPriceRow
				.findViewById(R.id.hotel_price_nightly_rate);
		TextView tvViewDeal = (TextView) vHotelPriceRow
				.findViewById(R.id.hotel_price_view_deal);

		setHotelRowColors(vHotelPriceRow, tvViewDeal, iPartnerIndex);

		tvViewDeal.setOnClickListener(bookListener);
		vRowWrapper.setOnClickListener(bookListener);

		String strPartnerLogoUrl = HotelPriceUtils.getPartnerLogoUrl(
				hotelPriceData, iPartnerIndex);
		String strCurrencySymbol = HotelPriceUtils
				.getCurrencySymbol(hotelPriceData);
		int iHighestRate = HotelPriceUtils.getHighestRateInt(hotelPriceData);
		int iNightlyRate = HotelPriceUtils.getNightlyRateInt(hotelPriceData, iPartnerIndex);

		AQuery aq = new AQuery(context);
		aq.id(ivPartnerLogo).image(strPartnerLogoUrl, true, true, 0, 0, null, -2);

		if ((iHighestRate > 0) && (iHighestRate > iNightlyRate)) {

			String strWas = context.getString(R.string.was);
			String strHighestRate = HotelPriceUtils.formatCurrencyWithThousands(strCurrencySymbol, iHighestRate);
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(strWas);
			builder.append(" ");
			SpannableString spanHighestRate = new SpannableString(strHighestRate);
			spanHighestRate
					.setSpan(new StrikethroughSpan(), 0,
							spanHighestRate.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(spanHighestRate);

			tvWasPrice.setVisibility(View.VISIBLE);
			tvWasPrice.setText(builder);

		} else {
			tvWasPrice.setVisibility(View.GONE);
		}

		String strNightlyRate = HotelPriceUtils.formatCurrencyWithThousands(strCurrencySymbol, iNightlyRate);
		tvNightlyRate.setText(strNightlyRate);

		return vHotelPriceRow;

	}

	/**
	 * Flips between the collapsed and expanded price lists and updates the toggle text. Nothing in
	 * this class attaches it to a view.
	 */
	public View.OnClickListener hotelPriceMoreLessListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (bShowingAllHotelPrices) {
				collapseExpandedHotelPrices();
				bShowingAllHotelPrices = false;
				String strMore = getString(R.string.show_more_pricing_options);
				tvHotelPriceMoreLess.setText(strMore);
			} else {
				expandExpandedHotelPrices();
				bShowingAllHotelPrices = true;
				String strLess = getString(R.string.show_less_pricing_options);
				tvHotelPriceMoreLess.setText(strLess);
			}

		}
	};

	/**
	 * The target height is computed from the row count, not measured. The holder is set to height
	 * 0 and then animated open over 300 ms.
	 */
	void expandExpandedHotelPrices() {
		llHotelPriceHolderExpanded.setVisibility(View.VISIBLE);

		int iTargetHeight = getExpandedLayoutHeight();

		llHotelPriceHolderExpanded.getLayoutParams().height = 0;
		llHotelPriceHolderExpanded.requestLayout();

		ExpandAnim ea = new ExpandAnim(llHotelPriceHolderExpanded,
				iTargetHeight, 0);
		ea.setDuration(300);
		llHotelPriceHolderExpanded.startAnimation(ea);

	}

	/**
	 * Starts at the computed full height and animates toward 0. The listener sets the holder to
	 * GONE at the end, so a later redraw finds it hidden.
	 */
	void collapseExpandedHotelPrices() {
		int iStartingHeight = getExpandedLayoutHeight();
		llHotelPriceHolderExpanded.getLayoutParams().height = iStartingHeight;
		llHotelPriceHolderExpanded.requestLayout();

		ExpandAnim ea = new ExpandAnim(llHotelPriceHolderExpanded, 0,
				iStartingHeight);
		ea.setDuration(300);
		ea.setAnimationListener(expandedPricesCollapseListener);
		llHotelPriceHolderExpanded.startAnimation(ea);

	}

	/**
	 * Reuses the page loader as the spinner for a hotel price refresh. It is made opaque because
	 * an earlier fade-out may have left it transparent.
	 */
	private void startHotelPriceLoader() {
		pbLoader.setAlpha(1);
		pbLoader.setVisibility(View.VISIBLE);
	}

	/**
	 * Fades the loader out over 400 ms only if it is not already gone, then sets it to GONE so it
	 * stops taking space.
	 */
	void stopHotelPriceLoader() {
		if ((pbLoader != null) && (pbLoader.getVisibility() != View.GONE)) {
			AnimationHelper.fadeOutView(pbLoader, 0, 400,
					new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {
							pbLoader.setVisibility(View.GONE);
						}
					});
		}
	}

	private Animation.AnimationListener expandedPricesCollapseListener = new SimpleAnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			llHotelPriceHolderExpanded.setVisibility(View.GONE);

		}

	};

	/**
	 * Expanded height equals row height times the rows beyond the top two. With 5 partners and 40
	 * px rows that is 3 × 40 = 120 px.
	 */
	private int getExpandedLayoutHeight() {
		int iPriceRowHeight = getResources().getDimensionPixelSize(
				R.dimen.topic_hotel_price_row_height);
		int iNumPartners = HotelPriceUtils.getNumPartners(hotelPriceData);
		int iNumExpandedRows = iNumPartners - NUM_TOP_HOTEL_PRICES;
		int iTargetHeight = (iPriceRowHeight * iNumExpandedRows);
		return iTargetHeight;
	}

	/**
	 * Draws everything that needs extended info: the more-info button, postcards, the user's
	 * review panel, the review summary, the description and the reserve button. It is also where
	 * postcard rotation first starts.
	 */
	private void displayExtendedContents(View rootView) {
		JSONObject placeInfo = JsonUtils.getJSONObject(mTopicInformation,
				"place");
		final String description = JsonUtils.getJSONString(placeInfo,
				"description");
		placeType = JsonUtils.getJSONString(placeInfo, "type");
		placeId = JsonUtils.getJSONString(placeInfo, "id");

		displayMoreInfoButton(placeInfo);

		mCurrentPostcardIndex = 0;
		postcardManager = new TopicPostcardManager(this);
		postcardManager.setViews(mPostcardImage, mPostcardImageOld);
		JSONArray medias = JsonUtils.getJSONArray(mTopicInformation, "medias");

		// Photos the user just created are shown alongside the server's medias.
		if (mNewPostcardBitmaps != null) {
			postcardManager.setTempPhoto(mNewPostcardBitmaps);
		}

		if ((medias.length() == 0) && (mNewPostcardBitmaps == null)) {
			// no photos yet: show the "add a photo" media instead
			postcardManager.setMode(1);
			JSONObject jsonAddAPhoto = JsonUtils.getJSONObject(placeInfo, "media");
			JSONArray jsonAddPhotoArray = new JSONArray();
			jsonAddPhotoArray.put(jsonAddAPhoto);

			postcardManager.setJSON(jsonAddPhotoArray);
		} else {
			postcardManager.setJSON(medias);
		}

		// The counter and the rotation timer are reset along with the new manager, so a stale
		// timer cannot step past the new count.
		displayPostcardCount(mCurrentPostcardIndex + 1,
				postcardManager.getCount());
		mHandler.removeCallbacks(nextPostcard);
		if ((!bCarouselMode) || (bCurrentCarouselItem)) {
			mHandler.postDelayed(nextPostcard, POSTCARD_DELAY);
		}

		displayUserReviewPanel(rootView);
		TopicUtils.displayReviewSummaryPanel(false, llReviewSummaryWrapper,
				mTopicInformation, getResources(), mTheme);

		// With bShowWhyGogo, the description shows in the why-gogo section as plain HTML.
		// Otherwise it goes into the expandable text with a "read more" link in the theme colour.
		// Only one of the two sections is ever visible.
		if ((description != null) && (!description.equals(""))) {
			if (bShowWhyGogo) {
				llWhyGogoSection.setVisibility(View.VISIBLE);
				tvWhyGogo.setText(Html.fromHtml(description));
				llDescriptionSection.setVisibility(View.GONE);
			} else {
				llDescriptionSection.setVisibility(View.VISIBLE);
				tvDescription.setText(Html.fromHtml(description));
				int iTextColor = ContextCompat.getColor(getContext(), mTheme.placeColor);
				String strEllipsisText = getString(R.string.read_more);
				tvDescription.setEllipsisText(strEllipsisText, iTextColor);
				llWhyGogoSection.setVisibility(View.GONE);
			}
		} else {
			llDescriptionSection.setVisibility(View.GONE);
			llWhyGogoSection.setVisibility(View.GONE);
		}

		displayButtons();

	}

	abstract void displayTribes(View rootView, List<Tribe> tribes,
			boolean bCarouselMode, String strPlaceName);

	abstract void displayMoreInfoButton(JSONObject placeInfo);

	abstract void displayUserReviewPanel(View rootView);

	abstract void displayReviews(View rootView);

	/**
	 * A cached snapshot is added as a plain image. Otherwise drawTheMap is scheduled once per
	 * view: after 300 ms normally, at once if any map has already been drawn, and after 1000 ms
	 * for a card that is not current.
	 */
	private void displayMap() {
		if (mMapSnapshot != null) {
			ImageView iv = new ImageView(getActivity());
			iv.setImageBitmap(mMapSnapshot);
			rlMapHolder.addView(iv);
		}

		else if (!bMapDisplayed) {
			int iDelay = 300;
			if (TopicListAdapter.sOneMapDrawn) {
				iDelay = 0;
			} else if ((bCarouselMode) && (!bCurrentCarouselItem)) {
				iDelay = 1000;
			}
			mHandler.postDelayed(drawTheMap, iDelay);
			bMapDisplayed = true;
		}
	}

	abstract void displayHotelDates();

	abstract View inflateHotelPriceRow(LinearLayout layout);

	abstract void setHotelRowColors(View rowView, TextView viewDealView, int iPartnerIndex);

	abstract void displayPostcardCount(int iCurrent, int iTotal);

	/**
	 * Builds a lite-mode map, one page at a time. It gives up and clears bMapDisplayed if detached
	 * or after state is saved. In the carousel it waits in 200 ms steps while another place holds
	 * the slot. It then claims the slot, arms a 4 second watchdog and places the map fragment in
	 * the holder, which stays invisible until the snapshot is ready.
	 */
	Runnable drawTheMap = new Runnable() {

		@Override
		public void run() {

			if (!isAdded()) {
				bMapDisplayed = false;
				return;
			} else if (bOnSaveInstanceStateCalled) {
				bMapDisplayed = false;
				return;
			} else if (bCarouselMode) {
				String strCurrentMapTopic = TopicListAdapter.sCurrentMapTopic;
				if ((strCurrentMapTopic != null)
						&& (!strCurrentMapTopic.equals(placeId))) {
					mHandler.postDelayed(drawTheMap, 200);
					return;
				}

			}

			// so we can tell that one is going
			TopicListAdapter.sCurrentMapTopic = placeId;
			TopicListAdapter.sOneMapDrawn = true;

			// go watch it
			mHandler.postDelayed(mapWatcher, 4000);

			FragmentManager fm = getGogoChildFragmentManager();
			// An existing "MAP" child fragment is reused, so a repeated attempt does not stack a
			// second map.
			mMapFragment = (SupportMapFragment) fm.findFragmentByTag("MAP");
			if (mMapFragment == null) {
				GoogleMapOptions options = new GoogleMapOptions().liteMode(true);
				mMapFragment = SupportMapFragment.newInstance(options);
			}

			rlMapHolder.setVisibility(View.INVISIBLE);

			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.topic_map, mMapFragment, "MAP");
			ft.commit();
			mMapFragment.getMapAsync(mapReadyCallback);

		}
	};

	/**
	 * Runs only if this page still holds the map slot. It sets a fixed camera at zoom 17 with the
	 * themed pin and no gestures, then takes a snapshot once tiles are loaded. With no place JSON
	 * at all, it frees the slot and stops.
	 */
	OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {

		@Override
		public void onMapReady(GoogleMap map) {
			if (isMyMapBuilding()) {

				JSONObject jsonPlace = null;
				if (mTopicInformation != null) {
					jsonPlace = JsonUtils.getJSONObject(mTopicInformation,
							"place");
				} else if (mSearchPreload != null) {
					jsonPlace = mSearchPreload;
				} else {
					if (isMyMapBuilding()) {
						TopicListAdapter.sCurrentMapTopic = null;
					}
					return;
				}

				UiSettings uiSettings = map.getUiSettings();
				uiSettings.setZoomControlsEnabled(false);
				uiSettings.setAllGesturesEnabled(false);

				JSONObject jsonAddress = JsonUtils.getJSONObject(
						jsonPlace, "address");
				float placeLat = (float) JsonUtils.getJSONDouble(
						jsonAddress, "lat");
				float placeLng = (float) JsonUtils.getJSONDouble(
						jsonAddress, "lng");

				LatLng placeLatng = new LatLng(placeLat, placeLng);
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(placeLatng).zoom(17).build();

				int iMarkerResourceId = 0;

				if (TOPIC_VERSION_5 == mTopicVersion) {
					iMarkerResourceId = GogoMapMarker.getStarActiveMapPin(displayType);
				} else {
					iMarkerResourceId = GogoMapMarker.getStarMapPin(displayType);
				}

				BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(iMarkerResourceId);

				map.moveCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));

				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(placeLatng);
				markerOptions.icon(markerIcon);
				map.addMarker(markerOptions);

				map.setOnMapLoadedCallback(new TopicMapLoadedCallback(map));

			}
		}
	};

	/**
	 * Waits for the map tiles before asking for a snapshot, so the image is not blank.
	 */
	class TopicMapLoadedCallback implements GoogleMap.OnMapLoadedCallback {

		GoogleMap mMap = null;

		TopicMapLoadedCallback(GoogleMap map) {
			mMap = map;
		}

		@Override
		public void onMapLoaded() {
			mMap.snapshot(new TopicSnapshotReadyCallback());
		}

	}

	/**
	 * Keeps the bitmap and its orientation for later views, shows it in place of the live map,
	 * removes the map fragment, frees the slot and cancels the watchdog. The view steps run only
	 * while the fragment is added and its state is not saved.
	 */
	class TopicSnapshotReadyCallback implements
			GoogleMap.SnapshotReadyCallback {

		@Override
		public void onSnapshotReady(Bitmap bitmap) {
			if (isMyMapBuilding()) {
				mMapSnapshot = bitmap;

				Resources res = getResources();
				mMapOrientation = res.getConfiguration().orientation;

				if ((isAdded()) && (!bOnSaveInstanceStateCalled)) {

					ImageView iv = new ImageView(getActivity());
					iv.setImageBitmap(mMapSnapshot);
					rlMapHolder.addView(iv);
					rlMapHolder.setVisibility(View.VISIBLE);

					if (mMapFragment != null) {
						FragmentManager fm = getGogoChildFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.remove(mMapFragment);
						ft.commit();
					}

				}

				mMapFragment = null;
				if (isMyMapBuilding()) {
					TopicListAdapter.sCurrentMapTopic = null;
				}

				mHandler.removeCallbacks(mapWatcher);
			}
		}
	}

	/**
	 * True when the shared slot names this page's place id. Two pages for the same place therefore
	 * count as the same owner.
	 */
	boolean isMyMapBuilding() {
		String strCurrentMapTopic = TopicListAdapter.sCurrentMapTopic;
		return ((strCurrentMapTopic != null) && (strCurrentMapTopic
				.equals(placeId)));
	}

	/**
	 * Runs 4 seconds after a map build starts. If no snapshot has arrived, it frees the slot,
	 * removes the half-built map and schedules a new drawTheMap 200 ms later. The new attempt is
	 * scheduled only while the fragment can still commit transactions.
	 */
	Runnable mapWatcher = new Runnable() {

		@Override
		public void run() {
			if (mMapSnapshot == null) {
				if (isMyMapBuilding()) {
					TopicListAdapter.sCurrentMapTopic = null;
				}

				if (isAdded() && !bOnSaveInstanceStateCalled) {
					if (mMapFragment != null) {
						FragmentManager fm = getGogoChildFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.remove(mMapFragment);
						ft.commit();
						mMapFragment = null;
					}
					bMapDisplayed = false;
					mHandler.postDelayed(drawTheMap, 200);
				}

				bMapDisplayed = false;
			}
		}
	};

	/**
	 * Shows the reserve button for restaurants with an "affiliate_url" and for attractions with a
	 * "reservation_url", each with its own text and colour. The URL is stored in affiliateUrl,
	 * which reserveClickListener opens.
	 */
	private void displayButtons() {

		if (mButtonsInitialized) {
			// Get the reserve button if available
			JSONObject placeInfo = JsonUtils.getJSONObject(mTopicInformation,
					"place");
			if (placeType == null) {
				placeType = JsonUtils.getJSONString(placeInfo, "type");
			}
			if (placeType != null) {
				switch (placeType) {

				case "Restaurant":
					affiliateUrl = JsonUtils.getJSONString(placeInfo, "affiliate_url");

					if (!StringUtils.isNullOrBlank(affiliateUrl)) {
						mButtonReserve.setText(R.string.find_a_table);
						mButtonReserve
						.setBackgroundResource(R.drawable.selector_button_red);
						mButtonReserve.setVisibility(View.VISIBLE);
					}
					break;

				case "Attraction":
					affiliateUrl = JsonUtils.getJSONString(placeInfo, "reservation_url");

					if (!StringUtils.isNullOrBlank(affiliateUrl)) {
						mButtonReserve.setText(R.string.book_a_tour);
						mButtonReserve
						.setBackgroundResource(R.drawable.selector_button_blue);
						mButtonReserve.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		}
	}

	/**
	 * Fills the tribe score list from "top_tribes", using up to 6 circles on full pages and 4 on
	 * cards. The section is hidden when the array is null or empty.
	 */
	private void displayTribeScores(JSONArray jsonTopTribes) {

		if ((jsonTopTribes != null) && (jsonTopTribes.length() != 0)) {

			// Card-only fitting pass: if four children's widths exceed the section's inner width,
			// every child's padding, circle and label are scaled by available/required. With 600
			// px available and 200 px children, 800 px are required, so the factor is 0.75.
			// Returning false skips that frame, and the listener runs again until everything fits;
			// only then is it removed.
			if (bCarouselMode) {
				// shrink the tribe scores until the carousel row fits in the section
				ViewTreeObserver tribesObserver = llTribeScoreSection.getViewTreeObserver();
				tribesObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						int iNumChildren = llTribeScoreList.getChildCount();
						if (iNumChildren > 0) {
							int iHolderWidth = llTribeScoreSection.getWidth();
							int iHolderPaddingLeft = llTribeScoreSection.getPaddingLeft();
							int iHolderPaddingRight = llTribeScoreSection.getPaddingRight();
							int iWidthAvailable = iHolderWidth - iHolderPaddingLeft - iHolderPaddingRight;

							View vFirstChild = llTribeScoreList.getChildAt(0);
							int iChildWidth = vFirstChild.getWidth();
							int iTotalWidthRequired = iChildWidth * MAX_TRIBE_SCORES_TO_DISPLAY_CAROUSEL;

							if (iTotalWidthRequired > iWidthAvailable) {
								float fScaleFactor = (float) iWidthAvailable / iTotalWidthRequired;

								for (int i = 0; i < iNumChildren; i++) {
									View vScaleChild = llTribeScoreList.getChildAt(i);
									View vScaleHisto = vScaleChild.findViewById(R.id.tribe_score_image);
									TextView vScaleLabel = (TextView) vScaleChild
											.findViewById(R.id.tribe_score_label);

									int iRightPadding = vScaleChild.getPaddingRight();
									int iNewRightPadding = (int) (iRightPadding * fScaleFactor);
									int iTopPadding = vScaleChild.getPaddingTop();
									int iNewTopPadding = (int) (iTopPadding * fScaleFactor);
									vScaleChild.setPadding(0, iNewTopPadding, iNewRightPadding, 0);

									vScaleHisto.setScaleX(fScaleFactor);
									vScaleHisto.setScaleY(fScaleFactor);
									int iHistoWidth = vScaleHisto.getWidth();
									int iHistoHeight = vScaleHisto.getHeight();
									vScaleHisto.getLayoutParams().width = (int) (iHistoWidth * fScaleFactor);
									vScaleHisto.getLayoutParams().height = (int) (iHistoHeight * fScaleFactor);

									float fTextSize = vScaleLabel.getTextSize();
									float fNewTextSize = fTextSize * fScaleFactor;
									vScaleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fNewTextSize);
									int iLabelPadding = vScaleLabel.getPaddingTop();
									// Label top padding is cut to a quarter on top of the scale
									// factor.
									int iNewLabelPadding = (int) (iLabelPadding * fScaleFactor / 4);
									vScaleLabel.setPadding(0, iNewLabelPadding, 0, 0);
									int iTextWidth = vScaleLabel.getWidth();
									int iTextHeight = vScaleLabel.getHeight();
									vScaleLabel.getLayoutParams().width = (int) (iTextWidth * fScaleFactor);
									vScaleLabel.getLayoutParams().height = (int) (iTextHeight * fScaleFactor);
								}

								return false;
							}
						}

						llTribeScoreSection.getViewTreeObserver().removeOnPreDrawListener(this);
						return true;
					}
				});
			}

			int iMaxScoresToDisplay = (bCarouselMode) ? (MAX_TRIBE_SCORES_TO_DISPLAY_CAROUSEL)
					: (MAX_TRIBE_SCORES_TO_DISPLAY_NORMAL);

			llTribeScoreSection.setVisibility(View.VISIBLE);

			Activity activity = getActivity();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			int iCircleColor = ContextCompat.getColor(getContext(), mTheme.placeColor);

			llTribeScoreList.removeAllViews();

			int numTopTribes = jsonTopTribes.length();
			for (int i = 0; (i < numTopTribes) && (i < iMaxScoresToDisplay); i++) {
				boolean bError = false;
				String strTribeName = "";
				int iScaledPercentage = 0;

				// An entry that cannot be read is logged and skipped, so fewer circles than the
				// limit may appear.
				try {
					JSONObject jsonTopTribe = jsonTopTribes.getJSONObject(i);
					strTribeName = JsonUtils.getJSONString(jsonTopTribe, "short_name");
					iScaledPercentage = JsonUtils.getJSONInt(jsonTopTribe, "scaled_percentage");
				} catch (JSONException ex) {
					bError = true;
					Log.d(TAG, ex.toString());
				}

				if (!bError) {
					LinearLayout llTribeScore = (LinearLayout) inflater.inflate(R.layout.tribe_score,
							llTribeScoreList, false);
					ImageView ivHisto = (ImageView) llTribeScore.findViewById(R.id.tribe_score_image);
					TextView tvLabel = (TextView) llTribeScore.findViewById(R.id.tribe_score_label);

					int iTextColor = ContextCompat.getColor(getContext(), R.color.bluish_grey);
					HistoCircle histo = new HistoCircle(displayMetrics);
					histo.setForegroundColor(iCircleColor);
					histo.setTextColor(iTextColor);
					if (TOPIC_VERSION_5 == mTopicVersion) {
						int iCircleBackgroundColor = ContextCompat.getColor(getContext(),
								mTheme.placeColor30);
						histo.setBackgroundColor(iCircleBackgroundColor);
					}

					ivHisto.setImageDrawable(histo);
					tvLabel.setText(strTribeName);
					llTribeScoreList.addView(llTribeScore);

					// On full pages with mAnimate, each circle grows from 0 to its percentage over
					// 1 s after a 250 ms delay. Otherwise the final value is set directly.
					if (mAnimate && !bCarouselMode) {
						ObjectAnimator a = ObjectAnimator.ofInt(histo, "percent",
								new int[] { 0, iScaledPercentage });
						a.setStartDelay(250);
						a.setDuration(1000);
						a.setInterpolator(new DecelerateInterpolator());
						a.start();
					} else {
						histo.setPercent(iScaledPercentage);
					}
				}
			}

		} else {
			llTribeScoreSection.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the booking page for one partner row. Does nothing until extended info exists.
	 */
	private class BookClickListener implements View.OnClickListener {
		private int mPartnerIndex = 0;

		BookClickListener(int iPartnerIndex) {
			mPartnerIndex = iPartnerIndex;
		}

		@Override
		public void onClick(View v) {

			if (mTopicInformation != null) {

				Activity activity = getActivity();

				JSONObject placeInfo = JsonUtils.getJSONObject(mTopicInformation, "place");
				String strPlaceName = JsonUtils.getJSONString(placeInfo, "name");
				String strTravelUnit = JsonUtils.getJSONString(mTopicInformation, "travel_unit");
				if (StringUtils.isNullOrBlank(strPlaceName)) {
					strPlaceName = getString(R.string.view_deal);
				}

				String strBookingUrl = HotelPriceUtils.getProxyUrl(hotelPriceData, mPartnerIndex);
				String strPartner = HotelPriceUtils.getPartner(hotelPriceData, mPartnerIndex);
				// The position sent to the partner is 1-based, so row 0 is sent as "1".
				String strExpandedBookingUrl = HotelPriceUtils.addExtraBookingParams(strBookingUrl,
						null, String.valueOf(mPartnerIndex + 1));

				Intent intent = WebViewFragment.getWebViewIntentWithUrl(activity, strExpandedBookingUrl,
						"view deal", strPlaceName);

				// Started for a result so that onActivityResult can show nearby hotels when the
				// user comes back.
				startActivityForResultNested(intent, GogoGlobals.BOOK_HOTEL_REQUEST);

				Bundle extra = new Bundle();
				extra.putString("data",
						mTopicInformation.toString());

				MixPanelHelper.sendBookNowMixPanelInfo(placeId, strPlaceName,
						strTravelUnit, hotelCheckin, hotelCheckout, strPartner,
						"topic", mPartnerIndex + 1);

				JSONObject jsonProperties = new JSONObject();
				JsonUtils.putJSONString(jsonProperties, "Dates set", String.valueOf(true));
				int iReviewsCount = 0;
				if (mTopicInformation != null) {
					iReviewsCount = JsonUtils.getJSONInt(mTopicInformation, "reviews_count");
				}
				JsonUtils.putJSONInt(jsonProperties, "Reviews count", iReviewsCount);
				int iPhotoCount = getPhotoCount();
				JsonUtils.putJSONInt(jsonProperties, "Photo count", iPhotoCount);

				JsonUtils.putJSONString(jsonProperties, "Item ID", placeId);
				String strRegionName = null;
				if (mTopicInformation != null) {
					strRegionName = JsonUtils.getJSONString(mTopicInformation, "travel_unit");
				}
				JsonUtils.putJSONString(jsonProperties, "Region name", strRegionName);

				MixPanelHelper.sendMixpanelEvent("Mobile book now tapped", jsonProperties);

				// The first booking tap searches for 3 more hotels near this one with the same
				// hotel class. It is skipped once results exist or when the page was opened from
				// the more-hotels list.
				if ((mMoreHotels == null) && (!mGotHereViaMoreHotels)) {
					Location hotelLocation = new Location("travelapp");
					hotelLocation.setLatitude(lat);
					hotelLocation.setLongitude(lng);
					String strHotelClass = JsonUtils.getJSONString(placeInfo, "hotel_class");

					ZalrezaAPI.getInstance().metaSearchMoreHotels(aq, hotelCheckin, hotelCheckout,
							currency, hotelLocation, "3", strHotelClass, new MoreHotelsAjaxCallback(), true);
				}

			}
		}
	}

	/**
	 * Handles the place details response. It is ignored once detached. A 200 with a result stores
	 * the data and reviews and redraws, while a 200 without a result leaves the page as it is.
	 */
	class ExtendedInfoAjaxCallback extends AjaxCallback<JSONObject> {

		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {
			if (!isAdded()) {
				return;
			}

			if (status.getCode() == 200)

			{
				JSONObject result = ZalrezaAPI.getResult(object);
				if (result != null) {
					JSONArray reviews = JsonUtils.getJSONArray(result, "reviews");
					TopicUtils.loadReviews(reviews, true, mReviewsList, mExtendedReviewIds);
					bGotReviews = true;
					mTopicInformation = result;
					mRawReviews = reviews;
					displayContents(getView());
				}

			}

			else if (mRetries < MAX_RETRIES) {
				mRetries++;
				ZalrezaAPI.getInstance().getPlaceExtendedInformation(aq, placeId, placeType, tribeFilter,
						this);
			}

			else {
				if (bCarouselMode) {
					Fragment frag = getParentFragment();
					if (frag != null) {
						((TopicListFragment) frag).showError(placeId);
					}
				} else {
					GogoUtils.showGenericServerErrorMessage(getActivity(),
					"TopicFragment: ExtendedInfoAjaxCallback failed for " + placeId, new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							Activity activity = getActivity();
							activity.onBackPressed();
						}
					});
				}
			}

			// The loader fade-out and content fade-in run after any outcome, including an error,
			// so the page never stays on the spinner.
			if (mAnimate) {
				AnimationHelper.fadeOutView(pbLoader, 0, 400,
						new AnimatorListenerAdapter() {

							@Override
							public void onAnimationEnd(Animator animation) {
								pbLoader.setVisibility(View.GONE);
							}
						});

				AnimationHelper.fadeInView(vMainContent, 0, 500, null);
				mAnimate = false;
			}

			if (mMPWaitingForData) {
				sendMixpanelScreenView();
				mMPWaitingForData = false;

			}
		}
	}

	/**
	 * Fetches this hotel's partner prices. Its own counter allows up to 100 follow-up requests
	 * while the server reports 202. A failure or running out of retries clears hotelPriceData, so
	 * the no-availability view shows. Every final outcome stops the loader.
	 */
	class HotelPricesAjaxCallback extends
	AjaxCallback<JSONObject> {

		int iNumRetries = 0;

		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {

			if (status.getCode() == 200) {

				// 202: prices are still being gathered, ask again
				if (ZalrezaAPI.getStatus(object) == 202) {

					if (iNumRetries < 100) {
						List<String> hotelIds = new ArrayList<String>();
						hotelIds.add(placeId);
						ZalrezaAPI.getInstance().metaSearchHotelPrices(aq,
								hotelCheckin, hotelCheckout, currency, hotelIds,
								1, true, this);
						iNumRetries++;
					}

					else {
						hotelPriceData = null;
						displayHotelPriceData(getView());
						stopHotelPriceLoader();
					}

				}

				else {
					JSONArray hotelPrices = ZalrezaAPI.getResults(object);
					// Only the first result is used, since the request names this single hotel.
					hotelPriceData = JsonUtils.getJSONObject(hotelPrices, 0);
					displayHotelPriceData(getView());
					stopHotelPriceLoader();
				}

			} else {
				hotelPriceData = null;
				displayHotelPriceData(getView());
				stopHotelPriceLoader();
			}
		}
	}

	/**
	 * Polls for nearby hotels in the same way as the price callback, with up to 100 follow-ups on
	 * 202. When the list arrives, each id is mapped to its index and a single price search runs
	 * for all of them.
	 */
	class MoreHotelsAjaxCallback extends AjaxCallback<JSONObject> {

		int iNumRetries = 0;

		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {

			if (status.getCode() == 200) {

				int iStatus = ZalrezaAPI.getStatus(object);
				if (iStatus == 202) {

					if (iNumRetries < 100) {
						JSONObject placeInfo = JsonUtils.getJSONObject(
								mTopicInformation, "place");

						Location hotelLocation = new Location("travelapp");
						hotelLocation.setLatitude(lat);
						hotelLocation.setLongitude(lng);
						String strHotelClass = JsonUtils.getJSONString(
								placeInfo, "hotel_class");

						ZalrezaAPI.getInstance().metaSearchMoreHotels(aq,
								hotelCheckin, hotelCheckout, currency,
								hotelLocation, "3", strHotelClass, this, true);
						iNumRetries++;
					}

					else {
						mMoreHotels = null;
					}

				}

				else {
					mMoreHotels = ZalrezaAPI.getResults(object);
					List<String> hotelIds = new ArrayList<String>();
					// A fresh map replaces the old one, so indices always match the current
					// mMoreHotels.
					moreHotelHashMap = new HashMap<String, Integer>();
					int iNumMoreHotels = mMoreHotels.length();
					for (int i = 0; i < iNumMoreHotels; i++) {
						JSONObject jsonHotel = JsonUtils.getJSONObject(
								mMoreHotels, i);
						String strHotelId = JsonUtils.getJSONString(jsonHotel,
								"id");
						moreHotelHashMap.put(strHotelId, i);
						hotelIds.add(strHotelId);
					}

					if (hotelIds.size() > 0) {
						ZalrezaAPI.getInstance().metaSearchHotelPrices(aq,
								hotelCheckin, hotelCheckout, currency, hotelIds,
								1, true, new MoreHotelPricesAjaxCallback(
										hotelIds));
					}
				}

			} else {
				mMoreHotels = null;
			}
		}
	}

	/**
	 * Attaches each nearby hotel's prices to its entry in mMoreHotels as "hotel_price_data", found
	 * by "hotel_id" through moreHotelHashMap. Failure or endless 202 clears the list, so no
	 * more-hotels screen follows booking.
	 */
	private class MoreHotelPricesAjaxCallback extends AjaxCallback<JSONObject> {

		List<String> mHotelIds = null;
		int iNumRetries = 0;

		MoreHotelPricesAjaxCallback(List<String> hotelIds) {
			mHotelIds = hotelIds;
		}

		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {
			if (status.getCode() == 200) {
				if (ZalrezaAPI.getStatus(object) == 202) {
					if (iNumRetries < 100) {
						ZalrezaAPI.getInstance().metaSearchHotelPrices(aq,
								hotelCheckin, hotelCheckout, currency, mHotelIds,
								1, true, this);
						iNumRetries++;
					}

					else {
						mMoreHotels = null;
					}
				}

				else {
					JSONArray hotelPrices = ZalrezaAPI.getResults(object);
					if (hotelPrices != null) {
						int iNumHotelPrices = hotelPrices.length();

						for (int i = 0; i < iNumHotelPrices; i++) {
							JSONObject jsonHotelPrice = JsonUtils.getJSONObject(hotelPrices, i);
							if (jsonHotelPrice != null) {
								String strHotelId = JsonUtils.getJSONString(jsonHotelPrice, "hotel_id");
								Integer iPosition = moreHotelHashMap.get(strHotelId);

								JSONObject jsonHotel = JsonUtils.getJSONObject(mMoreHotels, iPosition);
								if (jsonHotel != null) {
									JsonUtils.putJSONObject(jsonHotel, "hotel_price_data", jsonHotelPrice);
								}
							}

						}
					}
				}
			} else {
				mMoreHotels = null;
			}
		}
	}

	/**
	 * Extended info and search preload name this field differently ("reviews_count" versus
	 * "review_count"). With neither, the count is 0.
	 */
	int getReviewCount() {
		int iReviewsCount = 0;

		if (mTopicInformation != null) {
			iReviewsCount = JsonUtils.getJSONInt(mTopicInformation,
					"reviews_count");
		} else if (mSearchPreload != null) {
			iReviewsCount = JsonUtils.getJSONInt(mSearchPreload, "review_count");
		}

		return iReviewsCount;
	}

	private String getPlaceTravelUnit() {

		String strTravelUnit = null;

		if (mTopicInformation != null) {
			JSONObject placeInfo = JsonUtils.getJSONObject(mTopicInformation, "place");

			if (placeInfo != null) {
				strTravelUnit = JsonUtils.getJSONString(placeInfo, "travel_unit");
			}
		}

		return strTravelUnit;

	}

	/**
	 * Counts the postcard manager's items, including new temp photos and the add-a-photo
	 * placeholder, and is 0 before the manager exists.
	 */
	int getPhotoCount() {
		int iPhotoCount = 0;

		if (postcardManager != null) {
			iPhotoCount = postcardManager.getCount();
		}

		return iPhotoCount;
	}

	/**
	 * Sends the screen view now if data is loaded; otherwise ExtendedInfoAjaxCallback sends it
	 * when data arrives.
	 */
	private void trackMixpanel() {

		if (mTopicInformation != null) {
			sendMixpanelScreenView();
		}

		else {
			mMPWaitingForData = true;
		}

	}

	/**
	 * Sends the generic topic screen view for every place type. Restaurants, hotels and
	 * attractions also get a typed event. Any other type is reported as a region topic with no
	 * typed event.
	 */
	void sendMixpanelScreenView() {

		String strTopicPageViewEvent = null;
		String strScreenType = null;
		if (placeType.equalsIgnoreCase("Restaurant")) {
			strScreenType = "restaurant topic";
			strTopicPageViewEvent = "Mobile restaurant topic page viewed";
		} else if (placeType.equalsIgnoreCase("Hotel")) {
			strScreenType = "hotel topic";
			strTopicPageViewEvent = "Mobile hotel topic page viewed";
		} else if (placeType.equalsIgnoreCase("Attraction")) {
			strScreenType = "attraction topic";
			strTopicPageViewEvent = "Mobile attraction topic page viewed";
		} else {
			strScreenType = "region topic";
		}

		int iReviewsCount = 0;
		int iPeopleCount = 0;
		String strTravelUnit = null;
		String strPlaceName = null;
		String strAffiliate = null;
		String strReservation = null;

		if (mTopicInformation != null) {
			JSONObject placeInfo = JsonUtils.getJSONObject(mTopicInformation,
					"place");

			iReviewsCount = JsonUtils
					.getJSONInt(mTopicInformation, "reviews_count");
			iPeopleCount = JsonUtils.getJSONInt(placeInfo,
					"visited_network_users_count");
			strTravelUnit = JsonUtils.getJSONString(placeInfo, "travel_unit");
			strPlaceName = JsonUtils.getJSONString(placeInfo, "name");
			strAffiliate = JsonUtils.getJSONString(placeInfo, "affiliate_url");
			strReservation = JsonUtils.getJSONString(placeInfo,
					"reservation_url");
		}

		int iPhotoCount = getPhotoCount();
		boolean bDatesSet = ((hotelCheckin != null) && (hotelCheckout != null));

		// generic topic page view

		MixPanelHelper.sendTopicScreenView(strScreenType, placeId,
				iReviewsCount, iPeopleCount);

		// specific to the type of item
		if (strTopicPageViewEvent != null) {
			JSONObject jsonProperties = new JSONObject();

			JsonUtils.putJSONString(jsonProperties, "Region name", strTravelUnit);
			JsonUtils.putJSONString(jsonProperties, "Item name", strPlaceName);
			JsonUtils.putJSONString(jsonProperties, "Item ID", placeId);
			JsonUtils.putJSONInt(jsonProperties, "Review count", iReviewsCount);
			JsonUtils.putJSONInt(jsonProperties, "Photos count", iPhotoCount);
			JsonUtils.putJSONInt(jsonProperties, "Friends count", iPeopleCount);

			// This switch matches exact casing, unlike the case-insensitive checks above, so the
			// per-type extras are added only for the exact type names.
			switch (placeType) {

			case "Restaurant":
				JsonUtils.putJSONString(jsonProperties, "Booking available",
						String.valueOf(!StringUtils.isNullOrBlank(strAffiliate)));
				break;

			case "Attraction":
				JsonUtils.putJSONString(jsonProperties, "Tour available",
						String.valueOf(!StringUtils.isNullOrBlank(strReservation)));
				break;

			case "Hotel":
				String strLowestRate = HotelPriceUtils.getLowestRate(hotelPriceData);
				JsonUtils.putJSONString(jsonProperties, "Dates set",
						String.valueOf(bDatesSet));
				JsonUtils.putJSONString(jsonProperties, "Price displayed",
						strLowestRate);
				break;
			}

			MixPanelHelper.sendMixpanelEvent(strTopicPageViewEvent,
					jsonProperties);
		}
	}

	String getMixpanelSource() {
		return (bCarouselMode) ? (MIXPANEL_SOURCE_CAROUSEL) : (MIXPANEL_SOURCE);
	}

	/**
	 * Redraws the rating and count after the user's review changes. As in the header, a 0 average
	 * shows as 3 stars and a 0 count hides the label.
	 */
	void displayLatestAvgRatingAndCount() {
		int iReviewCount = JsonUtils.getJSONInt(mTopicInformation,
				"reviews_count", 0);
		float avgRating = (float) JsonUtils.getJSONDouble(
				JsonUtils.getJSONObject(mTopicInformation, "place"),
				"user_avg_rating");

		if (iReviewCount == 0) {
			tvReviewCount.setVisibility(View.INVISIBLE);
		} else {
			String strReviewCount = String.format(getResources()
					.getQuantityText(R.plurals.reviews_capital, iReviewCount)
					.toString(), iReviewCount);
			tvReviewCount.setVisibility(View.VISIBLE);
			tvReviewCount.setText(strReviewCount);
		}
		float f = (avgRating == 0) ? 3 : avgRating;
		rbAvgRating.setRating(f);
	}

	/**
	 * Reacts only to broadcasts for this place. It merges the user's new review into the cached
	 * list and info, then redraws the rating, count, review panel and animated summary.
	 */
	class UpdateReviewReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {

			String strPlace = data.getStringExtra("placeInfo");
			String updatedPlaceId = JsonUtils.getJSONString(
					JsonUtils.createJSONObject(strPlace), "id");
			if (placeId.equals(updatedPlaceId)) {
				String strReview = data.getStringExtra("review");
				jsonReview = JsonUtils.createJSONObject(strReview);
				if (jsonReview != null) {

					currentRating = (float) JsonUtils.getJSONDouble(
							jsonReview, "rating");
					TopicUtils.updateReview(jsonReview, mReviewsList,
							mTopicInformation);

					displayLatestAvgRatingAndCount();
					displayUserReviewPanel(getView());
					TopicUtils.displayReviewSummaryPanel(true,
							llReviewSummaryWrapper, mTopicInformation,
							getResources(), mTheme);
				}
			}
		}
	}

	/**
	 * Acts only if this place had a review from the user. It clears the rating and review, removes
	 * the review from the cached data and redraws the same views as an update.
	 */
	class DeleteReviewReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {

			String strDeletedPlaceID = data.getStringExtra("placeid");
			if ((placeId.equals(strDeletedPlaceID))
					&& (jsonReview != null)) {
				currentRating = 0;
				TopicUtils.updateReview(null, mReviewsList,
						mTopicInformation);
				jsonReview = null;
				displayLatestAvgRatingAndCount();
				displayUserReviewPanel(getView());
				TopicUtils.displayReviewSummaryPanel(true,
						llReviewSummaryWrapper, mTopicInformation,
						getResources(), mTheme);
			}
		}
	}

	/**
	 * Every page receives this broadcast regardless of place. Dates are always taken from the
	 * intent. Prices come from ForYouModule's shared map under this place id and are redrawn only
	 * if that map exists. The loader stops either way.
	 */
	class UpdateHotelPricesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			hotelCheckin = intent.getStringExtra("hotel_checkin");
			hotelCheckout = intent.getStringExtra("hotel_checkout");
			if (ForYouModule.sForYouHotelPrices != null) {

				hotelPriceData = ForYouModule.sForYouHotelPrices
						.get(placeId);
				displayHotelPriceData(getView());

			}

			stopHotelPriceLoader();
		}
	}

	/**
	 * Reads the cached default trip again after any trip change and updates the icon to match.
	 */
	class UpdateDefaultTripReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			mBookMarked = TripManager.getInstance().isPartOfDefaultTrip(
					getPlaceId());
			if (mBookMarked) {
				setBookmark(CHECKMARK_IMAGE);
			} else {
				setBookmark(BOOKMARK_IMAGE);
			}
		}
	}

	/**
	 * A change to a login token key refetches the user's review for this place, so signing in or
	 * out updates the review panel.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mOnLoginListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

					if (ZalrezaAPI.isTokenKey(key)) {
						if (placeId != null) {
							ZalrezaAPI.getInstance().getMyPlaceReview(aq, placeId, placeType,
									new MyReviewAjaxCallback());
						}
					}
				}
			};

	Runnable displayReviewPanelRunnable = new Runnable() {

		@Override
		public void run() {
			displayUserReviewPanel(getView());
		}
	};

	/**
	 * Missing "result" leaves jsonReview null without resetting currentRating. The panel redraws
	 * after 1 s through the handler, not inside the callback.
	 */
	class MyReviewAjaxCallback extends AjaxCallback<JSONObject> {
		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {
			jsonReview = JsonUtils.getJSONObject(object, "result");

			if (jsonReview != null) {
				currentRating = (float) JsonUtils.getJSONDouble(
						jsonReview, "rating");
			}

			mHandler.postDelayed(displayReviewPanelRunnable, 1000);

			super.callback(url, object, status);
		}
	}

	/**
	 * Opens whichever reservation URL displayButtons stored, with the place name as the title or
	 * the "find a table" text when the name is blank.
	 */
	private View.OnClickListener reserveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			JSONObject place = JsonUtils.getJSONObject(mTopicInformation, "place");

			String strPlaceName = JsonUtils.getJSONString(place, "name");
			if (StringUtils.isNullOrBlank(strPlaceName)) {
				strPlaceName = getString(R.string.find_a_table);
			}

			Intent intent = WebViewFragment.getWebViewIntentWithUrl(
					getActivity(), affiliateUrl, "find a table", strPlaceName);
			startActivity(intent);
		}
	};

	private CustomScrollView.OnScrollChangedListener mOnScrollChangedListener =
			new CustomScrollView.OnScrollChangedListener() {
				public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
					handleScroll(t);
				}
			};

	/**
	 * Used only below API 17: each invalidation of the fading background sets it on the action bar
	 * again. Scheduling is not needed.
	 */
	private Drawable.Callback mDrawableCallback = new Drawable.Callback() {

		@Override
		public void invalidateDrawable(@NonNull Drawable who) {
			ActionBar ab = getGogoActionBar();
			if (ab != null) {
				ab.setBackgroundDrawable(who);
			}
		}

		@Override
		public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
		}

		@Override
		public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
		}
	};

	/**
	 * Builds the overflow menu for one review row. "Who liked this" appears only when the review
	 * has helpful votes, and "report" is always present. Items are matched by string resource id,
	 * not by position.
	 */
	public static View.OnClickListener createMenuOnClickListener(final Review review,
			final Activity activity) {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final StringResourceArrayList items = new StringResourceArrayList(activity.getResources());
				if (review.getHelpfulVotes() > 0) {
					items.add(R.string.who_liked_this);
				}

				items.add(R.string.report_this_post);

				ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
						R.layout.feed_more_menu_item, items);
				int iWidth = GogoUIUtils.measureListContentWidth(adapter, activity);

				final android.widget.ListPopupWindow popup =
						new android.widget.ListPopupWindow(activity);
				popup.setAdapter(adapter);
				popup.setAnchorView(view);
				popup.setWidth(iWidth);
				popup.setModal(true);
				popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						switch (items.getResourceId(position)) {
						case R.string.who_liked_this:
							TopicUtils.openWhoLikedThis(review.getId(), activity);
							break;
						case R.string.report_this_post:
							TopicUtils.reportingPostAction(review.getId(), review.getUser()
									.getDisplayName(), activity);
							break;
						}
						popup.dismiss();
					}
				});
				popup.show();
			}
		};
	}

	/**
	 * Toggles the user's helpful vote on one review. The change shows at once, from counts held in
	 * this listener and on the Review. The server response is only printed and does not change the
	 * display.
	 */
	class TopicHelpfulClickListener implements View.OnClickListener {
		private View mRowView = null;
		private String mID = null;
		private int mHelpfulCount = 0;
		private boolean mHelpfulUser = false;
		private Review mReview = null;

		TopicHelpfulClickListener(View rowView, String strID, int iHelpfulCount,
				boolean bHelpfulUser, Review review) {
			mRowView = rowView;
			mID = strID;
			mHelpfulCount = iHelpfulCount;
			mHelpfulUser = bHelpfulUser;
			mReview = review;
		}

		@Override
		public void onClick(View view) {

			int iState;
			if (mHelpfulUser) {
				iState = 0;
				mHelpfulCount--;
				mHelpfulUser = false;
			} else {
				iState = 1;
				mHelpfulCount++;
				mHelpfulUser = true;
			}

			ZalrezaAPI.getInstance().markAsHelpful(new AQuery(
					getActivity()), mID, "Recommendation", iState,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							System.out.println("Return: " + object);
							super.callback(url, object, status);
							MixPanelHelper.sendReviewHelpfulVote();
						}
					});

			mReview.setHelpfulVotes(mHelpfulCount);
			mReview.setMarkedByUser(mHelpfulUser);

			displayLikeStuff(mRowView, mReview, mHelpfulCount, mHelpfulUser);

		}

	}

	abstract void displayLikeStuff(View rowView, Review review, int iHelpfulCount,
			boolean bHelpfulUser);

	/**
	 * Hides the button and shows the bottom spinner. ReviewsAjaxCallback ends the loading through
	 * displayReviews.
	 */
	private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Hide the more button and start the loader
			view.setVisibility(View.INVISIBLE);
			pbReviewsLoading.setVisibility(View.VISIBLE);
			getMoreReviews();
		}
	};

	/**
	 * Opens the review editor with the user's current rating as both the old and the chosen value.
	 * Does nothing until extended info exists.
	 */
	public View.OnClickListener reviewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mTopicInformation != null) {
				TopicUtils.launchReview(currentRating, currentRating,
						getActivity(), jsonReview, mTopicInformation,
						displayType, mMPCreateFrom);

			}
		}
	};

	/**
	 * Replaces aq with one bound to the activity and increments page before asking. After the
	 * reviews that came with extended info, the first tap requests page 1.
	 */
	void getMoreReviews() {
		Activity activity = getActivity();
		aq = new AQuery(activity);
		page++;
		ZalrezaAPI.getInstance().getPlaceReviewsAsync(aq, placeId, placeType, page,
				REVIEW_PAGE_SIZE, tribeFilter, new ReviewsAjaxCallback());
	}

	/**
	 * Opens the more-info screen themed by place type, passing the "place" JSON as a string.
	 */
	public View.OnClickListener moreInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			JSONObject placeInfo = JsonUtils.getJSONObject(mTopicInformation, "place");

			Intent moreInfoIntent = new SimpleFragmentActivity.IntentBuilder(getActivity(),
					TopicMoreInfoFragment.class)
					.setTheme(GogoUIUtils.getCategoryTheme(placeType))
					.setTitle(R.string.more_info)
					.create();
			moreInfoIntent.putExtra("placeInfo", placeInfo.toString());
			startActivity(moreInfoIntent);
		}
	};

	/**
	 * Opens the calendar with the current dates, converted from epoch seconds to milliseconds.
	 * Does nothing if either date is missing.
	 */
	public View.OnClickListener dateSelectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if ((hotelCheckin != null) && (hotelCheckout != null)) {
				long lCheckin = Long.valueOf(hotelCheckin) * 1000;
				long lCheckout = Long.valueOf(hotelCheckout) * 1000;
				Intent intent = CalendarFragment.newIntent(getContext(),
						lCheckin, lCheckout);
				startActivityForResultNested(intent, GogoGlobals.CHOOSE_DATE_REQUEST);
			}
		}
	};

	/**
	 * Appends a page of reviews, with loadReviews called with false, and adds the raw JSON to
	 * mRawReviews so saving keeps all pages. On error, only a dialog appears and the screen stays
	 * open. displayReviews runs in both cases to stop the spinner.
	 */
	class ReviewsAjaxCallback extends AjaxCallback<JSONObject> {

		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {
			if (isAdded()) {
				if (status.getCode() == 200) {
					JSONObject jsonResult = JsonUtils.getJSONObject(object, "result");
					JSONArray reviews = JsonUtils.getJSONArray(jsonResult, "reviews");
					TopicUtils.loadReviews(reviews, false, mReviewsList,
							mExtendedReviewIds);
					bGotReviews = true;
					if (reviews != null) {
						if (mRawReviews == null) {
							mRawReviews = new JSONArray();
						}

						int iNumReviews = reviews.length();
						for (int i = 0; i < iNumReviews; i++) {
							JSONObject jsonReview = JsonUtils.getJSONObject(reviews, i);
							mRawReviews.put(jsonReview);
						}
					}
				} else {
					GogoUtils
					.showGenericServerErrorMessage(getActivity(),
					"TopicFragment: ReviewsAjaxCallback failed for " + placeId, new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Only the extra page failed, so the place screen stays open.
						}
					});
				}

				displayReviews(getView());

			}
		}
	}

	/**
	 * Runs once after layout, removing itself first, and applies the stored scroll offset so the
	 * action bar and pinned prices match the restored position.
	 */
	private ViewTreeObserver.OnPreDrawListener aboveTheTabsPreDrawListener =
			new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					mAboveTheTabs.getViewTreeObserver().removeOnPreDrawListener(this);
					handleScroll(mLastT);
					return true;
				}
			};

	/**
	 * Drives three things from the scroll offset t: the action bar fade, the pinned hotel price
	 * row, and the one-time review summary animation. It stores t for the next resume.
	 */
	void handleScroll(int t) {

		int iABHeight = 0;
		if (bFadingActionBar) {
			ActionBar ab = getGogoActionBar();
			if (ab != null) {
				iABHeight = ab.getHeight();
			}
		}

		int headerHeight = mAboveTheTabs.getHeight() - iABHeight;

		// Scrolling past the date selector, and on version 5 also past the title block, pins the
		// first price row under the action bar.
		int firstHotelPricePosition;
		// the v5 topic also counts mMainTitleWrapper's height
		if (TOPIC_VERSION_5 == mTopicVersion) {
			firstHotelPricePosition = mAboveTheTabs.getHeight()
					+ mMainTitleWrapper.getHeight() + vHotelDateSelect.getHeight() - iABHeight;
		} else {
			firstHotelPricePosition = mAboveTheTabs.getHeight()
					+ vHotelDateSelect.getHeight() - iABHeight;
		}

		if (bFadingActionBar) {
			// Background alpha grows linearly over the header height. With a 400 px header and t =
			// 200, the ratio is 0.5 and the alpha is 127. At or past 400 it stays at 255.
			float ratio = (float) Math.min(Math.max(t, 0), headerHeight)
					/ headerHeight;
			int newAlpha = (int) (255 * ratio);
			mActionBarBackgroundDrawable.setAlpha(newAlpha);

			// The title fades in once the big title starts going under the action bar and is fully
			// shown once its text height is covered. 20 px covered of a 40 px text gives alpha
			// 127.
			int iSpaceAboveTitle = mMainTitleWrapper.getTop() + mMainTitle.getTop() - iABHeight;
			if (t > iSpaceAboveTitle) {
				int iTitleTextHeight = mMainTitle.getHeight() - mMainTitle.getPaddingTop()
						- mMainTitle.getPaddingBottom();
				int iAmountCovered = t - iSpaceAboveTitle;
				float ratioCovered = Math.min((float) iAmountCovered / iTitleTextHeight, 1);
				int iTitleAlpha = (int) (255 * ratioCovered);

				mActionBarHelper.setAlpha(this, iTitleAlpha);
			} else {
				mActionBarHelper.setAlpha(this, 0);
			}
		}

		// toggle the pinned hotel price panel
		if ((t > firstHotelPricePosition)
				&& (llHotelPriceHolderPinned.getVisibility() == View.GONE)) {
			llHotelPriceHolderPinned.setVisibility(View.VISIBLE);

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) llHotelPriceHolderPinned
					.getLayoutParams();
			params.topMargin = iABHeight;
			llHotelPriceHolderPinned.setLayoutParams(params);
		}

		if ((t < firstHotelPricePosition)
				&& (llHotelPriceHolderPinned.getVisibility() == View.VISIBLE)) {
			llHotelPriceHolderPinned.setVisibility(View.GONE);
		}

		// The summary animates the first time any part of it is visible in the scroll view, and
		// bAnimateSummary stops repeats.
		Rect scrollBounds = new Rect();
		mScrollView.getHitRect(scrollBounds);
		if ((llReviewSummaryWrapper
				.getLocalVisibleRect(scrollBounds)) && (bAnimateSummary)) {
			TopicUtils.displayReviewSummaryPanel(true,
					llReviewSummaryWrapper, mTopicInformation, getResources(),
					mTheme);
			bAnimateSummary = false;
		}

		mLastT = t;
	}

	/**
	 * Opens the gallery at the postcard being shown, passing the medias JSON. New temp photos go
	 * through the application. Nothing opens while the manager is in add-a-photo mode.
	 */
	private View.OnClickListener postcardGalleryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			String placeId = getPlaceId();
			String shareLink = getShareLink();
			String strMedias = null;

			if (postcardManager != null) {
				JSONArray jaMedias = postcardManager.getJSON();
				if (jaMedias != null) {
					strMedias = jaMedias.toString();
				}
			}

			// don't launch the gallery if the user is in add a photo mode
			if ((postcardManager != null)
					&& (postcardManager.getMode() == 0)) {
				GogoDroidApplication app = GogoDroidApplication.getApp();
				app.mNewPostcardBitmaps = mNewPostcardBitmaps;
				Intent galleryIntent = GalleryFragment.getTopicIntent(getActivity(), placeId, shareLink,
						strMedias, mCurrentPostcardIndex);
				startActivity(galleryIntent);
			}

		}
	};

	/**
	 * Opens the full reviews list for this place. It reads "place" without a null check, so it
	 * expects extended info to have loaded.
	 */
	private View.OnClickListener reviewSummaryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			JSONObject placeInfo = JsonUtils.getJSONObject(mTopicInformation, "place");

			String strPlaceInfo = placeInfo.toString();
			Intent intentAllReviews = TopicReviewsFragment.newIntent(getActivity(),
					strPlaceInfo, placeName);
			startActivity(intentAllReviews);
		}
	};

	/**
	 * Card version of the options menu, anchored on the card's more button, with the same three
	 * actions as the full-page menu. Items are matched by string resource id.
	 */
	private View.OnClickListener carouselMenuListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final StringResourceArrayList items = new StringResourceArrayList(getResources());
			items.add(R.string.suggest_an_edit);
			items.add(R.string.mark_closed);
			items.add(R.string.mark_duplicate);

			Context context = getContext();
			ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
					R.layout.feed_more_menu_item, items);

			int iWidth = GogoUIUtils.measureListContentWidth(adapter, context);
			final ListPopupWindow popup = new ListPopupWindow(context);
			popup.setAdapter(adapter);
			popup.setAnchorView(mCarouselMenu);
			popup.setWidth(iWidth);
			popup.setModal(true);
			popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					switch (items.getResourceId(position)) {
					case R.string.suggest_an_edit:
						launchEditInfo();
						break;
					case R.string.mark_closed:
						markClosed();
						break;
					case R.string.mark_duplicate:
						markDuplicate();
						break;
					}
					popup.dismiss();
				}
			});

			popup.show();
		}
	};

	/**
	 * A user tap snaps the bar back to the current rating and animates it to the tapped value over
	 * 250 ms. The review editor opens when the animation ends. Changes made by code and taps
	 * before data loads are ignored.
	 */
	public RatingBar.OnRatingBarChangeListener ratingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			if ((mTopicInformation != null) && (fromUser)) {

				ratingBar.setRating(currentRating);
				ObjectAnimator anim = ObjectAnimator.ofFloat(ratingBar, "rating",
						new float[] { currentRating, rating });
				anim.setDuration(250);
				anim.addListener(new RatingAnimatorListener(rating));
				anim.start();

			}

		}

	};

	/**
	 * Carries the tapped rating to the review launch once the animation ends.
	 */
	private class RatingAnimatorListener extends AnimatorListenerAdapter {

		float mRating = 0;

		RatingAnimatorListener(float fRating) {
			mRating = fRating;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			TopicUtils.launchReview(currentRating, mRating,
					getActivity(), jsonReview, mTopicInformation,
					displayType, mMPCreateFrom);
		}

	}

	/**
	 * Needs a network connection and loaded place info. Places with pictures download the postcard
	 * being shown, choosing the high-res or medium URL, and share it as an image with the text.
	 * Other places share text only. Nothing is shared if the postcard JSON cannot be found or the
	 * image request fails.
	 */
	public void shareTopic() {

		final Activity activity = getActivity();
		if (!NetworkConnectivity.isConnected(activity)) {
			GogoUtils.showNetworkFailureMessage(activity, null);
		} else {

			JSONObject placeInfo = JsonUtils.getJSONObject(
					mTopicInformation, "place");
			if (placeInfo != null) {
				final String mPlaceName = JsonUtils.getJSONString(placeInfo, "name");
				final String placeUrl = JsonUtils.getJSONString(placeInfo, "url");

				boolean bHasPictures = JsonUtils.getJSONBool(placeInfo, "has_pictures",
						false);
				if (bHasPictures) {

					if (postcardManager != null) {

						JSONObject media = null;
						JSONArray jaMedia = postcardManager.getJSON();
						if (jaMedia != null) {
							media = JsonUtils.getJSONObject(jaMedia, mCurrentPostcardIndex);
						}

						if (media != null) {
							GogoDroidApplication app = GogoDroidApplication.getApp();
							boolean shouldDisplayHighRes = app.shouldDisplayHighRes();
							String strImageUrl = JsonUtils.getJSONString(media, (shouldDisplayHighRes) ? ("ipad")
									: ("medium"));

							// Load the current postcard image and share it
							AjaxCallback<Bitmap> imageCallback = new AjaxCallback<Bitmap>() {
								@Override
								public void callback(String url, Bitmap image, AjaxStatus status) {
									if (status.getCode() != 200) {
										Log.e(TAG, "Error loading bitmap! code:" + getStatus());
									} else {

										String subject = String.format(getString(R.string.share_subject),
												mPlaceName);
										String body = String.format(getResources().getString(
												R.string.share_topic_message), mPlaceName, placeUrl);

										Intent sharingIntent;

										// A successful response without a bitmap falls back to a
										// text-only share.
										if (image == null) {
											sharingIntent = ShareHelper.getShareIntent(subject, body,
													body);
										} else {
											Uri screenshotUri = ImageHelper.getShareImageUri(image);
											sharingIntent = ShareHelper.getShareIntent(subject, body,
													body, screenshotUri);
										}

										// Launch our share chooser
										startActivityForResultNested(Intent.createChooser(sharingIntent,
												getResources().getString(R.string.share_with)),
												GogoGlobals.SHARE_REQUEST);
									}
								}
							};

							aq.ajax(strImageUrl, Bitmap.class, imageCallback);

						}
					}

				}

				else {

					// No image
					String subject = String.format(getString(R.string.share_subject), mPlaceName);
					String body = String.format(getResources().getString(
							R.string.share_topic_message), mPlaceName, placeUrl);
					Intent sharingIntent = ShareHelper.getShareIntent(subject, body, body);
					startActivityForResultNested(Intent.createChooser(sharingIntent,
							getResources().getString(R.string.share_with)),
							GogoGlobals.SHARE_REQUEST);

				}

			}
		}
	}

	/**
	 * Opens an email draft reporting the place as closed, with its name, id and share link filled
	 * in.
	 */
	void markClosed() {
		ShareHelper.sendEmail(getContext(),
				"tripedits@support.example", getString(R.string.mark_closed_subject, placeName),
				getString(R.string.mark_closed_body, placeName, placeId, getShareLink()));
	}

	/**
	 * Opens an email draft reporting the place as a duplicate, with the same details as
	 * markClosed.
	 */
	void markDuplicate() {
		ShareHelper.sendEmail(getContext(),
				"tripedits@support.example",
				getString(R.string.mark_duplicate_subject, placeName),
				getString(R.string.mark_duplicate_body, placeName, placeId, getShareLink()));
	}

}
