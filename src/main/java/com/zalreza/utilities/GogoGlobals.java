/*
 * Holds app-wide constants and two category helpers. The strings are link-metadata keys and
 * values, event and category names, and intent actions and extras. The ints are codes for
 * permission and activity requests, menu items, weather, expertise levels and onboarding origins.
 * getCategoryIdForString and getCategoryStringForId convert between the category strings and the
 * RESTAURANTS, HOTELS and ATTRACTIONS ids. The class has no state and cannot be instantiated, so
 * every member is reached statically. The fields are compile-time constants, so other classes get
 * their values inlined and must be recompiled when one changes.
 */
package com.zalreza.utilities;

public final class GogoGlobals {
    /**
     * The private constructor, with the final class, keeps this a namespace for statics only.
     */
    private GogoGlobals() {}

    /**
     * These three are not matched by getCategoryIdForString, so passing "City" there yields 0.
     */
    public static final String TRIP = "Trip";
    public static final String CITY = "City";
    public static final String REGION = "Region";

    /**
     * Keys are used exactly as written, leading "$" or "~" included, so editing one changes which
     * entry is read or written.
     */
    public static final String BM_DESKTOP_URL = "$desktop_url";
    public static final String BM_ANDROID_TAG = "Android";
    public static final String BM_DEEP_LINK_PATH = "$android_deeplink_path";

    public static final String BM_CLICKED_LINK = "clicked_branch_link";

    public static final String BM_INVITE_URL = "https://www.zalreza.com";

    /**
     * The trip keys spell "tripplan", not "trip", so lookups should go through these constants
     * rather than retyped names.
     */
    public static final String BM_INVITING_USER_ID = "inviting_user_id";
    public static final String BM_INVITING_USER_NAME = "inviting_user_name";
    public static final String BM_INVITING_FIRST_NAME = "inviting_user_first_name";
    public static final String BM_INVITING_USER_PICTURE = "inviting_user_picture";
    public static final String BM_INVITING_TRIP_ID = "inviting_tripplan_id";
    public static final String BM_INVITING_TRIP_TOKEN = "inviting_tripplan_token";
    public static final String BM_INVITING_TRIP_NAME = "inviting_tripplan_name";
    public static final String BM_INVITING_CHANNEL = "inviting_channel";
    public static final String BM_INVITING_SOURCE = "inviting_source";

    /**
     * BM_CHANNEL and BM_CAMPAIGN are keys, while the BM_INVITE_CHANNEL_ strings are values made of
     * lowercase words ending in " invite".
     */
    public static final String BM_CHANNEL = "~channel";
    public static final String BM_INVITE_CHANNEL_SPLASHBOARD = "splashboard invite";
    public static final String BM_INVITE_CHANNEL_PROFILE = "profile invite";
    public static final String BM_INVITE_CHANNEL_SETTINGS = "settings invite";
    public static final String BM_INVITE_CHANNEL_FTUE = "ftue invite";
    public static final String BM_INVITE_CHANNEL_FOLLOWERS = "followers invite";
    public static final String BM_INVITE_CHANNEL_FOLLOWING = "following invite";

    public static final String BM_CAMPAIGN = "~campaign";
    public static final String BM_BRANCH_TYPE = "BranchType";

    /**
     * All eight keys share the weekly_recommendation_ prefix, keeping them distinct from the
     * inviting_ keys above.
     */
    public static final String BM_SHARE_RECO_TYPE = "weekly_recommendation_type";
    public static final String BM_SHARE_RECO_ID = "weekly_recommendation_id";
    public static final String BM_SHARE_RECO_PLACE_NAME = "weekly_recommendation_place_name";
    public static final String BM_SHARE_RECO_ED_TITLE = "weekly_recommendation_editorial_title";
    public static final String BM_SHARE_RECO_TRAVEL_UNIT = "weekly_recommendation_travel_unit";
    public static final String BM_SHARE_RECO_REGION_ID = "weekly_recommendation_region_id";
    public static final String BM_SHARE_RECO_IMAGE_URL = "weekly_recommendation_image_url";
    public static final String BM_SHARE_RECO_SHARED_TIME = "weekly_recommendation_shared_time";

    /**
     * Casing differs: install and open are lowercase, while the other three are capitalised and
     * "Sign up" has a space, so pass them exactly as written.
     */
    public static final String MAT_INSTALL = "install";
    public static final String MAT_OPEN = "open";
    public static final String MAT_SIGN_UP = "Sign up";
    public static final String MAT_REVIEW = "Review";
    public static final String MAT_BOOK = "Book";

    /**
     * Same text as the literals getCategoryIdForString compares against and getCategoryStringForId
     * returns.
     */
    public static final String RESTAURANT = "Restaurant";
    public static final String ATTRACTION = "Attraction";
    public static final String HOTEL = "Hotel";

    // global permission request codes
    public static final int PERM_REQUEST_GENERIC = 100;
    /**
     * Permission codes run 100 to 103, so none collides with the activity request codes in this
     * class.
     */
    public static final int PERM_REQUEST_PHOTO = 101;
    public static final int PERM_REQUEST_CONTACTS = 102;
    public static final int PERM_REQUEST_LOCATION = 103;

    // location retrieval settings
    public static final long LOCATION_UPDATE_INTERVAL = 5000;
    /**
     * Read as milliseconds, 5000 is five seconds for both the normal and the fastest update
     * interval.
     */
    public static final long LOCATION_UPDATE_FASTEST = 5000;
    public static final int LOCATION_DISPLACEMENT = 100;
    public static final int LOCATION_DISPLACEMENT_BIG = 5000;
    /**
     * 1000 * 60 * 60 = 3,600,000, one hour in milliseconds. The product is computed in int before
     * widening to long, and even the daily 1000 * 60 * 60 * 24 = 86,400,000 stays far inside the
     * int range.
     */
    public static final long LOCATION_REPORT_INTERVAL = 1000 * 60 * 60;
    public static final long LOCATION_OPEN_INTERVAL = 1000 * 60 * 60 * 24;

    // weather constants
    public static final int WEATHER_SUNNY = 1;
    /**
     * Weather codes run 1 to 11 with no gaps and no 0, so 0 matches no condition.
     */
    public static final int WEATHER_PARTLY_CLOUDY = 2;
    public static final int WEATHER_CLOUDY = 3;
    public static final int WEATHER_RAIN = 4;
    public static final int WEATHER_SNOW = 5;
    public static final int WEATHER_SLEET = 6;
    public static final int WEATHER_THUNDERSTORMS = 7;
    public static final int WEATHER_HAIL = 8;
    public static final int WEATHER_TORRENTIAL_RAIN = 9;
    public static final int WEATHER_CLEAR = 10;
    public static final int WEATHER_PARTLY_NIGHT = 11;

    public static final int EXPERTISE_TOURIST = 1;
    public static final int EXPERTISE_SCOUT = 2;
    public static final int EXPERTISE_EXPLORER = 3;
    public static final int EXPERTISE_CONNOISSEUR = 4;
    public static final int EXPERTISE_EXPERT = 5;
    public static final int EXPERTISE_GURU = 6;
    public static final int EXPERTISE_MAVEN = 7;
    public static final int EXPERTISE_MASTER = 8;
    public static final int EXPERTISE_AUTHORITY = 9;
    public static final int EXPERTISE_ENLIGHTENED = 10;

    /**
     * Every request code in this class is distinct. In the 4000 to 4039 block the free numbers are
     * 4009, 4014 and 4025 to 4028, so a new code should take one of those or start at 4040 to
     * avoid a clash.
     */
    public static final int GENERIC_SIGNIN_REQUEST = 4011;
    public static final int GOOGLE_SIGNIN_REQUEST = 9001;
    public static final int DIDYOUMEAN_REQUEST = 4001;
    public static final int DESTINATIONS_REQUEST = 4012;
    public static final int WEBVIEW_REQUEST = 4034;

    public static final int TRIP_ADD_PLACE = 6002;

    public static final int SET_HOME_CITY_REQUEST = 4019;
    public static final int SELECT_CATEGORY_REQUEST = 4020;
    public static final int CHANGE_LOCATION_REQUEST = 4013;

    public static final int SELECT_TRIBES_REQUEST = 4033;

    // hotel booking
    public static final int BOOK_HOTEL_REQUEST = 4022;
    public static final int MORE_HOTELS_REQUEST = 4023;

    // global request codes
    public static final int WRITE_REVIEW_REQUEST = 4005;
    public static final int CUSTOMIZE_REQUEST = 4007;
    public static final int FRIENDS_SEARCH_REQUEST = 4004;
    public static final int SETTINGS_REQUEST = 4029;
    public static final int EMAIL_SIGNIN_REQUEST = 4010;

    public static final int SEARCH_FILTER_REQUEST = 4024;
    public static final int TRIP_PROPERTIES_REQUEST = 4003;
    public static final int CHOOSE_IMAGE_REQUEST = 4006;
    public static final int MAP_REQUEST = 4002;

    public static final int TRIP_PLACES_REQUEST = 4016;
    public static final int SHARE_REQUEST = 4015;
    public static final int POSTCARD_UPSELL_REQUEST = 4017;

    public static final int LOCATION_SERVICES_REQUEST = 4018;

    public static final int EDITORS_ACTIVITY_REQUEST = 4035;
    public static final int RATEIT_UPSELL_REQUEST = 4039;
    public static final int RECO_CAROUSEL_REQUEST = 4038;
    public static final int MULTI_PHOTO_UPSELL_REQUEST = 4037;
    public static final int GALLERY_REQUEST = 4036;
    public static final int PERMISSIONS_REQUEST = 4030;
    public static final int CHOOSE_DATE_REQUEST = 4021;
    public static final int TAKE_PHOTO_REQUEST = 4008;
    public static final int ADDAPLACE_REQUEST = 4000;
    public static final int ADDAPLACE_ADDRESS_REQUEST = 4031;
    public static final int ADDAPLACE_CITY_REQUEST = 4032;

    // 7xxx is for menu items
    public static final int MENU_GROUP = 7000;
    /**
     * 7004 and 7005 are unused, so the ids jump from MENU_SHARE 7003 to MENU_PUBLISH 7006.
     */
    public static final int MENU_SEARCH = 7001;
    public static final int MENU_MAP = 7002;
    public static final int MENU_SHARE = 7003;
    public static final int MENU_PUBLISH = 7006;
    public static final int MENU_SKIP = 7007;
    public static final int MENU_CLEAR = 7008;
    public static final int MENU_SELECT_ALL = 7009;
    public static final int MENU_ABOUT = 7010;
    public static final int MENU_SAVE = 7011;
    public static final int MENU_TOGGLE = 7012;
    public static final int MENU_NEXT = 7013;
    public static final int MENU_SUGGEST_EDIT = 7014;
    public static final int MENU_MARK_CLOSED = 7015;
    public static final int MENU_DUPLICATE = 7016;

    public static final int CLOSE_WHEN_FINISHED = 8000;

    // first time user experience
    public static final int FTUE_ORIGIN_UNKNOWN = 0;
    /**
     * 0 is the unknown origin, so an int field never assigned reads as unknown.
     */
    public static final int FTUE_ORIGIN_WELCOME = 1;
    public static final int FTUE_ORIGIN_UPSELL = 2;
    public static final int FTUE_ORIGIN_BRANCH = 3;

    public static final int CUSTOM_TERM = 5100;

    /**
     * getCategoryIdForString and getCategoryStringForId map only RESTAURANTS, HOTELS and
     * ATTRACTIONS; CITIES, TRIPS and REGIONS have no string mapping there.
     */
    public static final int RESTAURANTS = 5001;
    public static final int HOTELS = 5002;
    public static final int ATTRACTIONS = 5003;
    public static final int CITIES = 5004;
    public static final int TRIPS = 5005;
    public static final int REGIONS = 5006;

    public static final int TRIP_UPDATED = 6001;
    public static final int TRIP_DELETED = 6000;

    /**
     * Neither value is 0, so a default of 0 matches neither add nor remove.
     */
    public static final int INTENT_ACTION_ADD = 1;
    public static final int INTENT_ACTION_REMOVE = 2;

    /**
     * Extra keys are short bare names, while broadcast actions carry the "com.zalreza.gogodroid."
     * prefix.
     */
    public static final String INTENT_UPDATE_REGION_ID = "region_id";
    public static final String INTENT_UPDATE_USER = "com.zalreza.gogodroid.update_user";
    public static final String INTENT_UPDATE_LIKE = "com.zalreza.gogodroid.update_like";
    public static final String INTENT_USER_INFO_RECEIVED = "com.zalreza.gogodroid.user_info_received";
    public static final String INTENT_WELCOME_DISMISS = "com.zalreza.gogodroid.welcome_dismiss";
    public static final String INTENT_UPDATE_TRIP_LIST = "com.zalreza.gogodroid.trips.updatetriplist";
    public static final String INTENT_TRIBES_SAVED = "com.zalreza.gogodroid.tribes.saved";
    public static final String INTENT_NEW_POSTCARD = "com.zalreza.gogodroid.new_postcard";
    public static final String INTENT_CANCEL_SEARCH = "com.zalreza.gogodroid.cancel_search";
    public static final String INTENT_DISMISS_POSTCARD_DIALOG = "com.zalreza.gogodroid.dismiss_postcard_dialog";
    public static final String INTENT_LAUNCH_GETAWAY = "com.zalreza.gogodroid.launch_getaway";
    public static final String INTENT_BRANCH_LIST_INVITE_ADDED = "com.zalreza.gogodroid.branch_list_invite_added";
    public static final String INTENT_UPDATE_REVIEW = "com.zalreza.gogodroid.update_review";
    public static final String INTENT_DELETE_REVIEW = "com.zalreza.gogodroid.delete_review";
    public static final String INTENT_UPDATE_HOTEL_DATES = "com.zalreza.gogodroid.update_hotel_dates";
    public static final String INTENT_UPDATE_SEARCH_HOTEL_DATES = "com.zalreza.gogodroid.update_search_hotel_dates";
    public static final String INTENT_HOTEL_CHECKIN = "hotel_checkin";
    public static final String INTENT_HOTEL_CHECKOUT = "hotel_checkout";
    /**
     * INTENT_DELETE_PLACE_ID, INTENT_POSTCARD_PLACE_ID and INTENT_UPDATE_PLACE_ID all hold
     * "placeid". They name one extra key, so an intent can carry only one value under them.
     */
    public static final String INTENT_DELETE_PLACE_ID = "placeid";
    public static final String INTENT_POSTCARD_PLACE_ID = "placeid";
    public static final String INTENT_UPDATE_DEFAULT_TRIP = "com.zalreza.gogodroid.default_trip_update";
    public static final String INTENT_UPDATE_HOTEL_PRICE = "com.zalreza.gogodroid.update_hotel_price";

    public static final String INTENT_UPDATE_PLACE_LIST = "com.zalreza.gogodroid.trips.updateplacelist";
    public static final String INTENT_UPDATE_PLACE_ACTION = "action";
    public static final String INTENT_UPDATE_PLACE_ID = "placeid";
    public static final String INTENT_UPDATE_PLACE_TYPE = "placetype";
    public static final String INTENT_POSTCARD_DATA_READY = "com.zalreza.gogodroid.postcard_data_ready";
    public static final String INTENT_CURRENT_RECO_INDEX = "com.zalreza.gogodroid.current_reco_index";
    public static final String INTENT_UPDATE_CAROUSEL_HOTEL_PRICES = "com.zalreza.gogodroid.update_carousel_hotel_prices";

    public static final String INTENT_CURRENCY_SETTINGS_UPDATE = "com.zalreza.gogodroid.account.currency";
    public static final String INTENT_WEATHER_SETTINGS_UPDATE = "com.zalreza.gogodroid.account.weather";

    /**
     * Returns RESTAURANTS, HOTELS or ATTRACTIONS on a case-insensitive match of the whole string,
     * and 0 otherwise. For example "HOTEL" gives 5002, while "Hotels", "" and null give 0.
     */
    public static int getCategoryIdForString(String category) {
        // 0 equals none of the category ids, so it doubles as the not-found result.
        int cat = 0;
        if (category == null)
            return cat;

        if (category.equalsIgnoreCase("Restaurant"))
            cat = RESTAURANTS;
        else if (category.equalsIgnoreCase("Hotel"))
            cat = HOTELS;
        else if (category.equalsIgnoreCase("Attraction"))
            cat = ATTRACTIONS;

        return cat;
    }

    /**
     * Inverse of getCategoryIdForString for the three mapped ids; any other id, 0 included,
     * returns null, which callers must check. A round trip normalises case: "restaurant" goes to
     * 5001 and back to "Restaurant".
     */
    public static String getCategoryStringForId(int categoryId) {
        String cat = null;

        switch (categoryId) {
        case RESTAURANTS:
            cat = "Restaurant";
            break;
        case HOTELS:
            cat = "Hotel";
            break;
        case ATTRACTIONS:
            cat = "Attraction";
            break;
        }

        return cat;
    }
}
