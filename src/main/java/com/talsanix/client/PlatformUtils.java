/*
 * Static helpers that an Android SDK uses to read its bundled properties asset into the shared
 * configuration singleton, to describe the device and user as JSON, to query radios and
 * connectivity, and to send broadcasts limited to the host app's package. The static hosting-app
 * fields are filled by setHostingAppDetails and read through their getters, which turn null into
 * an empty string. The advertising id moves between calls through PersistentData:
 * updateAdvertisingIdAsync stores it under "user_advertising_id", and getDeviceInfo reads it back,
 * so it only appears once the background fetch has finished. prepForNetworking sets the hosting
 * details, access token and endpoints, in that order.
 */
package com.talsanix.client;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.UserData;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformUtils {

	/**
	 * Callback for requestSignalStrengthOnce; it is called once, on that request's background
	 * thread, with the first signal reading.
	 */
	public interface SignalStrengthListener {
		public void onSignalStrength(SignalStrength signalStrength);
	}

	/**
	 * Package name of the app hosting the SDK. It starts empty and changes only through
	 * setHostingAppBundleIdStr, which ignores null and empty values.
	 */
	public static String hostingAppBundleId = "";
	/**
	 * Version name of the hosting app, kept the same way as hostingAppBundleId through
	 * setHostingAppVersionStr.
	 */
	public static String hostingAppVersion = "";

	/**
	 * Single advertising-id task for the whole process. An AsyncTask can be executed only once, so
	 * updateAdvertisingIdAsync creates it lazily and runs it only while it is still PENDING.
	 */
	private static AsyncTask<Void, Void, String> advertisingIdTask = null;
	
	private static Handler backgroundHandler = null;
	private static HashSet<String> systemPackageNames;
	
	static {
		// Set of package names filled once when the class loads. A HashSet keeps one copy of each
		// name.
		systemPackageNames = new HashSet<String>();

		systemPackageNames.add("com.android.systemui");
		systemPackageNames.add("system");
		systemPackageNames.add("com.android.phone");
		systemPackageNames.add("com.android.nfc");
		systemPackageNames.add("com.nuance.xt9.input");
		systemPackageNames.add("com.android.launcher");
		systemPackageNames.add("com.android.launcher");
		systemPackageNames.add("com.motorola.blur.service.blur");
		systemPackageNames.add("com.motorola.blur.service.main");
		systemPackageNames.add("com.motorola.contacts");
		systemPackageNames.add("com.motorola.process.system");
		systemPackageNames.add("com.android.settings");
		systemPackageNames.add("com.motorola.blur.home");
		systemPackageNames.add("com.motorola.usb");
		systemPackageNames.add("com.motorola.PerformanceManager");
		systemPackageNames.add("com.motorola.batterymanager");
		systemPackageNames.add("com.motorola.Dlna");
	}
	
	/**
	 * Difference, in milliseconds, between the device clock's offset to the event time
	 * and its offset to the server time.
	 */
	public static long computeClockOffset(long currentMillis, long serverSeconds, long currentEpochMillis, long eventTimeSeconds) {
		
		// Seconds are converted to milliseconds before subtracting, so both offsets share one
		// unit. Example: currentEpochMillis 10,500 and eventTimeSeconds 10 give 500;
		// currentMillis 20,300 and serverSeconds 20 give 300; the result is 200.
		long eventTimeMs = eventTimeSeconds * 1000;
		long serverMs = serverSeconds * 1000;
		
		long systemClockMs = currentEpochMillis - eventTimeMs;
		long gtMs = currentMillis - serverMs;

		return systemClockMs - gtMs;
	}
	
	/**
	 * Applies the options found in placer.properties to the configuration.
	 * 
	 * @param props
	 * @return
	 */
	private static PlacerConfiguration parseConfiguration(Properties props)
	{
		// The singleton is changed in place and returned, so every holder of the instance sees
		// these settings.
		PlacerConfiguration config = PlacerConfiguration.getInstance();

		// A null Properties means no asset was read, so the configuration stays as it is.
		if (props == null) {
			PlacerLogger.d("PlatformUtils: parseProperties: no placer.properties file, return default config");
			return config;
		}
		
		String monitor_location = props.getProperty("monitor_location");

		// Each option below changes the configuration only when its value is the one literal it
		// tests for, matched case-insensitively. A missing key or any other value leaves that
		// setting untouched.
		if (monitor_location != null && monitor_location.equalsIgnoreCase("false")) {
			config.setGeoDataEnabled(false);
			PlacerLogger.e("turning off location monitor");
		}
		
		String wifiOff = props.getProperty("monitor_wifi_data");
		if (wifiOff != null && wifiOff.equalsIgnoreCase("false")) {
			config.setWifiDataEnabled(false);
		}

		String installedAppsProp = props.getProperty("monitor_installed_apps");
		if (installedAppsProp != null && installedAppsProp.equalsIgnoreCase("true")) {
			config.setInstalledAppsEnabled(true);
		}
		
		String batteryOn = props.getProperty("monitor_power");
		if (batteryOn != null && batteryOn.equalsIgnoreCase("true")) {
			config.setPowerEnabled(true);
		}
		
		String pushNotificationsOn = props.getProperty("push_enabled");
		if (pushNotificationsOn != null && pushNotificationsOn.equalsIgnoreCase("true")) {
			config.setPushEnabled(true);
		}
		
		String sharingEnabled = props.getProperty("trigger_notifications_enabled");
		if (sharingEnabled != null && sharingEnabled.equalsIgnoreCase("true")) {
			config.setSharingEnabled(true);
		}
		
		String flightDetection = props.getProperty("flight_detection");
		if (flightDetection != null && flightDetection.equalsIgnoreCase("true")) {
			// The property "flight_detection" drives setBackgroundAllowed; the key and the setter
			// are paired exactly as written.
			config.setBackgroundAllowed(true);
		}
		
		String interactive = props.getProperty("interactive_mode");
		if (interactive != null && interactive.equalsIgnoreCase("true")) {
			// The property "interactive_mode" drives setLegacyMode, and
			// "monitor_beacons_enable_kitkat" below drives setStrictMode; each pair is kept as
			// written.
			config.setLegacyMode(true);
		}
				
		String beaconProp = props.getProperty("monitor_beacons");
		if (beaconProp != null && beaconProp.equalsIgnoreCase("false")) {
			config.setBeaconsEnabled(false);
		}

		String beaconsOnKitKatProp = props.getProperty("monitor_beacons_enable_kitkat");
		if (beaconsOnKitKatProp != null && beaconsOnKitKatProp.equalsIgnoreCase("true")) {
			config.setStrictMode(true);
		} 

		String enterStaticByWifiProp = props.getProperty("option_enter_static_by_wifi");
		if (enterStaticByWifiProp != null && enterStaticByWifiProp.equalsIgnoreCase("false")) {
			config.setOptionEnterStaticByWifi(false);
		} 

		String enterLEStaticByBeaconsProp = props.getProperty("option_enter_static_by_beacons");
		if (enterLEStaticByBeaconsProp != null && enterLEStaticByBeaconsProp.equalsIgnoreCase("false")) {
			config.setOptionEnterStaticByBeacons(false);
		} 

		String sendTriggerNotificationsProp = props.getProperty("option_display_notifications");
		if (sendTriggerNotificationsProp != null && sendTriggerNotificationsProp.equalsIgnoreCase("true")) {
			config.setOptionDisplayNotifications(true);
		} 
		
		String optionGpsForMiniVisits = props.getProperty("option_gps_for_mini_visits");
		if (optionGpsForMiniVisits != null && optionGpsForMiniVisits.equalsIgnoreCase("false")) {
			config.setOptionAllowGpsForMiniVisits(false);
		} 

		String optionImmediateReportForMiniVisits = props.getProperty("option_immediate_report_mini_visits");
		if (optionImmediateReportForMiniVisits != null && optionImmediateReportForMiniVisits.equalsIgnoreCase("false")) {
			config.setOptionAllowImmediateReportForMiniVisits(false);
		} 

		String optionAdvId = props.getProperty("advertising_id");
		if (optionAdvId != null && optionAdvId.equalsIgnoreCase("false")) {
			// A value of "false" for "advertising_id" turns off config.isEnabled(), which
			// getDeviceInfo checks before it starts the advertising-id fetch.
			config.setEnabled(false);
		} 

		String optionBeaconsBatchSize = props.getProperty("max_beacons_filters"); 	
		if (optionBeaconsBatchSize != null) {
			try {
				// Only a positive integer is applied. For example "20" sets the batch size to 20,
				// while "0", "-3" or "abc" leave it unchanged; a NumberFormatException is
				// swallowed for that reason.
				int i = Integer.parseInt(optionBeaconsBatchSize);
				if (i > 0) {
					config.setBatchSize(i);
				}
			} catch (NumberFormatException exception) {
				// Do nothing
			}
		}
		
		return config;
	}
	
	
	/**
	 * Returns the Google Play services version code as a string, or null 
	 * if it could not be read.
	 * 
	 * @return
	 */
	public static String getGooglePlayServicesVersion() {
		String version = null;
		
		try {
			// Reads the version-code constant of the linked services library, not the version
			// installed on the device. Both Exception and Throwable are caught, so a linkage Error
			// also yields null.
			version = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE + "";
			PlacerLogger.d("PlatformUtils: getGooglePlayServicesVersion: GMS version: " + version);
		} catch (Exception e) {
			PlacerLogger.e("PlatformUtils: getGooglePlayServicesVersion: exception: " + e.getMessage());
		} catch (Throwable t) {
			PlacerLogger.e("PlatformUtils: getGooglePlayServicesVersion: throwable: " + t.getMessage());
		}

		return version;
	}
	
	
	public static String formatTimestamp(long timestamp) {
		Date date = new java.util.Date(timestamp);
		// The date is formatted in the device's default time zone. A new SimpleDateFormat is built
		// on each call because that class is not thread-safe.
		SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		return sdf.format(date);
	}
	
	public static String buildErrorMessage(String prefix, VolleyError error) {
		// Builds one of three forms: "prefix null error", "prefix <message>" when there is no HTTP
		// response, or "prefix (404) <response>" when a response is present.
		String message = prefix + " ";

		if (error == null) {
			message += "null error";
		} else if (error.networkResponse == null) {
			message += error.getMessage();
		} else {
			message += "(" + error.networkResponse.statusCode + ") " + error.networkResponse.toString();
		}
		
		return message;
	}

	public static JSONArray getSubArrayOfJSONArray(JSONArray fullArray, int beginIndex, int endIndex) {
		JSONArray subarray = null;
		
		if (beginIndex < 0) {
			PlacerLogger.e("PlatformUtils: getSubArrayOfJSONArray: bad beginIndex");
			return subarray;
		}
		
		// endIndex is inclusive and must be a valid index. For a 5-element array, 1..3 copies
		// three objects and an endIndex of 5 returns null. If beginIndex is greater than endIndex,
		// the result is an empty array.
		if (endIndex < 0 || endIndex > fullArray.length() - 1) {
			PlacerLogger.e("PlatformUtils: getSubArrayOfJSONArray: bad endIndex");
			return subarray;
		}
		
		subarray = new JSONArray();
		
		try {
			for (int i = beginIndex; i <= endIndex; i++) {
				// getJSONObject throws if an element is not a JSON object, and that makes the
				// whole result null, not a partial array.
				subarray.put(fullArray.getJSONObject(i));	
			}
		} catch (JSONException je) {
			PlacerLogger.e("PlatformUtils: getSubArrayOfJSONArray: exception - " + je.getMessage());
			subarray = null;
		}

		return subarray;
	}

	/**
	 * 
	 * @param context
	 * @param appUserId
	 * @param userData
	 * 
	 * @return
	 */
	public static JSONObject getUserInfo(Context context, String appUserId, UserData userData) {
		JSONObject userInfo = null;
		
		try {
			// Starts from the user info stored earlier; if that map is missing, empty or fails to
			// convert, it starts from an empty object.
			Map<String, String> data = PersistentData.getUserInfo(context);
			if (data != null && !data.isEmpty()) {
				userInfo = new JSONObject(data);
			}
		} catch (Exception e) {
			PlacerLogger.e("PlatformUtils: getUserInfo: new json exception - ", e.getMessage());
		}
	
		if (userInfo == null) {
			userInfo = new JSONObject();
		}
		
		try { 
			// The values added next overwrite stored keys of the same name. A non-empty appUserId
			// goes in first, and then the UserData entries.
			if (!TextUtils.isEmpty(appUserId)) {
				userInfo.put("app_user_id", appUserId);
			}
			
			if (userData != null && userData.getData() != null) {
				for (Map.Entry<String, String> entry : userData.getData().entrySet()) {
					// The "languages" key, matched case-insensitively but stored with its original
					// spelling, becomes a JSON array. For example "en,fr" gives ["en","fr"].
					if (entry.getKey().equalsIgnoreCase("languages")) {
						String[] languages = entry.getValue().split(",");
						if (languages.length > 0) {
							JSONArray languagesArray = new JSONArray();
							for (String language : languages) {
								languagesArray.put(language);
							}
							userInfo.put(entry.getKey(), languagesArray);
						}
						continue;
					}
					
					userInfo.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return userInfo;
	}
	
	public static JSONObject getDeviceInfo(Context context, boolean isSessionFresh) {
		PlacerConfiguration config = PlacerConfiguration.getInstance();
		
		if (config != null && config.isEnabled()) {
			// Starts the one-time background fetch. Its result is stored later, so the read a few
			// lines below finds the id only on calls made after the fetch completes.
			updateAdvertisingIdAsync(context.getApplicationContext());
		}

		JSONObject deviceInfo = new JSONObject();
		
		try {
			deviceInfo.put("platform", "Android");
			deviceInfo.put("brand", android.os.Build.BRAND);
			deviceInfo.put("version", android.os.Build.VERSION.SDK_INT);
			deviceInfo.put("model", android.os.Build.MODEL);
			deviceInfo.put("device", android.os.Build.DEVICE);
			deviceInfo.put("hardware", android.os.Build.HARDWARE);
			deviceInfo.put("product", android.os.Build.PRODUCT);
			deviceInfo.put("os_version", android.os.Build.VERSION.RELEASE);
			deviceInfo.put("sdk_version", Placer.getVersion());
			
			String advId = PersistentData.getString(context.getApplicationContext(), "user_advertising_id", null);
			if (advId != null) {
				deviceInfo.put("advertising_id", advId);
			}
			
			// Location providers are listed only when geo data is enabled and the caller says the
			// session is fresh.
			if (config != null && config.isGeoDataEnabled() && isSessionFresh) {
				JSONArray providersJsonArray = getLocationProviders(context);
				deviceInfo.put("location_providers", providersJsonArray);
			}
			
			// Runtime permission flags are reported only on API 23 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				JSONObject runtimePermissions = getRuntimePermissions(context);
				deviceInfo.put("runtime_permissions", runtimePermissions);
			}
			
			JSONObject wifiProps = getWifiProps(context);
			deviceInfo.put("wifi_properties", wifiProps);
			
			JSONObject bluetoothProps = getBluetoothProps(context);
			deviceInfo.put("bluetooth_properties", bluetoothProps);
			
			String googleServicesVersion = getGooglePlayServicesVersion();
			// A null version from getGooglePlayServicesVersion is sent as "0".
			deviceInfo.put("gms_version", googleServicesVersion == null ? "0" : googleServicesVersion);
			
			JSONArray languages = null;
			languages = new JSONArray(); 
			// Holds a single entry: the default locale's language name, written in that same
			// locale.
			languages.put(Locale.getDefault().getDisplayLanguage());
			deviceInfo.put("languages", languages);
			
			deviceInfo.put("app_display_name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
			deviceInfo.put("app_bundle_idnetifier", context.getApplicationInfo().packageName);

			
			try {
				PackageManager manager = context.getPackageManager();
				// A missing package leaves out only the two version fields; everything added
				// before this point stays.
				PackageInfo info = manager.getPackageInfo(context.getApplicationInfo().packageName, 0);
				deviceInfo.put("app_version_name", info.versionName);
				deviceInfo.put("app_version_code", info.versionCode);
			} catch (PackageManager.NameNotFoundException e1) {
				PlacerLogger.e("PlatformUtils: getDeviceInfo: NameNotFoundException - " + e1.getMessage());
			}
			
		} catch (JSONException je) {
			PlacerLogger.e("PlatformUtils: getDeviceInfo: JSONException - " + je.getMessage());
		}

		return deviceInfo;
	}
	
	/**
	 * Listens on a background thread for the next signal strength update, 
	 * hands it to the listener and stops listening.
	 */
	public static void requestSignalStrengthOnce(Context invocationContext, final SignalStrengthListener listener) {		
		// Returns without listening when there is no listener or no telephony service.
		if (listener == null) {
			PlacerLogger.e("PlatformUtils: requestSignalStrengthOnce: null listener");
			return;
		}
		
		final TelephonyManager tm = (TelephonyManager)invocationContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			PlacerLogger.e("PlatformUtils: requestSignalStrengthOnce: null telephonyManager");
			return;
		}
		
		PlacerLogger.d("PlatformUtils: requestSignalStrengthOnce: start listening");
		
		// Each call starts its own HandlerThread. The PhoneStateListener is created inside the
		// posted Runnable so that its callbacks are delivered on that thread's looper.
		Handler requestHandler = createBgHandler("placer-bg-cs");
		requestHandler.post(new Runnable(){

			@Override
			public void run() {
				tm.listen(new PhoneStateListener() {
					
					@Override
			        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						listener.onSignalStrength(signalStrength);
						
						// Unregisters after the first reading, so the listener fires at most once.
						tm.listen(this, PhoneStateListener.LISTEN_NONE);
						
						// Quitting this looper ends the background thread created for this
						// request. The check against the main looper keeps the UI thread running
						// if the callback ever lands there.
						if (Looper.myLooper() != null && Looper.getMainLooper() != Looper.myLooper()) {
							Looper.myLooper().quit();
						}
					}	
					
				}, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
		});
	}

	public static void saveNotificationsReceiverClassName(Context context, String receiverClassName) {
		// A null class name keeps the one already stored.
		if (receiverClassName == null) {
			return;
		}
		
		PersistentData.putString(context.getApplicationContext(), "notifications_receiver_classname", receiverClassName);
	}

	public static void sendNotificationToUser(Context context, String action, String message, Bundle payload) {
		
		PlacerConfiguration config = PlacerConfiguration.getInstance();
		// Nothing is broadcast unless the display-notifications option is on; parseConfiguration
		// sets it from "option_display_notifications".
		if (!config.isOptionDisplayNotifications()) {
			PlacerLogger.d("PlatformUtils: sendNotificationToUser: Notification will not be displayed - disabled by options");
			return;
		}
		
		Intent intent = new Intent(action);
		
		String className = getNotificationsReceiverClassName(context);
		if (!TextUtils.isEmpty(className)) {
			// When a receiver class was saved, the intent is made explicit to that class.
			// Otherwise it is limited to this package by action alone.
			intent.setClassName(context, className);
		}
		
		intent.setPackage(context.getPackageName());
		if (payload != null) {
			intent.putExtras(payload);
		}
	    // This is added after the payload extras, so it replaces any "message" key the payload
	    // carried.
	    intent.putExtra("message", message);
	    
		try {
			PlacerLogger.d("Placer: sendNotificationToUser: message - " + message);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			PlacerLogger.e("Placer: sendNotificationToUser: exception - " + e);
		}
	}
	
	
	
	/**
	 * Logs the new Bluetooth adapter state; when it turns on, notifies the 
	 * receiver and resumes beacon monitoring if beacons are enabled.
	 * 
	 * @param intent
	 * @param context
	 */
	public static void handleBluetoothAdapterStateChange(Intent intent, Context context) {
		// A missing state extra gives ERROR, which matches no case below and so is neither logged
		// nor acted on.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		switch(state) {
			case BluetoothAdapter.STATE_OFF:
				PlacerLogger.d("PlatformUtils: handleBluetoothAdapterStateChange: STATE_OFF");
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				PlacerLogger.d("PlatformUtils: handleBluetoothAdapterStateChange: STATE_TURNING_OFF");
				break;
			case BluetoothAdapter.STATE_ON:
				PlacerLogger.d("PlatformUtils: handleBluetoothAdapterStateChange: STATE_ON");
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				PlacerLogger.d("PlatformUtils: handleBluetoothAdapterStateChange: STATE_TURNING_ON");
				break;
		}
		
		// Only the final ON state triggers work; TURNING_ON is only logged.
		if (state == BluetoothAdapter.STATE_ON) {
			PlacerReceiver.onBluetoothTurnedOn(context);

			if (PlacerConfiguration.getInstance().isBeaconsEnabled()) {
				PlacerLogger.d("PlatformUtils: handleBluetoothAdapterStateChange: beacons enabled via config, resuming monitoring");
				BeaconWatcher bw = BeaconWatcher.getInstance(context);
				if (bw != null) {
					bw.startMonitoringForBeacons();
				}
			}
		}
	}

	
	public static void setHostingAppBundleIdStr(String str) {
		if (str == null) {
			PlacerLogger.w("PlatformUtils: setHostingAppBundleIdStr: value is null");
			return;
		}
		
		// Null and empty strings are rejected, so the field keeps its previous value.
		if (str.length() < 1) {
			PlacerLogger.w("PlatformUtils: setHostingAppBundleIdStr: value is 0 length");
			return;
		}
		
		PlacerLogger.d("PlatformUtils: setHostingAppBundleIdStr: setting value - " + str);		
		hostingAppBundleId = str;
	}
	
	public static void putDateRange(Map<String, String> params, Date from, Date to) {
		// Writes date-only values in the default time zone and adds a key only for a non-null
		// bound, so either end of the range can be left open.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		if (from != null) {
			params.put("from", f.format(from));
		}

		if (to != null) {
			params.put("to", f.format(to));
		}
	}
	
	/**
	 * 
	 * Makes use of the ConnectivityManager class to determine if the device can
	 * access the network, whether that is via WI-FI or via WWAN.  For simplicity
	 * the code doesn't bother to see which type of connectivity is present, just
	 * that it is present.
	 * 
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {

		ConnectivityManager connMgr = (ConnectivityManager)	context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connMgr.getActiveNetworkInfo();

		// A network that is still connecting also counts as connected.
		return info != null && info.isConnectedOrConnecting();
	}	

		
	/**
	 * Sends a broadcast with the given action and extras to this app's 
	 * package.  Returns true if the broadcast was sent.
	 * 
	 * @param actionName
	 * @param bundle
	 * @param context
	 */
	public static boolean sendBroadcastToPlacerReceiver(String actionName, Bundle bundle, Context context) {
		
		if (context == null) {
			PlacerLogger.e("PlatformUtils: sendBroadcastToPlacerReceiver: context is null");
			return false;
		}
		
		if (TextUtils.isEmpty(actionName)) {
			PlacerLogger.e("PlatformUtils: sendBroadcastToPlacerReceiver: action is empty or null");
			return false;
		}
		
		boolean success = false;
		
		try {
	        Intent intent = new Intent(actionName);
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			
	        // Limiting the intent to this app's package keeps other apps from receiving it. A true
	        // result only means sendBroadcast did not throw.
	        intent.setPackage(context.getApplicationContext().getPackageName());
	        context.sendBroadcast(intent);		
	        success = true;
		} catch (Exception e) {
			PlacerLogger.e("PlatformUtils: sendBroadcastToPlacerReceiver: exception - " + e.getMessage());			
		}
		
		return success;
	}
	
	public static String getHostingAppBundleId() {
		// Returns an empty string, never null.
		return (hostingAppBundleId == null ? "" : hostingAppBundleId);
	}
	
	public static void setHostingAppVersionStr(String str) {
		if (str == null) {
			PlacerLogger.w("PlatformUtils: setHostingAppVersionStr: value is null");
			return;
		}
		
		// Same rules as setHostingAppBundleIdStr: null or empty input keeps the old value.
		if (str.length() < 1) {
			PlacerLogger.w("PlatformUtils: setHostingAppVersionStr: value is 0 length");
			return;
		}
		
		PlacerLogger.d("PlatformUtils: setHostingAppVersionStr: setting value - " + str);
		hostingAppVersion = str;
	}

	public static boolean isRoaming2(Context context) {		
		ConnectivityManager connMgr = (ConnectivityManager)	context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
						
		// Checks roaming only on the active network; with no active network the result is false.
		return info != null && info.isRoaming();
	}
	
	
	
	/**
	 * Parses an ISO 8601 date string with milliseconds and zone offset.
	 *  
	 * @param isoDateString
	 * @return
	 * @throws ParseException
	 */
	public static long parseIsoDateToMillis(String isoDateString) throws ParseException {
		// Expects milliseconds and a zone field. Any string that does not match the pattern throws
		// ParseException.
		SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		Date d = sdf.parse(isoDateString);
		return d.getTime();
	}

	public static String getHostingAppVersion() {
		// Returns an empty string, never null.
		return(hostingAppVersion == null ? "" : hostingAppVersion);
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
		

	public static Handler createBgHandler(String name) {
		Handler h = null;
		
		try {
	        // The thread is started before its looper is read; getLooper waits until the thread
	        // has prepared it. The thread keeps running until its looper is quit.
	        HandlerThread handlerThread = new HandlerThread(name); 
	        handlerThread.start(); 
	        h = new Handler(handlerThread.getLooper());		
		} catch (Exception e) {
			PlacerLogger.e("PlatformUtils: createBgHandler: exception - " + e.getMessage());
			h = null;
		}
		
		return h;
	}
		
	public static boolean isPreLollipop() {
		// API level 21 is Lollipop, so true means an older OS.
		return android.os.Build.VERSION.SDK_INT < 21;
	}
		
	
	public static boolean hasActiveSim(Context context) {
		boolean hasTelephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

		// Devices without the telephony feature report false without querying the SIM.
		if (hasTelephony) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (tm != null) {
				int simState = tm.getSimState();

				switch(simState) {
					case TelephonyManager.SIM_STATE_UNKNOWN:
					case TelephonyManager.SIM_STATE_ABSENT:
					case TelephonyManager.SIM_STATE_PIN_REQUIRED:
					case TelephonyManager.SIM_STATE_PUK_REQUIRED:
					case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
						break;
					// Only SIM_STATE_READY counts as active. The listed states and any unlisted
					// ones fall through to false.
					case TelephonyManager.SIM_STATE_READY:
						return true;
				}
			}
		}
		
		return false;
	}

	@Nullable
	public static String getCellId(Context context) {
		String cellId = null;
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			if (tm.getCellLocation() instanceof GsmCellLocation) {
				GsmCellLocation l = (GsmCellLocation)tm.getCellLocation();
						
					if (l != null) {
						int cellid = l.getCid();
						int lac = l.getLac();
						
						if (cellid != -1) {
							// A GSM cell is written as "cid_lac", e.g. cid 1234 and lac 56 give
							// "1234_56". A cid of -1 means unknown and gives null.
							cellId = Integer.toString(cellid) + "_" + lac;
						}
					}
				} else if (tm.getCellLocation() instanceof CdmaCellLocation) {
					CdmaCellLocation l = (CdmaCellLocation)tm.getCellLocation();

					if (l != null) {					
						int baseStationId = l.getBaseStationId();			
					
						
						if (baseStationId != -1) {
							// For CDMA only the base station id is used, again with -1 treated as
							// unknown.
							cellId = Integer.toString(baseStationId);
						}
					}
				}
			}

		return cellId;
	}
	
	public static String getWifiSsid(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean connected = wifiNetInfo != null && wifiNetInfo.isConnected();
		// The SSID is read only while Wi-Fi is connected; an empty SSID gives null as well.
		if (connected) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
				return wifiInfo.getSSID();
			}
		}
		
		return null;
	}
	/**
	 * Returns true if the device supports wifi and either wifi is turned on _or_ wifi is turned off but
	 * wifi scanning is on; otherwise turns false
	 * 
	 * @return
	 */
	@SuppressLint("NewApi")
	public static boolean isWifiAvailable(Context context) {
		boolean hasWifiAvailable = false;
		
		boolean hasWifiFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);

		if (hasWifiFeature) {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			
			if (wm.isWifiEnabled()) {
				hasWifiAvailable = true;
			} else {
				// Scan-always mode can be checked only from API 18, so older devices with Wi-Fi
				// off report false.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					if (wm.isScanAlwaysAvailable()) {
						hasWifiAvailable = true;
					}
				} 
			}
		}
		
		return hasWifiAvailable;
	}
	
	/**
	 * Fetches the advertising id in the background and stores it.
	 * 
	 * @param context
	 */
	@TargetApi(14)
	public static void updateAdvertisingIdAsync(final Context context) {
        try {
        	// Loads the advertising-id client class first, so the method returns quietly when that
        	// library is not on the classpath.
        	Class.forName(AdvertisingIdClient.class.getName());
		} catch (NoClassDefFoundError e) {
			PlacerLogger.e("PlatformUtils: updateAdvertisingIdAsync: NoClassDefFoundError exception - " + e.getMessage());
			return;
		} catch (ClassNotFoundException e) {
			PlacerLogger.e("PlatformUtils: updateAdvertisingIdAsync: ClassNotFoundException exception - " + e.getMessage());			
			return;
		}

		if (advertisingIdTask == null) {
			
			// The task is built once and kept in the static field, so it runs once per process.
			advertisingIdTask = new AsyncTask<Void, Void, String>() {

		        protected String doInBackground(Void... params) {
		            String idResult = null;

		            // Note: Google Play Services must be available in order to use AdvertisingIdClient object
		            
		            AdvertisingIdClient.Info adInfo = null;
		            
		            try {
		                // This call blocks, which is why it runs in doInBackground. Any failure
		                // leaves the id null, and nothing is stored.
		                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		            } catch (Exception e) {
		    			PlacerLogger.e("PlatformUtils: updateAdvertisingIdAsync: doInBackground: (1) exception - " + e.getMessage());
		            }

		            // note: may be null
		            if (adInfo != null) {
		                try {
			                idResult = adInfo.getId();
		                } catch (Exception e) {
			    			PlacerLogger.e("PlatformUtils: updateAdvertisingIdAsync: doInBackground: (2) exception - " + e.getMessage());
		                }
		            }
		            
		            return idResult;
		        }

				// Runs on the main thread after the fetch and persists the id where getDeviceInfo
				// reads it.
				protected void onPostExecute(String result) {
					if (result != null) {
						try {
							PlacerLogger.d("PlatformUtils: updateAdvertisingIdAsync: doInBackground: got advertising id - " + result);
							PersistentData.putString(context, "user_advertising_id", result);												
						} catch (Exception e) {
							PlacerLogger.e("PlatformUtils: updateAdvertisingIdAsync: onPostExecute: exception - " + e.getMessage());
						}
					}
				}
		    };
		}
		
		PlacerLogger.d("PlatformUtils: updateAdvertisingIdAsync: about to fetch advertising id");

		// Later calls find the task RUNNING or FINISHED and do nothing, since executing an
		// AsyncTask twice would throw.
		if (advertisingIdTask.getStatus() == AsyncTask.Status.PENDING) {
			advertisingIdTask.execute();
		}
	}
	
	public static PlacerConfiguration readPlacerConfigFromFile(final Context context) {
		Properties props = getPropertiesFromFile(context);
		
		PlacerConfiguration config;
		if (props == null) {
			config = PlacerConfiguration.getInstance();
			PlacerLogger.d("PlatformUtils: readPlacerConfigFromFile: no placer.properties file, return default config");
		} else {
			config = PlatformUtils.parseConfiguration(props);

			String logger = props.getProperty("logging_level");
			// Any logging_level value other than "false" turns logging on and persists that
			// choice. The remote logger is initialised only once. A missing key leaves logging as
			// it was.
			if (logger != null && !logger.equalsIgnoreCase("false")) {
				PlacerLogger.toggle(true);

				PersistentData.setPrintLogs(context, true);
				
				if (!PlacerLogger.didInit()) {
					PlacerLogger.initRemoteLogger(context);
				}
			}

			// Only the literal "false" turns logging off and persists that choice.
			if (logger != null && logger.equalsIgnoreCase("false")) {
				PlacerLogger.toggle(false);
				PersistentData.setPrintLogs(context, false);
			}
		}

		return config;
	}


	public static void setHostingAppDetails(Context context) {
		try {
			
			PlatformUtils.setHostingAppBundleIdStr(context.getApplicationInfo().packageName);
			// Uses the package's versionName. If the package lookup fails, the bundle id set on
			// the line above stays set.
			PlatformUtils.setHostingAppVersionStr(context.getPackageManager().getPackageInfo( context.getApplicationInfo().packageName, 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			PlacerLogger.e("PlatformUtils: setHostingAppDetails: " + e.getMessage());
		}
		
	}
	
	@Nullable
	public static Properties getPropertiesFromFile(final Context context) {
		
		PlacerLogger.d("PlatformUtils: getPropertiesFromFile");
				
		Properties props = null;
		InputStream is = null;
		try {
			AssetManager am = context.getResources().getAssets();
			is = am.open("placer.properties");
			props = new Properties();
			props.load(is);
		} catch (IOException e) {
			PlacerLogger.e("PlatformUtils: getPropertiesFromFile: IOException - " + e.getMessage());
		} finally {
			// The stream is closed in finally whether or not loading succeeded.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					PlacerLogger.e("PlatformUtils: getPropertiesFromFile: close IOException - " + e.getMessage());
				}
			}
		}
		
		return props;
	}
	
	public static void prepForNetworking(final Context context) {
		try {
			// Order matters: hosting details and the access token are set before the endpoints are
			// initialised. Any exception is logged and stops the steps that follow.
			setHostingAppDetails(context);

			PlacerObjectRequest.setAccessToken(PersistentData.getAccessToken(context));

			Endpoints.Init(context);
		} catch (Exception e) {
			PlacerLogger.e("PlatformUtils: prepForNetworking: exception - " + e.getMessage());
		}
	}
	
	/**
	 * Lists every location provider with its "On"/"Off" state.
	 * 	
	 * @param context
	 * @return
	 */
	private static JSONArray getLocationProviders(Context context) {
		
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		JSONArray providersJsonArray = new JSONArray();
		List<String> enabledProviders = lm.getProviders(true);
		List<String> allProviders = lm.getProviders(false);
		
		try {
			int jsonI = 0;
			if (allProviders != null) {
				for (String prov: allProviders) {
					JSONObject obj = new JSONObject();
					// Each array element is a one-key object such as {"gps":"On"}, with "Off" for
					// providers that exist but are disabled.
					obj.put(prov, enabledProviders.contains(prov)?"On":"Off");
					providersJsonArray.put(jsonI, obj);
					jsonI++;
				}
			}
			PlacerLogger.d(providersJsonArray.toString());
		} catch (JSONException e) {
			PlacerLogger.e("PlacerSDK", "Failed to create JSON from LocationProvidersStatusMonitorHandler object");
			// A JSON failure makes the whole list null, not partial.
			providersJsonArray = null;
		}
		
		return providersJsonArray;
	}	
	
	private static JSONObject getRuntimePermissions(Context context) {
		JSONObject perms = new JSONObject();
		
		String[] toCheck = { "ACCESS_FINE_LOCATION", "WRITE_EXTERNAL_STORAGE"};
		
		for (String p : toCheck) {
			try {
				// Keys are the short names, e.g.
				// {"ACCESS_FINE_LOCATION":true,"WRITE_EXTERNAL_STORAGE":false}.
				boolean value = context.checkCallingOrSelfPermission("android.permission." + p) == PackageManager.PERMISSION_GRANTED;
				perms.put(p, value);
			} catch (JSONException je) {
				PlacerLogger.e("PlatformUtils: getRuntimePermissions: exception: " + je.getMessage());
			}
		}
		
		return perms;
	}

	private static JSONObject getBluetoothProps(@NonNull Context context) {
		JSONObject props = new JSONObject();

		PackageManager mPackageManager = context.getPackageManager();
		
		if (!mPackageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			// Without Bluetooth hardware the object stays empty.
			return props;
		}

		try {
			props.put("bt_hw_exists", true);
		} catch (JSONException je) {
			PlacerLogger.e("PlatformUtils: getBluetoothProps: (0) json exception - " + je.getMessage());
		}

		// The first beacon permission that is not granted sets bt_permissions to false and returns
		// at once, so bt_enabled is then absent.
		for (String p : MonitorType.Beacons.getPermissions()) {
			int permissionCheck = context.checkCallingOrSelfPermission(p);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				PlacerLogger.e("PlatformUtils: getBluetoothProps: missing permission - " + p);

				try {
					props.put("bt_permissions", false);
				} catch (JSONException je) {
					PlacerLogger.e("PlatformUtils: getBluetoothProps: (1) json exception - " + je.getMessage());
				}

				return props;
			}
		}

		try {
			props.put("bt_permissions", true);
		} catch (JSONException je) {
			PlacerLogger.e("PlatformUtils: getBluetoothProps: (2) json exception - " + je.getMessage());
		}

		// Below API 18 the object holds only bt_hw_exists and bt_permissions, because the
		// BluetoothManager service is queried only from API 18.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			PlacerLogger.d("PlatformUtils: getBluetoothProps: SDK level - " + Build.VERSION.SDK_INT);
			return props;
		}

		BluetoothManager btMgr = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

		if (btMgr == null) {
			PlacerLogger.e("PlatformUtils: getBluetoothProps: btMgr is null");
			return props;
		}

		BluetoothAdapter mBluetoothAdapter = btMgr.getAdapter();
		
		if (mBluetoothAdapter != null) {
			try {
				// For example, a device with hardware, all permissions and Bluetooth off gives
				// {"bt_hw_exists":true,"bt_permissions":true,"bt_enabled":false}.
				props.put("bt_enabled", mBluetoothAdapter.isEnabled());
			} catch (JSONException je) {
				PlacerLogger.e("PlatformUtils: getBluetoothProps: (3) json exception - " + je.getMessage());
			}
		}

		return props;
	}


	private static JSONObject getWifiProps(Context context) {
		JSONObject props = new JSONObject();

		// Without Wi-Fi hardware the object stays empty.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) { 
			return props;
		}

		WifiManager mWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if (mWifiManager == null) {
			PlacerLogger.e("PlatformUtils: getWifiProps: mWifiManager is null");
			return props;
		}

		try {
			// Throwable is caught as well, so a runtime failure from the Wi-Fi service drops only
			// this key.
			props.put("wifi_adapter", mWifiManager.isWifiEnabled());  
		} catch (JSONException je) {
			PlacerLogger.e("PlatformUtils: getWifiProps: wifi_adapter: " + je.getMessage());
		} catch (Throwable t) {
			PlacerLogger.e("PlatformUtils: getWifiProps: wifi_adapter: " + t.getMessage());
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				// Scan-always availability is reported only on API 18 and later.
				props.put("wifi_scanning_always", mWifiManager.isScanAlwaysAvailable());  
			} catch (JSONException je) {
				PlacerLogger.e("PlatformUtils: getWifiProps: wifi_scanning_always: " + je.getMessage());
			} catch (Throwable t) {
				PlacerLogger.e("PlatformUtils: getWifiProps: wifi_scanning_always: " + t.getMessage());
			}			
		}

		return props;
	}

	@Nullable
	private static String getNotificationsReceiverClassName(Context context) {
		// Reads the name stored by saveNotificationsReceiverClassName, or null if none was saved.
		return PersistentData.getString(context.getApplicationContext(), "notifications_receiver_classname", null);
	}
	
}// end PlatformUtils class
