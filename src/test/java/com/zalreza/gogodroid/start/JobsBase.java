package com.zalreza.gogodroid.start;

import com.zalreza.gogodroid.start.Jobs.Reply;
import com.zalreza.gogodroid.start.Jobs.Request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.annotation.Config;

/**
 * What the job tests share: the server stand-in, users made through the app's own API, a start
 * that signs the user in as an earlier run left them, and the system's part in handing a finished
 * activity's result back to the one that asked for it.
 */
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi") // the manifest's, on a phone
abstract class JobsBase {
    static StandInServer sApi;
    Host host;

    @BeforeClass
    public static void startServer() throws Exception {
        sApi = Jobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Jobs.stopServer(sApi);
    }

    /** The API, the profile and Facebook's token are process-wide singletons that Robolectric keeps between tests. */
    @Before
    public void signedOut() {
        ZalrezaAPI.getInstance().removeTokens();
        ProfileManager.logOut();
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
        host = new Host(getClass().getSimpleName(), false);
    }

    @After
    public void closeHost() {
        host.close();
    }

    static GogoDroidApplication app() {
        return GogoDroidApplication.getApp();
    }

    /** A user that signed up earlier; returns the login reply (tokens). */
    JSONObject account(String first, String last, String email, String password) throws Exception {
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        AQuery aq = new AQuery(app());
        assertEquals(200, call(cb -> api.signupWithEmail(aq, first, last, email, password, cb)).status.getCode());
        Reply login = call(cb -> api.loginWithEmail(aq, email, password, cb));
        assertEquals(200, login.status.getCode());
        return login.json;
    }

    static void useTokens(JSONObject tokens) throws Exception {
        ZalrezaAPI.getInstance().setTokens(tokens.getString("access_token"), tokens.getString("refresh_token"),
                tokens.getLong("expires_in"));
        ZalrezaAPI.getInstance().saveTokens();
    }

    Activity launchToMenu(JSONObject tokens) throws Exception {
        return launchToMenu(host, tokens);
    }

    /** Earlier runs went through welcome and the location step; with tokens the user is signed in. */
    static Activity launchToMenu(Host host, JSONObject tokens) throws Exception {
        GogoDroidApplication app = app();
        if (tokens != null) {
            useTokens(tokens);
        }
        app.setBooleanPreference(GogoDroidApplication.LAUNCHED_ONCE, true);
        app.setBooleanPreference(GogoDroidApplication.SKIP_WELCOME, true);
        app.setBooleanPreference(GogoDroidApplication.SKIP_FTUE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.locateAt(40.758, -73.9855);
        Activity menu = host.launch();
        assertEquals(ZalrezaMenuActivity.class, menu.getClass());
        if (tokens != null) {
            host.waitUntil("the user's details", () -> ProfileManager.isUserLoaded()
                    && ProfileManager.getDisplayName() != null
                    && ProfileManager.getDisplayName().equals(host.textOf(menu, "drawer_user_name")));
        }
        return menu;
    }

    /**
     * The user taps a view that starts an activity for a result; the activity that comes up is
     * returned, to hand its result back with {@link #returnResult} once it has finished.
     */
    Activity tapForResult(String idName) {
        host.tap(idName);
        return host.top();
    }

    /** The system hands a finished activity's result to the activity that asked for it. */
    static void returnResult(Activity finished, Activity caller, int requestCode) {
        shadowOf(caller).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Host.idle();
    }

    /** The user opens the menu's drawer (a closed drawer is not shown). */
    void openDrawer(Activity menu) {
        ((DrawerLayout) view(menu, "drawer_layout")).openDrawer(GravityCompat.START, false);
        Host.idle();
    }

    /** The user opens the menu's drawer and taps one of its items. */
    void tapInDrawer(String idName) {
        openDrawer(host.top());
        host.tap(idName);
    }

    /** Sets the text of an EditText of the front activity, as the user types it. */
    void type(String idName, String text) {
        TextView view = (TextView) view(host.top(), idName);
        // Through the keyboard's connection, which also clears an error shown on the field.
        view.requestFocus();
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
        keyboard.setSelection(0, view.getText().length());
        keyboard.commitText(text, 1);
        Host.idle();
    }

    View view(Activity activity, String idName) {
        int id = host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        assertNotNull("no " + idName + " on " + Host.describe(activity), view);
        return view;
    }

    /** The fragment of that type that the activity shows, or null. */
    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return type.cast(f);
                }
            }
        }
        return null;
    }

    /** The next activity the app asked the system for, taken before the host brings it up. */
    Intent takeStartedIntent() {
        Host.idle();
        return shadowOf(host.app).getNextStartedActivity();
    }

    /** One reply of the app's API, as Jobs waits for it on this test's host. */
    Reply call(Request request) {
        return Jobs.call(host, request);
    }
}
