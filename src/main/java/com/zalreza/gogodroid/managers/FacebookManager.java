/*
 * Links Facebook login to the Zalreza account. A start flow registers a callback on the caller's
 * CallbackManager and opens the SDK login with read or publish permissions; on SDK success,
 * loginToGogoWithFacebook posts the Facebook user id and token to ZalrezaAPI, FacebookAjaxCallback
 * stores returned tokens and, if they are accepted, marks the cached user connected, then
 * fetchUserFacebookInfo loads the name from Graph before onFaceBookSuccess fires. A token tracker
 * repeats the backend login silently when the token changes, and facebookSyncAndCleanup aligns the
 * SDK token with the one in the server profile. The name lives in a static field backed by a
 * preference.
 */
package com.zalreza.gogodroid.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.models.FacebookUserItem;
import com.zalreza.gogodroid.models.GogoLoginItem;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Static helpers linking the Facebook SDK session to the Zalreza login and to the cached user.
 */
public class FacebookManager
{
    /**
     * Facebook permission names; the first six are requested for read login, PUBLISH_ACTIONS alone
     * for publish login.
     */
    public static final String USER_EMAIL = "email";
    public static final String USER_BIRTHDAY = "user_birthday";
    public static final String USER_HOMETOWN = "user_hometown";
    public static final String USER_LOCATION = "user_location";
    public static final String USER_FRIENDS = "user_friends";
    public static final String PUBLIC_PROFILE = "public_profile";
    public static final String PUBLISH_ACTIONS = "publish_actions";

    /**
     * Matched against the "error" field of a failed Zalreza login to report the ACCOUNT_USED
     * reason instead of GENERAL_ERROR.
     */
    static final String ACCOUNT_USED = "fb_account_used";
    static final String LOGIN_ERROR_TYPE = "error";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String FIELDS = "fields";
    public static final String FB_NAME_PREF_KEY = "fbUserName";

    private static final String TAG = "FacebookManager";

    /**
     * Null means not cached in memory, so getFbUserName reads the preference; clearFbUserName
     * alone therefore still leaves the saved name visible.
     */
    private static String sFbUserName = null;

    /**
     * The int constants are failure reasons passed to onFail(int) and turned into messages by
     * showFacebookFailureToast.
     */
    interface GogoFacebookCallbacks
    {
        int GENERAL_ERROR = 1;
        int ACCOUNT_USED = 2;
        int PERMISSION_ERROR = 3;

        void onFaceBookSuccess();

        void onCancel();
    }

    /**
     * Permission requests learn only that they failed, with no reason code.
     */
    public interface GogoFacebookPermissionCallbacks extends GogoFacebookCallbacks
    {
        void onFail();
    }

    public interface GogoFacebookLoginCallbacks extends GogoFacebookCallbacks
    {
        void onFail(int reason);
    }

    /**
     * Sets up the SDK with the application before app-event logging starts, using the app id
     * supplied by ZalrezaAPI.
     */
    public static void init(GogoDroidApplication app)
    {
        FacebookSdk.sdkInitialize(app);
        AppEventsLogger.activateApp(app, ZalrezaAPI.getFacebookId(app));
    }

    /**
     * The callback registered on callbackManager only fires after the caller forwards its activity
     * result to that manager, as the Facebook SDK requires.
     */
    public static void startLoginToFacebookFlow(Object activityOrFragment,
                                                CallbackManager callbackManager,
                                                GogoFacebookLoginCallbacks callbacks)
    {
        Log.v(TAG, "startLoginToFacebookFlow -> enter");
        Collection<String> facebookPermissions = createFacebookInitialPermissions();
        LoginManager.getInstance().registerCallback(callbackManager,
                createFacebookLoginCallBackWithGogoLogin(callbacks));
        // Only the support-library Fragment is recognised; a framework android.app.Fragment, like
        // any other object, reaches the exception.
        if (activityOrFragment instanceof Fragment)
        {
            LoginManager.getInstance().logInWithReadPermissions((Fragment) activityOrFragment,
                    facebookPermissions);
        } else if (activityOrFragment instanceof Activity)
        {
            LoginManager.getInstance().logInWithReadPermissions((Activity) activityOrFragment,
                    facebookPermissions);
        }
        else
        {
            throw new RuntimeException("activityOrFragment need to be fragment or activity");
        }
    }

    public static String getFbUserName()
    {
        // Gives an empty string when neither the cache nor the preference holds a name.
        return sFbUserName == null ? GogoDroidApplication.getApp().getStringPreference(FB_NAME_PREF_KEY, "") : sFbUserName;
    }

    public static void clearFbUserName()
    {
        sFbUserName = null;
    }

    private static Collection<String> createFacebookInitialPermissions()
    {
        return Arrays.asList(PUBLIC_PROFILE,
                USER_EMAIL, USER_BIRTHDAY,
                USER_HOMETOWN, USER_LOCATION,
                USER_FRIENDS);
    }


    /**
     * Uses the same callback chain as the read login. Success here also logs in to Zalreza again
     * and refetches the name.
     */
    public static void startFacebookFlowWithPublishPerms(Object activityOrFragment,
                                                         CallbackManager callbackManager,
                                                         GogoFacebookPermissionCallbacks callbacks)
    {
        LoginManager.getInstance().registerCallback(callbackManager,
                createFacebookLoginCallBackWithGogoLogin(callbacks));
        if (activityOrFragment instanceof Fragment)
        {
            // Asks for PUBLISH_ACTIONS alone, with the same Fragment or Activity check as the read
            // flow.
            LoginManager.getInstance().logInWithPublishPermissions((Fragment) activityOrFragment,
                    Collections.singletonList(PUBLISH_ACTIONS));
        } else if (activityOrFragment instanceof Activity)
        {
            LoginManager.getInstance().logInWithPublishPermissions((Activity) activityOrFragment
                    ,Collections.singletonList(PUBLISH_ACTIONS));
        }
        else
        {
            throw new RuntimeException("activityOrFragment need to be fragment or activity");
        }
    }

    /**
     * onSuccess does not report success itself. It is reported only after the Zalreza login and
     * the Graph fetch both succeed. Cancel and error also clear mLoginInProgress.
     */
    private static FacebookCallback<LoginResult> createFacebookLoginCallBackWithGogoLogin(final GogoFacebookCallbacks callbacks)
    {
        return new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                Log.v("FacebookCallback", "onSuccess");
                // LoginResult is not used: loginToGogoWithFacebook reads the SDK's current access
                // token, which the SDK has set by the time onSuccess runs.
                loginToGogoWithFacebook(callbacks);
            }

            @Override
            public void onCancel()
            {
                Log.v("FacebookCallback", "onCancel");
                GogoDroidApplication.getApp().mLoginInProgress = false;

                if (callbacks != null)
                {
                    callbacks.onCancel();
                }
            }

            @Override
            public void onError(FacebookException e)
            {
                Log.v("FacebookCallback", "onError");
                GogoDroidApplication.getApp().mLoginInProgress = false;

                if (callbacks != null)
                {
                    // The login interface is tested first, so an object implementing both receives
                    // only onFail(int); one implementing just the base interface gets no failure
                    // call.
                    if (callbacks instanceof GogoFacebookLoginCallbacks)
                    {
                        ((GogoFacebookLoginCallbacks)callbacks).onFail(GogoFacebookCallbacks.GENERAL_ERROR);
                    }
                    else if (callbacks instanceof GogoFacebookPermissionCallbacks)
                    {
                        ((GogoFacebookPermissionCallbacks)callbacks).onFail();
                    }
                }
            }
        };
    }

    public static void loginToGogoWithFacebook(final GogoFacebookCallbacks callbacks)
    {
        // Needs a current access token, since both the user id and token come from it; the AQuery
        // is built on the application context rather than an activity.
        AQuery aQuery = new AQuery(GogoDroidApplication.getApp());

        ZalrezaAPI.getInstance().loginWithFacebook(aQuery,
                AccessToken.getCurrentAccessToken().getUserId(),
                AccessToken.getCurrentAccessToken().getToken(),
                new FacebookAjaxCallback(callbacks));
    }

    /**
     * Handles the Zalreza login response. A null callbacks object, as used by
     * silentLoginToZalreza, makes every outcome silent.
     */
    private static class FacebookAjaxCallback extends AjaxCallback<JSONObject>
    {

        /**
         * Null for silent logins; each notification below checks it first.
         */
        private GogoFacebookCallbacks mFacebookCallbacks;

        public FacebookAjaxCallback(GogoFacebookCallbacks facebookCallbacks)
        {
            mFacebookCallbacks = facebookCallbacks;
        }

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status)
        {
            if (status.getCode() == 200)
            {
                GogoLoginItem loginItem = GsonManager.getGson().fromJson(json.toString(),
                        GogoLoginItem.class);
                // Tokens are stored and saved only when the response carries an access token;
                // otherwise the tokens already held stay in place.
                if (loginItem.getAccessToken() != null)
                {
                    ZalrezaAPI.setMixpanelId(loginItem.getMixpanelToken());
                    ZalrezaAPI.getInstance().setTokens(loginItem.getAccessToken(),
                            loginItem.getRefreshToken(), loginItem.getExpiresIn());
                    ZalrezaAPI.getInstance().saveTokens();
                }
                // isTokenOk decides the outcome, so a 200 response without tokens can still count
                // as success if isTokenOk accepts the tokens already held.
                if (ZalrezaAPI.getInstance().isTokenOk())
                {
                    // The cached user is marked connected with the current SDK token before the
                    // Graph request, so isFacebookConnected can already return true even if that
                    // request later fails.
                    updateFBUserInfo(true, getFacebookToken());
                    fetchUserFacebookInfo(mFacebookCallbacks);
                }
                else if (mFacebookCallbacks != null)
                {
                    if (mFacebookCallbacks instanceof GogoFacebookLoginCallbacks)
                    {
                        ((GogoFacebookLoginCallbacks)mFacebookCallbacks).onFail(
                                GogoFacebookCallbacks.GENERAL_ERROR);
                    }
                    else if (mFacebookCallbacks instanceof GogoFacebookPermissionCallbacks)
                    {
                        ((GogoFacebookPermissionCallbacks)mFacebookCallbacks).onFail();
                    }
                }
            }
            else if (mFacebookCallbacks != null)
            {
                // Permission callbacks get a plain onFail whatever the server said.
                if (mFacebookCallbacks instanceof GogoFacebookPermissionCallbacks)
                {
                    ((GogoFacebookPermissionCallbacks)mFacebookCallbacks).onFail();
                }
                else
                {
                    // The error text is parsed as JSON: a body of {"error":"fb_account_used"}
                    // gives reason ACCOUNT_USED (2), while a missing error or any other value
                    // gives GENERAL_ERROR (1).
                    JSONObject error = status.getError() != null
                            ? JsonUtils.createJSONObject(status.getError()) : new JSONObject();
                    String errorType = JsonUtils.getJSONString(error, LOGIN_ERROR_TYPE);
                    int failureReason = ACCOUNT_USED.equals(errorType)
                            ? GogoFacebookCallbacks.ACCOUNT_USED : GogoFacebookCallbacks.GENERAL_ERROR;
                    ((GogoFacebookLoginCallbacks)mFacebookCallbacks).onFail(failureReason);
                }
            }
        }
    }

    /**
     * Reconciles the SDK token with the server's view of the loaded user. Not connected on the
     * server: log out of Facebook. Connected without a server token: nothing happens. Local token
     * equal to the server token: refetch the name silently, then refresh. Local token present but
     * different: only refresh. No local token: build one from the server token, the facebook_id
     * resource and the server uid, make it current and refresh.
     */
    public static void facebookSyncAndCleanup()
    {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        if (ProfileManager.isUserLoaded() == false)
        {
            Log.v(TAG, "facebookSyncAndCleanup -> app.userInfo is null");
        }
        else
        {
            UserItem user = ProfileManager.getUserItem();

            boolean serverThinksFBIsConnected = user.isFacebookConnected();
            if (serverThinksFBIsConnected == false)
            {
                Log.v(TAG, "facebookSyncAndCleanup -> !serverThinksFBIsConnected");
                LoginManager.getInstance().logOut();
            }
            else
            {
                String fbServerToken = user.getFbOauthToken();
                if (fbServerToken != null)
                {
                    String fbLocalToken = getFacebookToken();
                    if (fbLocalToken != null)
                    {
                        if (fbLocalToken.equals(fbServerToken))
                        {
                            fetchUserFacebookInfo(null);
                        }
                        AccessToken.refreshCurrentAccessTokenAsync();
                    }
                    else
                    {
                        Log.v(TAG, "facebookCleanup -> no local token match");
                        // Making this token current notifies any tracker from
                        // createTokenChangeTracker, whose changed-token check then runs
                        // silentLoginToZalreza.
                        AccessToken accessToken = new AccessToken(user.getFbOauthToken(),
                                app.getResources().getString(R.string.facebook_id),
                                user.getFbUid(), null, null, null, null, null);
                        AccessToken.setCurrentAccessToken(accessToken);
                        AccessToken.refreshCurrentAccessTokenAsync();
                    }
                }
            }
        }
    }

    /**
     * Requests only the id and name of the current token's user, asynchronously.
     */
    public static void fetchUserFacebookInfo(@Nullable final GogoFacebookCallbacks facebookLoginCallbacks)
    {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response)
                    {
                        // A null user yields GENERAL_ERROR for login callbacks only; permission
                        // callbacks and null callbacks hear nothing.
                        if (user == null)
                        {
                            if (facebookLoginCallbacks!=null && facebookLoginCallbacks instanceof GogoFacebookLoginCallbacks)
                            {
                                ((GogoFacebookLoginCallbacks)facebookLoginCallbacks).onFail(
                                        GogoFacebookCallbacks.GENERAL_ERROR);
                            }
                        }
                        else
                        {
                            FacebookUserItem facebookUserItem = GsonManager.getGson().fromJson(user.toString(), FacebookUserItem.class);
                            // The name is cached and saved before success is reported, so
                            // getFbUserName already returns it inside onFaceBookSuccess.
                            saveFacebookNameAndId(facebookUserItem.getName(), facebookUserItem.getId());

                            if (facebookLoginCallbacks != null)
                            {
                                facebookLoginCallbacks.onFaceBookSuccess();
                            }
                        }
                    }

                });

        Bundle parameters = new Bundle();
        // Builds the fields value "id,name".
        parameters.putString(FIELDS, TextUtils.join(",", Arrays.asList(ID, NAME)));
        request.setParameters(parameters);
        request.executeAsync();
    }

    static void saveFacebookNameAndId(String name, String id)
    {
        Log.v(TAG, "saveFacebookNameAndId -> name - " + name + ", id - " + id);
        // The id is only logged; just the name is kept, both in memory and under FB_NAME_PREF_KEY.
        sFbUserName = name;

        GogoDroidApplication.getApp().setStringPreference(FB_NAME_PREF_KEY, sFbUserName);
    }

    public static void updateFBUserInfo(boolean isFBConnected, String FBToken)
    {
        // Updates the UserItem that ProfileManager returns; the caller in this class passes true
        // and the current SDK token after a Zalreza login is accepted.
        UserItem user = ProfileManager.getUserItem();
        user.setIsFacebookConnected(isFBConnected);
        user.setFbOauthToken(FBToken);
    }

    /**
     * Check whether Facebook is connected:
     * the user is flagged as connected and has an OAuth token saved.
     */
    public static boolean isFacebookConnected()
    {
        UserItem user = ProfileManager.getUserItem();
        return (user.isFacebookConnected() && user.getFbOauthToken() != null);
    }

    /**
     * Whether user gave us publish permission to Facebook.
     * This knowledge is qualified with our connected state.
     */
    public static boolean hasPublishPermission()
    {
        UserItem user = ProfileManager.getUserItem();
        AccessToken at =AccessToken.getCurrentAccessToken();
        // False whenever there is no current token, even if the server marks the user connected.
        return (user.isFacebookConnected() && at != null && at.getPermissions().contains(PUBLISH_ACTIONS));
    }

    /**
     * Logs in to Zalreza again whenever a new, non-null token differs from the previous one. A
     * null token, such as after logout, triggers nothing. The caller owns the tracker and stops it
     * with stopTrackingAccessTokenAndProfile.
     */
    public static AccessTokenTracker createTokenChangeTracker()
    {
        return new AccessTokenTracker()
        {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
            {
                // A refresh that keeps the same token string still refetches the Profile but skips
                // the Zalreza login.
                if (currentAccessToken != null)
                {
                    Profile.fetchProfileForCurrentAccessToken();
                    String oldToken = oldAccessToken == null ? null : oldAccessToken.getToken();
                    String strCurrentToken = currentAccessToken.getToken();
                    if (StringUtils.stringsEqual(oldToken, strCurrentToken) == false)
                    {
                        silentLoginToZalreza(currentAccessToken);
                    }
                }
            }
        };
    }

    public static void stopTrackingAccessTokenAndProfile(AccessTokenTracker accessTokenTracker)
    {
        // The tracker's owner calls this when done; until then it keeps receiving token changes.
        accessTokenTracker.stopTracking();
    }

    static void silentLoginToZalreza(AccessToken accessToken)
    {
        AQuery aQuery = new AQuery(GogoDroidApplication.getApp());

        // With null callbacks, FacebookAjaxCallback still stores tokens, updates the user and
        // fetches the name, but reports nothing.
        ZalrezaAPI.getInstance().loginWithFacebook(aQuery,
                accessToken.getUserId(),
                accessToken.getToken(),
                new FacebookAjaxCallback(null));
    }

    public static String getFacebookToken()
    {
        // Null when the SDK holds no current token; used both to mark the user connected and to
        // compare with the server token.
        AccessToken at = AccessToken.getCurrentAccessToken();
        return  at != null ? at.getToken() : null;
    }

    public static void showFacebookFailureToast(Context context, int failure)
    {
        String failureMessage = null;
        // An unknown code leaves the message null, so no toast appears.
        switch (failure)
        {
            case GogoFacebookCallbacks.GENERAL_ERROR:
                failureMessage = context.getString(R.string.fb_general_error);
                break;
            case GogoFacebookCallbacks.ACCOUNT_USED:
                failureMessage = context.getString(R.string.fb_account_used);
                break;
            case GogoFacebookCallbacks.PERMISSION_ERROR:
                failureMessage = context.getString(R.string.fb_permission_error);
                break;
        }
        if (failureMessage!=null)
        {
            Toast.makeText(context, failureMessage, Toast.LENGTH_LONG).show();
        }

    }
}
