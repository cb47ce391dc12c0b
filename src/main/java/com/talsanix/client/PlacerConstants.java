/*
 * Holds the SDK's shared constants: server endpoints, broadcast action strings, Intent extra keys,
 * configuration keys, monitor and thread names, millisecond timings, alarm request codes and
 * behaviour flags. Everything is static and there are no methods, so other classes read the values
 * directly. A few values are computed when the class loads: ACTIVE_SERVER is picked by
 * IS_PLACER_VERSION, the durations are built from the one-second, one-minute and one-hour bases,
 * and a developer message embeds MIN_GMS_REQUIRED_VERSION. Static final primitives and string
 * literals are inlined into the classes that use them, so changing one needs those classes to be
 * recompiled.
 */
package com.talsanix.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * Marks the class for API level 14, the same level as MIN_API_LEVEL_SUPPORTED_BY_PLACER, so lint
 * accepts platform APIs up to that level here.
 */
@TargetApi(14)
public class PlacerConstants {

    /**
     * This endpoint set is chosen only when IS_PLACER_VERSION is false.
     */
    public static final String SERVER_URL_CONF_OATH = "https://rcfg.partner.example";
    public static final String SERVER_URL_API_OATH = "https://mobile-staging-api.partner.example";
    /**
     * This is a bare host name with no scheme, unlike the two URLs above it.
     */
    public static final String SERVER_HOST_LOGGER_OATH = "mobile-staging-api.partner.example";

    /**
     * This is the API base URL that ACTIVE_SERVER starts with while IS_PLACER_VERSION is true.
     */
    public static final String SERVER_URL_API_PLACER_PROD = "https://api.sdk-vendor.example";
    public static final String SERVER_URL_CONF_PLACER_PROD = "https://conf.sdk-vendor.example";
    /**
     * This is a host name only, the counterpart of SERVER_HOST_LOGGER_OATH.
     */
    public static final String SERVER_HOST_LOGGER_PLACER = "logging-api.sdk-vendor.example";

    // flipper to determine whether to use staging server or production server
    public static final boolean IS_PLACER_VERSION = true;
    /**
     * The field is not final, so code can reassign it at runtime. Its first value comes from the
     * compile-time flag above: true gives SERVER_URL_API_PLACER_PROD and false gives
     * SERVER_URL_API_OATH.
     */
    public static String ACTIVE_SERVER = IS_PLACER_VERSION ? SERVER_URL_API_PLACER_PROD : SERVER_URL_API_OATH;
    /**
     * From Honeycomb (API 11) on, MODE_MULTI_PROCESS is OR-ed into MODE_PRIVATE so that shared
     * preferences are reloaded when another process changes them. Below that, only MODE_PRIVATE is
     * used. Because MIN_API_LEVEL_SUPPORTED_BY_PLACER is Ice Cream Sandwich (14), the first branch
     * is the one taken on every level the SDK declares support for.
     */
    public static final int SHARED_PREF_OPEN_MODE = Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;

    //==============================================================================================
    // Various PlacerSDK constants
    //==============================================================================================

    public final static String SDK_VERSION = "2.7.6.89";
    /**
     * This tag is shared by the SDK's log output.
     */
    public final static String LOG_TAG = "PlacerSDK";

    //==============================================================================================
    // Various system Intent broadcast actions
    //==============================================================================================

    public static final String INTENT_ACTION_CONNECTIVITY_CHANGE            = "android.net.conn.CONNECTIVITY_CHANGE";

    //==============================================================================================
    // Broadcast actions for notifying the client thread
    //==============================================================================================

    public static final String INTENT_ACTION_LOCATION_CHANGE                = "com.talsanix.action.LOCATION_CHANGE";
    /**
     * The passive-provider counterpart of INTENT_ACTION_LOCATION_CHANGE. A receiver tells the two
     * apart by the full action string.
     */
    public static final String INTENT_ACTION_LOCATION_CHANGE_PASSIVE        = "com.talsanix.action.LOCATION_CHANGE_PASSIVE";
    /**
     * The string value ends in LOCATION_CHANGE_OWN_GPS, which is not the constant's name. Matching
     * is done on the value, so code comparing against a literal must use this text.
     */
    public static final String INTENT_ACTION_LOCATION_GPS_REQUEST           = "com.talsanix.action.LOCATION_CHANGE_OWN_GPS";
    /**
     * Used for one-off location results. It pairs with REQUEST_CODE_IMMEDIATE_LOCATION and the
     * immediate-location interval and distance values below.
     */
    public static final String INTENT_ACTION_LOCATION_IMMEDIATE             = "com.talsanix.action.LOCATION_IMMEDIATE";
    public static final String INTENT_ACTION_BEACONS_DETECTED               = "com.talsanix.action.BEACON_DETECTED";
    public static final String INTENT_ACTION_USER_UPDATE                    = "com.talsanix.action.USER_UPDATE";
    /**
     * The value LOCATION_REPORT is a separate action from LOCATION_CHANGE, even though both
     * concern location.
     */
    public static final String INTENT_ACTION_LOCATION_REPORT                = "com.talsanix.action.LOCATION_REPORT";
    /**
     * The value keeps the spelling PUSH_RECIVED. Changing it would stop any sender or receiver
     * that still uses the old text from matching.
     */
    public static final String INTENT_ACTION_PUSH_RECIVED                   = "com.talsanix.action.PUSH_RECIVED";
    public static final String INTENT_ACTION_PUSH_CONSUMED                  = "com.talsanix.action.PUSH_CONSUMED";
    /**
     * The constant is named USER_INFO_CHANGED but its value is SEND_USER_UPDATE, which is
     * different from INTENT_ACTION_USER_UPDATE above. Be careful to keep the two apart.
     */
    public static final String INTENT_ACTION_USER_INFO_CHANGED              = "com.talsanix.action.SEND_USER_UPDATE";
    public static final String INTENT_ACTION_START_INTERACTIVE_MODE         = "com.talsanix.action.START_INTERACTIVE";
    public static final String INTENT_ACTION_STOP_INTERACTIVE_MODE          = "com.talsanix.action.STOP_INTERACTIVE";
    /**
     * Unlike the other actions, which use the com.talsanix.action prefix, this one uses the
     * com.talsanix.lifestats namespace.
     */
    public static final String INTENT_ACTION_INTERACTIVE_LOCATION_RECEIVED  = "com.talsanix.lifestats.INTERACTIVE_LOCATION_RCVD";
    //==============================================================================================
    // Trigger Notification broadcast actions
    //==============================================================================================

    public static final String INTENT_ACTION_REFRESH_NOTIFICATION           = "com.talsanix.action.REFRESH_NOTIFICATION";
    /**
     * This is the one other action in the trigger-notification group, alongside
     * INTENT_ACTION_REFRESH_NOTIFICATION.
     */
    public static final String INTENT_ACTION_TRIGGER_FIRED                  = "com.talsanix.action.TRIGGER_FIRED";

    //==============================================================================================
    // User Login Actions
    //==============================================================================================

    public static final String INTENT_ACTION_LOGIN                          = "com.talsanix.action.LOGIN";
    /**
     * ENABLE_PLACER and DISABLE_PLACER are a pair of distinct actions, not a single action with a
     * flag.
     */
    public static final String INTENT_ACTION_ENABLE_PLACER                  = "com.talsanix.action.ENABLE_PLACER";
    public static final String INTENT_ACTION_DISABLE_PLACER                 = "com.talsanix.action.DISABLE_PLACER";
    /**
     * This heading's group also holds beacon, timer and fetch actions that have nothing to do with
     * login.
     */
    public static final String INTENT_ACTION_BEACON_PACKET                  = "com.talsanix.action.BEACON_PACKET";
    public static final String INTENT_ACTION_TIMER_TRIGGER                  = "com.talsanix.action.TIMER_TRIGGER";
    /**
     * The value CANCEL_GPS drops the TIMER word that appears in the constant's name.
     */
    public static final String INTENT_ACTION_TIMER_CANCEL_GPS               = "com.talsanix.action.CANCEL_GPS";
    public static final String INTENT_ACTION_TIMER_TRIGGER_ALARM            = "com.talsanix.action.TIMER_TRIGGER_ALARM";
    /**
     * The value CANCEL_INTERACTIVE is different from INTENT_ACTION_STOP_INTERACTIVE_MODE's
     * STOP_INTERACTIVE, so the two are separate actions.
     */
    public static final String INTENT_ACTION_TIMER_CANCEL_INTERACTIVE       = "com.talsanix.action.CANCEL_INTERACTIVE";
    /**
     * The value is shortened to LOGIN_AND_SEND.
     */
    public static final String INTENT_ACTION_LOGIN_AND_SEND_MONITORS        = "com.talsanix.action.LOGIN_AND_SEND";
    /**
     * The limit for how many beacons are fetched is
     * DEFAULT_LIMIT_FOR_BEACONS_COUNT_FETCHED_FROM_SERVER.
     */
    public static final String INTENT_ACTION_FETCH_BEACONS_FROM_SERVER      = "com.talsanix.action.FETCH_BEACONS_FROM_SERVER";
    //==============================================================================================
    // WiFi Monitor Actions
    //==============================================================================================

    public static final String INTENT_ACTION_REQUEST_WIFI_MONITOR           = "com.talsanix.action.REQUEST_WIFI_MONITOR";
    /**
     * Sits under the WiFi heading but names a BLE scan stop.
     */
    public static final String INTENT_ACTION_STOP_BLE_SCAN                  = "com.talsanix.action.STOP_BLE_SCAN";
    /**
     * The value is MONITOR_REPORT and has no FORCE in it.
     */
    public static final String INTENT_ACTION_FORCE_MONITOR_REPORT           = "com.talsanix.action.MONITOR_REPORT";
    //==============================================================================================
    // Debug actions
    //==============================================================================================

    public static final String DEBUG_INTENT_ACTION_SHOW_NOTIFICATION        = "com.talsanix.action.DEBUG_SHOW_NOTIFICATION";
    //==============================================================================================
    // Intent Extra Keys
    //==============================================================================================

    public static final String EXTRA_KEY_USER_DATA                          = "user_data_map";
    /**
     * Extra keys only work when the code that puts a value and the code that reads it use the same
     * string. Renaming the constant is harmless, but changing its value breaks the pairing.
     */
    public static final String EXTRA_KEY_NOTIFICATION_ID                    = "notification_id";
    public static final String EXTRA_KEY_DEBUG_STRING                       = "debug_string";
    /**
     * The value is the short key is_flight.
     */
    public static final String EXTRA_KEY_FLIGHT_STATUS                      = "is_flight";

    /**
     * Each beacon kind (Eddystone TLM, UID and URL, and iBeacon) is stored under its own array
     * key, so a reader has to check all four keys to get every beacon.
     */
    public static final String EXTRA_KEY_ARRAY_OF_EDDYSTONE_TLM_BEACONS     = "array_eddystone_tlm";
    public static final String EXTRA_KEY_ARRAY_OF_EDDYSTONE_UID_BEACONS     = "array_eddystone_uid";
    public static final String EXTRA_KEY_ARRAY_OF_EDDYSTONE_URL_BEACONS     = "array_eddystone_url";
    public static final String EXTRA_KEY_ARRAY_OF_IBEACONS                  = "array_ibeacons";
    /**
     * These keys are separate from the Eddystone and iBeacon array keys above.
     */
    public static final String EXTRA_KEY_BEACONS_LOCATION                   = "beacons_location";
    /**
     * EXTRA_KEY_BEACONS_ENTER_STATIC and EXTRA_KEY_ENTER_STATIC are different keys:
     * beacons_enter_static and enter_static_mode.
     */
    public static final String EXTRA_KEY_BEACONS_ENTER_STATIC               = "beacons_enter_static";
    public static final String EXTRA_KEY_ENTER_STATIC                       = "enter_static_mode";
    public static final String EXTRA_KEY_IS_INTERACTIVE                     = "is_interactive";
    /**
     * This is separate from EXTRA_KEY_ENTER_STATIC.
     */
    public static final String EXTRA_KEY_IS_STATIC                          = "is_static";
    public static final String EXTRA_KEY_USER_ID                            = "extra_user_id";
    //==============================================================================================
    // SDK logging and notification options and default values
    //==============================================================================================

    public static final String MESSAGE_FOR_DEVELOPER_MISSING_GMS            = "Google Play Services (GMS) not available. Please add it to improve location tracking, and reduce battery drain. Please contact info@sdk-vendor.example for further details";
    /**
     * MIN_GMS_REQUIRED_VERSION is declared further down. Referring to it with the class name
     * avoids an illegal forward reference. Because it is a constant variable, the whole message is
     * built at compile time and contains the actual number, not 0.
     */
    public static final String MESSAGE_FOR_DEVELOPER_OUTDATED_GMS_VERSION   = "Google Play Services (GMS) version is outdated. Please upgrade to version " + PlacerConstants.MIN_GMS_REQUIRED_VERSION + " or higher to improve location tracking, and reduce battery drain. Please contact info@sdk-vendor.example for further details";
    /**
     * A second GMS-missing message next to MESSAGE_FOR_DEVELOPER_MISSING_GMS. This one also asks
     * the developer to add GMS as a dependency.
     */
    public static final String MESSAGE_FOR_DEVELOPER_GMS_MISSING            = "Google Play Services (GMS) is missing. Please add it as a dependency for your app as it will improve location tracking, and reduce battery drain. Please contact info@sdk-vendor.example for further details";
    //for checking if the location provider enabled
    public static final String MONITOR_NAME_LOCATION_PROVIDER_STATUS = "location_provider_status";

    /**
     * As a compile-time constant, checks against this flag are decided when referencing classes
     * are compiled.
     */
    public static final boolean ALWAYS_REPORT_TO_SERVER                         = false;
    //==============================================================================================
    // Configuration json keys and names
    //==============================================================================================

    public static final String PROPERTIES_FILE_KEY_PLACER_APP_KEY              = "placer_application_key";
    /**
     * These are key names, not values. Whatever file or JSON holds the configuration must use
     * exactly these strings.
     */
    public static final String PROPERTIES_FILE_KEY_ADVERTSING_ID                = "advertising_id";
    public static final String PROPERTIES_FILE_KEY_PUSH_ENABLED                 = "push_enabled";
    /**
     * The stored key is server_base_url.
     */
    public static final String PROPERTIES_FILE_KEY_API_SERVER_BASE_URL          = "server_base_url";
    public static final String PROPERTIES_FILE_KEY_LOGGING_LEVEL                = "logging_level";
    public static final String PROPERTIES_FILE_KEY_TRIGGER_NOTIFICATIONS        = "trigger_notifications_enabled";
    public static final String PROPERTIES_FILE_KEY_MONITOR_LOCATION             = "monitor_location";
    public static final String PROPERTIES_FILE_KEY_MONITOR_WIFI_DATA            = "monitor_wifi_data";
    public static final String PROPERTIES_FILE_KEY_MONITOR_POWER                = "monitor_power";
    public static final String PROPERTIES_FILE_KEY_MONITOR_BEACONS              = "monitor_beacons";
    public static final String PROPERTIES_FILE_KEY_MONITOR_INSTALLED_APPS       = "monitor_installed_apps";
    /**
     * This is a configuration key name. The default count for beacons fetched from the server is
     * the separate constant DEFAULT_LIMIT_FOR_BEACONS_COUNT_FETCHED_FROM_SERVER.
     */
    public static final String PROPERTIES_FILE_KEY_MAX_BEACONS_FILTERS          = "max_beacons_filters";
    public static final String PROPERTIES_FILE_KEY_OPTION_DISPLAY_NOTIFICATIONS = "option_display_notifications";
    /**
     * Compare PROPERTIES_FILE_KEY_OPTION_ENTER_STATIC_BY_WIFI two lines below. The two static-mode
     * options are keyed separately.
     */
    public static final String PROPERTIES_FILE_KEY_OPTION_ENTER_STATIC_BY_BEACONS = "option_enter_static_by_beacons";
    public static final String PROPERTIES_FILE_KEY_FLIGHT_DETECTION             = "flight_detection";
    public static final String PROPERTIES_FILE_KEY_OPTION_ENTER_STATIC_BY_WIFI  = "option_enter_static_by_wifi";
    public static final String PROPERTIES_FILE_KEY_OPTION_GPS_FOR_MINI_VISITS   = "option_gps_for_mini_visits";
    public static final String PROPERTIES_FILE_KEY_OPTION_IMMEDIATE_REPORT_MINI_VISITS = "option_immediate_report_mini_visits";
    public static final String PROPERTIES_FILE_KEY_INTERACTIVE_MODE             = "interactive_mode";
    /**
     * This key is separate from PROPERTIES_FILE_KEY_MONITOR_BEACONS.
     */
    public static final String PROPERTIES_FILE_KEY_MONITOR_BEACONS_ENABLE_KITKAT= "monitor_beacons_enable_kitkat";

    /**
     * Default of 20 for how many beacons are fetched from the server at one time.
     */
    public final static int DEFAULT_LIMIT_FOR_BEACONS_COUNT_FETCHED_FROM_SERVER = 20;

    //==============================================================================================
    // Server API HTTP headers and keys
    //==============================================================================================

    public static final String HTTP_HEADER_PLACER_APPKEY                        = "P-APPKEY";
    /**
     * These are HTTP header names. SERVER_KEY_NAME_APP_USER_ID below is a key name, not a header.
     */
    public static final String HTTP_HEADER_PLACER_UDID                          = "P-UDID";
    public static final String HTTP_HEADER_PLACER_HOSTING_APP_DETAILS           = "P-APPINFO";
    /**
     * The key name is app_user_id.
     */
    public static final String SERVER_KEY_NAME_APP_USER_ID                      = "app_user_id";

    //==============================================================================================
    // Monitor names
    //==============================================================================================

    public static final String MONITOR_NAME_LOCATION                        = "location";
    /**
     * Several monitor values are not the same as the constant's suffix. For example,
     * MONITOR_NAME_WIFI is wifi_info and MONITOR_NAME_BEACONS is beacon_scan. Always compare by
     * value.
     */
    public static final String MONITOR_NAME_DOCK                            = "dock";
    public static final String MONITOR_NAME_BLUETOOTH                       = "bluetooth";
    public static final String MONITOR_NAME_WIFI                            = "wifi_info";
    public static final String MONITOR_NAME_POWER                           = "power_info";
    public static final String MONITOR_NAME_BEACONS                         = "beacon_scan";
    public static final String MONITOR_NAME_APP_INFO                        = "app_info";
    public static final String MONITOR_NAME_APP_USAGE                       = "app_usage";
    /**
     * The value is android_installed_apps, not installed_apps. Compare
     * PROPERTIES_FILE_KEY_MONITOR_INSTALLED_APPS, which is the configuration key for the same
     * feature.
     */
    public static final String MONITOR_NAME_INSTALLED_APPS                  = "android_installed_apps";
    public static final String MONITOR_NAME_PHONE_USAGE                     = "phone_usage";
    public static final String MONITOR_NAME_MEDIA                           = "media";
    public static final String MONITOR_NAME_HEADSET                         = "headset";
    /**
     * The constant name keeps RECIVED while the value is spelled push_received. This differs from
     * INTENT_ACTION_PUSH_RECIVED, whose value keeps the misspelling.
     */
    public static final String MONITOR_NAME_PUSH_RECIVED                    = "push_received";
    public static final String MONITOR_NAME_PUSH_CONSUMED                   = "push_consumed";
    public static final String MONITOR_NAME_INFO_UPDATE                     = "info_update";
    public static final String MONITOR_NAME_TIMEZONE                        = "timezone";
    public static final String MONITOR_NAME_USER_PRESENT                    = "user_present";
    /**
     * The value is screen_state.
     */
    public static final String MONITOR_NAME_SCREEN                          = "screen_state";
    /**
     * The value app_usage_trail is different from MONITOR_NAME_APP_USAGE's app_usage.
     */
    public static final String MONITOR_NAME_APP_USAGE_TRAIL                 = "app_usage_trail";



    //==============================================================================================
    // Thread names
    //==============================================================================================

    public static final String THREAD_NAME_BG_THREAD_CELLSIGNAL             = "placer-bg-cs";
    /**
     * The thread names share the placer-bg- prefix and differ only by a two-letter suffix.
     */
    public static final String THREAD_NAME_BG_THREAD_STOPBEACONS            = "placer-bg-sb";
    public static final String THREAD_NAME_BG_THREAD_JOBSCHEDULER           = "placer-bg-js";

    //==============================================================================================
    // Constants
    //==============================================================================================
    public static final int MIN_API_LEVEL_SUPPORTED_BY_PLACER = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    //==============================================================================================
    // Various time constants
    //==============================================================================================

    public static final int MIN_GMS_REQUIRED_VERSION = 8115000;
    /**
     * The three base units are stored as long but computed in int arithmetic. 1000 * 60 * 60 =
     * 3,600,000 still fits in an int. Any larger product should multiply one of these long
     * constants so that it stays in long arithmetic.
     */
    public static final long TIME_MILLIS_CONST_ONE_SECOND = 1000;
    public static final long TIME_MILLIS_CONST_ONE_MINUTE = 1000 * 60;
    public static final long TIME_MILLIS_CONST_ONE_HOUR = 1000 * 60 * 60;
    /**
     * 23 × 3,600,000 = 82,800,000 ms, one hour short of a full day.
     */
    public static final long TIME_MILLIS_MAX_ACCESS_TOKEN_AGE = 23 * TIME_MILLIS_CONST_ONE_HOUR;

    /**
     * 24 × 3,600,000 = 86,400,000 ms, one day.
     */
    public static final long TIME_MILLIS_DEFAULT_DELAY_HATCHRATE = 24 * TIME_MILLIS_CONST_ONE_HOUR;

    public static final long TIME_MILLIS_MIN_TIME_BETWEEN_LOGIN_ATTEMPTS = TIME_MILLIS_CONST_ONE_HOUR;
    /**
     * 4 × 3,600,000 = 14,400,000 ms, against a 3,600,000 ms minimum gap between login attempts on
     * the line above.
     */
    public static final long TIME_MILLIS_LOGIN_LEEWAY_WINDOW = 4 * TIME_MILLIS_CONST_ONE_HOUR;

    /**
     * 10 × 1000 = 10,000 ms.
     */
    public static final long TIME_MILLIS_WAKELOCK_TIMEOUT_FOR_NETWORK = 10 * TIME_MILLIS_CONST_ONE_SECOND;

    public static final long TIME_MILLIS_TIMED_MONITOR_TRIGGER = 15 * TIME_MILLIS_CONST_ONE_MINUTE;
    /**
     * 5 × 60,000 = 300,000 ms of window, with a 900,000 ms backup delay on the next line.
     */
    public static final long TIME_MILLIS_BACKUP_ALARM_WINDOW = 5 * TIME_MILLIS_CONST_ONE_MINUTE;
    public static final long TIME_MILLIS_BACKUP_ALARM_DELAY = 15 * TIME_MILLIS_CONST_ONE_MINUTE;

    /**
     * 900,000 ms (15 minutes). The limit on the next line is 600,000 ms (10 minutes), which is
     * shorter.
     */
    public static final long TIME_MILLIS_MAX_INTERVAL_BETWEEN_LOCATION_REPORTS = 15 * TIME_MILLIS_CONST_ONE_MINUTE;
    public static final long TIME_MILLIS_MAX_INTERVAL_BETWEEN_REPORTS_ON_USERVIEW = 10 * TIME_MILLIS_CONST_ONE_MINUTE;

    /**
     * 3 × 60,000 = 180,000 ms.
     */
    public static final long TIME_MILLIS_MONITORED_BEACON_MAX_ABSENCE = 3 * TIME_MILLIS_CONST_ONE_MINUTE;

    public static final long TIME_MILLIS_GPS_TIMEOUT = 60 * TIME_MILLIS_CONST_ONE_SECOND;
    /**
     * This has the same value as TIME_MILLIS_GPS_TIMEOUT, 60,000 ms.
     */
    public static final long TIME_MILLIS_GPS_TIMEOUT_HARD_LIMIT = 60 * TIME_MILLIS_CONST_ONE_SECOND;

    /**
     * A bare 20 ms, not multiplied by a base unit like the values around it.
     */
    public static final long TIME_MILLIS_IMMEDIATE_LOCATION_TIME_INTERVAL = 20;
    public static final long TIME_MILLIS_NETWORK_PROVIDER_TIME_INTERVAL = 5 * TIME_MILLIS_CONST_ONE_SECOND;
    /**
     * The network provider runs on a 5,000 ms interval with a 30,000 ms skip threshold. The
     * passive provider below uses 180,000 ms and the same 30,000 ms threshold.
     */
    public static final long TIME_MILLIS_NETWORK_PROVIDER_SKIP_THRESHOLD = 30 * TIME_MILLIS_CONST_ONE_SECOND;
    public static final long TIME_MILLIS_PASSIVE_PROVIDER_TIME_INTERVAL = 3 * TIME_MILLIS_CONST_ONE_MINUTE;
    public static final long TIME_MILLIS_PASSIVE_PROVIDER_SKIP_THRESHOLD = 30 * TIME_MILLIS_CONST_ONE_SECOND;
    /**
     * This is 60,000 ms of expiry, with 5,000 ms updates and a 1-metre displacement on the next
     * lines.
     */
    public static final long TIME_MILLIS_GMS_GPS_EXPIRATION_DURATION = TIME_MILLIS_CONST_ONE_MINUTE;
    public static final long TIME_MILLIS_GMS_GPS_LOCATION_TIME_INTERVAL = 5 * TIME_MILLIS_CONST_ONE_SECOND;
    public static final float GMS_GPS_DISPLACEMENT_METERES = 1f;

    /**
     * 4 × 60,000 = 240,000 ms. The relaxed interval on the next line is 9 × 60,000 = 540,000 ms.
     */
    public static final long TIME_MILLIS_KITKAT_TIMERS_INTERVAL = 4 * TIME_MILLIS_CONST_ONE_MINUTE;
    public static final long TIME_MILLIS_KITKAT_TIMERS_INTERVAL_RELAXED = 9 * TIME_MILLIS_CONST_ONE_MINUTE;

    //Default windowing of inexact timers.
    public static final long TIME_MILLIS_KITKAT_TIMERS_INTERVAL_WINDOW_DURATION = 3 * TIME_MILLIS_CONST_ONE_MINUTE;
    /**
     * 15 × 60,000 = 900,000 ms.
     */
    public static final long TIME_MILLIS_KITKAT_TIMERS_PERIODIC_INTERVAL = 15 * TIME_MILLIS_CONST_ONE_MINUTE;

    /**
     * 60 × 60,000 = 3,600,000 ms, the same as one hour.
     */
    public static final long TIME_MILLIS_PERSISTENCE_WATCHDOG_THRESHOLD = 60 * TIME_MILLIS_CONST_ONE_MINUTE;

    /**
     * 900,000 ms, followed by a 30,000 ms wake-up.
     */
    public static final long TIME_MILLIS_CREATE_USER_DELAY = 15 * TIME_MILLIS_CONST_ONE_MINUTE;
    public static final long TIME_MILLIS_WAKE_UP_AFTER_CREATE_USER = 30 * TIME_MILLIS_CONST_ONE_SECOND;
    /**
     * 6 × 3,600,000 = 21,600,000 ms.
     */
    public static final long TIME_MILLIS_MAX_INTERVAL_BETWEEN_REPORTS_MSEC = 6 * TIME_MILLIS_CONST_ONE_HOUR;

    //const for write log to file
    public static final long TIME_MILLIS_WRITE_LOG_FILE = 15 * TIME_MILLIS_CONST_ONE_MINUTE;

    //==============================================================================================
    // Request codes
    //==============================================================================================
    public static final int REQUEST_CODE_NETWORK_LOCATION = 40;
    /**
     * The request codes 40, 50, 60 and 80 are all different. Android treats two PendingIntents
     * with the same request code and an equal Intent as one, so keeping the codes distinct keeps
     * each provider's PendingIntent separate.
     */
    public static final int REQUEST_CODE_IMMEDIATE_LOCATION = 50;
    public static final int REQUEST_CODE_GPS_LOCATION = 60;
    public static final int REQUEST_CODE_PASSIVE_LOCATION = 80;

    //==============================================================================================
    // Various behaviour boolean params
    //==============================================================================================

    public static final boolean USE_INEXACT_TIMERS = true;
    /**
     * These are compile-time flags, like ALWAYS_REPORT_TO_SERVER.
     */
    public static final boolean PERSISTENT_STATIC_MODE = true;
    public static final boolean REQUEST_GPS_LOCATION_ON_ENTERING_STATIC = true;
    // Recommended recalculations values
    public final static float DISTANCE_METERS_PASSIVE_PROVIDER_INTERVAL = 10;
    /**
     * A minimum distance of 0 metres, when given as a location request's distance filter, sets no
     * movement threshold, so updates are governed only by time.
     */
    public final static float DISTANCE_METERS_NETWORK_PROVIDER_DISTANCE_INTERVAL = 0;
    public final static float DISTANCE_METERS_IMMEDIATE_LOCATION_DISTANCE_INTERVAL = 0;
    /**
     * ACCESS_FINE_LOCATION is a dangerous permission, so on API 23 and above it must be granted at
     * runtime.
     */
    public static final String[] PLACER_REQUIRED_RUNTIME_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION};

    // Governing server API call count limits

    public final static int DEFAULT_LIMIT_AMOUNT_OF_TO_READ_FROM_DB_AT_ONCE = 500;
    /**
     * Default cap of 8 GPS bursts per day.
     */
    public final static int DEFAULT_LIMIT_COUNT_FOR_DAILY_GPS_BURSTS = 8;
    /**
     * Default cap of 999 remote API calls.
     */
    public final static int DEFAULT_LIMIT_COUNT_FOR_REMOTE_API = 999;

    // Various default params
    public final static int GPS_INVOKATIONS_MEMORY_COUNT = 50;
}
