/*
 * Acts as the process-wide application object. On creation it initializes everything, except in a
 * process whose name contains "background": it loads preferences, reapplies a saved language,
 * starts the crash, deep-link, analytics and attribution SDKs, and loads saved API tokens.
 * Afterwards activities use it as shared state: a SharedPreferences wrapper, the downloaded user
 * record, splash-screen location data, per-category saved searches and stored trip invites.
 * Analytics super properties are rebuilt from preferences and user info whenever user info
 * downloads, attribution changes or flags such as returning user change. Push setup checks Play
 * Services and caches a registration id tied to the app's version code.
 */
package com.zalreza.gogodroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.api.GoogleAPI;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.leaderboard.PokeTracker;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.gogodroid.managers.CurrencyManager;
import com.zalreza.gogodroid.managers.FacebookManager;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TribesManager;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.gogodroid.permissions.PermissionUtils;
import com.zalreza.gogodroid.postcards.PostcardService;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ModalHelper;
import com.zalreza.utilities.PlacerHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.CompatibilityHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weldedor.nanovisor.Nanovisor;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends MultiDexApplication so the app can load more than one dex file. The single instance is
 * published in onCreate, so getApp returns null only before the framework has created the
 * application.
 */
public class GogoDroidApplication extends MultiDexApplication 
{
	static final String TAG = "GogoDroidApplication";
	
	/**
	 * Assigned as the very first step after super.onCreate, so any code reached during
	 * initialization can already call getApp.
	 */
	private static GogoDroidApplication sInstance = null;
	public static GogoDroidApplication getApp() {
		return sInstance;
	}

	/**
	 * Analytics properties are all written with putJSONString, so booleans are passed as these
	 * "true" and "false" strings rather than as JSON booleans.
	 */
	public static final String TRUE_STRING = Boolean.TRUE.toString();
	public static final String FALSE_STRING = Boolean.FALSE.toString();	
    
	/**
	 * Created lazily by getAQuery. The success branch of downloadUserInfo passes this field
	 * directly, relying on getAQuery having created it when the request was sent.
	 */
	public AQuery aq = null;
	/**
	 * Holds the latest user record from a 200 response in downloadUserInfo and stays null until
	 * then. registerMixpanelSuperProperties reads postcards_count, social ids, gender and age from
	 * it.
	 */
	public JSONObject userInfo = null;
	public String userId = null;
	public MixpanelAPI mMixpanel = null;

	/**
	 * Compared against mSplashLocation by isSplashboardAtCurrentLocation, which returns false
	 * while either one is null.
	 */
	public Location mCurrentLocation = null;
	public boolean mIsCurrentLocation = true;

	public boolean mLocReportingOn = false;
	//set to true when app is running, false when not in use
	public boolean mAppInUse = false;

	public boolean mGCMSetup = false;

	/**
	 * Time in milliseconds of the last location report, read by okToSendLocationReport. This class
	 * never updates it, so callers must set it after reporting. The initial 0 lets the first check
	 * pass.
	 */
	public long mLastLocationReport = 0;
	/**
	 * These six splash fields are only ever written together, by updateSplashData, so they always
	 * describe the same splash place.
	 */
	private Location mSplashLocation = null;
	private String mSplashLocationType = null;
	private String mSplashRegionId = null;
	private String mSplashRegionName = null;
	private String mSplashTravelUnitName = null;
	private String mSplashTravelUnitId = null;
	
	/**
	 * Stores the first-open time in milliseconds. prepareLoginDate writes it once and never
	 * overwrites it.
	 */
	private static final String FIRST_OPEN = "FIRSTOPEN";
	/**
	 * Stays null until initializeMainApp runs, and that never happens in a background-named
	 * process. Every preference helper below dereferences it, so those helpers depend on
	 * main-process initialization.
	 */
	SharedPreferences mPrefs = null;
	private static final String PREF_FILE = "zalreza";
	public static final String GCM_REGID = "gcm_regid";
	public static final String GCM_APP_VERSION = "gcm_app_version";
	public static final String BRANCH_LIST_INVITES = "branch_list_invites";
	public static final String BRANCH_METRICS_USER_ID = "branch_metrics_user_id";
	public static final String NEW_MIXPANEL_ID = "new_mixpanel_id";
	public static final String ZALREZA_ANNOUNCE = "zalreza_announce";
	public static final String LOGGED_OUT_LOCATION_PUSH = "logged_out_location_push";
	public static final String SKIP_WELCOME = "skip_welcome_screen";
	public static final String SKIP_FTUE = "skip_jointribes_screen";
	public static final String PREVIOUS_SPLASH_LOCATION = "previous_splashboard_location";
	public static final String FEED_TIMESTAMP = "feed_timestamp";

	private static final String PREF_CUR_LOC_RECOS = "current_location_recos_viewed";
	private static final String PREF_USER_LOCATION = "user_location";
	private static final String PREF_INSTALL_SOURCE = "install_source";
	
	/**
	 * Null means follow the device locale. In that case changeLocale and forceLocale leave the
	 * configuration untouched.
	 */
	private Locale mLocale = null;

	/**
	 * Published as the "Returning user" super property, both by setReturningUser and on every
	 * registerMixpanelSuperProperties call.
	 */
	private boolean mReturningUser = false;

	public static final String LAUNCHED_ONCE = "launched_once";
	public static final String NUM_OPENS = "num_opens";
	
	/**
	 * Callers fill these in before calling downloadUserInfo. If the flag is set, a successful
	 * download reports them in a "Mobile login" event, and all four are cleared once the profile
	 * reports the user as loaded.
	 */
	public boolean mLoginInProgress = false;
	public String mLoginMethod = null;
	public String mLoginFrom = null;
	public String mLoginSource = null;

	public Bitmap mBlurredBitmap = null;

	public boolean mCityguideImage = false;

	//variables for postcard background service
	public List<Bitmap> mNewPostcardBitmaps = null;
	public String mNewPostcardPlaceId = null;

	public long mActiveTripId = 0;
	public List<Long> mActiveTripPlaceIds = null;
	public long mLastDashboardTimestamp = 0;

	public JSONArray mTempMoreHotels = null;

	/**
	 * In-memory saved search and tribes filter for each of the three search types. Only saveSearch
	 * writes them, they are reset by clearSavedSearches, and they are lost when the process ends.
	 */
	private ExploreSearchInternalData mEatSearch;
	private ExploreSearchInternalData mStaySearch;
	private ExploreSearchInternalData mPlaySearch;
	private String mEatTribes;
	private String mStayTribes;
	private String mPlayTribes;

	private PokeTracker mPokeTracker;

	/**
	 * A boxed Boolean so that null can mean not yet computed. shouldDisplayHighRes fills it on
	 * first use and reuses it afterwards.
	 */
	private Boolean highRes = null;

	boolean mSalesforceLoaded = false;

	//When the app is opened (either from Branch link, drawer, or install), they specify where they were coming from
	public int mFTUEOrigin = 1;

    /**
     * Counter kept in memory only, so it starts again at 0 in every new process.
     */
    private int mNumReviewHesitations=0;

	/**
	 * Crash reporting starts before the main initialization so that failures inside it are
	 * reported. A process whose name contains "background" gets only the instance and crash
	 * reporting, which leaves mPrefs and mMixpanel null there.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		Fabric.with(this, new Crashlytics());
		boolean isBgProcess = isBackgroundProcess();

		if(!isBgProcess) {
			initializeMainApp();
		}

		Log.d(TAG, "onCreate()");
	}

	@Override
	public void onTerminate() {
		// The null check matters because mMixpanel is never created in a background-named process.
		// Flushing sends any queued analytics events before the application goes away.
		if (mMixpanel != null) {
			mMixpanel.flush();
		}

		super.onTerminate();

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A system configuration change resets resources to the device locale, so the saved app
		// locale is applied again after the superclass has handled the change.
		changeLocale();
	}

	/**
	 * Applies the saved locale to a single context wrapper such as an activity, on API 17 and
	 * newer only. applyOverrideConfiguration has to run before that wrapper first uses its
	 * resources, so callers must invoke this early in the wrapper's setup.
	 */
	public void forceLocale(ContextThemeWrapper contextThemeWrapper) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && mLocale != null) {
			Configuration override = new Configuration();
			override.locale = mLocale;
			contextThemeWrapper.applyOverrideConfiguration(override);
		}
	}
	
	public void updateLocale(String strLangCode) {
		// Converts the language code to a Locale, keeps it for later configuration changes, and
		// applies it right away.
		mLocale = LanguageManager.getLocaleFromCode(strLangCode);
		changeLocale();
	}
	
	/**
	 * Sets the JVM default locale, so default-locale formatting follows it, and updates the
	 * application resources with the current display metrics. It has no effect while mLocale is
	 * null.
	 */
	public void changeLocale() {
		if (mLocale != null) {
			Configuration config = new Configuration();
			config.locale = mLocale;
			Locale.setDefault(mLocale);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
	}
	
	/**
	 * Finds this process's pid among the running app processes to learn its name. If the list is
	 * null or the pid is missing, the name stays empty, the method returns false and the full
	 * initialization runs.
	 */
	private boolean isBackgroundProcess() {
		int pid = android.os.Process.myPid();
		String currentProcName = "";
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
		if (procInfos != null)
		{
			for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
				if (processInfo.pid == pid) {
					currentProcName = processInfo.processName;
					break;
				}
			}
		}
		Log.v("GogoDroidApplication", "GogoDroidApplication process name is: " + currentProcName);
		return currentProcName.contains("background");
	}

	private void initializeMainApp() {
		Log.d(TAG, "initializeMainApp()");

		// Preferences must be opened first: prepareLoginDate and the preference-backed calls
		// further down dereference mPrefs.
		mPrefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);

		//force locale to theoretical locale
		Configuration originalConfiguration = getBaseContext().getResources().getConfiguration();
		// The saved value "system" means use the device language. Otherwise the locale is only
		// overridden when the saved code differs from the device's current language tag, so a
		// matching tag costs no resource update.
		String strSavedLangCode = LanguageManager.getLanguageCode();
		if (!strSavedLangCode.equals("system")) {
			if (!strSavedLangCode.equals(CompatibilityHelper.toLanguageTag(originalConfiguration.locale))) {
				mLocale = LanguageManager.getLocaleFromCode(strSavedLangCode);
				changeLocale();
			}
		}
		
		GogoGlobalsBuildSpecific.initializeBuildSpecificLibs(this);
		Branch.getAutoInstance(this);
		Nanovisor.startNanovisor(this, ZalrezaAPI.getKwicrToken());

		//load any saved tokens
		ZalrezaAPI.getInstance().loadTokens();
		prepareLoginDate();

		mMixpanel = MixpanelAPI.getInstance(this, ZalrezaAPI.getMixpanelToken());
		// Limits the image library's bitmap cache by pixel count, which keeps large images from
		// filling memory.
		BitmapAjaxCallback.setPixelLimit(1000000);

		HotelsDatesManager.initTimeStamp();
		FacebookManager.init(this);
		CategoryManager.getInstance();
		CurrencyManager.getInstance();
		TribesManager.getInstance();
		MeasureUnitsManager.initUserMeasureUnits();

		String adJustAppToken = ZalrezaAPI.getAdjustToken();
		String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		AdjustConfig config = new AdjustConfig(this, adJustAppToken, environment);
		// The listener is attached before Adjust.onCreate so that the first attribution result
		// reaches saveAdjustData instead of being missed.
		config.setOnAttributionChangedListener(adjustAttributionChangeListener);
		Adjust.onCreate(config);
		//Sending mobile install will be done after attribution callback (see below)
		registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

		//catch exceptions on creating failed notification
		try{ PostcardService.recreateFailedNotification(this); }
		catch (Exception ex){}
	}

	/**
	 * Order matters here. Attribution is written to preferences first because the next call reads
	 * it back from there to register the analytics properties, and the install event is sent only
	 * after those properties are in place.
	 */
	private OnAttributionChangedListener adjustAttributionChangeListener = new OnAttributionChangedListener() {
		@Override
		public void onAttributionChanged(AdjustAttribution attribution) {
			saveAdjustData(attribution);
			registerMixpanelSuperPropertiesForAdjustTracking();
			MixPanelHelper.sendMobileInstall(null);
		}
	};

	/**
	 * Returns the id taken from the last successful user download. It is null while logged out or
	 * before the first download.
	 */
	public String getUserId_2() {
		return userId;
	}

	/**
	 * Returns true only when more than LOCATION_REPORT_INTERVAL milliseconds have passed since
	 * mLastLocationReport. With that field still at 0, any real clock time passes, so the first
	 * check returns true. This method does not record the report itself.
	 */
	public boolean okToSendLocationReport() {
		boolean bReturn = false;

		long lNow = new GregorianCalendar().getTimeInMillis();
		if (lNow - mLastLocationReport > GogoGlobals.LOCATION_REPORT_INTERVAL) {
			bReturn = true;
		}

		return bReturn;
	}

	/**
	 * Tags crash reports with the last context name, so a crash shows which screen was active.
	 */
	public void setCrashlyticsContextName(String strContextName) {
		Log.d(TAG, "ContextName: " + strContextName);
		Crashlytics.setString("lastContext", strContextName);
	}

	/**
	 * Computed once per process. The result is true for a density of at least DENSITY_XHIGH, or
	 * for a large or xlarge screen layout. A 240 dpi normal-size phone gives false, and a 240 dpi
	 * large tablet gives true through the layout test.
	 */
	public boolean shouldDisplayHighRes(){
		if(highRes==null){
			boolean extra=getResources().getDisplayMetrics().densityDpi>=DisplayMetrics.DENSITY_XHIGH;//320
			boolean layout=(getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK)>=Configuration.SCREENLAYOUT_SIZE_LARGE;
			highRes= extra||layout;
		}
		return highRes;
	}

	/**
	 * Lazily creates one shared AQuery bound to the application context and reuses it for later
	 * requests.
	 */
	public AQuery getAQuery() {
		if(aq == null) {
			aq = new AQuery(this);
		}
		return aq;
	}

	public void downloadUserInfo(final AjaxCallback<JSONObject> cb) {
		// Logged-in users get a fresh user record from the API. Logged-out users only have
		// properties and a deep-link identity set locally.
		if(ProfileManager.isLoggedIn()) {
			ZalrezaAPI.getInstance().getCurrentUserDetails(getAQuery(), new AjaxCallback<JSONObject >() {
				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					// Only a 200 response replaces userInfo and userId. With any other status the
					// code below still runs, using the previously held values.
					if(status.getCode() == 200) {

						userInfo = ZalrezaAPI.getResult(object);
						userId = JsonUtils.getJSONString(userInfo, "id");

						ProfileManager.saveUserInfo(userInfo.toString(), aq);

						Crashlytics.setUserIdentifier(userId);
						Crashlytics.setUserName(ProfileManager.getDisplayName());

						PlacerHelper.updatePlacerStatus(getApplicationContext());
						PlacerHelper.setZalrezaUserId(userId);

						//Use mixpanel id as unique ID internally
						String strMixpanelToken = JsonUtils.getJSONString(userInfo, "mixpanel_token");
						// The analytics token from the user record becomes the deep-link identity.
						// It is stored locally, so setIdentity is called again only when the token
						// differs from the stored id, not on every download.
						if (strMixpanelToken != null) {
							String strBranchMetricsId = getBranchMetricsUserId();
							if (!StringUtils.stringsEqual(strMixpanelToken, strBranchMetricsId)) {
								Branch branch = Branch.getInstance();
								if (branch != null) {
									branch.setIdentity(strMixpanelToken);
									setBranchMetricsUserId(strMixpanelToken);
								}
							}
						}

						if (mLoginInProgress) {
							// A missing is_new field is reported as "false".
							String strNewUser = JsonUtils.getJSONString(userInfo, "is_new", FALSE_STRING);

							JSONObject jsonProperties = new JSONObject();
							JsonUtils.putJSONString(jsonProperties, "login method", mLoginMethod);
							JsonUtils.putJSONString(jsonProperties, "Login from", mLoginFrom);
							JsonUtils.putJSONString(jsonProperties, "Login source", mLoginSource);
							JsonUtils.putJSONString(jsonProperties, "New user", strNewUser);
							MixPanelHelper.sendMixpanelEvent("Mobile login", jsonProperties);
						}
					}

					// Runs for every response status, so super properties always reflect whatever
					// userInfo currently holds.
					registerMixpanelSuperProperties();

					// The caller's callback, the reset of the login fields and the broadcast all
					// wait until the profile reports a loaded user. If it never does, cb is never
					// invoked.
					if (ProfileManager.isUserLoaded()) {
						if (cb != null) {
							cb.callback(url, object, status);
						}

						mLoginInProgress = false;
						mLoginMethod = null;
						mLoginFrom = null;
						mLoginSource = null;

						// The announce flag defaults to true and can only be lowered here. While
						// it is true it is replaced by whether the user's mobile prefs contain
						// push_marketing. If they do not, it becomes false and is never
						// reconsidered by this code.
						boolean bZalrezaAnnounce = getZalrezaAnnounceFlag();
						if (bZalrezaAnnounce) {
							setZalrezaAnnounceFlag(ProfileManager.getUserItem().getMobilePrefs().contains("push_marketing"));
						}

						// Listeners are told about new user info only when an id was parsed. A
						// null id is instead logged with the raw record for diagnosis.
						if (userId != null) {
							Intent intentUserInfoReceived = new Intent("com.zalreza.gogodroid.user_info_received");
							sendBroadcast(intentUserInfoReceived);
						} else {
							String strUserInfo = "";
							if (userInfo != null) {
								strUserInfo = userInfo.toString();
							}
							String strInfo = "UserInfo: " + strUserInfo;
							Crashlytics.log(strInfo);
							//Save the issue with the user info so we can diagnose this strange bug
							Crashlytics.logException(new Throwable("Null user id on user download"));
						}
					}
				}
			});
		} else {
			// Logged-out path. The stored deep-link id is used if one exists. Otherwise the
			// analytics id is adopted and saved, so later launches keep the same identity.
			registerMixpanelSuperProperties();

			Branch branch = Branch.getInstance();
			if (branch != null) {
				String strUserId = getBranchMetricsUserId();
				if (strUserId == null) {
					strUserId = ZalrezaAPI.getMixpanelId();
					setBranchMetricsUserId(strUserId);
				}
				branch.setIdentity(strUserId);
			}
		}
	}

	/**
	 * Starts from the common property set and adds permission, postcard and education flags. For
	 * logged-in users it overwrites the common "false" login and social flags with values from
	 * userInfo. The attribution properties are re-registered at the end.
	 */
	public void registerMixpanelSuperProperties() {
		boolean bLocationEnabled = PermissionUtils.haveLocationPermission(this) && PermissionUtils.locationServicesEnabled(this);
		boolean bPhotoPermissions = PermissionUtils.havePhotoPermission(this);

		boolean bCreatedPostcard = false;
		if (userInfo != null) {
			int iNumPostcards = JsonUtils.getJSONInt(userInfo, "postcards_count");
			// A missing or zero postcards_count leaves "Created a postcard" as "false".
			if (iNumPostcards > 0) {
				bCreatedPostcard = true;
			}
		} 

		JSONObject properties = getCommonMixpanelSuperProps();

		JsonUtils.putJSONString(properties, "Returning user", Boolean.toString(mReturningUser));
		JsonUtils.putJSONString(properties, "Created a postcard", Boolean.toString(bCreatedPostcard));
		JsonUtils.putJSONString(properties, "Location permissions enabled", Boolean.toString(bLocationEnabled));
		// Notification permission is always reported as "true". No runtime check is made.
		JsonUtils.putJSONString(properties, "Notif OS permissions", TRUE_STRING);
		JsonUtils.putJSONString(properties, "Photo gallery permissions", Boolean.toString(bPhotoPermissions));
		JsonUtils.putJSONString(properties, "Education completed", Boolean.toString(ModalHelper.isEducationCompleted()));

		if (ProfileManager.isLoggedIn()) {
			
			// A service counts as connected whenever its field is present in the user record,
			// regardless of its value.
			String strTwitterConnected = Boolean.toString(JsonUtils.getJSONString(userInfo, "twitter_username")!=null);
			String strFacebookConnected = Boolean.toString(JsonUtils.getJSONString(userInfo, "fb_uid")!=null);
			String strGender = JsonUtils.getJSONString(userInfo, "gender");
			String strAge = JsonUtils.getJSONString(userInfo, "age");

			JsonUtils.putJSONString(properties, "User logged in", TRUE_STRING);
			JsonUtils.putJSONString(properties, "Twitter connected", strTwitterConnected);
			JsonUtils.putJSONString(properties, "Facebook connected", strFacebookConnected);
			JsonUtils.putJSONString(properties, "User ID", userId);
			JsonUtils.putJSONString(properties, "Gender", strGender);
			JsonUtils.putJSONString(properties, "Age", strAge);
		}

		mMixpanel.registerSuperProperties(properties);

		registerMixpanelSuperPropertiesForAdjustTracking();
	}

	/**
	 * A lighter registration that does not touch userInfo. When logged out and the NEW_MIXPANEL_ID
	 * preference is true, the analytics id is reset to the device id. The property set itself was
	 * already built before that reset.
	 */
	public void registerMixpanelSuperPropertiesInitial() {
		JSONObject properties = getCommonMixpanelSuperProps();

		if (!ProfileManager.isLoggedIn()) {
			if (getBooleanPreference(NEW_MIXPANEL_ID)) {
				ZalrezaAPI.setMixpanelId(ZalrezaAPI.getDeviceId());
			}
		}

		mMixpanel.registerSuperProperties(properties);
		registerMixpanelSuperPropertiesForAdjustTracking();
	}

	/**
	 * Reads the open count and the weekly-recommendation flag, with defaults of 0 and false when
	 * unset. The user location and install source are null when unset. The three login and social
	 * flags are forced to "false" only for logged-out users; the logged-in values come from the
	 * caller.
	 */
	private JSONObject getCommonMixpanelSuperProps() {
		int iNumOpens = getIntPreference(NUM_OPENS);
		boolean bCurrentLocationRecosViewed = getBooleanPreference(PREF_CUR_LOC_RECOS);
		String strUserLocation = getStringPreference(PREF_USER_LOCATION);
		String strInstallSource = getStringPreference(PREF_INSTALL_SOURCE);

		JSONObject properties = new JSONObject();
		JsonUtils.putJSONString(properties, "Platform", "android");
		JsonUtils.putJSONInt(properties, "Mobile open app count", iNumOpens);
		JsonUtils.putJSONString(properties, "Cityguide", "New York City");
		JsonUtils.putJSONString(properties, "Weekly recommendation viewed", Boolean.toString(bCurrentLocationRecosViewed));
		JsonUtils.putJSONString(properties, "User location", strUserLocation);
		JsonUtils.putJSONString(properties, "Install source", strInstallSource);

		if (!ProfileManager.isLoggedIn()) {
			JsonUtils.putJSONString(properties, "User logged in", FALSE_STRING);
			JsonUtils.putJSONString(properties, "Twitter connected", FALSE_STRING);
			JsonUtils.putJSONString(properties, "Facebook connected", FALSE_STRING);
		}

		// The language name is read from resources, so it follows whichever locale changeLocale
		// last applied.
		JsonUtils.putJSONString(properties, "Localization", getString(R.string.language_name));

		return properties;

	}
	/**
	 * Persists the location before registering it, so later full registrations built by
	 * getCommonMixpanelSuperProps include the same value.
	 */
	public void setUserLocationSuperProperty(String strUserLocation) {
		setStringPreference(PREF_USER_LOCATION, strUserLocation);
		JSONObject properties = new JSONObject();
		JsonUtils.putJSONString(properties, "User location", strUserLocation);
		mMixpanel.registerSuperProperties(properties);
	}

	public boolean getReturningUser() {
		return mReturningUser;
	}

	/**
	 * Updates the field and registers only this one property. The value is kept in memory, not in
	 * preferences.
	 */
	public void setReturningUser(boolean bLaunchedOnce) {
		mReturningUser = bLaunchedOnce;
		String strReturningUser = Boolean.toString(mReturningUser);
		JSONObject jsonProperty = new JSONObject();
		JsonUtils.putJSONString(jsonProperty, "Returning user", strReturningUser);
		mMixpanel.registerSuperProperties(jsonProperty);
	}

	/**
	 * Registers only this one property and does not store it, so a new process loses it until the
	 * caller sets it again.
	 */
	public void setOpenedAppFrom(String strFrom) {
		JSONObject jsonProperty = new JSONObject();
		JsonUtils.putJSONString(jsonProperty, "Opened app from", strFrom);
		mMixpanel.registerSuperProperties(jsonProperty);
	}

	/**
	 * Writes the current time only when no first-open time is stored (read as 0), so the original
	 * first launch time survives later launches.
	 */
	private void prepareLoginDate() {
		if (mPrefs != null) {
			long lFirstOpen = mPrefs.getLong(FIRST_OPEN, 0); 
			if (lFirstOpen == 0) {
				GregorianCalendar today = new GregorianCalendar();
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putLong(FIRST_OPEN, today.getTimeInMillis());
				edit.apply();
			}
		}
	}

	/**
	 * Each setter commits with apply, which writes to disk asynchronously. The new value can be
	 * read back through mPrefs straight away.
	 */
	public void setStringPreference(String strKey, String strVal) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(strKey, strVal);
		edit.apply();
	}

	public void removeSharedPreference(String strKey) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.remove(strKey);
		edit.apply();
	}

	public void setBooleanPreference(String strKey, boolean bValue) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(strKey, bValue);
		edit.apply();
	}

	public void setLongPreference(String strKey, long lValue) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putLong(strKey, lValue);
		edit.apply();
	}	
	
	public void setIntPreference(String strKey, int iValue) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putInt(strKey, iValue);
		edit.apply();
	}
	
	public void setFloatPreference(String strKey, float fValue) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putFloat(strKey, fValue);
        edit.apply();
	}

	/**
	 * Each getter returns its stated default when the key is absent: null, false, 0 or the
	 * supplied default.
	 */
	public String getStringPreference(String strKey) {
		return mPrefs.getString(strKey, null);
	}

	public String getStringPreference(String strKey, String strDefault) {
		return mPrefs.getString(strKey, strDefault);
	}

	public boolean getBooleanPreference(String strKey) {
		return mPrefs.getBoolean(strKey, false);
	}

	public boolean getBooleanPreference(String strKey, boolean bDefault) {
		return mPrefs.getBoolean(strKey, bDefault);
	}

	public long getLongPreference(String strKey) {
		return mPrefs.getLong(strKey, 0);
	}

	public int getIntPreference(String strKey, int iDefault) {
		return mPrefs.getInt(strKey, iDefault);
	}

	public int getIntPreference(String strKey) {
		return mPrefs.getInt(strKey, 0);
	}

	/**
	 * The value is stored as a float and widened to double on return, so the precision is only
	 * float precision.
	 */
	public double getFloatPreference(String strKey) {
		return mPrefs.getFloat(strKey, 0);
	}	

    public int getReviewHesitations() {
        return mNumReviewHesitations;
    }
    
    /**
     * Counts in memory only. The count is lost when the process ends, and resetReviewHesitations
     * sets it back to 0.
     */
    public void incrementReviewHesitations() {
        mNumReviewHesitations++;
    }
	
    public void resetReviewHesitations() {
        mNumReviewHesitations = 0;
    }
	
	/**
	 * Persists the place id shown on the splash screen. getFallbackLocation uses it when no
	 * hometown is set.
	 */
	public void setLastSplashboardLocation(String strPlaceId) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(PREVIOUS_SPLASH_LOCATION, strPlaceId);
		edit.apply();
	}
	
	public String getLastSplashboardLocation() {
		return mPrefs.getString(PREVIOUS_SPLASH_LOCATION, null);
	}

	/**
	 * Prefers the profile's hometown id and falls back to the last splash place when the hometown
	 * is null or blank. The result is null when neither has been stored.
	 */
	public String getFallbackLocation() {
		String strFallbackLocation = ProfileManager.getHomeTownId();
		if (StringUtils.isNullOrBlank(strFallbackLocation)) {
			strFallbackLocation = getLastSplashboardLocation();
		}
		return strFallbackLocation;
	}
	
	/**
	 * The travelUnitType argument is kept as the splash location type. Nothing is persisted, so
	 * this data exists only in memory.
	 */
	public void updateSplashData(Location location, String regionId, String regionName, String travelUnitType, String travelUnitName, String travelUnitId) {
		mSplashLocation = location;
		mSplashRegionId = regionId;
		mSplashRegionName = regionName;
		mSplashLocationType = travelUnitType;
		mSplashTravelUnitName = travelUnitName;
		mSplashTravelUnitId = travelUnitId;
	}
	
	public boolean isSplashboardAtCurrentLocation() {
		
		boolean bIsCurrentLocation = false;
		
		if (mSplashLocation != null && mCurrentLocation != null) {
			// Location.distanceTo returns metres, so the splash place counts as current when it is
			// within 5 km. At 4,800 m the result is true, at 5,001 m it is false.
			float fDiffToCurrent = mCurrentLocation.distanceTo(mSplashLocation);
			bIsCurrentLocation = fDiffToCurrent <= 5000;
		}
		
		return bIsCurrentLocation;
	}
	
	public Location getSplashLocation() {
		return mSplashLocation;
	}

	public String getSplashRegionId() {
		return mSplashRegionId;
	}
	
	public String getSplashRegionName() {
		return mSplashRegionName;
	}	
	
	public String getSplashLocationType() {
		return mSplashLocationType;
	}		

	public String getSplashTravelUnitName() {
		return mSplashTravelUnitName;
	}
	
	public String getSplashTravelUnitId() {
		return mSplashTravelUnitId;
	}
	
	/**
	 * The identity last given to the deep-link SDK. downloadUserInfo compares against it to avoid
	 * setting the same identity again.
	 */
	public void setBranchMetricsUserId(String strUserId) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(BRANCH_METRICS_USER_ID, strUserId);
		edit.apply();
	}
	
	public String getBranchMetricsUserId() {
		return mPrefs.getString(BRANCH_METRICS_USER_ID, null);
	}
	
	public boolean getZalrezaAnnounceFlag() {
		// Defaults to true until downloadUserInfo or a caller stores a value.
		return mPrefs.getBoolean(ZALREZA_ANNOUNCE, true);
	}
	
	public void setZalrezaAnnounceFlag(boolean bZalrezaAnnounce) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(ZALREZA_ANNOUNCE, bZalrezaAnnounce);
		edit.apply();		
	}
	
	public boolean isLoggedOutLocationPushEnabled() {
		// Defaults to true when never set.
		return mPrefs.getBoolean(LOGGED_OUT_LOCATION_PUSH, true);
	}
	
	public void setLoggedOutLocationPushEnabled(boolean bEnabled) {
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(LOGGED_OUT_LOCATION_PUSH, bEnabled);
		edit.apply();				
	}

	// search types: 5001 = eat, 5002 = stay, 5003 = play
	public ExploreSearchInternalData getSavedSearch(int searchType) {
		// Maps a search type to its saved search. Any type other than the three known constants
		// returns null.
		ExploreSearchInternalData retSearch=null;
		switch(searchType){
		case GogoGlobals.RESTAURANTS:
			retSearch=mEatSearch;
			break;
		case GogoGlobals.HOTELS:
			retSearch=mStaySearch;
			break;
		case GogoGlobals.ATTRACTIONS:
			retSearch=mPlaySearch;
			break;
		}
		return retSearch;
	}
	
	public String getSavedTribesFilter(int searchType){
		// Same mapping as getSavedSearch, but for the tribes filter string. An unknown type
		// returns null.
		String retFilter=null;
		switch(searchType){
		case GogoGlobals.RESTAURANTS:
			retFilter=mEatTribes;
			break;
		case GogoGlobals.HOTELS:
			retFilter=mStayTribes;
			break;
		case GogoGlobals.ATTRACTIONS:
			retFilter=mPlayTribes;
			break;
		}
		return retFilter;
		
	}
	
	/**
	 * Replaces the search and its tribes filter together, so the two never come from different
	 * saves. Null values are stored as given, and unknown types are ignored.
	 */
	public void saveSearch(int searchType, ExploreSearchInternalData searched, String tribesFilter) {
		switch (searchType) {
		case GogoGlobals.RESTAURANTS:
			mEatSearch = searched; 
			mEatTribes=tribesFilter;
			break;
		case GogoGlobals.HOTELS:
			mStaySearch = searched;
			mStayTribes=tribesFilter;
			break;
		case GogoGlobals.ATTRACTIONS:
			mPlaySearch = searched;
			mPlayTribes=tribesFilter;
			break;
		}
	}
	
	/**
	 * Moves every saved search that exists to the new place id. Categories with no saved search
	 * are skipped.
	 */
	public void setSavedSearchPlaceId(String strPlaceId) {
		if (mEatSearch != null) {
			mEatSearch.setPlaceId(strPlaceId);
		}
		if (mStaySearch != null) {
			mStaySearch.setPlaceId(strPlaceId);
		}
		if (mPlaySearch != null) {
			mPlaySearch.setPlaceId(strPlaceId);
		}
	}
	
	public void clearSavedSearches() {
		mEatSearch = null;
		mStaySearch = null;
		mPlaySearch = null;
		mEatTribes = null;
		mStayTribes = null;
		mPlayTribes = null;
	}
	
	/**
	 * Clears the social, API, token and profile state, and resets the welcome and
	 * first-time-experience skip flags so they appear again after the next login. Trips are reset
	 * by hand and a default-trip update is broadcast so that open screens refresh.
	 */
	public void logout() {
		FacebookManager.clearFbUserName();
		ZalrezaAPI.getInstance().logout(this);
		ZalrezaAPI.getInstance().removeTokens();
		ProfileManager.logOut();
		setBooleanPreference(SKIP_WELCOME, false);
		setBooleanPreference(SKIP_FTUE, false);
		Branch branch = Branch.getInstance();
		if (branch != null) {
			branch.logout();
		}
		LoginManager.getInstance().logOut();

		TripManager.getInstance().resetData(); //Clear trips manually
		TripManager.getInstance().broadcastDefaultTripUpdate();
	}

	// origin 1 = welcome screen, 3 = branch link
	public boolean wasFtueFromWelcomeOrBranch() {
		return mFTUEOrigin == 1 || mFTUEOrigin == 3;
	}

	public void setupGCM() {
		// After a successful setup, later calls only resend device metadata.
		if (mGCMSetup) {
			ZalrezaAPI.getInstance().updateDeviceMetaData(this);
		} else {
			GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			int result = api.isGooglePlayServicesAvailable(this);
			// Without Play Services no registration is attempted. Metadata is still sent and
			// mGCMSetup stays false, so the next call checks availability again.
			if (result == ConnectionResult.SUCCESS) {
				String strGCMRegId = getGCMRegistrationId();
				// Registration is a blocking network call, so it runs on a new thread. A cached id
				// that is still valid skips registration entirely.
				if (StringUtils.isNullOrBlank(strGCMRegId)) {
					GCMRegistrationRunnable gcmRegistrationRunnable = new GCMRegistrationRunnable();
					Thread threadRegister = new Thread(gcmRegistrationRunnable);
					threadRegister.start();
				} else {
					ZalrezaAPI.getInstance().updateDeviceMetaData(this);
					mGCMSetup = true;
				}
			} else {
				Log.e(TAG, "Google Play Services is unavailable");
				ZalrezaAPI.getInstance().updateDeviceMetaData(this);
			}
		}

	}

	/**
	 * A stored id is valid only for the version code it was saved with. If it was stored under 41
	 * and the app is now 42, this returns null, which forces setupGCM to register again. A blank
	 * stored id also returns null.
	 */
	public String getGCMRegistrationId() {
		String strGCMRegId = mPrefs.getString(GCM_REGID, null);
		if (StringUtils.isNullOrBlank(strGCMRegId)) {
			strGCMRegId = null;
		} else {
			int iGCMAppVersion = mPrefs.getInt(GCM_APP_VERSION, 0);
			int iCurrentAppVersion = BuildConfig.VERSION_CODE;
			if (iGCMAppVersion != iCurrentAppVersion) {
				strGCMRegId = null;
			}
		}
		return strGCMRegId;
	}

	/**
	 * Runs on a worker thread. mGCMSetup is set only after the id is saved and metadata sent. On
	 * failure, metadata is still sent and the flag stays false, so a later setupGCM retries.
	 */
	class GCMRegistrationRunnable implements Runnable {
		@Override
		public void run() {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GogoDroidApplication.this);
			try {
				String strGCMRegId = gcm.register(GoogleAPI.ZALREZA_PROJECT_ID);
				setGCMRegistrationId(strGCMRegId);
				ZalrezaAPI.getInstance().updateDeviceMetaData(GogoDroidApplication.this);
				mGCMSetup = true;
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
				ZalrezaAPI.getInstance().updateDeviceMetaData(GogoDroidApplication.this);
			}
		}
	}

	/**
	 * Saves the current version code in the same edit as the id, which is what lets
	 * getGCMRegistrationId reject ids saved by an older build.
	 */
	public void setGCMRegistrationId(String strGCMRegId) {
		int iCurrentAppVersion = BuildConfig.VERSION_CODE;
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(GCM_REGID, strGCMRegId);
		edit.putInt(GCM_APP_VERSION, iCurrentAppVersion);
		edit.apply();
	}

	/*
	Adds a branch metrics trip or list invite to a stored list, unless an invite
	 with the same token is already stored
	 */
	public void addBMListInvite(String strNewTripId, String strNewTripName, String strNewToken) {
		// Does nothing if any argument is null. Invites are matched by token only, so re-adding a
		// token that is already stored, even under a different trip id or name, changes nothing
		// and sends no broadcast.
		if (strNewTripId != null && strNewTripName != null && strNewToken != null) {
			JSONArray jsonInvites = getBMListInvites();
			if (jsonInvites == null) {
				jsonInvites = new JSONArray();
			}

			boolean bFound = false;
			int numInvites = jsonInvites.length();
			for (int i = 0; i < numInvites && !bFound; i++) {
				JSONObject jsonTrip = JsonUtils.getJSONObject(jsonInvites, i);
				String strToken = JsonUtils.getJSONString(jsonTrip, "inviting_tripplan_token");
				if (strToken.equals(strNewToken)) {
					bFound = true;
				}
			}

			if (!bFound) {
				JSONObject jsonNewTrip = new JSONObject();
				JsonUtils.putJSONString(jsonNewTrip, "inviting_tripplan_id", strNewTripId);
				JsonUtils.putJSONString(jsonNewTrip, "inviting_tripplan_name", strNewTripName);
				JsonUtils.putJSONString(jsonNewTrip, "inviting_tripplan_token", strNewToken);

				// New invites are appended, which is what makes the last element the newest for
				// getBMLastInvite. The whole array is rewritten as one JSON string.
				jsonInvites.put(jsonNewTrip);
				String strInvites = jsonInvites.toString();
				setStringPreference(BRANCH_LIST_INVITES, strInvites);

				Intent intentTrip = new Intent("com.zalreza.gogodroid.branch_list_invite_added");
				sendBroadcast(intentTrip);
			}
		}
	}


	/**
	 * Returns null both when nothing is stored and when the stored string does not parse as a JSON
	 * array.
	 */
	public JSONArray getBMListInvites() {
		JSONArray jsonInvites = null;

		String strInvites = getStringPreference(BRANCH_LIST_INVITES);
		if (strInvites != null) {
			try {
				jsonInvites = new JSONArray(strInvites);
			} catch (Exception ex) {}
		}

		return jsonInvites;
	}

	/**
	 * Returns the most recently appended invite, or null when the list is absent or empty.
	 */
	public JSONObject getBMLastInvite() {
		JSONObject jsonInvite = null;

		JSONArray jsonInvites = getBMListInvites();
		if (jsonInvites != null) {
			int iNumInvites = jsonInvites.length();
			if (iNumInvites > 0) {
				jsonInvite = JsonUtils.getJSONObject(jsonInvites, iNumInvites - 1);
			}
		}

		return jsonInvite;
	}

	public void clearBMListInvites() {
		removeSharedPreference(BRANCH_LIST_INVITES);
	}


	/**
	 * Created lazily on first request and kept for the life of the process.
	 */
	public PokeTracker getPokes() {
		if (mPokeTracker == null) {
			mPokeTracker = new PokeTracker();
		}
		return mPokeTracker;
	}

	/*
		Adjust tracking
	 */

	private static final String PREF_ADJUST_TRACKER_TOKEN = "adjust_tracker_token";
	/**
	 * Preference keys that persist the latest attribution fields across launches.
	 */
	private static final String PREF_ADJUST_TRACKER_NAME = "adjust_tracker_name";
	private static final String PREF_ADJUST_NETWORK = "adjust_network";
	private static final String PREF_ADJUST_CAMPAIGN = "adjust_campaign";
	private static final String PREF_ADJUST_ADGROUP = "adjust_adgroup";
	private static final String PREF_ADJUST_CREATIVE = "adjust_creative";
	private static final String PREF_ADJUST_CLICK_LABEL = "adjust_click_label";

	/**
	 * Property names under which the attribution fields are registered as analytics super
	 * properties.
	 */
	private static final String ADJUST_MIXPANEL_TRACKER_TOKEN = "[ADJUST] Token";
	private static final String ADJUST_MIXPANEL_TRACKER_NAME = "[ADJUST] Name";
	private static final String ADJUST_MIXPANEL_NETWORK = "[ADJUST] Network";
	private static final String ADJUST_MIXPANEL_CAMPAIGN = "[ADJUST] Campaign";
	private static final String ADJUST_MIXPANEL_ADGROUP = "[ADJUST] Ad_Group";
	private static final String ADJUST_MIXPANEL_CREATIVE = "[ADJUST] Creative";
	private static final String ADJUST_MIXPANEL_CLICK_LABEL = "[ADJUST] Click_Label";

	/**
	 * Stands in for any attribution field that is null, and for any key read before attribution
	 * was ever saved.
	 */
	private static final String ADJUST_DEFAULT_VALUE = "None";

	/**
	 * Each null attribution field is saved as "None", so every key always holds a string. For
	 * example, an attribution whose only non-null field is network "organic" stores "organic"
	 * under the network key and "None" under the other six.
	 */
	void saveAdjustData(AdjustAttribution attribution) {
		String strTrackerToken = ADJUST_DEFAULT_VALUE;
		String strTrackerName = ADJUST_DEFAULT_VALUE;
		String strNetwork = ADJUST_DEFAULT_VALUE;
		String strCampaign = ADJUST_DEFAULT_VALUE;
		String strAdGroup = ADJUST_DEFAULT_VALUE;
		String strCreative = ADJUST_DEFAULT_VALUE;
		String strClickLabel = ADJUST_DEFAULT_VALUE;

		if (attribution.trackerToken != null) {
			strTrackerToken = attribution.trackerToken;
		}
		if (attribution.trackerName != null) {
			strTrackerName = attribution.trackerName;
		}
		if (attribution.network != null) {
			strNetwork = attribution.network;
		}
		if (attribution.campaign != null) {
			strCampaign = attribution.campaign;
		}
		if (attribution.adgroup != null) {
			strAdGroup = attribution.adgroup;
		}
		if (attribution.creative != null) {
			strCreative = attribution.creative;
		}
		if (attribution.clickLabel != null) {
			strClickLabel = attribution.clickLabel;
		}

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(PREF_ADJUST_TRACKER_TOKEN, strTrackerToken);
		editor.putString(PREF_ADJUST_TRACKER_NAME, strTrackerName);
		editor.putString(PREF_ADJUST_NETWORK, strNetwork);
		editor.putString(PREF_ADJUST_CAMPAIGN, strCampaign);
		editor.putString(PREF_ADJUST_ADGROUP, strAdGroup);
		editor.putString(PREF_ADJUST_CREATIVE, strCreative);
		editor.putString(PREF_ADJUST_CLICK_LABEL, strClickLabel);
		editor.apply();

	}

	/**
	 * Reads the persisted attribution values with "None" as the default. Properties therefore
	 * exist even before any attribution arrives, and they are later overwritten with real values.
	 */
	void registerMixpanelSuperPropertiesForAdjustTracking() {

		// Read values from shared preferences.
		String strTrackerToken = mPrefs.getString(PREF_ADJUST_TRACKER_TOKEN, ADJUST_DEFAULT_VALUE);
		String strTrackerName = mPrefs.getString(PREF_ADJUST_TRACKER_NAME, ADJUST_DEFAULT_VALUE);
		String strNetwork = mPrefs.getString(PREF_ADJUST_NETWORK, ADJUST_DEFAULT_VALUE);
		String strCampaign = mPrefs.getString(PREF_ADJUST_CAMPAIGN, ADJUST_DEFAULT_VALUE);
		String strAdGroup = mPrefs.getString(PREF_ADJUST_ADGROUP, ADJUST_DEFAULT_VALUE);
		String strCreative = mPrefs.getString(PREF_ADJUST_CREATIVE, ADJUST_DEFAULT_VALUE);
		String strClickLabel = mPrefs.getString(PREF_ADJUST_CLICK_LABEL, ADJUST_DEFAULT_VALUE);

		// Set super properties.
		JSONObject properties = new JSONObject();
		JsonUtils.putJSONString(properties, ADJUST_MIXPANEL_TRACKER_TOKEN, strTrackerToken);
		JsonUtils.putJSONString(properties, ADJUST_MIXPANEL_TRACKER_NAME, strTrackerName);
		JsonUtils.putJSONString(properties, ADJUST_MIXPANEL_NETWORK, strNetwork);
		JsonUtils.putJSONString(properties, ADJUST_MIXPANEL_CAMPAIGN, strCampaign);
		JsonUtils.putJSONString(properties, ADJUST_MIXPANEL_ADGROUP, strAdGroup);
		JsonUtils.putJSONString(properties, ADJUST_MIXPANEL_CREATIVE, strCreative);
		JsonUtils.putJSONString(properties, ADJUST_MIXPANEL_CLICK_LABEL, strClickLabel);
		mMixpanel.registerSuperProperties(properties);
	}

	// Application level lifecycle callbacks. Here we let the Adjust SDK know about pausing and resuming
	// of the app.
	static final class AdjustLifecycleCallbacks implements
			Application.ActivityLifecycleCallbacks {

		/**
		 * Only resume and pause are forwarded to the attribution SDK. The other lifecycle
		 * callbacks are intentionally empty.
		 */
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {

			//we make sure the SDK knows when the app goes into the foreground
			Adjust.onResume();
		}

		@Override
		public void onActivityPaused(Activity activity) {

			//we make sure the SDK knows when the app goes into the background
			Adjust.onPause();
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
												Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

}
