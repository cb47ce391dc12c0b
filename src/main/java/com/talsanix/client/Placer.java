/*
 * A static entry point for the location SDK: activateWithKey resolves the app key (from the
 * argument or from placer.properties), stores the key, server URLs and logging choice through
 * PersistentData, marks the SDK ACTIVE and schedules the enable wakeup. It also keeps the
 * application context in sAppContext. Most other calls test that field and refuse to run until
 * activation has set it. The places, events and venue queries also need a stored access token;
 * they build a request through BlockingRequest and return null on any failure. User id and user
 * info are persisted and then announced through a SEND_USER_UPDATE wakeup, while interactive mode
 * and immediate reports are broadcast to PlacerReceiver.
 */
package com.talsanix.client;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.talsanix.client.comm.BlockingRequest;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.EventsResponse;
import com.talsanix.client.comm.NetworkRequestQueue;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.comm.PlacesResponse;
import com.talsanix.client.comm.VenuesResponse;
import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.SDK_STATE;
import com.talsanix.client.entities.VenueInfo;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * Public APIs of the Placer location SDK 
 */
@SuppressWarnings("unused")
public class Placer {
	
	/** Activates Placer with the app key taken from placer.properties. */
	public static void activate(Context context) {
		// Passing null sends activateWithKey down the placer.properties path for the key and for
		// logging_level.
		activateWithKey(context, null);
	}

    /** This is the public activation api function, the application calls this:
     *      Placer.activateWithKey(Context, String)
     */
    public static void activateWithKey(Context context, String appKey) {
		// Below API 14 nothing is stored, so sAppContext stays null and every call that checks it
		// keeps refusing to run.
		if (Build.VERSION.SDK_INT < 14) {
			PlacerLogger.errorWithLogcat("Placer will not be initialized since API level of device is - " + Build.VERSION.SDK_INT + ", while minimum required is 14");
			return;
		}

		PlacerLogger.i("Initializing Placer v2.7.6.89");
		String logmsg = "Initializing Placer v2.7.6.89";
		Log.i(TAG, logmsg);

		// The static field holds the application context, so the stored context stays valid beyond
		// any one activity or receiver that called in.
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			PlacerLogger.errorWithLogcat("Placer initialization failed - 'applicationContext' argument is null");
			return;
		}
		// sAppContext is set before the key is checked, so even an activation that fails on a bad
		// key leaves the other static calls usable.
		sAppContext = appContext;

		// props stays null when a key argument is given. It is loaded further down, only for the
		// server_base_url override.
		Properties props = null;
        // if no key is given, fall back to placer.properties:
        if (TextUtils.isEmpty(appKey)) {
            PlacerLogger.w("Placer: activateWithKey: appkey was not supplied as argument. falling back to placer.properties file");
            props = PlatformUtils.getPropertiesFromFile(sAppContext);
            if (props != null) {
                appKey = props.getProperty("placer_application_key");
            }
            // apply the logging level from the config file
            if (props != null) {
                // Any non-empty value other than exactly "false" turns logs on (for example "0" or
                // "true"), "false" turns them off, and a missing or empty value leaves the stored
                // setting unchanged. A key passed as an argument skips this block entirely.
                String s = props.getProperty("logging_level");
                if (!TextUtils.isEmpty(s) && !s.equals("false")) {
                    PersistentData.setPrintLogs(sAppContext, true);
                    PlacerLogger.d("Placer: activateWithKey: logs were turned on by config file");
                }
                if (!TextUtils.isEmpty(s) && s.equals("false")) {
                    PersistentData.setPrintLogs(sAppContext, false);
                    PlacerLogger.d("Placer: activateWithKey: logs were turned OFF by config file");
                }
            }
        }

        if (appKey != null) {
            // Trimming comes before the empty check, so a key of only spaces is rejected the same
            // as a missing one.
            appKey = appKey.trim();
        }

		if (TextUtils.isEmpty(appKey)) {
			PlacerLogger.errorWithLogcat("Placer initialization failed - supplied appkey is invalid");
			return;
		} else {
            // The key is written only when it differs from the stored one; appKey is non-empty
            // here, so the comparison also covers a store that holds no key yet.
            if (!appKey.equals(PersistentData.getApplicationKey(sAppContext))) {
    			PlacerLogger.w("Placer: activateWithKey: app key change detected");
                PersistentData.setApplicationKey(sAppContext, appKey);
            }

            // The key is lowercased first, so the suffix test ignores case. A matching key sets the
            // staging URLs, and any other key the production ones, API base URL included. The
            // server_base_url property read below runs afterwards and overrides either choice.
            if (appKey.toLowerCase().endsWith("oath")) {
                PlacerLogger.d("Placer: activateWithKey: app key has suffix 'oath'. Setting matching URLs.");
                PersistentData.setApiServerBaseUrl(sAppContext, "https://mobile-staging-api.partner.example");
                PersistentData.setRemoteConfigBaseUrl(
                        sAppContext, "https://rcfg.partner.example");
                PersistentData.setLoggerHostname(
                        sAppContext, "mobile-staging-api.partner.example");

            } else {
                PersistentData.setApiServerBaseUrl(sAppContext, "https://api.sdk-vendor.example");
                PersistentData.setRemoteConfigBaseUrl(sAppContext, "https://conf.sdk-vendor.example");
                PersistentData.setLoggerHostname(sAppContext, "logging-api.sdk-vendor.example");
            }
        }

        // if we're here from the input key flow, we didn't read props yet.
        if (props == null) {
            // This second read also runs when the file path was taken but the file gave no
            // properties, so the file is simply tried again.
            props = PlatformUtils.getPropertiesFromFile(sAppContext);
        }
        if (props != null) {
            // override the API server base url if the property exists
            String s = props.getProperty("server_base_url");
            if (s != null) {
                PlacerLogger.d("Placer: activateWithKey: overriding API server name with value from placer.properties - " + s);
                if (s.startsWith("https://") && !s.endsWith("/")) {
                    PersistentData.setApiServerBaseUrl(sAppContext, s);
                } else {
                    PlacerLogger.errorWithLogcat("server_base_url was set in placer.properties but is not of form \"https://[host]\"  - please note: server must accept SSL (https) and there shouldn't be any trailing slashes.");
                }
            }
        }

		// The state is written only when it is not already ACTIVE, so PAUSED and DEACTIVATED both
		// become ACTIVE. The enable wakeup below is still requested on every successful
		// activation.
		if (!isActive(sAppContext)) {
            // set the SDK_STATE.ACTIVE
			PlacerLogger.i("Placer: activateWithKey: SDK_STATE changed to ACTIVE");
			PersistentData.setSdkState(sAppContext, SDK_STATE.ACTIVE);
		}

		// trigger Enable sequence of events:
		SmartTimer.getInstance(appContext).requestSingleWakeup(
				"com.talsanix.action.ENABLE_PLACER",
				0, 0);
	}

    /** This is the counterpart of the activate APIs: it deactivates the Placer sdk. */
    public static void deactivate(Context context) {
        // set the SDK state to DEACTIVATED:
        PersistentData.setSdkState(context, SDK_STATE.DEACTIVATED);

        // trigger Disable sequence of events
        SmartTimer.getInstance(context).requestSingleWakeup(
                "com.talsanix.action.DISABLE_PLACER",
                0, 0);
    }

	/** Gets the alternative venue suggestions for a given Place. */
	@Nullable
	public static List<VenueInfo> getAlternativeVenues(String placeId) {
		// Until activation has set sAppContext, this returns null without any request.
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.getAlternativeVenues(String) - must be called after activation");
			return null;
		}

		List<VenueInfo> venues = null;
		if (placeId == null) {
			PlacerLogger.errorWithLogcat("Placer: getAlternativeVenues: Place ID is null");
			return null;
		}
		
		try {
			// Without a stored access token the call stops here; a token that is present is handed
			// to PlacerObjectRequest first.
			if (!verifyAccessToken()) {
				PlacerLogger.errorWithLogcat("Placer: getAlternativeVenues: remote user is still pending. please try again later");
				return null;
			}
			
			BlockingRequest request = new BlockingRequest<>();
			Map<String,String> params = new HashMap<>();
			params.put("matcher", "true");
			Endpoints.Init(sAppContext);
			// Endpoints.Init runs with the app context before the endpoint template is read, and
			// the place id fills its format placeholder.
			String endpoint = String.format(Endpoints.GET_ALT_VENUES, placeId);
			
			// The generic response is cast to VenuesResponse; a null result is treated as an empty
			// response and returned as null.
			VenuesResponse res = (VenuesResponse) request.performRequest(sAppContext, endpoint, VenuesResponse.class, params);
			
			if (res == null) {
				PlacerLogger.errorWithLogcat("Placer: getAlternativeVenues: response is empty");			
				return null;
			}
			venues = res.getData();
			
		} catch (Exception e) {
			// Exceptions are logged, not thrown, so the caller gets the still-null venues. Null
			// therefore stands for activation, token, response and exception failures alike.
			PlacerLogger.errorWithLogcat("Placer: getAlternativeVenues: exception - " + e.getMessage());
		}

		return venues;		
	}


	/**
	 * A null place id means getEventsForPlace adds no place_id filter, so events for all places in
	 * the range are asked for.
	 */
	public static List<Event> getEvents(Date startDate, Date endDate) {
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.getEvents(Date, Date) - must be called after activation");
			return null;
		}
		return getEventsForPlace(null, startDate, endDate);
	}


	@Nullable
	public static List<Event> getEventsForPlace(String placeId, Date startDate, Date endDate) {
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.getEventsForPlace(String, Date, Date) - must be called after activation");
			return null;
		}

		List<Event> events = null;

		try {
			if (!verifyAccessToken()) {
				PlacerLogger.errorWithLogcat("Placer: getEventsForPlace: remote user is still pending. please try again later");
				return null;
			}
			Map<String,String> params = new HashMap<>();
			PlatformUtils.putDateRange(params, startDate, endDate);
			params.put("matcher", "true");
			// Both null and "" leave out place_id.
			if (!TextUtils.isEmpty(placeId)) {
				params.put("place_id", placeId);
			}
			// One request is made with limit 999; no further pages are asked for.
			int pageSize = 999;
			params.put("limit", Integer.toString(pageSize));
			Endpoints.Init(sAppContext);
			BlockingRequest request = new BlockingRequest<>();
			EventsResponse res = (EventsResponse) request.performRequest(sAppContext, Endpoints.EVENTS_GET, EventsResponse.class, params);

			if (res == null) {
				PlacerLogger.errorWithLogcat("Placer: getEventsForPlace: response is empty");
				return null;
			}
			events = res.getData();

		} catch (Exception e) {
			PlacerLogger.errorWithLogcat("Placer: getEventsForPlace: exception - " + e.getMessage());
		}

		return events;
	}


    /** Returns the runtime permissions needed by the SDK monitors which the user hasn't granted yet.
     *  Only checked on API version [ >= 23 ] (Marshmallow)
     */
    public static String[] getListOfMissingRuntimePermissions(Context context) {
        // Starting with a zero-length array means callers below API 23 get an empty array, never
        // null.
        String[] missing = new String[0];
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // refresh which monitors lack runtime permissions:
            PlacerConfiguration config = PlatformUtils.readPlacerConfigFromFile(context.getApplicationContext());
            // Disabling and then re-enabling against current grants brings the config's record of
            // monitors without permissions up to date before it is read below.
            VerifyManifest.disableMonitorsWithoutPermissions(context.getApplicationContext(), config);
            // reactivate any monitor whose permissions were granted
            VerifyManifest.enableMonitorsWithNewPermissions(context.getApplicationContext(), config);

            // The permissions come only from monitors that are still disabled. While logging is
            // on, WRITE_EXTERNAL_STORAGE is added as well.
            Set<String> m = VerifyManifest.getMissingPermissionsFromDisabledMonitors(config);
            if (PlacerLogger.isOn()) {
                m.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            List<String> checklist = new ArrayList<>();
            for (String p : m) {
                // Each candidate is checked against the app again, and only those not granted are
                // kept. A permission granted in the meantime is left out.
                int x = context.getApplicationContext().checkCallingOrSelfPermission(p);
                if (x != PackageManager.PERMISSION_GRANTED) {
                    PlacerLogger.d(TAG, "Placer: getListOfMissingRuntimePermissions: will check for: " + p);
                    checklist.add(p);
                }
            }
            missing = checklist.toArray(new String[checklist.size()]);
        }
        PlacerLogger.d(TAG, "Placer: getListOfMissingRuntimePermissions: total missing: " + missing.length);
        return missing;
    }

	/**
	 * Follows the same order as the other queries: activation check, token check, Endpoints.Init,
	 * one request, and null on any failure.
	 */
	public static List<Place> getPlaces(Date startDate, Date endDate) {
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.getPlaces(Date, Date) - must be called after activation");
			return null;
		}
		
		List<Place> places = null;
		try {
			if (!verifyAccessToken()) {
				PlacerLogger.errorWithLogcat("Placer: getPlaces: remote user is still pending. please try again later");
				return null;
			}
			
			BlockingRequest request = new BlockingRequest<>();
			Map<String,String> params = new HashMap<>();
            PlatformUtils.putDateRange(params, startDate, endDate);
			// Only active places are asked for, up to 999 in one request, with the date range
			// added by putDateRange.
			params.put("is_active", "true");
			int pageSize = 999;
			params.put("limit", Integer.toString(pageSize));
			params.put("matcher", "true");
			Endpoints.Init(sAppContext);

			PlacesResponse res = (PlacesResponse) request.performRequest(sAppContext, Endpoints.PLACES_GET, PlacesResponse.class, params);
	
			if (res == null) {
				PlacerLogger.errorWithLogcat("Placer: getPlaces: response is empty");			
				return null;
			}
			places = res.getData();
			
		} catch (Exception e) {
			PlacerLogger.errorWithLogcat("Placer: getPlaces: exception - " + e.getMessage());
		}
	
		return places;		
	}

	/**
	 * Returns the user identifier that is currently set. null if not set
	 * @return String
	 */
	@Nullable
	public static String getUserId() {
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.getUserId() - must be called after activation");
			return null;
		}
		// Reads the persisted value, so an id set in an earlier run is returned after a restart
		// once activation has run again.
		return PersistentData.getUserId(sAppContext);
	}

	/**
	 * Returns the user info that is currently set. null if not set
	 * @return Map of user attributes
	 */
	@Nullable
	public static Map<String,String> getUserInfo() {
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.getUserInfo() - must be called after activation");
			return null;
		}
		
		return PersistentData.getUserInfo(sAppContext);
	}

	public static String getVersion() {
		return "PlacerSDK 2.7.6.89";
	}

	/**
	 * The state is stored as an enum ordinal under "sdk_state", and a missing entry counts as
	 * DEACTIVATED. Reordering SDK_STATE constants would change what stored numbers mean.
	 */
	public static boolean isActive(Context context) {
		return PersistentData.getInt(context, "sdk_state",
				SDK_STATE.DEACTIVATED.ordinal()) ==
				SDK_STATE.ACTIVE.ordinal();
	}

	/**
	 * The same stored ordinal is compared with PAUSED; with no entry, this returns false.
	 */
	public static boolean isPaused(Context context) {
		return PersistentData.getInt(context, "sdk_state",
				SDK_STATE.DEACTIVATED.ordinal()) == SDK_STATE.PAUSED.ordinal();
	}

    // sends an Action intent via broadcast on behalf of a caller static function
	private static void sendActionToReceiver(String action) {
		if (sAppContext == null) {
			PlacerLogger.e("Placer: sendActionToReceiver: sAppContext is null");
			return;
		}
		try {
			// An explicit intent names PlacerReceiver and is limited to this app's package, so
			// only that receiver gets the action.
			Intent intent = new Intent(sAppContext, PlacerReceiver.class);
			intent.setAction(action);
			intent.setPackage(sAppContext.getPackageName());
			sAppContext.sendBroadcast(intent);
		} catch (Exception e) {
			// Broadcast failures are only logged; callers such as sendMonitorsNow get no result.
			PlacerLogger.e("Placer: sendActionToReceiver: exception - " + e.getMessage());
		}
	}

    /** Forces a report of data to be sent immediately */
    public static void sendMonitorsNow() {
        if (sAppContext == null) {
            PlacerLogger.errorWithLogcat("Placer: sendMonitorsNow: Please call Placer.activate() first");
            return;
        }
        // The report itself is left to PlacerReceiver; this only broadcasts the action.
        sendActionToReceiver("com.talsanix.action.MONITOR_REPORT");
    }


    /**
     * True means the update was queued. The server's answer goes to the future, which this method
     * does not wait on, so a later server error still returns true.
     */
    public static boolean sendPlaceUpdate(Place place) {
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.sendPlaceUpdate(Place) - must be called after activation");
			return false;
		}

		if (place == null) {
			PlacerLogger.errorWithLogcat("Placer: sendPlaceUpdate: argument is null");
			return false;
		}
		
		try {
			if (!verifyAccessToken()) {
				PlacerLogger.errorWithLogcat("Placer: sendPlaceUpdate: remote user is still pending. please try again later");
				return false;
			}
			
			// prepare the post url
			String url = Endpoints.PLACES_UPDATE(place.getId());
	
			// method 1 is POST, with the place json as the request body
			RequestFuture<JSONObject> future =  RequestFuture.newFuture();
			// The same future acts as both success and error listener for the request.
			PlacerObjectRequest placeUpdateRequest = new PlacerObjectRequest(1, url, place.toJSON(), future, future);
	
			// submit the request
			NetworkRequestQueue.add(placeUpdateRequest);
		} catch (Exception e) {
			// When the cause is a VolleyError it is logged through its own overload before the
			// general handler runs.
			if (e.getCause() instanceof VolleyError) PlacerLogger.e((VolleyError)e.getCause());
			PlacerLogger.handleException(e);
			return false;
		}
		return true;
	}


    /**
     * Sets attributes about the current user; same as sendUserInfo().
     * @param userInfo the user attributes to store
     */
	public static void setUserInfo(Map<String, String> userInfo) {
		// This check repeats the one in sendUserInfo, which does the storing and scheduling.
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.setUserInfo(String) - must be called after activation");
			return;
		}
		sendUserInfo(userInfo);
	}


	public static void setUserId(String userId) {
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.setUserId(String) - must be called after activation");
			return;
		}
		PlacerLogger.d("Placer: setUserId: userId - " + userId);
		
		// Null or empty ids are rejected with an error log and change nothing.
		if (!TextUtils.isEmpty(userId)) {
			String old = PersistentData.getUserId(sAppContext);
			// Only a new or changed id is stored and announced, so repeating the same id schedules
			// no extra SEND_USER_UPDATE.
			if (TextUtils.isEmpty(old) || !userId.equals(old)) {
				PersistentData.setUserId(sAppContext, userId);
				SmartTimer.getInstance(sAppContext).requestSingleWakeup(
						"com.talsanix.action.SEND_USER_UPDATE",
						0, 0);
				PlacerLogger.d("Placer: setUserId: done");
			}
		} else {
			PlacerLogger.errorWithLogcat("Placer: setUserId: provided userId is null or empty");
		}
	}

    /*  Saves the class name of the app's notifications receiver.
     */
    public static void setNotificationsReceiver(Context context, String className) {
        // Empty or null names are silently ignored. This uses the passed context, so it works
        // before activation.
        if (!TextUtils.isEmpty(className)) {
            PlatformUtils.saveNotificationsReceiverClassName(context.getApplicationContext(), className);
        }
    }

    /** stores the user info and schedules a user update */
	public static void sendUserInfo(Map<String, String> userInfo) {
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.sendUserInfo(Map<String, String>) - must be called after activation");
			return;
		}
		// A null map and an empty map are both rejected before anything is stored.
		if (userInfo == null) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.sendUserInfo(Map<String, String>) - argument is null");
			return;
		}
		if (userInfo.entrySet().isEmpty()) {
			PlacerLogger.errorWithLogcat("ERROR - Placer.sendUserInfo(Map<String, String>) - argument map is empty");
			return;
		}

		// The map is persisted first, so the wakeup, requested with zero delays, runs after the
		// new info is saved.
		PersistentData.setUserInfo(sAppContext, userInfo);
		SmartTimer.getInstance(sAppContext).requestSingleWakeup(
				"com.talsanix.action.SEND_USER_UPDATE",
				0, 0);
		PlacerLogger.d("Placer: sendUserInfo: done");
	}

    /** Shows the dialog of runtime permissions for all the SDK services on supported platforms: API >= 23 (Marshmallow)
     *  This should be called from an activity.
     */
    public static void showRuntimePermissionsDialog(Activity activity) {
        String[] missing;
        // On API 23 and up, missing permissions are requested; the result reaches the activity's
        // onRequestPermissionsResult with PLACER_REQUEST_RUNTIME_PERMISSIONS_CODE.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            missing = getListOfMissingRuntimePermissions(activity);
            // When nothing is missing no dialog is shown.
            if (missing.length > 0) {
                activity.requestPermissions(missing, PLACER_REQUEST_RUNTIME_PERMISSIONS_CODE);
            }
        }
    }

    /** sends the start interactive broadcast action to PlacerReceiver */
	public static void startInteractiveMode() {
		// The debug line is logged even when the call is then refused for lack of activation.
		PlacerLogger.d("Placer: startInteractiveMode");
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("Placer: startInteractiveMode: Please call Placer.activate() first");
			return;
		}
		sendActionToReceiver("com.talsanix.action.START_INTERACTIVE");
	}

    /** sends the stop interactive broadcast action to PlacerReceiver */
	public static void stopInteractiveMode() {
		PlacerLogger.d("Placer: stopInteractiveMode");
		if (sAppContext == null) {
			PlacerLogger.errorWithLogcat("Placer: stopInteractiveMode: Please call Placer.activate() first");
			return;
		}
		sendActionToReceiver("com.talsanix.action.STOP_INTERACTIVE");
	}
	
	/**
	 * Returns true only when a context exists and a non-empty access token is stored.
	 */
	private static boolean verifyAccessToken() {
		boolean ret = false;
		if (sAppContext == null) {
			PlacerLogger.e("Placer: verifyAccessToken: sAppContext is null");
			return ret;
		}
		String accessToken = PersistentData.getAccessToken(sAppContext);
		if (TextUtils.isEmpty(accessToken)) {
			PlacerLogger.e("Placer: verifyAccessToken: accesstoken is null or empty");
			return ret;
		}
		// The token is set on PlacerObjectRequest before any request is built, so every query
		// method calls this first.
		PlacerObjectRequest.setAccessToken(accessToken);
		return true;
	}

	// Constants
	private static final String TAG = "PlacerSDK";

    // broadcast action names
    public static final String PLACER_ACTION_NAME_GEOFENCE_TRIGGER = "com.talsanix.action.TRIGGER_FIRED";
    public static final String PLACER_ACTION_NAME_BEACON_DETECTED = "com.talsanix.action.BEACON_DETECTED";

    /** request ID for runtime permissions requests in [ onRequestPermissionsResult() ] callback  */
    public static final int PLACER_REQUEST_RUNTIME_PERMISSIONS_CODE = 914537;

	/**
	 * Set only by activateWithKey and null until then; the "must be called after activation"
	 * checks all test this field.
	 */
	private static Context sAppContext;
}
