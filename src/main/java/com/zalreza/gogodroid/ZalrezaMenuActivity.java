/*
 * Hosts the app's main screen: a five-page view pager switched by a bottom navigation bar, a left
 * drawer with account and side-menu entries, a toolbar whose look follows the selected tab or that
 * tab's topmost child fragment, and a global search overlay drawn over the pager. Lifecycle
 * callbacks register broadcast receivers and start either the Play Services fused location client
 * or a plain LocationManager fallback, and processIntent routes deep-link actions to tabs,
 * splashboards and other screens. Location results flow through setSplashboardLocation into the
 * For You tab, while mPlaceId and mIsCurrentLocation, saved across recreation, choose between a
 * region id and the device position. Search runs as a small state machine over bSearching,
 * bSearchPaused and bStoppingSearch, and globalSearchListener hands each result back to the
 * topmost child of the current tab. Sign-in flows, upsell modals and a loader that looks for
 * unsent postcards complete the first-launch path.
 */
package com.zalreza.gogodroid;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.SupportV4App;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.zalreza.gogodroid.activitytab.ActivityTabTabbedFragment;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.branch.WelcomeBranchActivity;
import com.zalreza.gogodroid.create.CreateFragment;
import com.zalreza.gogodroid.database.PostcardContentProvider;
import com.zalreza.gogodroid.destinations.DestinationsFragment;
import com.zalreza.gogodroid.dialogs.LeaderboardUpsellDialogFragment;
import com.zalreza.gogodroid.dialogs.MetasearchUpsellDialogFragment;
import com.zalreza.gogodroid.dialogs.NewVersionDialogFragment;
import com.zalreza.gogodroid.dialogs.WhatsNewDialogFragment;
import com.zalreza.gogodroid.foryou.ForYouFragment;
import com.zalreza.gogodroid.globalsearch.GlobalSearchFragment;
import com.zalreza.gogodroid.globalsearch.GlobalSearchListener;
import com.zalreza.gogodroid.globalsearch.RecentSearchList;
import com.zalreza.gogodroid.leaderboard.LeaderboardCelebrationFragment;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.gogodroid.managers.FacebookManager;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.gogodroid.managers.PlaceManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.ReviewManager;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.gogodroid.map.SearchMapFragment;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.gogodroid.notifications.NotificationModule;
import com.zalreza.gogodroid.notifications.NotificationsFragment;
import com.zalreza.gogodroid.permissions.PermissionUtils;
import com.zalreza.gogodroid.permissions.PostcardPermissionDialogFragment;
import com.zalreza.gogodroid.postcards.FailedPostcardDialogActivity;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.settings.AccountNotificationsActivity;
import com.zalreza.gogodroid.settings.AccountSetHomeCityFragment;
import com.zalreza.gogodroid.settings.AccountSettingsFragment;
import com.zalreza.gogodroid.signin.GoogleSignInHelper;
import com.zalreza.gogodroid.terminator.TerminatorFragment;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.topic.TopicListEmptyFragment;
import com.zalreza.gogodroid.topic.TopicListFragment;
import com.zalreza.gogodroid.trips.MyTripsFragment;
import com.zalreza.gogodroid.trips.TripSummaryFragment;
import com.zalreza.gogodroid.welcome.Welcome2Activity;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.GogoLocationListener;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ModalHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.DialogFragmentWrapperFragment;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.app.NoSwipeViewPager;
import com.zalreza.utilities.app.ProcessPhoenix;
import com.zalreza.utilities.app.TabFragmentPagerAdapter;
import com.zalreza.utilities.network.NetworkConnectivity;
import com.zalreza.utilities.network.NetworkMonitorListener;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.RoundedImageView;
import com.zalreza.utilities.ui.SimpleTextWatcher;
import com.zalreza.utilities.ui.SlidingTabLayout;
import com.zalreza.utilities.ui.TextViewPlus;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.HttpURLConnection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides being the main activity, it is the listener object passed to the postcard cursor loader,
 * the Google API client connection callbacks and the fused location updates, so those APIs call
 * straight back into the methods at the end of this class.
 */
public class ZalrezaMenuActivity extends GogoActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	static final String TAG = "ZalrezaMenuActivity";

	/**
	 * Ids of side-menu entries stored in mCurrentMenuItem and compared in handleMenuItem,
	 * setSideMenuItemSelected and displayActionBar; MENU_HOME means the pager is showing with no
	 * side-menu fragment on top of it.
	 */
	static final int MENU_HOME = 0;
	static final int MENU_PROFILE = 1;
	static final int MENU_TRIPS = 4;
	static final int MENU_NOTIFICATIONS = 5;
	static final int MENU_SETTINGS = 6;
	static final int MENU_TERMINATOR = 7;

	/**
	 * Pager holding the five tab fragments; displayTab sets its current item from the bottom bar
	 * selection, and nothing here moves the bottom bar in response to the pager.
	 */
	NoSwipeViewPager mViewPager;
	TabFragmentPagerAdapter mPagerAdapter;

	/**
	 * Intent actions acted on once by processIntent; callers build intents for them with
	 * newActionIntent so they reach this activity.
	 */
	public static final String ACTION_START_POSTCARD = "gogomenu.START_POSTCARD";
	public static final String ACTION_START_REVIEW = "gogomenu.START_REVIEW";
	public static final String ACTION_SHOW_REVIEW = "gogomenu.START_SHOW_REVIEW";
	public static final String ACTION_OPEN_NEARBY_POI = "gogomenu.ACTION_OPEN_NEARBY_POI";
	public static final String ACTION_SHOW_EXPERTISES = "gogomenu.ACTION_SHOW_EXPERTISES";
	public static final String ACTION_SHOW_BADGES = "gogomenu.ACTION_SHOW_BADGES";
	public static final String ACTION_SHOW_TROPHIES = "gogomenu.ACTION_SHOW_TROPHIES";
	public static final String ACTION_SHOW_LEADERBOARDS = "gogomenu.ACTION_SHOW_LEADERBOARDS";
	public static final String ACTION_SHOW_EOM_CELEBRATION = "gogomenu.ACTION_SHOW_EOM_CELEBRATION";
	public static final String ACTION_SHOW_SPLASHBOARD = "gogomenu.ACTION_SHOW_SPLASHBOARD";
	public static final String ACTION_SHOW_SPLASHBOARD_LIST_PAGE = "gogomenu.ACTION_SHOW_SPLASHBOARD_LIST_PAGE";
	public static final String ACTION_SHOW_WEEKLY_RECOMMENDATION_CAROUSEL = "gogomenu.ACTION_SHOW_WEEKLY_RECOMMENDATION_CAROUSEL";
	public static final String ACTION_SHOW_WEEKLY_RECOMMENDATION = "gogomenu.ACTION_SHOW_WEEKLY_RECOMMENDATION";
	public static final String ACTION_SHOW_REVIEW_SUGGESTIONS = "gogomenu.ACTION_SHOW_REVIEW_SUGGESTIONS";
	public static final String ACTION_WRITE_REVIEW = "gogomenu.ACTION_WRITE_REVIEW";
	/**
	 * Not handled in processIntent: onResume checks it on every resume and then blanks the
	 * intent's action so a later resume does not reopen the failed-postcard dialog.
	 */
	public static final String ACTION_SHOW_FAILED_POSTCARD = "postcards.SHOW_FAIL";

	/**
	 * Broadcast action sent by onLoadFinished and received by mFailedPostcardReceiver; both sides
	 * use the postcardCount and PostcardRowId extras.
	 */
	public static final String INTENT_FAILED_POSTCARD = "gogobotmenuactivity.failed_postcard";
	public static final String ACTION_SHOW_NOTIFICATION_MODULE = "gogomenu.ACTION_SHOW_NOTIFICATION_MODULE";

	/**
	 * True once user info is known to be present, either when onCreate finds it already loaded or
	 * after the user-info-received broadcast; it gates the first displayUserInfo call in onCreate.
	 */
	boolean mGotData = false;
	/**
	 * Login state as of creation or the last userInfoCallback; onStart compares it with
	 * ProfileManager to notice a login that happened while this activity was stopped.
	 */
	boolean mLoggedIn = false;

	/**
	 * Image URI taken from an ACTION_SEND share; saved and restored with the instance state.
	 */
	private Uri mPhotoUri = null;

	private int mCurrentMenuItem = MENU_HOME;

	/**
	 * Logo shown on a fresh launch; while it is visible the toolbars stay hidden, showToolBars
	 * does nothing and displayTab skips the For You toolbar, until hideLogo ends that phase.
	 */
	View vLogo = null;
	BottomNavigationBar bottomBar = null;

	EditText etSearchText = null;

	DrawerLayout drawerLayout = null;
	ActionBarDrawerToggle drawerToggle = null;

	ScrollView llLeftDrawer = null;

	/**
	 * Drawer badges: trips count set from user info or invite results, notifications count set
	 * from notificationsCallback.
	 */
	TextViewPlus tvpTripsCount = null;
	TextViewPlus tvpNotificationsCount = null;

	View vSearchResultsSep = null;
	View vSearchResults = null;


	/**
	 * Container for side-menu fragments drawn over the pager; its visibility makes
	 * displayActionBar use SIDE_MENU_ITEM and makes back return to MENU_HOME instead of acting on
	 * the tab.
	 */
	View sideMenuContainer = null;

	private View background = null;
	private View bottomBarShadow = null;

	private Toolbar tbToolBar = null;
	private SlidingTabLayout slidingTabs = null;

	/**
	 * Clickable search hint in the toolbar; displayActionBar shows it only on the For You tab with
	 * no child and no search, and a click starts search mode through globalSearchClickListener.
	 */
	private FrameLayout flHintWrapper = null;

	//<editor-fold desc="user fields">
	private View vUserWrapper = null; // header + user info + facebook button
	private View vHome = null;
	private View vSettings = null;
	private View vTerminator = null;
	private View vTrips = null;
	private View vNotifications = null;
	private TextViewPlus tvUsername = null;
	private RoundedImageView rivUserPhoto = null;
	private View vSignInWrapper = null;
	private View vSignInFacebook = null;
	private View vSignInGoogle = null;
	private View vSignInEmail = null;
	//</editor-fold>


	private View vSearchResultsLayout = null;

	/**
	 * Must equal the length of the cover drawable array built in onCreate, since
	 * Random.nextInt(NUM_MENU_COVERS) picks an index into it.
	 */
	private static final int NUM_MENU_COVERS = 6;
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; each key is used in
	 * both places.
	 */
	private static final String SAVED_TAB = "selectedTab";
	private static final String SAVED_PHOTO_URI = "photoUri";
	private static final String SAVED_LOCATION = "currentlocation";
	private static final String SAVED_PLACE_ID = "placeid";
	private static final String SAVED_MENU_COVER = "currentmenucover";
	private static final String SAVED_INTENT_PROCESSED = "intentprocessed";
	private static final String SAVED_SEARCHING = "searching";
	private static final String SAVED_SEARCH_MODE = "searchmode";
	private static final String SAVED_SEARCH_PAUSED = "searchPaused";
	private static final String SAVED_REPORT_TIME = "location_reported_time";
	private static final String SAVED_MENU_ITEM = "current_menu_item";
	private static final String SAVED_OFFSCREEN_LIMIT = "offscreen_limit";

	/**
	 * Defaults for stopSearchMode in milliseconds: wait 400 after hiding the keyboard, then
	 * collapse the results over 200.
	 */
	private static final int SEARCH_STOP_DELAY = 400;
	private static final int SEARCH_STOP_DURATION = 200;

	/**
	 * Minimum gap between two resumes before onResume logs a new app-open event and reloads trip
	 * data.
	 */
	private static final long MOBILE_OPEN_APP_INTERVAL = 3600000; // 1 Hour

	/**
	 * Static, so these outlive activity recreation within the process: the orientation at first
	 * creation, whether a later creation saw a different one, and the child index recorded by
	 * startActivityFromFragment for routing results back.
	 */
	private static int sOrientation = Configuration.ORIENTATION_UNDEFINED;
	private static boolean sRotatedOnce = false;
	private static int sNestedFragmentIndex = 0;

	/**
	 * Pager offscreen page limit; it starts at 1, is raised to MAX_TAB_LIMIT once a tab at
	 * CREATE_TAB or later is shown, and is saved so recreation keeps the larger value.
	 */
	protected int mOffScreenLimit = 1;

	// Positions for tabs
	private static final int FOR_YOU_TAB = 0;
	/**
	 * Pager and bottom-bar positions; they must match the order of the bottom bar items and of the
	 * addTabFragment calls in onCreate.
	 */
	public static final int ACTIVITY_TAB = 1;
	public static final int CREATE_TAB = 2;
	public static final int TRIPS_TAB = 3;
	public static final int ME_TAB = 4;

	/**
	 * With five pages, an offscreen limit of 4 keeps every page attached whichever page is
	 * current.
	 */
	private static final int MAX_TAB_LIMIT = 4;

	/**
	 * Updated only by displayTab; other code reads the bottom bar's selection directly instead.
	 */
	int mCurrentTab = FOR_YOU_TAB;
	int mPreviousTab = FOR_YOU_TAB;

	/**
	 * Time of the last displayActionBar call, used by displayActionBarRunnable to skip a redraw
	 * requested within one second of it.
	 */
	long mLastActionBarDisplay = 0;

	/**
	 * Fused location client, built only when Play Services reports success; when it stays null,
	 * mLocationManager and mLocationListener are the fallback, and onStop and
	 * refreshLocationServices branch on which one exists.
	 */
	private GoogleApiClient mLocationClient = null;
	private LocationRequest mLocationRequest = null;
	/**
	 * Set by setSplashboardLocation when there is neither a device location nor a place id;
	 * displaySplashboard then opens the destinations picker, and a cancelled picker finishes the
	 * activity.
	 */
	private boolean mTotallyLost = false;
	/**
	 * Guards setupLocationServices so the location clients are built at most once per activity
	 * instance.
	 */
	private boolean mLocationSetup = false;
	/**
	 * Time of the last location report that got HTTP 200, saved with the instance state;
	 * onLocationChanged compares it against GogoGlobals.LOCATION_OPEN_INTERVAL.
	 */
	long mLastOpenReport = 0;
	/**
	 * Time of the previous onResume; 0 means the next resume is not judged as a new open, which is
	 * the case on first resume and after onNewIntent.
	 */
	private long mLastMobileOpenApp = 0;

	LocationManager mLocationManager = null;
	GogoLocationListener mGogoLocationListener = null;
	private NetworkMonitorListener mFeedMonitorListener = null;

	/**
	 * Legacy provider chosen by setupLocationServices; it becomes null when neither GPS nor
	 * network provider exists, and then no legacy updates are requested.
	 */
	String mLocationProvider = LocationManager.GPS_PROVIDER;

	private android.location.LocationListener mLocationListener = null;

	/**
	 * Last notifications result; the notifications side-menu entry does nothing until
	 * notificationsCallback has set it.
	 */
	JSONObject mJSONNotificationResult = null;

	/**
	 * Tab value displayActionBar uses when a side-menu fragment covers the pager; -1 matches no
	 * real tab, so title choice falls to mCurrentMenuItem.
	 */
	private final static int SIDE_MENU_ITEM = -1;

	// 1 = for you search, 6 = region search, 7 = search map
	int mGlobalSearchMode = 1;
	/**
	 * True from the moment stopSearchMode schedules its second half until stopSearchModePart2
	 * runs; while set, startSearchMode, resumeSearchMode and further stops are ignored.
	 */
	private boolean bStoppingSearch = false;
	boolean bSearching = false;
	/**
	 * Marks a search that was closed to show its results; back or the toolbar button then reopens
	 * the search instead of navigating, and the cancel-search broadcast clears it.
	 */
	boolean bSearchPaused = false;
	/**
	 * True while toggleHamburgerImage animates the toggle icon, cleared when the animation ends.
	 */
	boolean bToolbarAnimating = false;

	/**
	 * Together these select the splashboard location: the device position when mIsCurrentLocation
	 * is true, otherwise the region in mPlaceId.
	 */
	private boolean mIsCurrentLocation = true;
	private String mPlaceId = null;

	/**
	 * Latch that lets processIntent act on an intent only once; onNewIntent clears it, and it is
	 * saved so recreation does not replay the launch intent's action.
	 */
	private boolean mIntentProcessed = false;

	/**
	 * Drawable id of the drawer header cover; 0 means none chosen yet, which makes onCreate pick
	 * one.
	 */
	private int mCurrentMenuCover = 0;

	private CallbackManager mCallbackManager;
	private AccessTokenTracker mAccessTokenTracker;
	private AQuery mAQ = null;

	/**
	 * Module built from an ACTION_SHOW_NOTIFICATION_MODULE intent; moduleListener reads its title,
	 * topics and filters when data arrives.
	 */
	NotificationModule mNotificationModule = null;

	Handler mHandler = new Handler();

	/**
	 * Search results fragment placed in the overlay under the tag GLOBALSEARCH; it is reused after
	 * recreation rather than added again.
	 */
	GlobalSearchFragment mGlobalSearchFragment = null;

	/**
	 * Shared recommendation from a weekly-recommendation deep link; setSplashboardLocation passes
	 * it once to the For You tab and then clears it.
	 */
	private String mSharedRecoId = null;
	private String mSharedRecoRegionId = null;
	private String mSharedRecoTime = null;
	private String mSharedRecoType = null;

	/**
	 * Set by connectionLost and cleared by connectionEstablished, so only a recovery after a loss
	 * triggers the user-info check.
	 */
	boolean mConnectionLost = false;

	/**
	 * Which creation flow was started last; a successful sign-in result restarts that flow with
	 * the same mCreateFrom source.
	 */
	private static final int FLOW_NONE = 0;
	private static final int FLOW_POSTCARD = 1;
	private static final int FLOW_REVIEW = 2;

	private int mCurrentFlow = FLOW_NONE;

	private String mCreateFrom = null;

	/**
	 * Pending action to resume after a permission or location-settings result: none, notify the
	 * upsell listener, or jump to the current-location splashboard.
	 */
	private static final int LOCATION_FLOW_NONE = 0;
	private static final int LOCATION_FLOW_UPSELL = 1;
	private static final int LOCATION_FLOW_GOTO = 2;

	private int mLocationFlow = LOCATION_FLOW_NONE;

	/**
	 * Upper bound on delayed retries in upsellCurrentLocation while no location fix exists yet.
	 */
	private static final int MAX_LOCATION_RETRIES = 5;
	private int mLocationRetries = 0;

	private GoogleSignInHelper mGoogleSignInHelper;

	/**
	 * Builds an explicit intent for this activity with one of the ACTION_ constants; onNewIntent
	 * or onResume then routes it through processIntent.
	 */
	public static Intent newActionIntent(Context context, String action) {
		Intent ggbMenuIntent = new Intent(context, ZalrezaMenuActivity.class);
		ggbMenuIntent.setAction(action);
		return ggbMenuIntent;
	}

	/**
	 * Safely gets an instance of a ZalrezaMenuActivity from a GogoFragment
	 * @param frag - GogoFragment to start from
	 * @return ZalrezaMenuActivity to get to
	 */
	public static ZalrezaMenuActivity getZalrezaMenuActivity(GogoFragment frag) {
		/** Get the current Activity as a ZalrezaMenuActivity */
		Activity activity = frag.getTopActivity();
		// Any activity that is not a ZalrezaMenuActivity, including none at all, yields null, so
		// callers must check the result before use.
		if (activity != null && activity instanceof ZalrezaMenuActivity) {
			activity = (ZalrezaMenuActivity)activity;
		} else {
			activity = null;
		}
		return (ZalrezaMenuActivity)activity;
	}

	/**
	 * Restores or initializes state, registers eight broadcast receivers that onDestroy
	 * unregisters, builds the pager's five tabs, wires the bottom bar, search fragment and drawer,
	 * and on a fresh launch runs the first-launch checks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			// No saved state: start from the default region rather than the current location
			mIsCurrentLocation = false;
			mApp.mIsCurrentLocation = false;
			// mPlaceId gets a fixed region id here, and mTotallyLost starts false so the
			// displaySplashboard call below selects the For You tab rather than the destinations
			// picker.
			mPlaceId = "2000000061196";
			mTotallyLost = false;
		}

		// -1 means no tab was saved, in which case the bottom bar keeps its default selection.
		int iInitialTab = -1;

		if (savedInstanceState != null) {
			mPhotoUri = (Uri)savedInstanceState.get(SAVED_PHOTO_URI);
			iInitialTab = savedInstanceState.getInt(SAVED_TAB);
			mIsCurrentLocation = savedInstanceState.getBoolean(SAVED_LOCATION);
			mPlaceId = savedInstanceState.getString(SAVED_PLACE_ID);
			mCurrentMenuCover = savedInstanceState.getInt(SAVED_MENU_COVER);
			mIntentProcessed = savedInstanceState.getBoolean(SAVED_INTENT_PROCESSED);
			bSearching = savedInstanceState.getBoolean(SAVED_SEARCHING);
			mGlobalSearchMode = savedInstanceState.getInt(SAVED_SEARCH_MODE);
			bSearchPaused = savedInstanceState.getBoolean(SAVED_SEARCH_PAUSED);
			mLastOpenReport = savedInstanceState.getLong(SAVED_REPORT_TIME);
			mCurrentMenuItem = savedInstanceState.getInt(SAVED_MENU_ITEM);
			mOffScreenLimit = savedInstanceState.getInt(SAVED_OFFSCREEN_LIMIT);
		}

		// A cover is picked only when none was restored, so recreation keeps the same header
		// image; for example nextInt(6) returning 2 selects menu_cover_3.
		if (mCurrentMenuCover == 0) {
			Random r = new Random();
			int iCoverId = r.nextInt(NUM_MENU_COVERS);
			int [] menuIcons = new int [] {
				R.drawable.menu_cover_1,
				R.drawable.menu_cover_2,
				R.drawable.menu_cover_3,
				R.drawable.menu_cover_4,
				R.drawable.menu_cover_5,
				R.drawable.menu_cover_6
			};

			mCurrentMenuCover = menuIcons[iCoverId];
		}

		mLoggedIn = ProfileManager.isLoggedIn();

		// Each receiver registered here has a matching unregisterReceiver in onDestroy; adding one
		// here without the other leaks it, and unregistering one never registered throws.
		IntentFilter logoutFilter = new IntentFilter(ZalrezaMenuActivity.INTENT_LOGOUT);
		registerReceiver(mLogoutReceiver, logoutFilter);

		mGoogleSignInHelper = new GoogleSignInHelper(this);

		IntentFilter tripsFilter = new IntentFilter("com.zalreza.gogodroid.trips.updatetriplist");
		registerReceiver(mTripsReceiver, tripsFilter);

		IntentFilter inviteFilter = new IntentFilter("com.zalreza.gogodroid.branch_list_invite_added");
		registerReceiver(mBranchListInviteReceiver, inviteFilter);

		IntentFilter failedPostcardFilter = new IntentFilter(INTENT_FAILED_POSTCARD);
		registerReceiver(mFailedPostcardReceiver, failedPostcardFilter);

		IntentFilter updateUserFilter = new IntentFilter("com.zalreza.gogodroid.update_user");
		registerReceiver(mReloadReceiver, updateUserFilter);

		IntentFilter newUserInfoFilter = new IntentFilter("com.zalreza.gogodroid.user_info_received");
		registerReceiver(mNewUserInfoReceiver, newUserInfoFilter);

		IntentFilter launchGetawayFilter = new IntentFilter("com.zalreza.gogodroid.launch_getaway");
		registerReceiver(mLaunchGetawayReceiver, launchGetawayFilter);

		IntentFilter cancelFilter = new IntentFilter("com.zalreza.gogodroid.cancel_search");
		registerReceiver(mCancelSearchReceiver, cancelFilter);

		mAQ = new AQuery(this);
		
		// Starts the user-info download with userInfoCallback; mGotData below reflects whatever
		// userInfo holds when this call returns.
		mApp.downloadUserInfo(userInfoCallback);
		
		if (mApp.userInfo != null) {
			mGotData = true;
		}

		mApp.mAppInUse = true;

		// With permission the location clients are built now; without it no client starts, and
		// after 500 ms setSplashboardLocation resolves a location from the stored place id or
		// fallback.
		if(PermissionUtils.haveLocationPermission(this)){
			setupLocationServices();
		}
		else {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setSplashboardLocation(false);
				}
			}, 500);
		}

		// All findViewById calls below depend on this layout being set first.
		setContentView(R.layout.zalreza_menu_activity);

		bottomBar = (BottomNavigationBar)findViewById(R.id.bottom_navigation_bar);
		bottomBarShadow = findViewById(R.id.bottombar_shadow);

		mViewPager = (NoSwipeViewPager)findViewById(R.id.pager);
		sideMenuContainer = findViewById(R.id.side_menu_frag_container);

		tbToolBar = (Toolbar)findViewById(R.id.gogo_toolbar);
		slidingTabs = (SlidingTabLayout) findViewById(R.id.pager_tab_strip);
		flHintWrapper = (FrameLayout)findViewById(R.id.sb_toolbar_hint_wrapper);

		etSearchText = (EditText)findViewById(R.id.sb_toolbar_search_text);

		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		llLeftDrawer = (ScrollView)findViewById(R.id.left_drawer);

		vUserWrapper = findViewById(R.id.drawer_user_info_wrapper);

		vSettings = findViewById(R.id.drawer_settings_button_layout);
		vTerminator = findViewById(R.id.drawer_terminator_button_layout);
		vNotifications = findViewById(R.id.drawer_notifications_button_layout);
		vTrips = findViewById(R.id.drawer_trips_button_layout);
		vHome = findViewById(R.id.drawer_home_layout);

		rivUserPhoto = (RoundedImageView)findViewById(R.id.drawer_user_photo);
		tvUsername = (TextViewPlus)findViewById(R.id.drawer_user_name);
		tvpNotificationsCount = (TextViewPlus)findViewById(R.id.drawer_notifications_count);
		tvpTripsCount = (TextViewPlus)findViewById(R.id.drawer_trips_count);

		vSignInWrapper = findViewById(R.id.drawer_sign_in_wrapper);
		vSignInFacebook = findViewById(R.id.drawer_facebook_button);
		vSignInGoogle = findViewById(R.id.drawer_google_button);
		vSignInEmail = findViewById(R.id.drawer_sign_in_with);


		vSearchResultsLayout = findViewById(R.id.search_results_layout);
		vSearchResultsSep = findViewById(R.id.sb_search_results_separator);
		vSearchResults = findViewById(R.id.sb_search_results);
		background = findViewById(R.id.sb_background_image);
		vLogo = findViewById(R.id.logo_layout);

		setToolbar(tbToolBar);

		// The admin entry starts hidden; displayUserInfo shows it only for an admin user.
		vTerminator.setVisibility(View.GONE);

		ActionBar ab = getSupportActionBar();
		if (null != ab) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
		}

		// Item order must match FOR_YOU_TAB through ME_TAB and the pager order, since positions
		// are shared between the bar and the pager.
		bottomBar
				.addItem(new BottomNavigationItem(R.drawable.bb_for_you, R.string.for_you_tab))
			.addItem(new BottomNavigationItem(R.drawable.bb_activity, R.string.activity_tab))
				.addItem(new BottomNavigationItem(R.drawable.bb_create, R.string.create_tab))
				.addItem(new BottomNavigationItem(R.drawable.bb_lists, R.string.trips))
				.addItem(new BottomNavigationItem(R.drawable.bb_me, R.string.me_tab))
				.initialise();

		FragmentManager fm = getSupportFragmentManager();

		mPagerAdapter = new TabFragmentPagerAdapter(fm);

		// On a fresh start the five tab fragments are created in tab order and the logo phase
		// begins; on recreation the adapter restores existing fragments and only missing trailing
		// tabs are rebuilt.
		if (savedInstanceState == null) {

			// Remembered statically so a later recreation can detect a rotation by comparing
			// orientations.
			sOrientation = getResources().getConfiguration().orientation;

			ForYouFragment forYouFrag = new ForYouFragment();
			ActivityTabTabbedFragment activityFrag = ActivityTabTabbedFragment.newInstance();
			CreateFragment createFrag = CreateFragment.newInstance();
			TripSummaryFragment tripsFrag = new TripSummaryFragment();
			ProfileFragment meFrag = ProfileFragment.newInstance();

			mPagerAdapter.addTabFragment(forYouFrag);
			mPagerAdapter.addTabFragment(activityFrag);
			mPagerAdapter.addTabFragment(createFrag);
			mPagerAdapter.addTabFragment(tripsFrag);
			mPagerAdapter.addTabFragment(meFrag);

			mViewPager.setOffscreenPageLimit(mOffScreenLimit);

			// Toolbars stay hidden behind the logo until hideLogo runs, either through
			// initialLoadingComplete or right below when no starting location can be found.
			hideToolBars();

			vLogo.setVisibility(View.VISIBLE);
			displaySplashboard();
			// With no place id, no usable location and no fallback, the logo is dropped and the
			// destinations picker opens at once; its result arrives in the DESTINATIONS_REQUEST
			// case.
			if (initialLocationUnknown()) {
				hideLogo();
				launchTopDestinations();
			}

			TripManager.getInstance().resetData();
		}
		else {
            // Any orientation different from the one at first creation turns on nested-fragment
            // result routing for the rest of the process.
            if (sOrientation != getResources().getConfiguration().orientation) {
                sRotatedOnce = true;
            }
			mViewPager.setOffscreenPageLimit(mOffScreenLimit);
			mPagerAdapter.restoreFragments(mViewPager);

			// Each check appends a new fragment when the restored count stops short of that
			// position; for example a restored count of 3 adds only the Trips and Me tabs, keeping
			// positions aligned with the tab constants.
			if (mPagerAdapter.getCount() < FOR_YOU_TAB + 1) {
				ForYouFragment forYouFrag = new ForYouFragment();
				mPagerAdapter.addTabFragment(forYouFrag);
			}

			if (mPagerAdapter.getCount() < ACTIVITY_TAB + 1) {
				ActivityTabTabbedFragment activityFrag = ActivityTabTabbedFragment.newInstance();
				mPagerAdapter.addTabFragment(activityFrag);
			}

			if (mPagerAdapter.getCount() < CREATE_TAB + 1) {
				CreateFragment createFrag = CreateFragment.newInstance();
				mPagerAdapter.addTabFragment(createFrag);
			}

			if (mPagerAdapter.getCount() < TRIPS_TAB + 1) {
				TripSummaryFragment tripsFrag = new TripSummaryFragment();
				mPagerAdapter.addTabFragment(tripsFrag);
			}

			if (mPagerAdapter.getCount() < ME_TAB + 1) {
				ProfileFragment meFrag = ProfileFragment.newInstance();
				mPagerAdapter.addTabFragment(meFrag);
			}
		}

		mViewPager.setAdapter(mPagerAdapter);

		// A restored tab is selected before the listener is attached, so this selection does not
		// run displayTab.
		if (iInitialTab > -1) {
			bottomBar.selectTab(iInitialTab);
		}

		bottomBar.setTabSelectedListener(new BottomNavigationBar.SimpleOnTabSelectedListener() {
			@Override
			public void onTabSelected(int position) {
				displayTab(position);
			}

			// Reselecting a tab pops all its child fragments when there are any, otherwise scrolls
			// it to the top; either way an open search is closed and not kept paused.
			@Override
			public void onTabReselected(int position) {
				GogoFragment frag = getTabFragment(position);
				if (frag.isAdded() && frag.hasChildren()) {
					frag.clearChildren();
					updateForChildFragment();
				} else {
					scrollFragToTop(position);
				}

				bSearchPaused = false;
				stopSearchMode();
			}
		});

		// Reuses a search fragment already present under this tag so recreation does not add a
		// second copy to the overlay.
		mGlobalSearchFragment = (GlobalSearchFragment)fm.findFragmentByTag("GLOBALSEARCH");

		if (mGlobalSearchFragment == null) {
			mGlobalSearchFragment = GlobalSearchFragment.newSplashboardInstance(true, mPlaceId);
			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(R.id.sb_search_results, mGlobalSearchFragment, "GLOBALSEARCH");
			ft.commit();
		}

		// Set on both new and reused fragments, so search callbacks reach this activity instance.
		mGlobalSearchFragment.setSearchListener(globalSearchListener);

		setSearchPadding(mGlobalSearchMode);
		// When not searching the overlay is collapsed to scaleY 0, which is the starting point for
		// the grow animation in startSearchMode.
		if (!bSearching) {
			vSearchResultsSep.setVisibility(View.GONE);
			vSearchResults.setVisibility(View.GONE);
			vSearchResults.setScaleY(0);
		}

		etSearchText.setOnEditorActionListener(searchActionListener);
		etSearchText.addTextChangedListener(searchTextWatcher);

		vUserWrapper.setBackgroundResource(mCurrentMenuCover);

		// The screen view is sent only for a real drawer view: toggleHamburgerImage calls
		// onDrawerOpened(null) just to switch the icon, and the null check keeps those calls from
		// being reported.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, tbToolBar, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (drawerView != null) {
					MixPanelHelper.sendScreenView("side menu", null, false, null, null, null);
				}
			}
		};

		// Set after the toggle is built so toggleButtonListener handles navigation clicks,
		// choosing between closing search, going back and opening the drawer.
		tbToolBar.setNavigationOnClickListener(toggleButtonListener);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// Keeps the side-menu container visible when a side-menu item other than home was
		// restored.
		if (mCurrentMenuItem != MENU_HOME) {
			sideMenuContainer.setVisibility(View.VISIBLE);
		}

		setSideMenuItemSelected(mCurrentMenuItem);

		wireButtons();

		if (mGotData) {
			displayUserInfo();
		}

		if (savedInstanceState == null) {
			// First launch: resume an unfinished review and show any pending modals
			if (NetworkConnectivity.isConnected(this)) {
				// A saved unfinished review reopens in its own screen before any modal is shown
				// here.
				String locationInfo = WriteReviewFragment.getSavedLocationInfo();
				if (locationInfo != null) {
					Intent writeReviewIntent = WriteReviewFragment.newIntent(this, locationInfo);
					startActivity(writeReviewIntent);
				}

				if (WhatsNewDialogFragment.shouldShowModal()) {
					WhatsNewDialogFragment dialog = new WhatsNewDialogFragment();
					dialog.show(getSupportFragmentManager(), WhatsNewDialogFragment.class.getSimpleName());
				}

				NudgeHelper.updateNudgeOpens();

				// Logged-out users get the upsell check now; for logged-in users it runs from
				// userInfoCallback once user info arrives.
				if (!ProfileManager.isLoggedIn()) {
					processUpsells();
				}

				// Check for unsaved rows
				LoaderManager lm = getSupportLoaderManager();
				// Loader id 1 queries the postcard table; onLoadFinished broadcasts
				// INTENT_FAILED_POSTCARD when any row exists, which opens the failed-postcard
				// dialog.
				lm.initLoader(1, null, this);
			}
		}

		// Register for push notifications
		mApp.setupGCM();

		// Facebook login results reach this manager from the default branch of onActivityResult.
		mCallbackManager = CallbackManager.Factory.create();
		mAccessTokenTracker = FacebookManager.createTokenChangeTracker();

		// Builds mFeedMonitorListener, which onStart registers, so it has to exist before the
		// first onStart.
		initConnectivityChangeListener();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate( savedInstanceState );
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	/**
	 * Registers the connectivity listener and reacts to a login that happened while stopped: when
	 * mLoggedIn lags it reloads user info and redoes push setup, otherwise it only refreshes
	 * notifications; it then reconnects location if permitted.
	 */
	@Override
	protected void onStart() {
		NetworkConnectivity.sharedNetworkConnectivity().addNetworkMonitorListener(mFeedMonitorListener);

		if (ProfileManager.isLoggedIn()) {
			if (!mLoggedIn) {
				mApp.downloadUserInfo(userInfoCallback);
				mApp.mGCMSetup = false;
				mApp.setupGCM();
			} else {
				refreshNotifications();
			}
		}

		if (PermissionUtils.haveLocationPermission(this)) {
			refreshLocationServices();
		}

		CategoryManager.getInstance().preloadData();

		super.onStart();
	}

	/**
	 * Logs a new app open when enough time passed, shows or hides the toolbars by connectivity,
	 * handles a failed-postcard intent, pending list invites and the current intent, starts
	 * location if permission appeared, and updates the crash-report context for the current tab.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		long lNow = new GregorianCalendar().getTimeInMillis();

		// For example, a resume two hours after the previous one gives 7,200,000 ms, above the
		// 3,600,000 ms interval, so the open event is sent and trip data reloads; a resume after
		// 30 minutes does nothing.
		if ((mLastMobileOpenApp != 0) && ((lNow - mLastMobileOpenApp) > MOBILE_OPEN_APP_INTERVAL)) {
			GogoDroidApplication app = GogoDroidApplication.getApp();
			app.setOpenedAppFrom("direct");

			JSONObject jsonProperties = new JSONObject();

			String isFirstTime = String.valueOf(false);

			JsonUtils.putJSONString(jsonProperties, "is first time", isFirstTime);
			MixPanelHelper.sendMixpanelEvent("Mobile open app", jsonProperties);

			app.resetReviewHesitations();
			TripManager.getInstance().reloadData();
		}

		mLastMobileOpenApp = lNow;

		ActionBar ab = getSupportActionBar();

		// Online, the toolbar is redrawn only after the logo phase; offline, the toolbars are
		// hidden and the For You tab is told to show its server error and selected.
		if (NetworkConnectivity.isConnected(this)) {
			if (vLogo.getVisibility() == View.GONE) {
				if (ab != null) {
					ab.setHomeButtonEnabled(true);
				}
				tbToolBar.post(displayActionBarRunnable);
			}
		} else {
			if (ab != null) {
				ab.setHomeButtonEnabled(false);
			}
			hideToolBars();
			ForYouFragment forYouFrag = (ForYouFragment)getTabFragment(FOR_YOU_TAB);
			if (forYouFrag != null) {
				forYouFrag.setServerError();
				bottomBar.selectTab(FOR_YOU_TAB);
			}
		}

		Intent intent = getIntent();

		// The action is blanked after showing the dialog so the next resume does not show it again
		// for the same intent.
		if (ACTION_SHOW_FAILED_POSTCARD.equals(intent.getAction())) {
			int numPostcards = intent.getIntExtra("postcardCount", 0);
			long id = intent.getLongExtra("PostcardRowId", -1);
			showFailedPostcardDialog(numPostcards, id);
			intent.setAction("");
		}

		processBranchListInvites();

		processIntent(intent);

		// Catches permission granted elsewhere, for example in system settings, and starts
		// location once; mLocationSetup keeps this from repeating.
		if (PermissionUtils.haveLocationPermission(this)) {
			if (mLocationSetup == false) {
				setupLocationServices();
				refreshLocationServices();
			}
		}


		// Log Crashlytics context for the current tab
		Fragment frag = getTabFragment(mCurrentTab);
		if (frag != null) {
			// The activity tab sets its own context from its inner page; other tabs use their
			// fragment class name.
			if (mCurrentTab == ACTIVITY_TAB) {
				((ActivityTabTabbedFragment)frag).updateCrashlyticsContext();
			} else {
				GogoDroidApplication.getApp().setCrashlyticsContextName(frag.getClass().getSimpleName());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Clearing the latch before processIntent lets the new intent's action run, and zeroing
		// mLastMobileOpenApp keeps the following onResume from logging this as a direct open.
		mIntentProcessed = false;
		setIntent(intent);
		super.onNewIntent(intent);
		processIntent(intent);
		mLastMobileOpenApp = 0;
	}

	@Override
	protected void onStop() {
		// Stops updates from whichever client exists; refreshLocationServices in onStart
		// reconnects or re-registers. An IllegalStateException from the fused client is logged
		// rather than thrown.
		if(PermissionUtils.haveLocationPermission(this)) {
			if (null != mLocationClient) {
				try {
					if (mLocationClient.isConnected()) {
						LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
						mLocationClient.disconnect();
					}
				}
				catch (IllegalStateException e){
					Log.e(TAG, e.toString());
				}
			} else if (null != mLocationManager){
				if (mLocationListener != null){
					try {
						mLocationManager.removeUpdates(mLocationListener);
					}
					catch (SecurityException e){

					}
				}
			}
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the same eight receivers onCreate registered and dismisses any progress
		// dialog before the activity goes away.
		mApp.mAppInUse = false;

		unregisterReceiver(mLogoutReceiver);
		unregisterReceiver(mTripsReceiver);
		unregisterReceiver(mBranchListInviteReceiver);
		unregisterReceiver(mFailedPostcardReceiver);
		unregisterReceiver(mReloadReceiver);
		unregisterReceiver(mCancelSearchReceiver);
		unregisterReceiver(mNewUserInfoReceiver);
		unregisterReceiver(mLaunchGetawayReceiver);
		hideProgressDialog();

		super.onDestroy();
		FacebookManager.stopTrackingAccessTokenAndProfile(mAccessTokenTracker);

		NetworkConnectivity.sharedNetworkConnectivity().removeNetworkMonitorListener(mFeedMonitorListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes every key onCreate reads back; the saved tab is the bottom bar's selection rather
		// than mCurrentTab.
		outState.putParcelable(SAVED_PHOTO_URI, mPhotoUri);
		outState.putInt(SAVED_TAB, bottomBar.getCurrentSelectedPosition());
		outState.putBoolean(SAVED_LOCATION, mIsCurrentLocation);
		outState.putString(SAVED_PLACE_ID, mPlaceId);
		outState.putInt(SAVED_MENU_COVER, mCurrentMenuCover);
		outState.putBoolean(SAVED_INTENT_PROCESSED, mIntentProcessed);
		outState.putBoolean(SAVED_SEARCHING, bSearching);
		outState.putInt(SAVED_SEARCH_MODE, mGlobalSearchMode);
		outState.putBoolean(SAVED_SEARCH_PAUSED, bSearchPaused);
		outState.putLong(SAVED_REPORT_TIME, mLastOpenReport);
		outState.putInt(SAVED_MENU_ITEM, mCurrentMenuItem);
		outState.putInt(SAVED_OFFSCREEN_LIMIT, mOffScreenLimit);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// For the home button: while searching it only animates the icon to a burger and clears
		// bSearching; otherwise it opens or closes the drawer.
		switch(item.getItemId()) {
			case android.R.id.home:
				if (bSearching) {
					toggleHamburgerImage(TOGGLE_IMAGE_BURGER, true);
					bSearching = false;
				} else if (drawerLayout.isDrawerOpen(llLeftDrawer)) {
					drawerLayout.closeDrawer(llLeftDrawer);
				} else {
					drawerLayout.openDrawer(llLeftDrawer);
				}

				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Pass any configuration change to the drawer toggle
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Dispatches on request code; codes not listed go to the framework, to the Facebook callback
	 * manager and, after a rotation, to the nested fragment that started the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 101:
			case GogoGlobals.GENERIC_SIGNIN_REQUEST:
				// On a successful sign-in the last creation flow restarts with its recorded
				// source; a cancelled sign-in changes nothing.
				if (resultCode == Activity.RESULT_OK) {
					if (mCurrentFlow == FLOW_POSTCARD) {
						startPostcard(mCreateFrom);
					} else if (mCurrentFlow == FLOW_REVIEW) {
						startReview(mCreateFrom);
					}
				}
				break;
			// This code also comes back from the app settings page opened by
			// onRequestPermissionsResult, so permission is rechecked instead of reading
			// resultCode; without it the destinations picker may open.
			case GogoGlobals.PERM_REQUEST_LOCATION:
				if (PermissionUtils.haveLocationPermission(this)) {
					mApp.registerMixpanelSuperProperties();
					setupLocationServices();
					refreshLocationServices();
					if (mLocationFlow == LOCATION_FLOW_GOTO) {
						gotoCurrentLocation();
					} else if (mLocationFlow == LOCATION_FLOW_UPSELL) {
						upsellCurrentLocation(mGogoLocationListener);
					}
				} else {
					showTopDestIfNeeded();
				}
				break;
			case GogoGlobals.EMAIL_SIGNIN_REQUEST:
				if (resultCode == Activity.RESULT_OK) {
					drawerLayout.closeDrawer(llLeftDrawer);
					mApp.downloadUserInfo(userInfoCallback);
				}
				break;
			// The picker returns either the literal current_location or a region id; cancelling it
			// closes the activity only when mTotallyLost shows no location is known at all.
			case GogoGlobals.DESTINATIONS_REQUEST:
				if (resultCode == Activity.RESULT_OK) {
					String regionId = data.getStringExtra("region_id");
					if ("current_location".equals(regionId)) {
						showCurrentLocationSplashboard();
					} else {
						showRegionSplashboard(regionId);
					}
				} else {
					if (mTotallyLost) {
						finish();
					}
				}
				break;
			case GogoGlobals.POSTCARD_UPSELL_REQUEST:
				if (resultCode == Activity.RESULT_OK) {
					startPostcard("postcard upsell modal");
				}
				break;

			case GogoGlobals.MULTI_PHOTO_UPSELL_REQUEST:
				if (resultCode == Activity.RESULT_OK) {
					startPostcard("multiphoto upsell modal");
				}
				break;

			// Rechecks that location services are now on and resumes the pending location flow; if
			// they are still off nothing happens.
			case GogoGlobals.LOCATION_SERVICES_REQUEST:
				if (PermissionUtils.locationServicesEnabled(this)) {
					mApp.registerMixpanelSuperProperties();
					if (mLocationFlow == LOCATION_FLOW_GOTO) {
						gotoCurrentLocation();
					} else if (mLocationFlow == LOCATION_FLOW_UPSELL) {
						upsellCurrentLocation(mGogoLocationListener);
					}
				}
				break;
			case GogoGlobals.GOOGLE_SIGNIN_REQUEST:
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				mGoogleSignInHelper.finishGoogleSignIn(result);
				break;
            case GogoGlobals.SETTINGS_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // A returned language code is stored before triggerRebirth is called; a null
                    // code or a non-OK result leaves the language alone.
                    String code = data.getStringExtra("languageCode");
                    if (code != null) {
                        LanguageManager.setLanguageCode(code);
	                    ProcessPhoenix.triggerRebirth(this);
                    }
                }
				// Even if the language was dismissed, set the device meta data, which includes language
	            ZalrezaAPI.getInstance().updateDeviceMetaData(this);
                break;
            case GogoGlobals.RATEIT_UPSELL_REQUEST:
                break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				mCallbackManager.onActivityResult(requestCode, resultCode, data);

				// Nested-fragment routing below runs only once a rotation has been seen in this
				// process.
				if (sRotatedOnce) {
					// The upper 16 bits carry the index of the requesting nested fragment
					int index = requestCode & 0xffff0000;
					// For example requestCode 0x00020065 masks to 0x00020000, shift is 2, and the
					// code passed on becomes 0x65 (101); a plain code below 0x10000 gives shift 0
					// and is not rerouted.
					int shift = index >> 16;
					if (shift > 0) {
						requestCode = requestCode & 0xffff;
						GogoFragment tabFrag = getTabFragment(getCurrentTab());
						Fragment topFrag = tabFrag.getTopmostChild();
						// When the tab has no child, the topmost fragment is the tab itself and no
						// further routing is done here.
						if (tabFrag == topFrag) {
							break;
						}

						Fragment target = topFrag;

						// sNestedFragmentIndex picks the active child that called
						// startActivityFromFragment and is reset to 0 after use; a
						// SearchMapFragment on top receives the result itself and the index is
						// left as is.
						SparseArray<Fragment> active = SupportV4App.fragmentChildFragmentManagerActive(topFrag);
						if (active != null && sNestedFragmentIndex < active.size()) {
							if (!(target instanceof SearchMapFragment)) {
								target = active.get(sNestedFragmentIndex);
								sNestedFragmentIndex = 0;
							}
						}
						target.onActivityResult(requestCode, resultCode, data);
					}
				}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only grantResults[0] is examined; with the coarse and fine pair requested together, that
		// is the coarse-location result.
		if (requestCode == GogoGlobals.PERM_REQUEST_LOCATION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted, start location updates

				setupLocationServices();
				refreshLocationServices();

				if (mLocationFlow == LOCATION_FLOW_GOTO) {
					gotoCurrentLocation();
				} else if (mLocationFlow == LOCATION_FLOW_UPSELL) {
					upsellCurrentLocation(mGogoLocationListener);
				}

				mApp.registerMixpanelSuperProperties();
			} else {
				// On denial this dialog offers to ask again; askForLocationPermission decides
				// between prompting again and opening the app's settings page, whose return lands
				// in onActivityResult under the same request code.
				new AlertDialog.Builder(this)
						.setTitle(R.string.are_you_sure)
						.setMessage(R.string.location_permission_message)
						.setPositiveButton(R.string.update_permissions, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (PermissionUtils.askForLocationPermission(ZalrezaMenuActivity.this)) {
									ActivityCompat.requestPermissions(
											ZalrezaMenuActivity.this,
											new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
											GogoGlobals.PERM_REQUEST_LOCATION);
								} else {
									// Send user to settings
									String packageName = mApp.getPackageName();
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.parse("package:" + packageName);
									intent.setData(uri);
									startActivityForResult(intent, GogoGlobals.PERM_REQUEST_LOCATION);
								}
							}
						})
						.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The Not now button cancels the dialog, so it ends in the same
								// onCancel as dismissing it, which opens the destinations picker
								// when no location is known.
								dialog.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showTopDestIfNeeded();
							}
						})
						.show();
			}
		}
	}

	//<editor-fold desc="Back Button Handling">
	@Override
	public void onBackPressed() {
		// Back is consumed by the first match in this order: navigation listener, open drawer,
		// active search, paused search, side-menu fragment, the tab's own child stack, a move to
		// the first tab, and finally leaving the activity.
		if ((mNavigationListener != null) && (mNavigationListener.onBackPressed())) {

		} else if (drawerLayout.isDrawerOpen(llLeftDrawer)) {
			drawerLayout.closeDrawer(llLeftDrawer);
		} else if (bSearching) {
			bSearchPaused = false;
			stopSearchMode();
		} else if (bSearchPaused) {

			// A paused search over a ForYouFragment child first pops that child, then the search
			// overlay reopens.
			int iCurrentTab = bottomBar.getCurrentSelectedPosition();
			GogoFragment frag = getTabFragment(iCurrentTab);
			GogoFragment child = null;

			if (frag.hasChildren()) {
				child = frag.getTopmostChild();
			}

			if (child instanceof ForYouFragment) {
				if (frag.processBack()) {
					updateForChildFragment();
				}
			}
			resumeSearchMode();
		} else if (sideMenuContainer.getVisibility() == View.VISIBLE) {
			handleMenuItem(MENU_HOME);
		} else {
			int iCurrentTab = bottomBar.getCurrentSelectedPosition();
			GogoFragment frag = getTabFragment(iCurrentTab);
			if (frag.processBack()) {
				updateForChildFragment();
			} else {
				if (iCurrentTab != 0) {
					bottomBar.selectTab(0);
				} else {
					super.onBackPressed();
				}
			}
		}
	}
	//</editor-fold>

	public void startActivityFromFragment(Intent intent, Fragment fragment, int requestCode) {
        // After a rotation the requesting child's index is recorded so the default branch of
        // onActivityResult can hand the result to it; the fragment then starts the activity
        // itself.
        if (sRotatedOnce) {
			// Remember which nested fragment started the request
			sNestedFragmentIndex = SupportV4App.fragmentIndex(fragment);
        }
		fragment.startActivityForResult(intent, requestCode);
	}

	public int getCurrentTab() {
		return bottomBar.getCurrentSelectedPosition();
	}

	public SlidingTabLayout getSlidingTab() {
		return slidingTabs;
	}

	/**
	 * Called after a child is pushed or popped so toolbar, drawer lock and menus match the new
	 * topmost fragment.
	 */
	public void updateForChildFragment() {
		int iCurrentTab = bottomBar.getCurrentSelectedPosition();
		displayActionBar(iCurrentTab);
	}

	public void finishGoogleLogin() {
		// Counterpart of loginWithGooglePlus: closes the drawer and reloads user info, whose
		// arrival triggers the user-info broadcast handling.
		drawerLayout.closeDrawer(llLeftDrawer);
		mApp.downloadUserInfo(userInfoCallback);
	}

	public void initialLoadingComplete() {
		// Ends the logo phase; hideLogo then schedules the first toolbar draw.
		hideLogo();
	}

	private void showTopDestIfNeeded() {
		// Opens the destinations picker only when initialLocationUnknown finds no way to place the
		// splashboard.
		if (initialLocationUnknown()) {
			Intent intent = DestinationsFragment.newTopDestinationsIntent(this, mApp.mCurrentLocation);
			startActivityForResult(intent, GogoGlobals.DESTINATIONS_REQUEST);
		}
	}

	/**
	 *  Runs a hotel type search.
	 */
	public void startHotelSearch() {
		doTypeSearch(GogoGlobals.HOTELS, null, null, null);
	}

	private void hideLogo() {
		// Shows the bottom bar and its shadow and posts displayActionBarRunnable, which draws the
		// toolbar unless it was drawn in the last second.
		vLogo.setVisibility(View.GONE);
		bottomBar.setVisibility(View.VISIBLE);
		bottomBarShadow.setVisibility(View.VISIBLE);
		tbToolBar.post(displayActionBarRunnable);
	}

	private void processIntent(Intent intent) {
		// The latch is set before the switch, so an intent with a null or unknown action still
		// counts as processed.
		if (!mIntentProcessed) {
			mIntentProcessed = true;
			String action = intent.getAction();
			if (null != action) {
				switch (action) {
					case Intent.ACTION_SEND: {

						// A shared image goes to the search screen in mode 5 together with the
						// image URI; a share without a stream does nothing.
						Bundle iExtras = intent.getExtras();
						if (iExtras.containsKey(Intent.EXTRA_STREAM)) {
							mPhotoUri = (Uri) iExtras.getParcelable(Intent.EXTRA_STREAM);
							if (mPhotoUri != null) {
								// Hand it off
								Intent i = GlobalSearchFragment.getSearchIntent(
										this,
										5,
										true,
										null,
										mPhotoUri);
								startActivity(i);
							}
						}

						break;
					}

					// The region from the deep link replaces the current location before the
					// splashboard is shown.
					case ACTION_SHOW_SPLASHBOARD: {
						String rID = intent.getStringExtra("RegionId");
						mIsCurrentLocation = false;
						mApp.mIsCurrentLocation = false;
						mPlaceId = rID;
						setSplashboardLocation(false);
						displaySplashboard();
						break;
					}

					case ACTION_SHOW_SPLASHBOARD_LIST_PAGE: {
						String regionId = intent.getStringExtra("RegionId");
						String type = intent.getStringExtra("ListPageType");
						// The list page type string is mapped to a category id and opened in the
						// search map for that region.
						int iType = GogoGlobals.getCategoryIdForString(type);

						Intent intentSearch = SearchMapFragment.newRegionIdIntent(this, regionId, iType);
						startActivity(intentSearch);
						break;
					}

					case ACTION_SHOW_WEEKLY_RECOMMENDATION:
					case ACTION_SHOW_WEEKLY_RECOMMENDATION_CAROUSEL: {
						String rID = intent.getStringExtra("RegionId");
						// The recommendation is stored before setSplashboardLocation, which passes
						// it to the For You tab and clears it.
						mSharedRecoRegionId = rID;
						mSharedRecoId = intent.getStringExtra("WeeklyRecommendationId");
						mSharedRecoTime = intent.getStringExtra("WeeklyRecommendationTime");
						mSharedRecoType = intent.getStringExtra("WeeklyRecommendationType");
						mIsCurrentLocation = false;
						mApp.mIsCurrentLocation = false;
						mPlaceId = rID;

						setSplashboardLocation(false);
						displaySplashboard();

						break;
					}

					case ACTION_START_REVIEW: {
						startReview("deep link");
						break;
					}

					case ACTION_START_POSTCARD: {
						startPostcard("deep link");
						break;
					}

					case ACTION_SHOW_REVIEW: {
						ReviewManager.openReviewFromDeepLinkIntent(intent, this);
						break;
					}

					case ACTION_OPEN_NEARBY_POI: {
						PlaceManager.openPlaceFromDeepLinkIntent(intent, this);
						break;
					}

					case ACTION_SHOW_EXPERTISES: {
						// Each achievements link resets to the splashboard first, then selects the
						// tab holding the requested page.
						displaySplashboard();
						launchAchievements(2);
						break;
					}

					case ACTION_SHOW_BADGES: {
						displaySplashboard();
						launchProfileAchievements(1);

						break;
					}

					case ACTION_SHOW_TROPHIES: {
						displaySplashboard();
						launchProfileAchievements(2);
						break;
					}

					case ACTION_SHOW_LEADERBOARDS: {
						String regionId = intent.getStringExtra("RegionId");
						String leaderboardType = intent.getStringExtra("LeaderboardType");
						String periodType = intent.getStringExtra("PeriodType");
						launchLeaderboards(regionId, leaderboardType, periodType);
						break;
					}

					case ACTION_SHOW_EOM_CELEBRATION: {
						final String travelUnitId = intent.getStringExtra("travelUnitId");
						// Fetches global winners when no travelUnitId is given, otherwise that
						// region's; the celebration screen opens only on HTTP 200 with a rank
						// above 0.
						AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject object, AjaxStatus status) {
								if (status.getCode() == HttpURLConnection.HTTP_OK) {
									JSONObject jsonResult = ZalrezaAPI.getResult(object);
									JSONObject userRank = JsonUtils.getJSONObject(jsonResult, "user_rank_score");
									int userRanking = JsonUtils.getJSONInt(userRank, "rank");
									String userScore = JsonUtils.getJSONString(userRank, "score");

									// For the global board rID stays global and regionName stays
									// null.
									String rID = "global";
									String regionName = null;

									if (travelUnitId != null) {
										rID = travelUnitId;
										JSONObject travelUnitObj = JsonUtils.getJSONObject(jsonResult, "travel_unit");
										regionName = JsonUtils.getJSONString(travelUnitObj, "name");
									}
									if (userRanking > 0) {
										Intent intent = LeaderboardCelebrationFragment.newIntent(ZalrezaMenuActivity.this,
												regionName, rID, userRanking, userScore, jsonResult.toString());
										startActivity(intent);
									}
								}
							}
						};

						AQuery aq = new AQuery(this);
						if (travelUnitId == null) {
							ZalrezaAPI.getInstance().getGlobalLeaderboardWinners(aq, callback);
						} else {
							ZalrezaAPI.getInstance().getRegionLeaderboardWinners(aq, travelUnitId, callback);
						}
						break;
					}

					case ACTION_SHOW_NOTIFICATION_MODULE: {
						String strModuleData = intent.getStringExtra("module_data");
						if (strModuleData != null) {
							// The new module reports through moduleListener, which opens the topic
							// list or an empty-state screen.
							JSONObject jsonModuleData = JsonUtils.createJSONObject(strModuleData);
							mNotificationModule = new NotificationModule(this, moduleListener, jsonModuleData);
						}
						break;
					}

					case ACTION_WRITE_REVIEW: {
						String strPlaceId = intent.getStringExtra("place_id");
						String strPlaceType = intent.getStringExtra("place_type");
						String strPlaceName = intent.getStringExtra("place_name");

						Intent writeTipIntent = WriteReviewFragment.newIntent(this, strPlaceId, strPlaceType, strPlaceName);
						startActivity(writeTipIntent);
						break;
					}

					case ACTION_SHOW_REVIEW_SUGGESTIONS: {
						showReviewSuggestions();
						break;
					}
				}
			}
		}
	}

	private void setupLocationServices() {
		// Chooses once between the fused client, which connects later in refreshLocationServices
		// and delivers through onConnected, and LocationManager with GPS preferred over network.
		if (mLocationSetup == false){
			mLocationSetup = true;
			GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			int resultCode = api.isGooglePlayServicesAvailable(this);

			if (resultCode == ConnectionResult.SUCCESS) {
				mLocationRequest = LocationRequest.create();

				// High accuracy is the starting priority; onConnected lowers it when only coarse
				// permission is held.
				mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				mLocationRequest.setInterval(GogoGlobals.LOCATION_UPDATE_INTERVAL);
				mLocationRequest.setFastestInterval(GogoGlobals.LOCATION_UPDATE_FASTEST);
				mLocationRequest.setSmallestDisplacement(GogoGlobals.LOCATION_DISPLACEMENT);

				mLocationClient = new GoogleApiClient.Builder(this)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();
			}
			else {
				mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				List<String> providers = mLocationManager.getAllProviders();
				// For example providers [network, passive] give NETWORK_PROVIDER, and [passive]
				// alone gives null, in which case no listener or request is set up.
				mLocationProvider = providers.contains(LocationManager.GPS_PROVIDER)
						? LocationManager.GPS_PROVIDER
						: providers.contains(LocationManager.NETWORK_PROVIDER)
							? LocationManager.NETWORK_PROVIDER
							: null;

				if (mLocationProvider != null){
					initLegacyLocationListener();
					try {
						mLocationManager.requestLocationUpdates(mLocationProvider,
								GogoGlobals.LOCATION_UPDATE_INTERVAL, GogoGlobals.LOCATION_DISPLACEMENT, mLocationListener);
					} catch (SecurityException e) {

					}

					// After 500 ms the last known fix, possibly null, is stored and pushed to the
					// splashboard without waiting for the first update.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								mApp.mCurrentLocation = mLocationManager.getLastKnownLocation(mLocationProvider);
							} catch (SecurityException e) {

							}
							setSplashboardLocation(false);
						}
					}, 500);
				}
			}
		}
	}

	/**
	 * Remembers the listener and marks an upsell flow, then calls the listener as soon as a fix
	 * exists, retrying while none does.
	 */
	public void upsellCurrentLocation(GogoLocationListener locationListener) {
		mGogoLocationListener = locationListener;

		mLocationFlow = LOCATION_FLOW_UPSELL;

		// requestLocationServices returns false after starting a permission request or showing the
		// settings dialog; the flow stays UPSELL so those results call back here.
		boolean bLocationAvailable = requestLocationServices();
		if (bLocationAvailable) {
			GogoDroidApplication app = GogoDroidApplication.getApp();
			Location location = app.mCurrentLocation;
			if (location != null) {
				if (mGogoLocationListener != null) {
					mGogoLocationListener.currentLocationAvailable();
				}
				mLocationFlow = LOCATION_FLOW_NONE;
				mLocationRetries = 0;
			} else {
				// Location not available yet, retry a few times
				mLocationRetries += 1;
				// Retries run every 200 ms: the first call plus up to five retries covers about
				// one second, and the sixth failed retry resets the count and the flow.
				if (mLocationRetries <= ZalrezaMenuActivity.MAX_LOCATION_RETRIES) {
					mHandler.postDelayed(upsellCurrentLocationRunnable, 200);
				} else {
					// don't clear out mGogoLocationListener b/c future upsells might work
					// and they might have a new mGogoLocationListener
					mLocationRetries = 0;
					mLocationFlow = LOCATION_FLOW_NONE;
				}
			}
		}
	}

	/**
	 * Reposted by upsellCurrentLocation and removed by nothing here, so it runs until a fix
	 * appears or the retry limit is hit.
	 */
	private Runnable upsellCurrentLocationRunnable = new Runnable() {
		@Override
		public void run() {
			upsellCurrentLocation(mGogoLocationListener);
		}
	};

	private void gotoCurrentLocation() {
		// Switches to the current location only when permission and services are on; otherwise the
		// GOTO flow waits for the permission or settings result to call this again.
		mLocationFlow = LOCATION_FLOW_GOTO;

		boolean bLocationAvailable = requestLocationServices();
		if (bLocationAvailable) {
			mLocationFlow = LOCATION_FLOW_NONE;

			boolean bOldCurrentLocation = mIsCurrentLocation;
			mIsCurrentLocation = true;
			mPlaceId = null;
			mApp.setLastSplashboardLocation(null);

			// Saved searches are cleared only when the mode actually changes from a region to the
			// current location.
			if (mIsCurrentLocation != bOldCurrentLocation) {
				mApp.clearSavedSearches();
			}

			// setSplashboardLocation(true) keeps current-location mode even with no fix yet,
			// instead of swapping in the fallback place.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					displaySplashboard();
					setSplashboardLocation(true);
				}
			}, 500);
		}
	}

	private void refreshLocationServices() {
		// Reconnects the fused client, whose onConnected restarts updates, or re-registers the
		// legacy listener removed in onStop.
		if (null != mLocationClient) {
			if (!mLocationClient.isConnected()) {
				mLocationClient.connect();
			}
		} else {
			// Legacy
			if (null != mLocationManager) {
				if (mLocationListener != null) {
					try {
						mLocationManager.requestLocationUpdates(mLocationProvider,
								GogoGlobals.LOCATION_UPDATE_INTERVAL, GogoGlobals.LOCATION_DISPLACEMENT, mLocationListener);
					} catch (SecurityException e) {

					}
				}
			}
		}
	}

	private boolean requestLocationServices() {
		// True only when permission is held and location services are on; otherwise it starts the
		// matching prompt and returns false, and the outcome arrives in onRequestPermissionsResult
		// or onActivityResult.
		boolean bResult = false;

		if (PermissionUtils.haveLocationPermission(this)) {
			if (PermissionUtils.locationServicesEnabled(this)) {
				bResult = true;
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.location_services_off)
						.setMessage(R.string.location_services_message)
						.setPositiveButton(R.string.update_settings, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent viewIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS
								);
								startActivityForResult(viewIntent, GogoGlobals.LOCATION_SERVICES_REQUEST);
							}
						})
						.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showTopDestIfNeeded();
							}
						})
						.show();
			}
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
					GogoGlobals.PERM_REQUEST_LOCATION);
		}

		return bResult;
	}

	private boolean initialLocationUnknown() {
		// True only when no place id is set, location cannot be used because permission is missing
		// or services are off, and no fallback location is stored.
		boolean bReturn = false;

		if (StringUtils.isNullOrBlank(mPlaceId)) {
			if (!PermissionUtils.haveLocationPermission(this) || !PermissionUtils.locationServicesEnabled(this)) {
				String fallback = mApp.getFallbackLocation();
				if (StringUtils.isNullOrBlank(fallback)) {
					bReturn = true;
				}
			}
		}

		return bReturn;
	}

	void setSplashboardLocation(boolean bSetByGlobalSearch) {
		// In current-location mode with no fix, unless global search set it, the fallback place
		// replaces the current location; if no place id results, current mode stays and
		// mTotallyLost is set.
		mTotallyLost = false;
		if (mIsCurrentLocation) {
			Location loc = mApp.mCurrentLocation;
			if (loc == null) {
				// We've either not gotten a location yet or we've lost the ability
				// to get one.  If we've totally lost (and don't have a lastknownlocation)
				// then we should just leave the location as current, but let them set
				// a single location to send off
				if (!bSetByGlobalSearch) {
					mPlaceId = mApp.getFallbackLocation();
					mIsCurrentLocation = false;
				}
				if (null == mPlaceId) {
					mIsCurrentLocation = true;
					mTotallyLost = true;
				}
			}
		}

		// Mirrors the decision into the application object, which getRealSplashLocation and
		// doTypeSearch read.
		mApp.mIsCurrentLocation = mIsCurrentLocation;

		ForYouFragment forYouFrag = (ForYouFragment)getTabFragment(FOR_YOU_TAB);
		if (forYouFrag != null) {
			if (mSharedRecoRegionId != null) {
				forYouFrag.setSharedRecoInfo(mSharedRecoId, mSharedRecoRegionId, mSharedRecoTime, mSharedRecoType);
			}
			
			forYouFrag.setLocationInfo(mPlaceId, mIsCurrentLocation, mTotallyLost);
			clearSharedRecoInfo();
		}

		// For example, a location callback with no fix and no fallback sets mTotallyLost; if the
		// logo is still up it is dropped and the destinations picker opens.
		if (mTotallyLost && vLogo.getVisibility() == View.VISIBLE) {
			hideLogo();
			launchTopDestinations();
		}
	}

	private void launchAchievements(int iInitialTab) {
		// Configures the activity tab page before selecting it; the analytics action is sent only
		// when the fragment exists.
		ActivityTabTabbedFragment activityTabTabbedFragment = (ActivityTabTabbedFragment) getTabFragment(ACTIVITY_TAB);
		if (activityTabTabbedFragment != null) {
			activityTabTabbedFragment.showTab(iInitialTab);
			MixPanelHelper.sendMixpanelAction("Mobile Achievements", "achievements deep link open");
		}

		bottomBar.selectTab(ACTIVITY_TAB);
		bottomBar.show(false);
	}

	private void launchProfileAchievements(int iInitialTab) {
		// The Me tab is selected before its fragment is told which achievements page to open.
		bottomBar.selectTab(ME_TAB);
		bottomBar.show(false);

		ProfileFragment profileFragment = (ProfileFragment) getTabFragment(ME_TAB);
		if (profileFragment != null) {
			profileFragment.launchAchievements(iInitialTab);
			MixPanelHelper.sendMixpanelAction("Mobile Achievements", "achievements deep link open");
		}
	}

	public void launchLeaderboards(final String regionId, String leaderboardType, String periodType) {
		// Passes region, board type and period to the activity tab's leaderboard page and then
		// selects that tab.
		ActivityTabTabbedFragment activityTabTabbedFragment = (ActivityTabTabbedFragment) getTabFragment(ACTIVITY_TAB);
		if (activityTabTabbedFragment != null) {
			activityTabTabbedFragment.showLeaderboardTab(regionId, leaderboardType, periodType);
			MixPanelHelper.sendMixpanelActionRegion("Mobile Leaderboard", "leaderboard deep link open", regionId, "");
		}

		bottomBar.selectTab(ACTIVITY_TAB);
		bottomBar.show(false);
	}

	GogoFragment getTabFragment(int iTab) {
		// Returns the pager fragment at a tab position, or null when the adapter is missing or
		// holds fewer than iTab pages.
		return (null != mPagerAdapter && mPagerAdapter.getCount() >= iTab)
				? (GogoFragment) mPagerAdapter.getItem(iTab)
				: null;
	}

	void reloadProfile() {
		ProfileFragment meFrag = (ProfileFragment)getTabFragment(ME_TAB);

		if (meFrag != null) {
			meFrag.reloadProfileInfo();
		}
	}

	public void showToolBars() {
		// Does nothing during the logo phase; otherwise expands the app bar and shows both bars.
		if (vLogo.getVisibility() != View.VISIBLE) {
			AppBarLayout appBarDesignWidget = (AppBarLayout) findViewById(R.id.appBarLayout);
			appBarDesignWidget.setExpanded(true, true);
			tbToolBar.setVisibility(View.VISIBLE);
			bottomBar.show(true);
			bottomBar.setVisibility(View.VISIBLE);
			bottomBarShadow.setVisibility(View.VISIBLE);
		}
	}

	public void hideToolBars() {
		// The bottom bar goes INVISIBLE and keeps its layout space, while the toolbar and shadow
		// go GONE.
		tbToolBar.setVisibility(View.GONE);
		bottomBar.setVisibility(View.INVISIBLE);
		bottomBarShadow.setVisibility(View.GONE);
	}

	public void showEducation() {
	}

	public boolean isMeTabShowing() {
		// A side-menu fragment on top hides the tab, so both checks also require the side-menu
		// container to be hidden.
		boolean meShowing = ((sideMenuContainer.getVisibility() != View.VISIBLE)
				&& (bottomBar.getCurrentSelectedPosition() == ME_TAB));
		return meShowing;
	}

	public boolean isTripTabShowing() {
		boolean tripShowing = ((sideMenuContainer.getVisibility() != View.VISIBLE)
				&& (bottomBar.getCurrentSelectedPosition() == TRIPS_TAB));
		return tripShowing;
	}

	//<editor-fold desc="Runnable">
	private Runnable displayActionBarRunnable = new Runnable() {
		@Override
		public void run() {
			long lNow = new GregorianCalendar().getTimeInMillis();
			if ((lNow - mLastActionBarDisplay) > 1000) {
				displayActionBar(bottomBar.getCurrentSelectedPosition());
			}
		}
	};

	private Runnable showKeyboardRunnable = new Runnable() {
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(etSearchText, InputMethodManager.SHOW_IMPLICIT);
		}
	};
	//</editor-fold>

	private final static int TOGGLE_IMAGE_BURGER = 1;
	/**
	 * Icon states for toggleHamburgerImage: the burger matches a closed drawer, the arrow an open
	 * one.
	 */
	private final static int TOGGLE_IMAGE_ARROW = 2;

	/**
	 * Recomputes the toolbar from three inputs: whether a side-menu fragment is up, the tab's
	 * topmost child, and bSearching. It sets drawer lock, icon, hint and title, sizes the toolbar
	 * as the floating splashboard bar or a full-width bar, and rebuilds which fragment owns the
	 * options menu.
	 */
	void displayActionBar(int iSelectedTab) {
		mLastActionBarDisplay = new GregorianCalendar().getTimeInMillis();

		GogoFragment child = null;
		GogoFragment frag = null;

		// A visible side-menu fragment overrides the tab, and no child is looked up in that case.
		if (sideMenuContainer.getVisibility() == View.VISIBLE) {
			iSelectedTab = SIDE_MENU_ITEM;
		} else {
			frag = getTabFragment(iSelectedTab);

			if (frag.hasChildren()) {
				child = frag.getTopmostChild();
			}
		}

		Resources res = getResources();

		// Any child gets a back arrow and a drawer locked closed, and the hint is hidden.
		if (child != null) {
			flHintWrapper.setVisibility(View.GONE);

			// We want to show back instead of a burger
			toggleHamburgerImage(TOGGLE_IMAGE_ARROW, false);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			// The search field stays visible only over a search map child while searching.
			if ((!(child instanceof SearchMapFragment)) || (!bSearching)) {
				etSearchText.setVisibility(View.GONE);
			}

		} else {
			if (bSearching) {
				flHintWrapper.setVisibility(View.GONE);
				etSearchText.setVisibility(View.VISIBLE);
				toggleHamburgerImage(TOGGLE_IMAGE_ARROW, false);
			} else {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

				// The search hint is only shown on the For You tab
				if (iSelectedTab == FOR_YOU_TAB) {
					flHintWrapper.setVisibility(View.VISIBLE);
				} else {
					flHintWrapper.setVisibility(View.GONE);
				}
				etSearchText.setVisibility(View.GONE);
				toggleHamburgerImage(TOGGLE_IMAGE_BURGER, false);
			}
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowCustomEnabled(false);

			slidingTabs.setVisibility(View.GONE);

			if (child != null) {
				if ((!(child instanceof SearchMapFragment)) || (!bSearching)) {
					ab.setTitle("");
					ab.setSubtitle(null);
				}
			} else {

				// Side-menu titles exist only for notifications and trips; other menu items keep
				// the title already set.
				switch (iSelectedTab) {
					case SIDE_MENU_ITEM: {
						switch (mCurrentMenuItem) {
							case MENU_NOTIFICATIONS:
								ab.setTitle(R.string.notifications);
								break;
							case MENU_TRIPS:
								ab.setTitle(R.string.my_trips);
								break;
						}

						break;
					}

					case ACTIVITY_TAB: {
						// Show the sliding tabs and no title
						slidingTabs.setVisibility(View.VISIBLE);
						break;
					}

					case CREATE_TAB: {
						ab.setTitle(R.string.review_suggestions);
						break;
					}

					case ME_TAB:
					case TRIPS_TAB: {
						break;
					}

					// Reached for the For You tab: the toolbar becomes the floating rounded bar
					// sized from splashboard dimensions, with the status bar margin added to its
					// top margin.
					default: {
						background.setVisibility(View.VISIBLE);
						tbToolBar.setBackgroundResource(R.drawable.white_bar_rounded);
						int SBActionBarHeight = res.getDimensionPixelSize(R.dimen.splashboard_actionbar_height);
						int SBActionBarWidth = res.getDimensionPixelSize(R.dimen.splashboard_actionbar_width);
						int SBActionBarSideMargins = res.getDimensionPixelSize(R.dimen.splashboard_actionbar_side_margins);
						int SBActionBarTopMargin = res.getDimensionPixelSize(R.dimen.splashboard_actionbar_top_margin);
						int iStatusBarMargin = res.getDimensionPixelSize(R.dimen.status_bar_margin);
						tbToolBar.setMinimumHeight(SBActionBarHeight);

						AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams)tbToolBar.getLayoutParams();
						lp.topMargin = SBActionBarTopMargin + iStatusBarMargin;
						lp.leftMargin = SBActionBarSideMargins;
						lp.rightMargin = SBActionBarSideMargins;
						lp.height = SBActionBarHeight;
						lp.width = SBActionBarWidth;

						tbToolBar.setLayoutParams(lp);

						ab.setTitle("");
						break;
					}
				}
			}
		}

		tbToolBar.setVisibility(View.VISIBLE);

		setActionBarElevation();

		// The For You tab without a child keeps the floating bar set above; every other state
		// resets to a full-width bar of actionBarSize height below the status bar margin.
		if ((iSelectedTab == FOR_YOU_TAB) && (child == null)) {
			// NOP
		} else {
			background.setVisibility(View.GONE);

			int iAbHeight = GogoUIUtils.getDimenFromAttr(this, R.attr.actionBarSize);
			int iStatusBarMargin = res.getDimensionPixelSize(R.dimen.status_bar_margin);

			tbToolBar.setMinimumHeight(iAbHeight);
			AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams)tbToolBar.getLayoutParams();
			lp.topMargin = iStatusBarMargin;
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			lp.height = iAbHeight;
			lp.width = AppBarLayout.LayoutParams.MATCH_PARENT;

			tbToolBar.setLayoutParams(lp);

			DisplayHelper display = new DisplayHelper(this);

			// Me, Trips and tablet landscape keep their current background; others get an opaque
			// white bar, where alpha 0xff undoes a 0 set earlier by displayChildActionBar.
			if ((iSelectedTab != ME_TAB) && (iSelectedTab != TRIPS_TAB) && !display.isTabletLandscape()) {
				tbToolBar.setBackgroundResource(R.drawable.ab_white);
				tbToolBar.getBackground().setAlpha(0xff);
			}

			// A child sets its own toolbar look; a tab without a child is told to update only if
			// it implements UpdateTabListener.
			if (iSelectedTab != SIDE_MENU_ITEM) {
				if (child != null) {
					displayChildActionBar(child);
				} else if (frag instanceof UpdateTabListener) {
					((UpdateTabListener)frag).onUpdateTab();
				}
			}
		}

		invalidateFragmentMenus(iSelectedTab, child);
	}

	private void displayChildActionBar(GogoFragment child) {
		// ForYou and topic list children get a transparent toolbar background; a search map shows
		// its title only when no search is open.
		if (child instanceof ForYouFragment) {
			tbToolBar.getBackground().setAlpha(0);
		} else if (child instanceof SearchMapFragment) {
			if (!bSearching) {
				((SearchMapFragment)child).showTitle();
			}
		} else if (child instanceof TopicListFragment) {
			Drawable background = tbToolBar.getBackground();
			if (background != null) {
				background.setAlpha(0);
			}
			((TopicListFragment) child).showTitle();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setActionBarElevation() {
		// Elevation is applied only on Lollipop and later, where View.setElevation exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final float actionbarElevation = getResources().getDimension(R.dimen.toolbar_elevation);
			tbToolBar.setElevation(actionbarElevation);
		}
	}

	private void invalidateFragmentMenus(int iSelectedTab, GogoFragment child) {
		// Only one fragment contributes menu items: the selected tab when it has no child,
		// otherwise the child; the options menu is then rebuilt.
		for (int i = 0 ; i < mPagerAdapter.getCount() ; i++) {
			GogoFragment frag = (GogoFragment)mPagerAdapter.getItem(i);
			if (frag != null) {
				frag.clearChildOptionsMenus();
				frag.setHasOptionsMenu(i == iSelectedTab && child == null);
			}
		}

		if (child != null) {
			child.setHasOptionsMenu(true);
		}
		invalidateOptionsMenu();
	}

	void processBranchListInvites() {
		// Joins each pending invited list by token, one request per invite, and clears the stored
		// invites right away without waiting for the requests.
		if (ProfileManager.isLoggedIn()) {
			JSONArray jsonInvites = mApp.getBMListInvites();

			if (jsonInvites != null) {
				int iNumInvites = jsonInvites.length();
				for (int i = 0; i < iNumInvites; i++) {
					JSONObject jInvite = JsonUtils.getJSONObject(jsonInvites, i);
					String tripPlanName = JsonUtils.getJSONString(jInvite, "inviting_tripplan_name");
					String tripPlanToken = JsonUtils.getJSONString(jInvite, "inviting_tripplan_token");
					ZalrezaAPI.getInstance().addToTripByToken(this, tripPlanToken, new AddToTripCallback(tripPlanName));
				}
				mApp.clearBMListInvites();
			}
		}
	}

	void refreshNotifications() {
		// The result lands in notificationsCallback, which stores it and updates the unread badge.
		ZalrezaAPI.getInstance().getNotifications(this, notificationsCallback);
	}

	private void wireButtons() {
		// Each drawer entry routes through handleMenuItem, except the sign-in buttons, which start
		// their login flows with Side Menu as the source.
		flHintWrapper.setOnClickListener(globalSearchClickListener);

		vUserWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reloadProfile();
				handleMenuItem(MENU_PROFILE);
			}
		});

		vTrips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleMenuItem(MENU_TRIPS);
			}
		});

		vNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleMenuItem(MENU_NOTIFICATIONS);
			}
		});

		vSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleMenuItem(MENU_SETTINGS);
			}
		});

		vTerminator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleMenuItem(MENU_TERMINATOR);
			}
		});

		vHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleMenuItem(MENU_HOME);
			}
		});

		vSignInFacebook.setOnClickListener(facebookOnClickListener);
		vSignInGoogle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loginWithGooglePlus("Side Menu");
			}
		});
		vSignInEmail.setOnClickListener(emailOnClickListener);
	}

	public void loginWithGooglePlus(String strLoginSource) {
		// Records login method and source on the application before starting; the result comes
		// back through the GOOGLE_SIGNIN_REQUEST case of onActivityResult.
		mApp.mLoginInProgress = true;
		mApp.mLoginMethod="google plus";
		mApp.mLoginFrom = strLoginSource;
		mGoogleSignInHelper.startGoogleSignIn();
	}

	private void clearSharedRecoInfo() {
		mSharedRecoId = null;
		mSharedRecoRegionId = null;
		mSharedRecoTime = null;
		mSharedRecoType = null;
	}

	//<editor-fold desc="Drawer Handling">
	private void launchTopDestinations() {
		// The result returns to the DESTINATIONS_REQUEST case of onActivityResult, which either
		// shows a splashboard or, when totally lost and cancelled, finishes.
		Intent intent = DestinationsFragment.newTopDestinationsIntent(this, mApp.mCurrentLocation);
		startActivityForResult(intent, GogoGlobals.DESTINATIONS_REQUEST);
	}

	private void hideSideMenuFragment() {
		// commitAllowingStateLoss lets this run after the state is saved without throwing, at the
		// cost of the removal possibly not being kept in saved state.
		sideMenuContainer.setVisibility(View.GONE);
		FragmentManager fm = getSupportFragmentManager();

		Fragment frag = fm.findFragmentById(R.id.side_menu_frag_container);

		if (frag != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(frag);
			ft.commitAllowingStateLoss();
		}

		displayActionBar(bottomBar.getCurrentSelectedPosition());
	}

	private void showSideMenuFragment(Fragment frag, String fragTag) {
		// Replaces any side-menu fragment already shown, then redraws the toolbar, which now sees
		// the container visible.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.replace(R.id.side_menu_frag_container, frag, fragTag);
		ft.commitAllowingStateLoss();

		sideMenuContainer.setVisibility(View.VISIBLE);
		displayActionBar(bottomBar.getCurrentSelectedPosition());
	}

	private void setSideMenuItemSelected(int item) {
		// Only home, trips and notifications have a selected look; any other item still becomes
		// mCurrentMenuItem.
		vHome.setSelected(item == MENU_HOME);
		vTrips.setSelected(item == MENU_TRIPS);
		vNotifications.setSelected(item == MENU_NOTIFICATIONS);

		mCurrentMenuItem = item;
	}

	void handleMenuItem(int item) {
		// Repeating the current item only closes the drawer. Profile switches to the Me tab and
		// returns at once, keeping MENU_HOME selected; settings and terminator open their own
		// screens without changing the selection, so they can be chosen again right away.
		if (item == mCurrentMenuItem) {
			drawerLayout.closeDrawer(llLeftDrawer);
		} else {
			Fragment frag = null;
			switch (item) {
				case MENU_HOME: {
					hideSideMenuFragment();
					setSideMenuItemSelected(item);
					break;
				}
				case MENU_NOTIFICATIONS: {
					// Without a notifications result nothing opens, though the drawer still closes
					// after the delay.
					if (mJSONNotificationResult != null) {
						frag = NotificationsFragment.newInstance(mJSONNotificationResult);
						String strTag = "NOTIFICATIONS";
						setSideMenuItemSelected(item);
						showSideMenuFragment(frag, strTag);
					}
					break;
				}
				case MENU_PROFILE: {
					hideSideMenuFragment();
					drawerLayout.closeDrawer(llLeftDrawer);
					bottomBar.selectTab(ME_TAB);
					setSideMenuItemSelected(MENU_HOME);
					return;
				}
				case MENU_TRIPS: {
					frag = MyTripsFragment.newInstance();
					String strTag = "MYTRIPS";
					setSideMenuItemSelected(item);
					showSideMenuFragment(frag, strTag);
					break;
				}
				case MENU_SETTINGS: {
					Intent intent = AccountSettingsFragment.newIntent(this);
					startActivityForResult(intent, GogoGlobals.SETTINGS_REQUEST);
					break;
				}
				case MENU_TERMINATOR: {
					Intent intent = TerminatorFragment.newIntent(this);
					startActivity(intent);
					break;
				}
			}
			// The drawer closes 500 ms after the switch rather than at once.
			drawerLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					drawerLayout.closeDrawer(llLeftDrawer);
				}
			}, 500);
		}
	}

	//<editor-fold desc="TabFragmentPagerAdapter listener">
	void displayTab(final int iTab) {
		// Records previous and current tab; an open search is closed first and the page change
		// waits 700 ms, longer than the default 400 ms delay plus 200 ms collapse of
		// stopSearchMode.
		mPreviousTab = mCurrentTab;
		mCurrentTab = iTab;

		int iDelay = 0;

		if (bSearching) {
			bSearchPaused = false;
			stopSearchMode();
			iDelay = 700;
		}

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mViewPager.setCurrentItem(iTab);

				GogoFragment gf = getTabFragment(iTab);
				if (gf != null && gf instanceof GogoTabFragment) {
					((GogoTabFragment) gf).sendScreenView();
				}

				// During the logo phase the For You tab leaves the toolbar alone; hideLogo draws
				// it later.
				if ((iTab != FOR_YOU_TAB) || (vLogo.getVisibility() == View.GONE)) {
					displayActionBar(iTab);
				}
			}
		}, iDelay);

		// No need to recreate the fragments every time.
		if (iTab >= CREATE_TAB && mViewPager.getOffscreenPageLimit() < 4) {
			// Once raised, the limit is never lowered here, and the value is saved with the
			// instance state.
			mOffScreenLimit = MAX_TAB_LIMIT;
			mViewPager.setOffscreenPageLimit(mOffScreenLimit);
		}
	}
	//</editor-fold>

	void displaySplashboard() {
		// When totally lost the destinations picker opens; otherwise For You is selected, any
		// side-menu fragment removed and the drawer closed.
		if (mTotallyLost) {
			launchTopDestinations();
		} else {
			bottomBar.selectTab(FOR_YOU_TAB);
			handleMenuItem(MENU_HOME);
			drawerLayout.closeDrawer(llLeftDrawer);
		}
	}

	void scrollFragToTop(int iTab) {
		// Used on reselect when the tab has no children to pop.
		GogoFragment gogoFragment =  getTabFragment(iTab);
		gogoFragment.scrollToTop();
	}

	void showReviewSuggestions() {
		// Selects the Create tab, whose toolbar title is the review suggestions string.
		bottomBar.selectTab(CREATE_TAB);
		bottomBar.show(false);
	}

	public void startReview(String strMixpanelCreateFrom) {
		// The flow and source are recorded so a sign-in required by ReviewHelper can restart this
		// review from onActivityResult.
		mCurrentFlow = FLOW_REVIEW;
		mCreateFrom = strMixpanelCreateFrom;
		ReviewHelper.startReview(this, strMixpanelCreateFrom);
	}

	public void startPostcard(String strMixpanelCreateFrom) {
		// Same pattern as startReview, recording a postcard flow.
		mCurrentFlow = FLOW_POSTCARD;
		mCreateFrom = strMixpanelCreateFrom;
		ReviewHelper.startPostcard(this, strMixpanelCreateFrom);
	}

	void displayUserInfo() {
		// Logged in: account header, notifications entry, name, photo and trips count show and
		// sign-in buttons hide, with the admin entry only for admins; logged out: the reverse.
		if (ProfileManager.isLoggedIn()) {
			vSignInWrapper.setVisibility(View.GONE);

			vUserWrapper.setVisibility(View.VISIBLE);
			vNotifications.setVisibility(View.VISIBLE);
			vTrips.setVisibility(View.GONE);

			UserItem user = ProfileManager.getUserItem();

			tvUsername.setText(user.getDisplayName());

			AQuery aq = new AQuery(this);

			((AQuery) aq.id(rivUserPhoto)).image(user.getPictureLarge(), false, true, 0, R.drawable.default_avatar, null, -2);

			tvpTripsCount.setText(String.valueOf(user.getTripsCount()));

			if (ProfileManager.isAdminUser()) {
				vTerminator.setVisibility(View.VISIBLE);
			}
		} else {
			vUserWrapper.setVisibility(View.GONE);
			vNotifications.setVisibility(View.GONE);
			vTrips.setVisibility(View.GONE);
			vSignInWrapper.setVisibility(View.VISIBLE);
		}
	}

	void splashboardDisplayUpdate() {
		// Asks the For You tab to redraw its dashboard after new user info arrives.
		ForYouFragment forYouFrag = (ForYouFragment)getTabFragment(FOR_YOU_TAB);
		if (forYouFrag != null) {
			forYouFrag.displayDashboard();
		}
	}

	void profileDisplayUpdate() {
		// Asks the Me tab to refresh its user info after new user info arrives.
		ProfileFragment profileFrag = (ProfileFragment)getTabFragment(ME_TAB);

		if (profileFrag != null) {
			profileFrag.updateUserInfo();
		}
	}

	void processUpsells() {
		// Asks for the latest app version; when the app is not the latest a new-version dialog
		// replaces the nudges, and on any other outcome, including a failed request, processNudges
		// runs.
		ZalrezaAPI.getInstance().getLatestAppVersion(
				mAQ,
				NewVersionDialogFragment.getLastVersionDismissed(),
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						boolean doNudges = true;
						if (status.getCode() == HttpURLConnection.HTTP_OK) {
							JSONObject jsonResult = ZalrezaAPI.getResult(object);
							boolean isLatest = JsonUtils.getJSONBool(jsonResult, "is_latest");
							if (!isLatest) {
								int version = JsonUtils.getJSONInt(jsonResult, "current_version");
								String message = JsonUtils.getJSONString(jsonResult, "message");
								NewVersionDialogFragment dialog = NewVersionDialogFragment.newInstance(version, message);
								dialog.show(getSupportFragmentManager(), WhatsNewDialogFragment.class.getSimpleName());
								doNudges = false;
							}
						}
						if (doNudges) {
							processNudges();
						}
					}
				});
	}

	private void processNudges() {
		// At most one nudge runs per call, taken in order, each needing a minimum number of
		// recorded opens: postcard from 3, leaderboard from 5, metasearch from 7. For example 5
		// opens with the postcard modal already shown leads to the leaderboard check.
		int iNumOpens = NudgeHelper.getNudgeOpens();
		if (showHomeTownUpsell()) {
			Intent intent = AccountSetHomeCityFragment.newIntent(
					this, 3);
			startActivity(intent);
		} else if ((iNumOpens >= 3) && showPostcardUpsell()) {
			Intent intent = DialogFragmentWrapperFragment.newIntent(this, PostcardPermissionDialogFragment.class);
			// The postcard modal is marked shown before it starts, so it is offered only once even
			// if left without a result.
			ModalHelper.setModalShown(ModalHelper.POSTCARD_UPSELL_MODAL);
			startActivityForResult(intent, GogoGlobals.POSTCARD_UPSELL_REQUEST);
		} else if ((iNumOpens >= 5) && showLeaderboardUpsell()) {
			LeaderboardUpsellDialogFragment dialog = new LeaderboardUpsellDialogFragment();
			dialog.show(getSupportFragmentManager(), "dialog");
		} else if ((iNumOpens >= 7) && showMetasearchUpsell()) {
			MetasearchUpsellDialogFragment dialog = new MetasearchUpsellDialogFragment();
			dialog.show(getSupportFragmentManager(), "dialog");
		}
	}

	private boolean showHomeTownUpsell() {
		String homeTown = ProfileManager.getHomeTownId();
		if (!StringUtils.isNullOrBlank(homeTown) || ModalHelper.hasModalHappened("hometown_upsell")) {
			return false;
		} else {
			return false;
		}
	}

	private boolean showLeaderboardUpsell() {
		// True until the leaderboard upsell has been recorded as shown.
		return !ModalHelper.hasModalHappened("leaderboards_upsell_modal");
	}

	private boolean showSmsUpsell() {
		return !ModalHelper.hasModalHappened("sms_upsell_modal");
	}

	private boolean showPostcardUpsell() {
		// True only when the modal has not happened and the user has zero postcards.
		boolean result = false;

		if (!ModalHelper.hasModalHappened("create_postcard_upsell_modal")) {
			int postcards = ProfileManager.getUserItem().getPostcardsCount();
			if (postcards == 0) {
				result = true;
			}
		}

		return result;
	}

	private boolean showMetasearchUpsell() {
		// Also needs a splash location, since the metasearch upsell is tied to a place.
		return !ModalHelper.hasModalHappened("metasearch_upsell_modal")
				&& (mApp.getSplashLocation() != null);
	}
	//</editor-fold>

	//<editor-fold desc="Search">
	public void startSearchMode(int iGlobalSearchMode) {
		// Ignored while stopSearchModePart2 is pending, so a start during the close delay is
		// dropped.
		if (!bStoppingSearch) {

			bSearching = true;
			mGlobalSearchMode = iGlobalSearchMode;
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			toggleHamburgerImage(TOGGLE_IMAGE_ARROW, true);
			flHintWrapper.setVisibility(View.GONE);
			etSearchText.setVisibility(View.VISIBLE);
			updateSearchHint(iGlobalSearchMode);
			etSearchText.requestFocus();
			// Clearing the text fires searchTextWatcher, so the search fragment also receives an
			// empty term.
			etSearchText.setText("");
			mHandler.postDelayed(showKeyboardRunnable, 500);

			boolean isMapListMode = false;

			if (mGlobalSearchFragment != null) {
				// Over a search map the search uses the map center, and list visibility picks the
				// analytics screen name.
				if (iGlobalSearchMode == 7) {
					GogoFragment frag = getTabFragment(getCurrentTab());
					GogoFragment child = frag.getTopmostChild();
					if (child instanceof SearchMapFragment) {
						Location location = ((SearchMapFragment)child).getMapCenterLocation();
						mGlobalSearchFragment.setMapLocation(location);
						isMapListMode = ((SearchMapFragment)child).isListVisible();
					}
				}
				mGlobalSearchFragment.setMode(iGlobalSearchMode);
				mGlobalSearchFragment.setSearchInfo(mPlaceId, mIsCurrentLocation);
			}

			setSearchPadding(iGlobalSearchMode);
			this.vSearchResultsSep.setVisibility(View.VISIBLE);
			this.vSearchResults.setVisibility(View.VISIBLE);
			// Pivot 0 grows the results from the top edge; setListener(null) clears the listener a
			// previous collapse attached, so its hide-on-end does not fire after this animation.
			vSearchResults.setPivotY(0);

			ViewPropertyAnimator vpaSearch = vSearchResults.animate();
			vpaSearch.scaleY(1.0f);
			vpaSearch.setDuration(200);
			vpaSearch.setListener(null);
			vpaSearch.start();

			// Analytics screen views are sent only for modes 1 and 7.
			switch (iGlobalSearchMode) {
				case 1:
					MixPanelHelper.sendSearchQueryScreenView("for you tab");
					break;

				case 7:
					MixPanelHelper.sendSearchQueryScreenView(isMapListMode ? "search tab list" : "search tab map");
					break;
			}
		}
	}

	void resumeSearchMode() {
		// Reopens a paused search without clearing the typed text, choosing mode 7 when the
		// topmost child is a search map and 1 otherwise.
		if (!bStoppingSearch) {
			int iCurrentTab = bottomBar.getCurrentSelectedPosition();
			GogoFragment frag = getTabFragment(iCurrentTab);

			GogoFragment child = null;

			if (frag.hasChildren()) {
				child = frag.getTopmostChild();
			}

			mGlobalSearchMode = 1;

			if (child instanceof SearchMapFragment) {
				mGlobalSearchMode = 7;
				((SearchMapFragment)child).resumeSearchMode();
			}

			mGlobalSearchFragment.setMode(mGlobalSearchMode);

			bSearching = true;
			bSearchPaused = false;
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			toggleHamburgerImage(TOGGLE_IMAGE_ARROW, true);
			flHintWrapper.setVisibility(View.GONE);
			etSearchText.setVisibility(View.VISIBLE);
			etSearchText.requestFocus();
			setSearchPadding(mGlobalSearchMode);
			vSearchResultsSep.setVisibility(View.VISIBLE);
			vSearchResults.setVisibility(View.VISIBLE);
			vSearchResults.setPivotY(0);

			ViewPropertyAnimator vpaSearch = vSearchResults.animate();
			vpaSearch.scaleY(1.0f);
			vpaSearch.setDuration(200);
			vpaSearch.setListener(null);
			vpaSearch.start();
		}
	}

	void stopSearchMode() {
		// Uses the default 400 ms delay and 200 ms collapse.
		stopSearchMode(SEARCH_STOP_DELAY, SEARCH_STOP_DURATION);
	}

	void stopSearchMode(int iDelay, final int iAnimateDuration) {
		// Hides the keyboard now and runs stopSearchModePart2 after iDelay; the pending keyboard
		// runnable is removed even when no search is active.
		if (!bStoppingSearch) {
			mHandler.removeCallbacks(showKeyboardRunnable);

			if (bSearching) {
				bStoppingSearch = true;

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearchText.getWindowToken(), 0);

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						/**
						 * get current tab and check if it has children. If it does - we do not
						 * change toolbar properties only close the search
						 */

						stopSearchModePart2(iAnimateDuration);
					}
				}, iDelay);
			}
		}
	}

	void stopSearchModePart2(final int iAnimateDuration) {
		// The drawer unlocks and the burger returns only when the tab has no child, since a child
		// keeps the back arrow.
		int iSelectedTab = bottomBar.getCurrentSelectedPosition();
		GogoFragment frag = getTabFragment(iSelectedTab);
		boolean bNoChildren = !frag.hasChildren();

		if (bNoChildren) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			toggleHamburgerImage(TOGGLE_IMAGE_BURGER, true);
		}

		etSearchText.setVisibility(View.GONE);

		bSearching = false;

		vSearchResults.setPivotY(0);

		ViewPropertyAnimator vpaSearch = vSearchResults.animate();
		vpaSearch.scaleY(0.0f);
		vpaSearch.setDuration(iAnimateDuration);
		// The views are hidden only when the collapse ends; bStoppingSearch below is cleared right
		// away, not after the animation.
		vpaSearch.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				vSearchResults.setVisibility(View.GONE);
				vSearchResultsSep.setVisibility(View.GONE);
			}
		});
		vpaSearch.start();

		if ((iSelectedTab == 0) && bNoChildren) {
			flHintWrapper.setVisibility(View.VISIBLE);
		}

		if (!bNoChildren) {
			GogoFragment child = frag.getTopmostChild();
			if (child instanceof SearchMapFragment) {
				((SearchMapFragment)child).stopSearchMode();
			}
		}
		bStoppingSearch = false;
	}

	private void setSearchPadding(int iGlobalSearchMode) {
		// Mode 1 insets the results by the splashboard side margins below the floating bar; mode 7
		// places them full width under a bar of actionBarSize plus status bar margin; other modes
		// keep the current layout.
		if (iGlobalSearchMode == 1) {
			int iPadding = getResources().getDimensionPixelSize(R.dimen.splashboard_actionbar_side_margins);
			vSearchResultsLayout.setPadding(iPadding, vSearchResultsLayout.getPaddingTop(), iPadding, vSearchResultsLayout.getPaddingBottom());
			int iSplashboardTopmargin = getResources().getDimensionPixelSize(R.dimen.splashboard_search_results_top_margin);
			setTopMargin(vSearchResultsLayout, iSplashboardTopmargin);
		} else if (iGlobalSearchMode == 7) {
			vSearchResultsLayout.setPadding(0, vSearchResultsLayout.getPaddingTop(), 0, vSearchResultsLayout.getPaddingBottom());
			int iAbHeight = GogoUIUtils.getDimenFromAttr(this, R.attr.actionBarSize);
			int iStatusBarMargin = getResources().getDimensionPixelSize(R.dimen.status_bar_margin);
			setTopMargin(vSearchResultsLayout, iAbHeight + iStatusBarMargin);
		}
	}

	private void setTopMargin(View v, int margin) {
		// Replaces only the top margin and requests a new layout so it takes effect.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		lp.setMargins(lp.leftMargin, margin, lp.rightMargin, lp.bottomMargin);
		v.requestLayout();
	}

	public void startRegionSearch() {
		// Mode 6 also switches the search hint to the region hint.
		startSearchMode(6);
	}

	private void updateSearchHint(int iGlobalSearchMode) {
		// Only region search has its own hint; every other mode shares the global search hint.
		if (iGlobalSearchMode == 6) {
			etSearchText.setHint(R.string.region_search_hint);
		} else {
			etSearchText.setHint(R.string.cityguide_global_search_hint);
		}
	}

	// Switches the drawer toggle between burger and back arrow, optionally animated
	private void toggleHamburgerImage(int iState, boolean animate) {
		// Animated, it drives the toggle's slide offset from 1 to 0 for the burger or 0 to 1 for
		// the arrow over 300 ms, with end computed as |start - 1|; unanimated, fake close or open
		// events set the icon at once.
		if (animate) {
			float start = iState == TOGGLE_IMAGE_BURGER ? 1 : 0;
			float end = Math.abs(start - 1);
			ValueAnimator offsetAnimator = ValueAnimator.ofFloat(start, end);
			offsetAnimator.setDuration(300);
			offsetAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float offset = (float) animation.getAnimatedValue();
					drawerToggle.onDrawerSlide(null, offset);
				}
			});

			offsetAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					bToolbarAnimating = false;
				}
			});
			bToolbarAnimating = true;
			offsetAnimator.start();
		} else {
			if (iState == TOGGLE_IMAGE_BURGER) {
				drawerToggle.onDrawerClosed(null);
			} else {
				drawerToggle.onDrawerOpened(null);
			}
		}
	}
	//</editor-fold>

	AjaxCallback<JSONObject> userInfoCallback = new AjaxCallback<JSONObject>() {
		// Runs after each user-info download: refreshes mLoggedIn for onStart's comparison and, on
		// HTTP 200, checks upsells.
		public void callback(String url, JSONObject json, AjaxStatus status) {
			mLoggedIn = ProfileManager.isLoggedIn();
			if (status.getCode() == HttpURLConnection.HTTP_OK) {
				processUpsells();
			}
		}
	};

	private AjaxCallback<JSONObject> notificationsCallback = new AjaxCallback<JSONObject>() {
		// Keeps the result for the notifications side menu and shows the unread count, blank when
		// the count is 0 or less.
		public void callback(String url, JSONObject json, AjaxStatus status) {
			if (status.getCode() == HttpURLConnection.HTTP_OK) {
				mJSONNotificationResult = ZalrezaAPI.getResult(json);
				int iUnreadCount = JsonUtils.getJSONInt(mJSONNotificationResult, "unread_count");

				if ((tvpNotificationsCount != null) && (iUnreadCount > 0)) {
					String strUnread = Integer.toString(iUnreadCount);
					tvpNotificationsCount.setText((CharSequence)strUnread);
				} else if (tvpNotificationsCount != null) {
					tvpNotificationsCount.setText("");
				}
			}
		}
	};

	/**
	 * Carries the list name into the success toast; the trips badge shows the profile's count plus
	 * one without reloading.
	 */
	private class AddToTripCallback extends AjaxCallback<JSONObject> {

		private String mTripName;

		AddToTripCallback(String tripName) {
			mTripName = tripName;
		}

		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			if (status.getCode() == HttpURLConnection.HTTP_OK) {
				String strCongrats = getString(R.string.joined_list_congrats, mTripName);
				Toast.makeText(ZalrezaMenuActivity.this, strCongrats, Toast.LENGTH_SHORT).show();

				int iTripCount = ProfileManager.getUserItem().getTripsCount();
				++iTripCount;
				tvpTripsCount.setText(String.valueOf(iTripCount));
			} else {
				Log.d(TAG, "Add to trip error: " + status.toString());
			}
		}
	}

	//<editor-fold desc="Listener">
	private GlobalSearchListener globalSearchListener = new GlobalSearchListener() {
		// Result callbacks set bSearchPaused before stopping search so back or the toolbar button
		// can reopen it; onSearchFinished clears it instead.
		@Override
		public void onCurrentLocationSelected() {
			bSearchPaused = true;
			stopSearchMode();
			showCurrentLocationSplashboard();
		}

		@Override
		public void onDestinationSelected(String regionId) {
			bSearchPaused = true;
			stopSearchMode();
			showRegionSplashboard(regionId);
		}

		@Override
		public void onRegionSelected(JSONObject jsonPlaceInfo) {
			// Over a For You child the overlay closes after 10 ms with no animation before the
			// getaway launches; over a search map the default timing applies.
			bSearchPaused = true;
			GogoFragment frag = getTabFragment(getCurrentTab());
			GogoFragment child = frag.getTopmostChild();

			if (child instanceof ForYouFragment) {
				stopSearchMode(10, 0);
				String regionId = JsonUtils.getJSONString(jsonPlaceInfo, "id", "");
				((ForYouFragment)child).launchGetaway(regionId);
			} else if (child instanceof SearchMapFragment) {
				stopSearchMode();
				((SearchMapFragment)child).showRegion(jsonPlaceInfo);
			}
		}

		@Override
		public void onSearchFinished() {
			bSearchPaused = false;
			stopSearchMode();
		}

		@Override
		public void onTopicSelected(JSONObject jsonPlaceInfo) {
			String strPlaceId = JsonUtils.getJSONString(jsonPlaceInfo, "id");
			String strPlaceType = JsonUtils.getJSONString(jsonPlaceInfo, "type");
			Intent topicIntent = TopicActivity.newIntent(ZalrezaMenuActivity.this, strPlaceId, strPlaceType);
			startActivity(topicIntent);
		}

		@Override
		public void onCategoriesSelected(int type, List<String> categories, String regionId, JSONObject jsonSearchObj) {
			bSearchPaused = true;
			stopSearchMode();
			doTypeSearch(type, categories, regionId, jsonSearchObj);
		}

		@Override
		public void onCustomSearch(String searchText, JSONObject jsonSearchObj) {
			// A recent search object supplies stored map bounds for the custom search; without one
			// the plain location search runs.
			bSearchPaused = true;
			stopSearchMode();
			if (jsonSearchObj == null) {
				doCustomSearch(searchText);
			} else {
				doCustomSearch(searchText, RecentSearchList.getMapBounds(jsonSearchObj));
			}
		}

		@Override
		public void onTop8FilterSelected(JSONObject jsonSearchObj) {
			bSearchPaused = true;
			stopSearchMode();
			doTop8FiltersSearch(jsonSearchObj);
		}

		@Override
		public String getSearchFrom() {
			String searchFrom = "for you tab";

			if (mGlobalSearchMode == 7) {
				GogoFragment frag = getTabFragment(getCurrentTab());
				GogoFragment child = frag.getTopmostChild();

				if (child instanceof SearchMapFragment && ((SearchMapFragment) child).isListVisible()) {
					searchFrom = "search tab list";
				} else {
					searchFrom = "search tab map";
				}
			}

			return searchFrom;
		}
	};

	private View.OnClickListener toggleButtonListener = new View.OnClickListener() {
		// Navigation icon order: close an active search, reopen a paused one, pop a child, then
		// toggle the drawer; opening the drawer also hides the keyboard.
		@Override
		public void onClick(View view) {
			int iCurrentTab = bottomBar.getCurrentSelectedPosition();
			GogoFragment frag = getTabFragment(iCurrentTab);
			GogoFragment child = null;

			if (frag.hasChildren()) {
				child = frag.getTopmostChild();
			}

			if (bSearching) {
				bSearchPaused = false;
				stopSearchMode();
			} else if (bSearchPaused) {
				if (child instanceof ForYouFragment) {
					frag.processBack();
					updateForChildFragment();
				}
				resumeSearchMode();
			} else if (child != null) {
				frag.processBack();
				updateForChildFragment();
			} else if (drawerLayout.isDrawerOpen(llLeftDrawer)) {
				drawerLayout.closeDrawer(llLeftDrawer);
			} else {
				drawerLayout.openDrawer(llLeftDrawer);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearchText.getWindowToken(), 0);
			}
		}
	};

	private View.OnClickListener globalSearchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Ignored while the drawer is even partly visible; starts mode 1 over a For You child
			// or 7 over a search map, and nothing for other children.
			if (!drawerLayout.isDrawerVisible(llLeftDrawer)) {
				int iSelectedTab = bottomBar.getCurrentSelectedPosition();
				GogoFragment frag = getTabFragment(iSelectedTab);
				GogoFragment child = frag.getTopmostChild();
				if (child instanceof ForYouFragment) {
					startSearchMode(1);
				} else if (child instanceof SearchMapFragment) {
					startSearchMode(7);
				}
			}
		}
	};
	//</editor-fold>

	//<editor-fold desc="SearchView">
	private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			// The search key submits the term with the true flag and hides the keyboard; other
			// actions return false and are left to default handling.
			boolean returnValue = false;

			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				String searchText = etSearchText.getText().toString();
				if (mGlobalSearchFragment != null) {
					mGlobalSearchFragment.setSearchTerm(searchText, true);
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearchText.getWindowToken(), 0);
				returnValue = true;
			}

			return returnValue;
		}
	};

	private TextWatcher searchTextWatcher = new SimpleTextWatcher() {
		// Sends each text change to the search fragment as the term is typed.
		@Override
		public void afterTextChanged(Editable editable) {
			if (editable != null) {
				String searchText = etSearchText.getText().toString();
				if (mGlobalSearchFragment != null) {
					mGlobalSearchFragment.setSearchTerm(searchText);
				}
			}
		}
	};
	//</editor-fold>

	//<editor-fold desc="New Location/Search Deep Links">

	/** Called from current location, recommendations, etc */
	void showCurrentLocationSplashboard() {
		// Subject to gotoCurrentLocation's permission and settings checks, so it may only start a
		// prompt.
		gotoCurrentLocation();
	}

	/** Called recommendations, etc */
	public void showRegionSplashboard(String rID) {
		// Saved searches are cleared only when the region changes; setSplashboardLocation(true)
		// then pushes it to For You.
		mIsCurrentLocation = false;
		mTotallyLost = false;
		if (!StringUtils.stringsEqual(mPlaceId, rID)) {
			mPlaceId = rID;
			mApp.clearSavedSearches();
		}
		displaySplashboard();
		setSplashboardLocation(true);
	}

	/**
	 *  Runs a top 8 filter search in the current tab's topmost fragment.
	 *  For ForYou the search uses the current or splashboard location.
	 */
	public void doTop8FiltersSearch(final JSONObject jsonSearchObj) {
		// Reads type, title and filters from the search object, then runs against the splash
		// location for a For You child or the visible map bounds for a search map; a missing
		// splash location is logged instead.
		final String placeType = JsonUtils.getJSONString(jsonSearchObj, "place_type");
		final int type = GogoGlobals.getCategoryIdForString(placeType);
		final String title = JsonUtils.getJSONString(jsonSearchObj, "name");
		final JSONArray jsonFilters = JsonUtils.getJSONArray(jsonSearchObj, "filters");

		GogoFragment frag = getTabFragment(getCurrentTab());
		GogoFragment child = frag.getTopmostChild();

		if (child instanceof ForYouFragment) {
			GogoDroidApplication app = GogoDroidApplication.getApp();
			Location splashLocation = getRealSplashLocation();

			if (splashLocation == null) {
				logBadLocationSearch(app, "Top8 Search");
			} else {
				((ForYouFragment)child).launchLocationFilterSearch(splashLocation, app.mIsCurrentLocation, type, title, jsonFilters, jsonSearchObj);
			}
		} else if (child instanceof SearchMapFragment) {
			((SearchMapFragment)child).showMapBoundsFilterSearch(type, title, jsonFilters, jsonSearchObj);
		}
	}

	/**
	 * An explicit regionId wins; otherwise in region mode or for a recent search the object's
	 * region_id is used, and a fresh For You search falls back to mPlaceId. For example
	 * current-location mode, not recent, no regionId keeps it null and searches around the splash
	 * location.
	 */
	public void doTypeSearch(int type, List<String> filters, String regionId, JSONObject jsonSearchObj) {
		boolean isRecent = RecentSearchList.isRecent(jsonSearchObj);
		GogoDroidApplication app = GogoDroidApplication.getApp();
		GogoFragment frag = getTabFragment(getCurrentTab());
		GogoFragment child = frag.getTopmostChild();

		if (regionId == null && (!app.mIsCurrentLocation || isRecent)) {
			regionId = JsonUtils.getJSONString(jsonSearchObj, "region_id");
			if (regionId == null && child instanceof ForYouFragment && !isRecent) {
				regionId = mPlaceId;
			}
		}

		if (regionId != null) {
			String filter = null;
			if (filters != null) {
				// Region searches take only the first filter, and only they are added to recent
				// searches here.
				filter = filters.get(0);
			}
			if (child instanceof ForYouFragment) {
				((ForYouFragment)child).launchRegionSearchMap(regionId, type, filter);
			} else if (child instanceof SearchMapFragment) {
				((SearchMapFragment)child).showRegionIdSearchType(regionId, type, filter);
			}
			if (jsonSearchObj != null) {
				RecentSearchList.addSearch(jsonSearchObj);
			}
		} else if (child instanceof ForYouFragment) {
			Location splashLocation = getRealSplashLocation();
			// A recent search still runs with a null splash location; only a new search without
			// one is logged instead.
			if (splashLocation == null && !isRecent) {
				logBadLocationSearch(app, "Type Search");
			} else {
				((ForYouFragment)child).launchLocationCategorySearch(splashLocation, type, filters, jsonSearchObj);
			}
		} else if (child instanceof SearchMapFragment) {
			((SearchMapFragment)child).showMapBoundsCategorySearch(type, filters, jsonSearchObj);
		}
	}

	public void doCustomSearch(String searchTerm) {
		// Uses the splash location for a For You child and the current map bounds for a search
		// map.
		GogoFragment frag = getTabFragment(getCurrentTab());

		GogoFragment child = frag.getTopmostChild();

		if (child instanceof ForYouFragment) {
			GogoDroidApplication app = GogoDroidApplication.getApp();
			Location splashLocation = getRealSplashLocation();

			if (splashLocation == null) {
				logBadLocationSearch(app, "Custom Search");
			} else {
				((ForYouFragment)child).launchLocationCustomSearch(searchTerm, splashLocation, mIsCurrentLocation);
			}
		} else if (child instanceof SearchMapFragment) {
			((SearchMapFragment)child).showMapBoundsCustomSearch(searchTerm);
		}
	}

	public void doCustomSearch(String searchTerm, LatLngBounds bounds) {
		// Used for recent searches that carry bounds, so both children search those stored bounds
		// rather than their own location.
		GogoFragment frag = getTabFragment(getCurrentTab());

		GogoFragment child = frag.getTopmostChild();

		if (child instanceof ForYouFragment) {
			((ForYouFragment)child).launchMapBoundsCustomSearch(searchTerm, bounds);
		} else if (child instanceof SearchMapFragment) {
			((SearchMapFragment)child).showMapBoundsCustomSearch(searchTerm, bounds);
		}
	}

	private Location getRealSplashLocation() {
		// The device fix in current-location mode when one exists, otherwise the application's
		// splash location, which may be null.
		GogoDroidApplication app = GogoDroidApplication.getApp();
		Location location = null;

		if (app.mIsCurrentLocation && (app.mCurrentLocation != null)) {
			location = app.mCurrentLocation;
		} else {
			location = app.getSplashLocation();
		}

		return location;
	}

	private void logBadLocationSearch(GogoDroidApplication app, String search) {
		// Logs the location state as breadcrumbs and records a non-fatal exception named after the
		// search kind.
		Crashlytics.log("Splashboard Region: " + app.getSplashRegionId()
				+ " Splashboard Name: " + app.getSplashRegionName()
				+ " placeId: " + mPlaceId
				+ " isCurrentLocation: " + app.mIsCurrentLocation
				+ "CurrentLocation = null? :" + (app.mCurrentLocation == null));
		Crashlytics.logException(new Throwable(search + " - no splash location"));
	}
	//</editor-fold>

	//<editor-fold desc="Module Listener">
	NotificationModule.ModuleListener moduleListener = new NotificationModule.ModuleListener() {
		// Stores the module's topics in a static field of TopicListFragment before opening it;
		// null or empty topics open the empty-state screen without the analytics event.
		@Override
		public void dataReceived() {
			String moduleTitle = mNotificationModule.getTitle();
			String objectType = mNotificationModule.getObjectType();
			String subType = mNotificationModule.getSubType();
			String category = mNotificationModule.getFilterCategory();

			TopicListFragment.sForYouTopics = mNotificationModule.getTopics();

			if ((TopicListFragment.sForYouTopics == null) || (TopicListFragment.sForYouTopics.length() == 0)) {
				Intent intent = TopicListEmptyFragment.newIntent(ZalrezaMenuActivity.this, moduleTitle);
				startActivity(intent);
			} else {
				Intent topicListIntent = TopicListFragment.newNotificationIntent(
						ZalrezaMenuActivity.this,
						moduleTitle,
						objectType,
						subType,
						category,
						mNotificationModule.getModuleMapBounds(),
						mNotificationModule.getModuleFilters());
				startActivity(topicListIntent);

				JSONObject jsonProperties = new JSONObject();
				JsonUtils.putJSONString(jsonProperties, "Travel mode", "notif");
				JsonUtils.putJSONInt(jsonProperties, "Module Position", 0);
				JsonUtils.putJSONString(jsonProperties, "Module name", moduleTitle);
				JsonUtils.putJSONString(jsonProperties, "Action", "tap on in push notif");

				MixPanelHelper.sendMixpanelEvent("Mobile carousel view", jsonProperties);
			}
		}

		@Override
		public void dataError() {

		}
	};
	//</editor-fold>

	//<editor-fold desc="Facebook">
	private ProgressDialog mProgressDialog;

	public void loginWithFacebook(String strLoginSource) {
		// A progress dialog stays up until one of the three callbacks hides it; success closes the
		// drawer, reloads user info and launches the first-time experience, while cancel and
		// failure clear mLoginInProgress.
		mApp.mLoginInProgress = true;
		mApp.mLoginMethod="facebook";
		mApp.mLoginFrom = strLoginSource;
		showProgressDialog();
		FacebookManager.startLoginToFacebookFlow(this, mCallbackManager, new FacebookManager.GogoFacebookLoginCallbacks() {
			@Override
			public void onFaceBookSuccess() {
				Log.v(TAG, "onFaceBookSuccess -> enter");
				drawerLayout.closeDrawer(llLeftDrawer);
				mApp.downloadUserInfo(userInfoCallback);
				hideProgressDialog();
				AccountHelper.launchFirstTimeUserExperience(ZalrezaMenuActivity.this, 2, false);
			}

			@Override
			public void onCancel() {
				Log.v(TAG, "onCancel -> enter");
				hideProgressDialog();
				mApp.mLoginInProgress = false;
			}

			@Override
			public void onFail(int strErrorResource) {
				Log.v(TAG, "onFail -> enter");
				hideProgressDialog();
				mApp.mLoginInProgress = false;
				FacebookManager.showFacebookFailureToast(ZalrezaMenuActivity.this, strErrorResource);
			}
		});
	}

	private View.OnClickListener facebookOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			loginWithFacebook("Side Menu");
		}
	};
	//</editor-fold>

	//<editor-fold desc="Email/Signup">
	public void loginWithEmail(String strLoginSource) {
		// The result returns in the EMAIL_SIGNIN_REQUEST case, which closes the drawer and reloads
		// user info.
		mApp.mLoginInProgress = true;
		mApp.mLoginMethod = "email";
		mApp.mLoginFrom = strLoginSource;
		AccountHelper.logInUpsellForResult(this, 1, GogoGlobals.EMAIL_SIGNIN_REQUEST);
	}

	private View.OnClickListener emailOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			loginWithEmail("Side Menu");
		}
	};
	//</editor-fold>

	//<editor-fold desc="Location API Callbacks">
	@Override
	public void onConnected(Bundle bundle) {
		// Needs fine or coarse permission; reads the last fix, possibly null, updates the
		// splashboard and requests updates, lowering priority to balanced when only coarse is
		// granted. The request object is a field, so the lowered priority persists for later
		// connects.
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) ||
				(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED)) {

			mApp.mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);

			setSplashboardLocation(false);

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED) {
				// Fall back to Coarse if we only get Coarse permission
				mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			}

			LocationServices.FusedLocationApi.requestLocationUpdates(
					mLocationClient, mLocationRequest, this);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	/**
	 * Shared by fused and legacy updates: every fix is stored, and while the app is in use the
	 * splashboard is refreshed and, with push location on, a report is sent.
	 */
	@Override
	public void onLocationChanged(Location location) {
		mApp.mCurrentLocation = location;
		if (mApp.mAppInUse) {
			if (AccountNotificationsActivity.isPushLocationEnabled()) {
				final long lNow = new GregorianCalendar().getTimeInMillis();
				// Report at most once a day
				if ((lNow - mLastOpenReport) > GogoGlobals.LOCATION_OPEN_INTERVAL) {
					// mLastOpenReport advances only on HTTP 200, so a failed report is tried again
					// on the next fix.
					ZalrezaAPI.getInstance().reportLocation(mAQ, location, false, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							if (status.getCode() == HttpURLConnection.HTTP_OK) {
								mLastOpenReport = lNow;
							}
						}
					});
				}
			}

			setSplashboardLocation(false);
		}
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Without a client connection the splashboard resolves from any stored location or the
		// fallback place.
		setSplashboardLocation(false);
	}

	/**
	 * Tab fragments implementing this are told to refresh their toolbar by displayActionBar when
	 * shown without a child.
	 */
	public interface UpdateTabListener {
		public void onUpdateTab();
	}

	/**
	 * Logout broadcast action registered in onCreate for mLogoutReceiver.
	 */
	public static final String INTENT_LOGOUT = "gogobotmenuactivity.logout";

	private BroadcastReceiver mReloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mApp.downloadUserInfo(userInfoCallback);
		}
	};

	private BroadcastReceiver mCancelSearchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			bSearchPaused = false;
		}
	};

	private BroadcastReceiver mNewUserInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mGotData = true;
			displayUserInfo();
			refreshNotifications();
			splashboardDisplayUpdate();
			profileDisplayUpdate();
			FacebookManager.facebookSyncAndCleanup();
			TripManager.getInstance().preloadData();
		}
	};

	private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context parentContext, Intent parentIntent) {
			if (ProfileManager.isLoggedIn()) {
				mApp.logout();
			}
			final Intent intent;

			if (mApp.mFTUEOrigin == 3) {
				intent = new Intent(ZalrezaMenuActivity.this, WelcomeBranchActivity.class);
			} else {
				intent = new Intent(ZalrezaMenuActivity.this, Welcome2Activity.class);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ZalrezaMenuActivity.this.startActivity(intent);
			ZalrezaMenuActivity.this.finish();
		}
	};
	//</editor-fold>

	//<editor-fold desc="Trips">
	private BroadcastReceiver mTripsReceiver = new BroadcastReceiver() {
		// Reloads user info and shows trips_count from the result, then calls the base callback.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mApp != null) {
				mApp.downloadUserInfo(new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject json, AjaxStatus status) {
						JSONObject jsonResult = ZalrezaAPI.getResult(json);
						String strTripCount = JsonUtils.getJSONString(jsonResult, "trips_count");

						tvpTripsCount.setText(String.valueOf(strTripCount));
						super.callback(url, json, status);
					}
				});
			}
		}
	};

	private BroadcastReceiver mBranchListInviteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mApp != null) {
				processBranchListInvites();
			}
		}
	};
	//</editor-fold>

	//<editor-fold desc="Postcards">
	private BroadcastReceiver mFailedPostcardReceiver = new BroadcastReceiver() {
		// Defaults of 0 postcards and row id -1 apply when extras are missing.
		@Override
		public void onReceive(Context context, Intent intent) {
			int numPostcards = intent.getIntExtra("postcardCount", 0);
			long id = intent.getLongExtra("PostcardRowId", -1L);
			showFailedPostcardDialog(numPostcards, id);
		}
	};

	void showFailedPostcardDialog(int numPostcards, long id) {
		// SINGLE_TOP reuses the dialog activity when it is already on top instead of stacking a
		// second one.
		Intent intent = new Intent(this, FailedPostcardDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("postcardCount", numPostcards);
		intent.putExtra("PostcardRowId", id);
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		// Look for postcards that were not sent
		Uri uri = PostcardContentProvider.POSTCARD_URI;

		String projection[] = { "_id" };

		loader = new CursorLoader(ZalrezaMenuActivity.this, uri, projection, null, null, "_id");

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Broadcasts rather than opening the dialog; for example rows 4 and 9 send postcardCount 2
		// with row id 4, and an empty cursor sends nothing.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));

				Log.d(TAG, "onLoadFinished id: " + id + " count: " + cursor.getCount());

				Intent intent = new Intent(ZalrezaMenuActivity.INTENT_FAILED_POSTCARD);
				intent.putExtra("postcardCount", cursor.getCount());
				intent.putExtra("PostcardRowId", id);
				sendBroadcast(intent);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// NOP
	}
	//</editor-fold>

	//<editor-fold desc="Getaway">
	private BroadcastReceiver mLaunchGetawayReceiver = new BroadcastReceiver() {
		// Switches to For You if needed, then launches the getaway in whichever child of that tab
		// is on top.
		@Override
		public void onReceive(Context context, Intent intent) {
			String regionId = intent.getStringExtra("region_id");
			int currentTab = getCurrentTab();
			if (currentTab != 0) {
				bottomBar.selectTab(0);
			}
			GogoFragment frag = getTabFragment(FOR_YOU_TAB);
			GogoFragment child = frag.getTopmostChild();
			if (child instanceof ForYouFragment) {
				((ForYouFragment)child).launchGetaway(regionId);
			} else if (child instanceof SearchMapFragment) {
				((SearchMapFragment)child).launchGetaway(regionId);
			}
		}
	};
	//</editor-fold>

	//<editor-fold desc="Progress Dialog">
	protected void showProgressDialog() {
		// Touching outside dismisses the dialog; hideProgressDialog only dismisses the one stored
		// last in mProgressDialog.
		mProgressDialog = ProgressDialog.show(this, mApp.getResources().getString(R.string.please_wait), mApp.getResources().getString(R.string.authenticating));
		mProgressDialog.setCanceledOnTouchOutside(true);
	}

	protected void hideProgressDialog() {
		// Safe to call when no dialog was ever shown, as onDestroy does.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	//</editor-fold>

	//<editor-fold desc="Connectivity">
	private void initConnectivityChangeListener() {
		// Only a recovery after a loss acts, reloading user info when logged in but none is held.
		mFeedMonitorListener = new NetworkMonitorListener() {
			@Override
			public void connectionEstablished() {
				Log.v(TAG, "connectionEstablished -> enter");
				if (mConnectionLost) {
					mConnectionLost = false;

					// If we lost internet, there's a chance that we got
					// kicked while we were down.  If we're supposed to
					// be logged in, we're logged in, and I haven't gotten
					// new user info since we came back up, we should get
					// new user info
					if (ProfileManager.isLoggedIn() && mApp.userInfo == null) {
						mApp.downloadUserInfo(userInfoCallback);
					}
				}
			}

			@Override
			public void connectionLost() {
				Log.v(TAG, "connectionLost -> enter");
				mConnectionLost = true;
			}

			@Override
			public void connectionCheckInProgress() {
				Log.v(TAG, "connectionCheckInProgress -> enter");
			}
		};
	}
	//</editor-fold>

	//<editor-fold desc="Legacy Location">
	private void initLegacyLocationListener() {
		// Built only with permission; otherwise mLocationListener stays null and no legacy request
		// or removal happens. Fixes go to onLocationChanged so both paths share one handler, and
		// enabling a provider rereads its last fix.
		if (PermissionUtils.haveLocationPermission(this)) {
			mLocationListener = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					ZalrezaMenuActivity.this.onLocationChanged(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
					try {
						mApp.mCurrentLocation = mLocationManager.getLastKnownLocation(mLocationProvider);
					} catch (SecurityException e) {

					}
					setSplashboardLocation(false);
				}

				@Override
				public void onProviderDisabled(String provider) {
					setSplashboardLocation(false);
				}
			};
		}
	}
	//</editor-fold>
}
