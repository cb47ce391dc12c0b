package com.zalreza.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.androidquery.callback.AjaxCallback;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only. The private constructor prevents instances.
 */
public final class MixPanelHelper {

	/**
	 * Kept in the default shared preferences, separate from the preferences used by the
	 * application's flag helpers.
	 */
	private static final String LAST_CREATED_FROM_KEY = "LAST_CREATED_FROM_KEY";
    private static final String MOBILE_INSTALL_SENT_KEY = "MOBILE_INSTALL_SENT_KEY";

	/**
	 * Stored through the application's boolean preference, which records whether any create
	 * success has been reported.
	 */
	private static final String FIRST_REVIEW_SENT_KEY = "first_review_sent";

    public static final String HELPFUL_VOTE = "helpful vote";
    public static final String LIKE = "like";

	private MixPanelHelper() {
	}

    /**
     * These strings are the event names as they appear in Mixpanel. Changing one starts a new
     * event series rather than renaming the old one.
     */
    public static final class Events {
        public static final String MOBILE_ONBOARDING = "Mobile onboarding";
        public static final String MOBILE_INSTALL = "Mobile install";
        public static final String MOBILE_HOTEL_TRANSACTION = "Mobile hotel transaction";
        public static final String MOBILE_SCREEN_VIEW = "Mobile screen view";
        public static final String CREATE_MOBILE_SUCCESS = "Mobile create success";
        public static final String MOBILE_CREATE = "Mobile create";
        public static final String MOBILE_SEARCH_TAB = "Mobile search tab";
        public static final String MOBILE_SEARCH = "Mobile search";
        public static final String MOBILE_UPSELL = "Mobile upsell";
        public static final String FTUE_EDUCATION = "FTUE App Education";
        public static final String MOBILE_CAROUSEL_VIEW = "Mobile carousel view";
        public static final String MOBILE_POSITIVE_FEEDBACK = "Mobile positive feedback";
        public static final String MOBILE_LEADERBOARD="Mobile Leaderboard";
        public static final String MOBILE_ACHIEVEMENTS="Mobile Achievements";
        public static final String LEADERBOARD_WINNERS="Leaderboard winners modal";
        public static final String MOBILE_SETTINGS = "Mobile settings";
        public static final String MOBILE_FOR_YOU_TAB_VIEW = "Mobile for you tab view";
        public static final String MOBILE_OPEN_APP = "Mobile open app";
        public static final String MOBILE_ADD_SUCCESS = "Mobile add success";
        public static final String MOBILE_ADD_TAPPED = "Mobile add tapped";
        public static final String MOBILE_GETAWAY_TAPPED = "Mobile getaway tapped";
    }
	
    // Properties used in multiple events
    public static final class Properties {

        public static final String ITEM_TYPE = "Item type";
        public static final String ITEM_ID = "Item ID";
        public static final String ITEM_NAME = "Item name";
        public static final String REGION_ID = "Region ID";
        public static final String REGION_NAME = "Region name";
        public static final String REVIEW_COUNT = "Review count";
        public static final String PHOTO_UPLOAD_COUNT = "Photo upload count";
        public static final String IS_FIRST_REVIEW = "Is first review";
        public static final String PHOTO_COUNT = "Photo count";
        public static final String TRAVEL_MODE = "Travel mode";
        public static final String SEARCH_LOCATION = "Search location";
        public static final String CATEGORY_NAME = "Category name";
        public static final String CHARACTER_COUNT = "Character count";
        public static final String CREATE_FROM = "Create from";
        public static final String MOBILE_CREATE_TYPE = "Mobile create type";
        public static final String COUNT = "Count";
        public static final String ACTION = "Action";

        public static final String MODULE_POSITION = "Module Position";
        public static final String MODULE_NAME = "Module name";
        public static final String TYPE = "Type";
        public static final String SETTING_NAME = "Setting name";

        public static final String OPENED_APP_FROM = "Opened app from";
        public static final String REGION="Region";
        public static final String ADDED_FROM = "Added from";
        public static final String FROM = "From";
        public static final String IS_FIRST_TIME = "is first time";
        public static final String VIEW_MODE = "View mode";

        public static final String TRAVEL_UNIT_NAME = "Travel unit name";
        public static final String SEARCH_FROM = "Search from";
        public static final String TRAVEL_UNIT_ID = "Travel unit ID";
        public static final String MOBILE_SEARCH_TYPE = "Mobile search type";
    }

	public static final class MobileCreateTypes {

		public static final String BOTH = "both";
		public static final String POSTCARD = "postcard";
		public static final String REVIEW = "review";

	}
	
	public static final class MobileCreateFromTypes {
		public static final String CONTENT_CREATION_SUCCESS_MODAL = "content creation success modal";
		public static final String CREATE_SUCCESS_ADD_TEXT = "create success add text upsell";
		public static final String CREATE_SUCCESS_RATEIT = "create success rate it module";
		public static final String PROFILE_REVIEWS = "profile reviews";
		public static final String PROFILE_BADGES = "profile badges";
		public static final String RATEIT_MODULE = "rate it module";
		public static final String DEEP_LINK = "deep link";
        public static final String  MOMENT="moment";
        public static final String SPLASHBOARD="splashboard";
        public static final String GUIDE="guide";
        public static final String FEED="feed";
        public static final String LEVEL_UP="level up";
        public static final String LEADERBOARDS="leaderboards";
        public static final String LEADERBOARDS_MODAL="leaderboard winners modal";
        public static final String GENERIC_UPSELL="generic mobile upsell";
        public static final String POSTCARD_UPSELL_MODAL="postcard upsell modal";
        public static final String MULTI_PHOTO_UPSELL_MODAL="multiphoto upsell modal";
        public static final String TOPIC_PAGE="topic page";
        public static final String TOPIC_CAROUSEL="carousel topic page";
        public static final String REGION_REVIEWS="region reviews";
        public static final String LEADERBOARDS_UPSELL="leaderboards upsell";
        public static final String LEADERBOARDS_UNLOCK="leaderboards unlock";
        public static final String TROPHIES="trophies";
        public static final String USER_PROFILE="user profile";
        public static final String RATEIT_SUGGESTIONS="review suggestions screen";
        public static final String NO_CONTENT_UPSELL = "for you no content upsell";
	}

    public static final class GeneralCategories {
        public static final String CATEGORY_HOTEL = "hotel general";
        public static final String CATEGORY_RESTAURANT = "restaurant general";
        public static final String CATEGORY_ATTRACTION = "attraction general";
    }

    public static final class SearchSources {
        public static final String  SEARCH_MORE_PLACES="search more places";

        public static final String SEARCH_LIST = "search tab list";
        public static final String SEARCH_MAP = "search tab map";

        public static final String CAROUSEL_MAP_ICON = "carousel map icon";

        public static final String FOR_YOU = "for you tab";
        public static final String FOR_YOU_SEE_ALL = "for your see all";
        public static final String TOP_DESTINATIONS = "top destinations";
    }

	private static void saveLastCreateFrom(String location)
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(GogoDroidApplication.getApp());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LAST_CREATED_FROM_KEY, location);
		editor.apply();
	}
	
	/**
	 * Returns null when no create-from value has been saved yet.
	 */
	private static String getLastCreateFrom()
	{
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(GogoDroidApplication.getApp());
		
		return(prefs.getString(LAST_CREATED_FROM_KEY, null));
	}

    /**
     * Maps the exact, case-sensitive names "Hotel", "Attraction" and "Restaurant" to their general
     * categories. Any other value, such as "hotel", is returned unchanged, and null returns null.
     */
    public static String getGeneralCategory(String category)
    {
        String strCategory = category;
        if (category == null)
            strCategory = null;
        else
        {
            switch(category)
            {
                case "Hotel":
                    strCategory = GeneralCategories.CATEGORY_HOTEL;
                    break;
                case "Attraction":
                    strCategory = GeneralCategories.CATEGORY_ATTRACTION;
                    break;
                case "Restaurant":
                    strCategory = GeneralCategories.CATEGORY_RESTAURANT;
                    break;
                default:
                    break;
            }
        }

        return strCategory;
    }

	/**
	 * Sends the given event name to mix panel with the given properties set.
	 * @param strEventName The event name to send.
	 * @param jsonProperties The JSONObject with the properties to send. If none, pass "new JSONObject()"
	 */
	public static void sendMixpanelEvent(String strEventName, JSONObject jsonProperties)
	{
		final GogoDroidApplication application = GogoDroidApplication
				.getApp();

		// All tracking goes through the application's single Mixpanel instance.
		application.mMixpanel.track(strEventName, jsonProperties);
	}

    /**
     * Sends the given event name to mix panel with the given single action set.
     * @param strEventName The event name to send.
     * @param strAction The action field value to send
     */
    public static void sendMixpanelAction(String strEventName, String strAction)
    {
        // The event carries only the Action property.
        final JSONObject jsonProperties = new JSONObject();
        JsonUtils.putJSONString(jsonProperties, Properties.ACTION, strAction);

        sendMixpanelEvent(strEventName, jsonProperties);
    }

	/**
	 * Saves {createFrom} and sends the Mobile create mix panel event with the
	 * given {strMobileCreateType} and {createFrom}.
	 *
	 * @param strMobileCreateType - the "mobile create type" property value
	 * @param createFrom - the "create from" property value
	 */
	public static void sendCreateMobileEvent(final String strMobileCreateType, final String createFrom) {

		// The value is saved before sending so that sendCreateMobileSuccessEvent can attach it
		// later. apply() writes to disk asynchronously, but the in-memory value is readable at
		// once.
		saveLastCreateFrom(createFrom);

		final JSONObject jsonProperties = new JSONObject();
		JsonUtils.putJSONString(jsonProperties, Properties.MOBILE_CREATE_TYPE, strMobileCreateType);
		JsonUtils.putJSONString(jsonProperties, Properties.CREATE_FROM, createFrom);

		sendMixpanelEvent(Events.MOBILE_CREATE, jsonProperties);
	}

	/**
	 * Sends the CREATE_MOBILE_SUCCESS mix panel event with the given
	 * {strMobileCreateType}, {iCharacterCount} and {iPhotoUploadCount}, the
	 * saved "create from" value and whether this is the first review.
	 *
	 * @param strMobileCreateType
	 *            - the given type of the create success
	 * @param iCharacterCount
	 *            - the number of characters in the created item.
	 * @param iPhotoUploadCount
	 *            - the number of photos in the created item
	 */
	public static void sendCreateMobileSuccessEvent(String strMobileCreateType, int iCharacterCount, int iPhotoUploadCount) {

		final GogoDroidApplication application = GogoDroidApplication
				.getApp();
		// The flag is read before it is set, so IS_FIRST_REVIEW is true only on the first success
		// ever sent on this install, whatever the create type.
		boolean firstReview = application
				.getBooleanPreference(FIRST_REVIEW_SENT_KEY);

		if (!firstReview)
		{
			// The flag is set before the event is built, so a second call can never report a first
			// review again.
			application.setBooleanPreference(FIRST_REVIEW_SENT_KEY, true);
		}
		
		final JSONObject jsonProperties = new JSONObject();
		JsonUtils.putJSONString(jsonProperties, Properties.MOBILE_CREATE_TYPE, strMobileCreateType);
		// This is the value saved by the most recent sendCreateMobileEvent. It is null if no
		// create event has been sent on this install.
		JsonUtils.putJSONString(jsonProperties, Properties.CREATE_FROM, getLastCreateFrom());
		JsonUtils.putJSONBool(jsonProperties, Properties.IS_FIRST_REVIEW, !firstReview);
		JsonUtils.putJSONInt(jsonProperties, Properties.CHARACTER_COUNT, iCharacterCount);
		JsonUtils.putJSONInt(jsonProperties, Properties.PHOTO_UPLOAD_COUNT, iPhotoUploadCount);

		sendMixpanelEvent(Events.CREATE_MOBILE_SUCCESS, jsonProperties);
	}


    /**
     * Sends the topic page screen view event in mixpanel.
     * @param screenType The screen type you're creating the event from.
     * @param strRegionId The ID sent as the item ID.
     * @param iReviewCount The review count.
     * @param iPeopleCount The number of people in your network.
     */
    public static void sendTopicScreenView(String screenType, String strRegionId, int iReviewCount, int iPeopleCount)
    {
        // The region id is passed in the item-id position, so it is sent as ITEM_ID, not
        // REGION_ID, with item type "topic".
        JSONObject propertiesObj = getScreenViewObject(screenType, "topic", false, null, null, strRegionId);
        JsonUtils.putJSONInt(propertiesObj, Properties.REVIEW_COUNT, iReviewCount);
        JsonUtils.putJSONInt(propertiesObj, "People in your network", iPeopleCount);

        sendScreenView(propertiesObj);
    }

    /**
     * Sends a screen view for a carousel item.
     * @param moduleName The type of carousel the item was on.
     */
    public static void sendCarouselScreenView(String moduleName)
    {
        // Carousel views carry only the screen type, "Owned by me" as "false", and the module
        // name.
        JSONObject propertiesObj = getScreenViewObject("carousel view", null, false, null, null, null);
        JsonUtils.putJSONString(propertiesObj, "Module name", moduleName);

        sendScreenView(propertiesObj);
    }

    /**
     * Sends the search query screen view event in mixpanel.
     * @param searchFrom The source of the search query.
     */
    public static void sendSearchQueryScreenView(String searchFrom)
    {
        // The screen type is fixed. Only the search source varies.
        JSONObject propertiesObj = getScreenViewObject("search query screen", null, false, null, null, null);
        JsonUtils.putJSONString(propertiesObj, MixPanelHelper.Properties.SEARCH_FROM, searchFrom);

        sendScreenView(propertiesObj);
    }

	/**
	 * Sends the review screen view event in mixpanel .
	 * @param strScreenType The screen type you're creating the event from.
	 * @param strItemId The Item Id of the place reviewed.
	 * @param iUploadPhotoCount The number of photos uploaded during the creation of the review.
	 */
	public static void sendReviewScreenView(String strScreenType , String strItemId, int iUploadPhotoCount) {

		// No item type is passed, so review screen views carry no Item type property.
		JSONObject propertiesObj = getScreenViewObject(strScreenType,
			null, false, null, null, strItemId);

		JsonUtils.putJSONInt(propertiesObj, Properties.PHOTO_UPLOAD_COUNT, iUploadPhotoCount);

		sendScreenView(propertiesObj);
	}

    /**
     * Sends a legacy activity feed screen view event.
     * @param strScreenType The screen type to send.
     * @param bOwnedByMe "true" if the device owner owns the activity, otherwise "false".
     * @param strNavigatedFrom The screen type the device owner navigated to this activity from.
     */
    public static void sendLegacyActivityScreenView(String strScreenType, boolean bOwnedByMe, String strNavigatedFrom)
    {
        JSONObject propertiesObj = getScreenViewObject(strScreenType,
                null, bOwnedByMe, null, null, null);

        // The navigated-from property is left out when null.
        if (strNavigatedFrom != null)
        {
            JsonUtils.putJSONString(propertiesObj, "Navigated to screen from", strNavigatedFrom);
        }

        sendScreenView(propertiesObj);
    }

    /**
     * Sends the Mobile screen view event in mixpanel .
     * @param strScreenType The screen type you're creating the event from.
     * @param strItemType The type of the specific item being viewed.
     * @param bOwnedByMe Whether or not the item viewed is owned by the device owner.
     * @param strRegionId The region Id relevant to the item.
     * @param strRegionName The name of the Region relevant to the item.
     * @param strItemId The Item Id of the item being viewed.
     */
    public static void sendScreenView(String strScreenType,
                                      String strItemType, boolean bOwnedByMe, String strRegionId, String strRegionName, String strItemId)
    {
        JSONObject propertiesObj = getScreenViewObject(strScreenType,
                strItemType, bOwnedByMe, strRegionId, strRegionName, strItemId);

        sendScreenView(propertiesObj);
    }

	/**
	 * Sends the given JSONObject as the properties for the Mobile screen view event in mixpanel .
	 * @param propertiesObj The JSONObject to send with the Mobile screen view event.
	 */
	private static void sendScreenView(JSONObject propertiesObj) {
        sendMixpanelEvent(Events.MOBILE_SCREEN_VIEW, propertiesObj);
	}

	/**
	 * "Screen type" and "Owned by me" are always present. Item type, region id, region name and
	 * item id are left out when null.
	 */
	private static JSONObject getScreenViewObject(String strScreenType,
			String strItemType, boolean bOwnedByMe, String strRegionId, String strRegionName, String strItemId)
	{
		JSONObject propertiesObj = new JSONObject();
		JsonUtils.putJSONString(propertiesObj, "Screen type", strScreenType);
		
		if (strItemType != null)
			JsonUtils.putJSONString(propertiesObj, Properties.ITEM_TYPE, strItemType);
		
		// Sent as the string "true" or "false", not as a JSON boolean.
		JsonUtils.putJSONString(propertiesObj, "Owned by me", String.valueOf(bOwnedByMe));
		
		if (strRegionId != null)
			JsonUtils.putJSONString(propertiesObj, Properties.REGION_ID, strRegionId);
		
		if (strRegionName != null)
			JsonUtils.putJSONString(propertiesObj, Properties.REGION_NAME, strRegionName);
		
		if (strItemId != null)
			JsonUtils.putJSONString(propertiesObj, Properties.ITEM_ID, strItemId);
		
		return propertiesObj;
	}

    /**
     * Sends the "Active user" event and, when a context is given, a matching server call, at most
     * once per GMT-8 day.
     */
    public static final void sendActiveUser(Context context, final String strSource) {
        final GogoDroidApplication application = GogoDroidApplication.getApp();
        long lastSentActiveUserEventLong = application
                .getLongPreference("last_active_user_event");
        GregorianCalendar lastSentActiveUserEvent = new GregorianCalendar();
        lastSentActiveUserEvent.setTimeInMillis(lastSentActiveUserEventLong);

        GregorianCalendar rightNow = new GregorianCalendar();

        // Compare dates in PST so the event is sent at most once per PST day.
        TimeZone pstTimeZone = TimeZone.getTimeZone("GMT-8");

        lastSentActiveUserEvent.setTimeZone(pstTimeZone);
        rightNow.setTimeZone(pstTimeZone);

        int day_of_year_last_sent = lastSentActiveUserEvent.get(Calendar.DAY_OF_YEAR);
        int day_of_year_now = rightNow.get(Calendar.DAY_OF_YEAR);
        // DAY_OF_YEAR alone would match the same day number in two different years, such as day 45
        // of two consecutive years, and suppress the event; the YEAR check prevents that.
        boolean sameDay = day_of_year_last_sent == day_of_year_now
                && lastSentActiveUserEvent.get(Calendar.YEAR) == rightNow.get(Calendar.YEAR);

        // The event goes at most once per GMT-8 day. The timestamp below is stored only when the
        // event is sent, so repeated calls on the same day do nothing.
        if (!sameDay) {
            String strTokenResId = "MIXPANEL_TOKEN_PLACEHOLDER";
            String strPlatform = "mobile app";

            JSONObject object = new JSONObject();
            JsonUtils.putJSONString(object, "Source", strSource);
            JsonUtils.putJSONString(object, "Platform", strPlatform);

            application.mMixpanel.track("Active user", object);

            /* This is added to capture the active user mixpanel event on the server back end too */
            if (context != null) {
                // Stays empty when the context has no resources, and is then passed to the server
                // call as is.
                String strDeviceInfo = "";
                Resources resources = context.getResources();
                if (resources != null) {
                    DisplayHelper displayHelper = new DisplayHelper(context);

                    if (displayHelper.isTablet()) {
                        strDeviceInfo = "Android Tablet";
                    } else {
                        strDeviceInfo = "Android Phone";
                    }
                }

                String strToken = ZalrezaAPI.getMixpanelId();

                // The server copy is sent only when the Mixpanel id differs from this placeholder
                // string. The Mixpanel event above has already been tracked either way.
                if (!strToken.equals(strTokenResId)) {
                    ZalrezaAPI.getInstance().activeUserTracking(context,
                            strToken, strDeviceInfo, strPlatform, strSource,
                            new AjaxCallback<JSONObject>());
                }
            }
            // The timestamp is saved even when the server call was skipped or context was null, so
            // neither is retried on the same day.
            long rightNowLong = rightNow.getTimeInMillis();
            application.setLongPreference(
                    "last_active_user_event", rightNowLong);
        }
    }

	/**
	 * Sends "Mobile trip created" with the region, and with the day counts when both dates are
	 * known.
	 */
	public static void sendTripCreatedEvent(String strRegionId,
			String strRegionName, Calendar firstDate, Calendar lastDate) {

		boolean bDatesSet = true;
		int iDaysFromNow = 0;
		int iTripLength = 0;

		// Both dates are required. If either is null, "Dates set" is "false" and the two day
		// counts are left out.
		if (firstDate != null && lastDate != null) {
			Calendar rightNow = GregorianCalendar.getInstance();
			// daysBetween returns a long that is narrowed to int here.
			iDaysFromNow = (int) GogoDateUtils.daysBetween(rightNow, firstDate);
			iTripLength = (int) GogoDateUtils.daysBetween(firstDate, lastDate);
		} else
			bDatesSet = false;

		JSONObject object = new JSONObject();
		JsonUtils.putJSONString(object, Properties.REGION_ID, strRegionId);
		JsonUtils.putJSONString(object, Properties.REGION_NAME, strRegionName);
		// Sent as the string "true" or "false".
		JsonUtils.putJSONString(object, "Dates set", String.valueOf(bDatesSet));
		if (bDatesSet) {
			JsonUtils.putJSONInt(object, "Days from now", iDaysFromNow);
			JsonUtils.putJSONInt(object, "Length of trip", iTripLength);
		}

		sendMixpanelEvent("Mobile trip created", object);
	}



	/**
	 * Sends the Mobile search mix panel event with the given
	 * {strSearchFrom}, {strMobileSearchType}, {strItemName}, {strItemId},
	 * {ItemType}, {strCategoryName}, and {strSearchLocation}.
	 *
	 * @param strSearchFrom
	 *            - the source that the search was performed from
	 * @param strMobileSearchType
	 *            - the type of search performed
	 * @param strItemName
	 *            - the display name for the search result item
	 * @param strItemId
	 *            - the item id of the search result item
	 * @param ItemType
	 *            - the item type of the search result item
	 * @param strCategoryName
	 *            - the category name of the search event
	 * @param strSearchLocation
	 *            - the location bias used in searching; not sent when null
	 */
	public static void sendSearchEvent(String strSearchFrom,
			String strMobileSearchType, String strItemName, String strItemId,
			String ItemType, String strCategoryName, String strSearchLocation) {

		JSONObject object = new JSONObject();
		JsonUtils.putJSONString(object, Properties.SEARCH_FROM, strSearchFrom);
		JsonUtils.putJSONString(object, Properties.MOBILE_SEARCH_TYPE, strMobileSearchType);
		JsonUtils.putJSONString(object, Properties.ITEM_NAME, strItemName);
		JsonUtils.putJSONString(object, Properties.ITEM_ID, strItemId);
		JsonUtils.putJSONString(object, Properties.ITEM_TYPE, ItemType);
		JsonUtils.putJSONString(object, Properties.CATEGORY_NAME, strCategoryName);

		// Search location is left out when null. The other properties are always put.
		if (strSearchLocation != null) {
			JsonUtils.putJSONString(object, Properties.SEARCH_LOCATION,
					strSearchLocation);
		}

		sendMixpanelEvent(MixPanelHelper.Events.MOBILE_SEARCH, object);
	}

    public static void sendSearchTabAction(String action, String viewMode)
    {
        final JSONObject jsonProperties = new JSONObject();
        JsonUtils.putJSONString(jsonProperties, Properties.ACTION, action);
        JsonUtils.putJSONString(jsonProperties, Properties.VIEW_MODE, viewMode);
        sendMixpanelEvent(Events.MOBILE_SEARCH_TAB, jsonProperties);
    }

    public static void sendEducationAction(String dismissed, String educationName)
    {
        final JSONObject jsonProperties = new JSONObject();
        JsonUtils.putJSONString(jsonProperties, "Dismissed", dismissed);
        JsonUtils.putJSONString(jsonProperties, "Education name", educationName);
        sendMixpanelEvent(Events.FTUE_EDUCATION, jsonProperties);
    }

    public static void sendMixpanelActionRegion(String eventName, String action, String regionId, String regionName)
    {
        final JSONObject jsonProperties = new JSONObject();
        JsonUtils.putJSONString(jsonProperties, Properties.ACTION, action);
        JsonUtils.putJSONString(jsonProperties, Properties.REGION_ID, regionId);
        JsonUtils.putJSONString(jsonProperties, Properties.REGION_NAME, regionName);
        sendMixpanelEvent(eventName, jsonProperties);
    }
    public static void sendMixpanelActionTravelUnit(String eventName, String action, String travelUnitID, String travelUnitName)
    {
        final JSONObject jsonProperties = new JSONObject();
        JsonUtils.putJSONString(jsonProperties, Properties.ACTION, action);
        JsonUtils.putJSONString(jsonProperties, Properties.TRAVEL_UNIT_ID, travelUnitID);
        JsonUtils.putJSONString(jsonProperties, Properties.TRAVEL_UNIT_NAME, travelUnitName);
        sendMixpanelEvent(eventName, jsonProperties);
    }

    /**
     * Sends an onboarding action with an optional count.
     */
    public static void sendMobileOnboarding(String strAction, int iCount)
    {
        final JSONObject jsonObj = new JSONObject();
        JsonUtils.putJSONString(jsonObj, Properties.ACTION, strAction);

        // Any negative count, such as the -1 used by the one-argument overload, leaves Count out.
        // A count of 0 is still sent.
        if (iCount > -1)
        {
            JsonUtils.putJSONInt(jsonObj, Properties.COUNT, iCount);
        }

        sendMixpanelEvent(Events.MOBILE_ONBOARDING, jsonObj);


    }

    public static void sendMobileOnboarding(String strAction)
    {
        // This sentinel makes the two-argument overload leave Count out.
        final int NO_COUNT = -1;
        sendMobileOnboarding(strAction, NO_COUNT);
    }


    /**
     * Sends the positive feedback event in mixpanel for a postcard when it is "liked".
     */
    public static void sendPostcardLike()
    {
        sendMobilePositiveFeedback("postcard", "like");
    }

    /**
     * Sends the positive feedback event in mixpanel for a review when it is voted helpful.
     */
    public static void sendReviewHelpfulVote()
    {
        sendMobilePositiveFeedback("review", "helpful vote");
    }

    /**
     * Sends the event for a positive feedback interaction.
     * @param strItemType The type of the specific item interacted with.
     * @param strType The type of positive feedback given.
     */
    private static void sendMobilePositiveFeedback(String strItemType, String strType)
    {
        final JSONObject jsonObj = new JSONObject();
        JsonUtils.putJSONString(jsonObj, MixPanelHelper.Properties.ITEM_TYPE, strItemType);
        JsonUtils.putJSONString(jsonObj, MixPanelHelper.Properties.TYPE, strType);

        sendMixpanelEvent(MixPanelHelper.Events.MOBILE_POSITIVE_FEEDBACK, jsonObj);
    }


    /**
     * Sends the hotel transaction event. The stay dates are converted from epoch seconds when both
     * are present.
     */
    public static void sendBookNowMixPanelInfo(String strPlaceId,
                                               String strPlaceName,
                                               String strTravelUnitName,
                                               String strCheckin, String strCheckout,
                                               String strPartner,
                                               String strLaunchFrom, int iPartnerRank)
    {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(MixPanelHelper.Properties.REGION_NAME,
                    strTravelUnitName);
            jsonObject.put(MixPanelHelper.Properties.ITEM_NAME, strPlaceName);
            jsonObject.put(MixPanelHelper.Properties.ITEM_ID, strPlaceId);

            // Both dates are needed. If either is null, neither day count is put.
            if (strCheckin != null && strCheckout != null) {

                // Check-in and check-out are given in seconds.
                GregorianCalendar checkin = new GregorianCalendar();

                // Check-in and check-out must be numeric strings of epoch seconds; "86400" becomes
                // 86,400,000 ms. A non-numeric value throws NumberFormatException, which the
                // JSONException handler below does not catch.
                checkin.setTimeInMillis(Long.parseLong(strCheckin) * 1000);

                GregorianCalendar checkout = new GregorianCalendar();

                checkout.setTimeInMillis(Long.parseLong(strCheckout) * 1000);

                // Both day counts are sent as strings, unlike Partner rank, which is sent as an
                // int.
                jsonObject.put("Days from search", String.valueOf(GogoDateUtils.daysBetween(
                        GregorianCalendar.getInstance(), checkin)));
                jsonObject.put("Duration of stay", String.valueOf(GogoDateUtils.daysBetween(checkin, checkout)));
            }

            // org.json's put with a null value removes the key, so a null partner or launch source
            // leaves that property out.
            jsonObject.put("Booking partner", strPartner);
            jsonObject.put("Transaction from", strLaunchFrom);

            jsonObject.put("Partner rank", iPartnerRank);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMixpanelEvent(MixPanelHelper.Events.MOBILE_HOTEL_TRANSACTION, jsonObject);
    }

    /**
     * Shares the Mobile upsell event name with sendUpsellEvent but uses the "placement" and
     * "upsell type" keys instead of "Upsell name".
     */
    public static void sendUpsellAction(String placement, String upsellType, String action)
    {
        final JSONObject jsonProperties = new JSONObject();
        try {
            jsonProperties.put("placement", placement);
            jsonProperties.put("upsell type", upsellType);
            jsonProperties.put(Properties.ACTION, action);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        MixPanelHelper.sendMixpanelEvent(Events.MOBILE_UPSELL, jsonProperties);
    }


    /**
     * Maps true to "yes" and false to "no".
     */
    public static void sendUpsellEvent(String strName, boolean bAction)
    {
        String strAction = bAction ? "yes" : "no";
        sendUpsellEvent(strName, strAction);
    }

    /**
     * The boolean overload sends "yes" or "no" as the action.
     */
    public static void sendUpsellEvent(String strName, String strAction)
    {
        final JSONObject jsonProperties = new JSONObject();
        JsonUtils.putJSONString(jsonProperties, "Upsell name", strName);
        JsonUtils.putJSONString(jsonProperties, Properties.ACTION, strAction);
        sendMixpanelEvent(Events.MOBILE_UPSELL, jsonProperties);
    }

    /**
     * The given properties are passed to Mixpanel as they are; no keys are added here.
     */
    public static void sendMobileInstall(JSONObject jsonProperties)
    {
        final GogoDroidApplication application = GogoDroidApplication.getApp();
        boolean mobileInstallSent = application
                .getBooleanPreference(MOBILE_INSTALL_SENT_KEY);

        // The install event is sent once per install. The flag is set only after track is called.
        if (!mobileInstallSent)
        {
            // Send the event to mixpanel if it hasn't been sent for this install.
            application.mMixpanel.track(Events.MOBILE_INSTALL, jsonProperties);
            application.setBooleanPreference(
                    MOBILE_INSTALL_SENT_KEY, true);
        }
    }

}
