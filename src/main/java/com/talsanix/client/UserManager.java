/*
 * Registers this device with the server and keeps its login current. registerUserAtServer either
 * sends a create-user request when no device id is stored, or logs in when the stored access token
 * is older than 23 hours. A successful create stores the private key and then either logs in or
 * treats the returned token as a login response. onLoginResponse stores the token, runs first-run
 * monitors once, marks the device logged in and schedules the next login. The class-locked static
 * flag isCreatingUserRightNow stops login from starting a second user recreation while a create
 * request is still pending.
 */
package com.talsanix.client;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.talsanix.client.comm.CreateUserRequest;
import com.talsanix.client.comm.CreateUserResponse;
import com.talsanix.client.comm.Endpoints;
import com.talsanix.client.comm.LoginRequest;
import com.talsanix.client.comm.LoginResponse;
import com.talsanix.client.comm.NetworkRequestQueue;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.comm.ServerError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.talsanix.monitor.LocationProvidersStatusHandler;
import com.talsanix.monitor.TimerMonitorHandler;

import org.json.JSONObject;

public class UserManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile UserManager instance;
    /**
     * The application context is kept rather than the caller's, so the singleton does not hold on
     * to an Activity.
     */
    private Context context;
    /**
     * Set just before the create-user request is queued and cleared in both its success and error
     * paths; login reads it to decide whether to start a recreation.
     */
    private static boolean isCreatingUserRightNow = false;

    /**
     * Refuses to build a second instance. Endpoints are set up on every construction, but the
     * request queue is only initialized when no other code has done so already.
     */
    private UserManager(Context context) {
        if (UserManager.instance != null) {
            throw new RuntimeException("UserManager: Use getInstance() method to get the single instance of this class.");
        }
        else {
            this.context = context.getApplicationContext();
            Endpoints.Init(context);
            VolleyLog.setTag("PlacerSDK");
            PlacerLogger.d("UserManager: NetworkRequestQueue.isInitialized - " + NetworkRequestQueue.isInitialized());
            if (!NetworkRequestQueue.isInitialized()) {
                NetworkRequestQueue.Init(this.context.getApplicationContext());
            }
        }
    }

    /**
     * Only the context from the first call is used; contexts passed on later calls are ignored
     * once the instance exists.
     */
    public static UserManager getInstance(Context context) {
        if (UserManager.instance == null) {
            synchronized (UserManager.class) {
                if (UserManager.instance == null) {
                    UserManager.instance = new UserManager(context);
                }
            }
        }

        return UserManager.instance;
    }

    /**
     * Writes a framed error banner through android Log directly rather than through PlacerLogger.
     */
    private void logRegistrationFailure(String reason) {
        Log.e("PlacerSDK", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        Log.e("PlacerSDK", "~~~~ Failed registering a new user at server: ");
        Log.e("PlacerSDK", "~~~~ " + reason);
        Log.e("PlacerSDK", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

    /**
     * Synchronized on the class, as isCreatingUserRightNow is, so that writes from network
     * callbacks are seen by later readers.
     */
    public static synchronized void setCreatingUserRightNow(boolean creating) {
        UserManager.isCreatingUserRightNow = creating;
    }

    public static synchronized boolean isCreatingUserRightNow() {
        return UserManager.isCreatingUserRightNow;
    }

    /**
     * is_logged_in is cleared before LOGIN_AND_SEND is dispatched and only goes back to true in
     * onLoginResponse. If there is no engine, the flag stays false and nothing is sent.
     */
    public static void loginAndResendMonitors(Context context) {
        PlacerLogger.d("UserManager: loginAndResendMonitors");
        PersistentData.putBoolean(context, "is_logged_in", false);
        Intent intent = new Intent("com.talsanix.action.LOGIN_AND_SEND");
        PlacerEngine engine = PlacerEngine.getInstance(context);
        if (engine != null) {
            engine.handleIntent(intent);
        }
        else {
            PlacerLogger.e("UserManager: loginAndResendMonitors: PlacerEngine is null");
        }
    }

    /**
     * Same flow as loginAndResendMonitors, but it dispatches LOGIN, so no monitor report follows
     * the login.
     */
    public static void loginNow(Context context) {
        PlacerLogger.d("UserManager: loginNow");
        PersistentData.putBoolean(context, "is_logged_in", false);
        Intent intent = new Intent("com.talsanix.action.LOGIN");
        PlacerEngine engine = PlacerEngine.getInstance(context);
        if (engine != null) {
            engine.handleIntent(intent);
        }
        else {
            PlacerLogger.e("UserManager: loginNow: PlacerEngine is null");
        }
    }

    /**
     * An empty private key clears the device id, so the next registerUserAtServer creates a user
     * again. When a key arrives, a token sent with the create response saves a separate login
     * round trip; without one, login(false) asks for a token with the key just stored.
     */
    public void onCreateUserResponse(CreateUserResponse response) {
        if (TextUtils.isEmpty(response.getPrivateKey())) {
            PlacerLogger.e("UserManager: onResponse: Create user returned an empty key");
            PersistentData.clearDeviceId(this.context);
            UserManager.setCreatingUserRightNow(false);
        }
        else {
            PersistentData.setPrivateKey(this.context, response.getPrivateKey());
            UserManager.setCreatingUserRightNow(false);
            if (TextUtils.isEmpty(response.getAcessToken())) {
                this.login(false);
            }
            else {
                this.onLoginResponse(new LoginResponse(response.getAcessToken()), false);
            }
        }
    }

    /**
     * An empty token is only logged; the rest of the flow still runs and marks the device logged
     * in, keeping any token stored earlier.
     */
    public void onLoginResponse(LoginResponse response, boolean sendMonitors) {
        PlacerLogger.d("UserManager: onResponse(login) sendMonitors=" + sendMonitors);
        if (!TextUtils.isEmpty(response.getAccessToken())) {
            PersistentData.setAccessToken(this.context, response.getAccessToken());
        }
        else {
            PlacerLogger.e("UserManager: onResponse(login): accessToken is empty - " + response.getAccessToken());
        }

        // First run: the timer and location-provider monitors are started with an empty Intent and
        // a wakeup is requested after 30000 ms (30 s). First-run is cleared only after these
        // succeed, so an exception leaves it set and they are retried on the next login.
        boolean isFirstRun = PersistentData.isFirstRun(this.context);
        PlacerLogger.d("UserManager: onResponse(login): isFirstRun - " + isFirstRun);
        PlacerEngine engine = PlacerEngine.getInstance(this.context);
        if (isFirstRun) {
            try {
                Intent intent = new Intent();
                if (engine != null) {
                    engine.handleMonitorEvent(intent, new TimerMonitorHandler());
                    engine.handleMonitorEvent(intent, new LocationProvidersStatusHandler());
                }

                SmartTimer.getInstance(this.context).requestSingleWakeup("com.talsanix.action.TIMER_TRIGGER", 30000L, 0L);
                PersistentData.setFirstRun(this.context, false);
            } catch (Exception e) {
                PlacerLogger.e("UserManager: onResponse(LoginResponse): exception - " + e.getMessage());
            }
        }

        // A monitor report is sent only when the caller asked for it and an engine exists.
        if (sendMonitors && engine != null) {
            engine.handleIntent(new Intent("com.talsanix.action.MONITOR_REPORT"));
        }

        // Marked logged in only after the token has been handled, so readers of is_logged_in see
        // the stored token.
        PersistentData.putBoolean(this.context, "is_logged_in", true);
        PlacerReceiver.registerForUpdates(this.context);
        if (PlacerConfiguration.getInstance().isGeoDataEnabled()) {
            PlacerReceiver.requestLocations(this.context);
        }

        // next login in 23 hours
        SmartTimer.getInstance(this.context).scheduleLoginAlarm(Long.valueOf(82800000L));
    }

    /**
     * Chooses between creating a user and logging in, based on whether a device id is stored.
     */
    public void registerUserAtServer() {
        PlacerLogger.d("UserManager: registerUserAtServer: DeviceId - " + PersistentData.readDeviceId(this.context));
        if (TextUtils.isEmpty(PersistentData.readDeviceId(this.context))) {
            PlacerLogger.d("UserManager: registerUserAtServer: creating user - no device id");
            // While offline no request is sent; recreateUser(false) clears the id and schedules a
            // delayed ENABLE_PLACER retry.
            if (!PlatformUtils.isNetworkConnected(this.context)) {
                PlacerLogger.e("UserManager: registerUserAtServer: Cant create user without internet");
                this.recreateUser(false);
            }
            else {
                // The flag is raised and a device id generated before the request is queued. A
                // registerUserAtServer call made during the request therefore takes the login
                // branch, and login, finding no private key, skips recreation while the flag is
                // true.
                UserManager.setCreatingUserRightNow(true);
                PersistentData.generateUdid(this.context);
                Endpoints.Init(this.context);
                CreateUserRequest request = new CreateUserRequest(PersistentData.getOrCreateDeviceId(this.context), PersistentData.getApplicationKey(this.context), PlatformUtils.getDeviceInfo(this.context, true));
                // The raw Listener's onResponse casts the result to JSONObject and forwards it to
                // onSuccess.
                NetworkRequestQueue.add(new PlacerObjectRequest(1, Endpoints.USER_CREATE, request.toJSON(), new Response.Listener() {
                    public void onSuccess(JSONObject response) {
                        PlacerLogger.d("UserManager: registerUserAtServer: create user: onSuccess");
                        UserManager.this.onCreateUserResponse(new CreateUserResponse(response));
                    }

                    @Override
                    public void onResponse(Object response) {
                        this.onSuccess((JSONObject) response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The engine is paused by default, and each server error branch below
                        // turns that off where it handles the error some other way.
                        boolean pauseEngine = true;
                        boolean recreate;
                        PlacerLogger.e("UserManager: registerUserAtServer: create user: onError: error - " + error);
                        if (error != null) {
                            PlacerLogger.e("UserManager: registerUserAtServer: create user: onError: error message - " + error.getMessage());
                        }

                        // Cleared before branching, so a login started in the user-already-exists
                        // branch that finds no private key recreates the user instead of waiting.
                        UserManager.setCreatingUserRightNow(false);
                        if (error != null && error.networkResponse != null) {
                            ServerError serverError;
                            try {
                                // The error body is decoded with the platform default charset and
                                // parsed as JSON; any failure leaves serverError null.
                                serverError = new ServerError(new JSONObject(new String(error.networkResponse.data)));
                            } catch (Exception e) {
                                PlacerLogger.e("UserManager: registerUserAtServer: (1) exception - " + e.getMessage());
                                serverError = null;
                            }

                            if (serverError == null) {
                                String reason = "Unable to parse - " + new String(error.networkResponse.data);
                                PlacerLogger.e("UserManager: registerUserAtServer: onError: Disabling SDK. reason - " + reason);
                                UserManager.this.logRegistrationFailure("Could not parse response from " + PersistentData.getServerBaseUrl(UserManager.this.context));
                                recreate = true;
                            }
                            else if (serverError.getErrorCode() == Endpoints.SRV_ERR_CODE_USER_ALREADY_EXISTS) {
                                PlacerLogger.e("UserManager: registerUserAtServer: onError: SRV_ERR_CODE_USER_ALREADY_EXISTS");
                                UserManager.this.login(false);
                                pauseEngine = false;
                                recreate = false;
                            }
                            else if (serverError.getErrorCode() == 3003) {
                                Log.e("PlacerSDK", "UserManager: registerUserAtServer: onError: App doesn\'t exist. contact Placer support !!!");
                                PlacerEngine.deactivateSDK(UserManager.this.context);
                                UserManager.this.logRegistrationFailure("Invalid app key - " + PersistentData.getApplicationKey(UserManager.this.context) + ", supplied to server - " + PersistentData.getServerBaseUrl(UserManager.this.context));
                                pauseEngine = false;
                                recreate = false;
                            }
                            else if (serverError.getErrorCode() == 6001) {
                                PlacerLogger.e("UserManager: registerUserAtServer: onError: Disabling user hatching for 24 hours !!!");
                                PersistentData.clearDeviceId(UserManager.this.context);
                                UserManager.this.logRegistrationFailure("Server busy. Will retry in 24 hours");
                                recreate = true;
                            }
                            else {
                                PlacerLogger.e("UserManager: registerUserAtServer: onError: error " + serverError);
                                recreate = false;
                            }
                        }
                        else {
                            PlacerLogger.e("UserManager: registerUserAtServer: onError: error.networkResponse is NULL, disabling SDK for 24 hours");
                            recreate = true;
                        }

                        if (recreate && !pauseEngine) {
                            UserManager.this.recreateUser(false);
                        }

                        // 86400000 ms is 24 hours.
                        if (pauseEngine) {
                            PlacerEngine engine = PlacerEngine.getInstance(UserManager.this.context);
                            if (engine != null) {
                                // pause for 24 hours
                                engine.pausePlacerEngine(86400000L);
                            }
                        }
                    }
                }));
            }
        }
        else {
            // Example: a token stored 20 hours ago gives an age of 72000000 ms. That is not over
            // 82800000, so the device is marked logged in and the login alarm is set for 10800000
            // ms, which is 3 hours.
            long tokenAge = System.currentTimeMillis() - PersistentData.getAccessTokenTimestamp(this.context);
            PlacerLogger.d("UserManager: registerUserAtServer: user already created. falling back to login. access token age is " + (tokenAge / 3600000L) + " hours");
            // access token is renewed after 23 hours
            if (tokenAge > 82800000L) {
                this.login(false);
            }
            else {
                PersistentData.putBoolean(this.context, "is_logged_in", true);
                SmartTimer.getInstance(this.context).scheduleLoginAlarm(Long.valueOf(82800000L - tokenAge));
            }
        }
    }

    /**
     * Clearing the device id makes the next registerUserAtServer create a new user. isNow
     * dispatches ENABLE_PLACER through the engine at once; otherwise a wakeup is scheduled after
     * TIME_MILLIS_CREATE_USER_DELAY.
     */
    public void recreateUser(boolean isNow) {
        PlacerLogger.d("UserManager: recreateUser: isNow - " + isNow);
        PersistentData.clearDeviceId(this.context);
        Intent intent = new Intent("com.talsanix.action.ENABLE_PLACER");
        if (isNow) {
            PlacerEngine.getInstance(this.context).handleIntent(intent);
        }
        else {
            SmartTimer.getInstance(this.context).requestSingleWakeup("com.talsanix.action.ENABLE_PLACER", PlacerConstants.TIME_MILLIS_CREATE_USER_DELAY, 0L);
        }
    }

    /**
     * sendMonitorsAfter is passed on to onLoginResponse and decides whether a monitor report
     * follows a successful login.
     */
    public void login(final boolean sendMonitorsAfter) {
        PlacerLogger.d("UserManager: login: sendMonitorsAfter - " + sendMonitorsAfter);
        // Buffered logs are flushed before the login request is sent.
        if (PlacerLogger.isOn()) {
            PlacerLogger.flushToServer(this.context, false);
        }

        if (!TextUtils.isEmpty(PersistentData.getPrivateKey(this.context))) {
            // The attempt time is recorded before the request, so it is stored whether the login
            // succeeds or fails.
            PersistentData.putLong(this.context, "last_login_attempt_ts", System.currentTimeMillis());
            Endpoints.Init(this.context);
            // Login needs the app key, the device id and the private key stored during user
            // creation.
            LoginRequest request = new LoginRequest(PersistentData.getApplicationKey(this.context), PersistentData.readDeviceId(this.context), PersistentData.getPrivateKey(this.context));
            NetworkRequestQueue.add(new PlacerObjectRequest(1, Endpoints.USER_LOGIN, request.toJSON(), new Response.Listener() {
                public void onSuccess(JSONObject response) {
                    UserManager.this.onLoginResponse(new LoginResponse(response), sendMonitorsAfter);
                }

                @Override
                public void onResponse(Object response) {
                    this.onSuccess((JSONObject) response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On error it only logs, with no retry and no state change; is_logged_in keeps
                    // whatever value it had before the login.
                    PlacerLogger.e("UserManager: login: onError: error - " + error);
                    if (error != null) {
                        PlacerLogger.e("UserManager: login: onError: error  message - " + error.getMessage());
                    }

                    if (error.networkResponse != null) {
                        try {
                            PlacerLogger.e("UserManager: login: onError: error: " + new ServerError(new JSONObject(new String(error.networkResponse.data))));
                        } catch (Exception e) {
                            PlacerLogger.handleException(e);
                            PlacerLogger.e("UserManager: login: onError: error - unable to parse - " + new String(error.networkResponse.data));
                        }
                    }
                    else {
                        PlacerLogger.e("UserManager: login: onError: error - " + error.getMessage());
                    }
                }
            }));
        }
        else {
            // Without a private key no login is possible. A user is recreated at once unless a
            // create request is still pending, since its callback will finish registration.
            PlacerLogger.e("UserManager: login: Login without a private key! isCreatingUserRightNow - " + UserManager.isCreatingUserRightNow());
            if (!UserManager.isCreatingUserRightNow()) {
                this.recreateUser(true);
            }
        }
    }
}
