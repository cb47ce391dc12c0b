package com.zalreza.gogodroid.start;

import com.zalreza.gogodroid.start.Jobs.Reply;
import com.zalreza.gogodroid.start.Jobs.Request;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.gogodroid.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * What the social, leaderboard and trip job tests share: the server stand-in, users and their posts
 * made through the app's own API (earlier runs), a start of a signed-in user into the menu, and the
 * user's taps on what the screen shows, dialogs and popups included.
 */
abstract class SocialTripsBase {
    static final String NEW_YORK_CITY = "2000000061196";
    static final String TRATTORIA = "3000000000001";
    static final String DELI = "3000000000002";
    static final String MET = "3000000000004";
    static final String CENTRAL_PARK = "3000000000005";

    StandInServer sApi;
    Host host;

    /** The weldedor SDK's licence server, set before the app that starts the SDK is made for the first test. */
    @BeforeClass
    public static void startLicenceServer() throws Exception {
        Jobs.startLicenceServer();
    }

    /**
     * Each test has its own server stand-in, so that what another test posted doesn't show; the
     * API, the profile, the trips and Facebook's token are singletons that Robolectric keeps
     * between tests, and start signed out.
     */
    @Before
    public void freshServerSignedOut() throws Exception {
        sApi = Jobs.startServer();
        ZalrezaAPI.getInstance().removeTokens();
        ProfileManager.logOut();
        TripManager.getInstance().resetData();
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
        host = new Host(getClass().getSimpleName(), false);
    }

    @After
    public void closeHostAndServer() {
        host.close();
        Jobs.stopServer(sApi);
    }

    static GogoDroidApplication app() {
        return GogoDroidApplication.getApp();
    }

    static AQuery aq() {
        return new AQuery(app());
    }

    /** A user that signed up earlier; returns the login reply (tokens) with the user's "id" added. */
    JSONObject account(String first, String last) throws Exception {
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        String email = first.toLowerCase() + System.nanoTime() + "@example.com";
        assertEquals(200, call(cb -> api.signupWithEmail(aq(), first, last, email, "secret12", cb)).status.getCode());
        Reply login = call(cb -> api.loginWithEmail(aq(), email, "secret12", cb));
        assertEquals(200, login.status.getCode());
        useTokens(login.json);
        JSONObject me = ZalrezaAPI.getResult(call(cb -> api.getCurrentUserDetails(aq(), cb)).json);
        login.json.put("id", me.getString("id"));
        ZalrezaAPI.getInstance().removeTokens();
        return login.json;
    }

    static void useTokens(JSONObject tokens) throws Exception {
        JobsBase.useTokens(tokens);
    }

    /** The user reviewed a place with a photo earlier; returns the postcard's id. */
    String postcard(JSONObject user, String placeId, String placeType, String text) throws Exception {
        useTokens(user);
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        assertEquals(200, call(cb -> api.createMoment(aq(), placeId, placeType, "5", text, false, "", 1, cb))
                .status.getCode());
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Reply upload = call(cb -> api.uploadPostcard(aq(), placeId, placeType, jpeg.toByteArray(), "Review", null,
                false, false, false, cb));
        assertEquals(200, upload.status.getCode());
        ZalrezaAPI.getInstance().removeTokens();
        return ZalrezaAPI.getResult(upload.json).getJSONObject("postcard").getString("id");
    }

    /** Earlier runs went through welcome and the location step; the user is signed in. */
    Activity launchToMenu(JSONObject tokens) throws Exception {
        return JobsBase.launchToMenu(host, tokens);
    }

    /** Waits until a window of the app shows this text. */
    void waitForText(String text) {
        host.waitUntil("\"" + text + "\" on screen", () -> find(text) != null);
    }

    /** Waits until no window of the app shows this text. */
    void waitForNoText(String text) {
        host.waitUntil("\"" + text + "\" gone", () -> find(text) == null);
    }

    /** The user taps the text that a window shows (an activity, a dialog or a popup), then the app goes on. */
    void tapText(String text) {
        waitForText(text);
        View view = find(text);
        View child = view;
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                host.follow();
                return;
            }
            child = (View) parent;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                host.follow();
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" can't be tapped");
    }

    /** The shown view with this id name that shows the text, or null. */
    View viewWithText(String idName, String text) {
        int id = host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName());
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, v -> v.getId() == id && v instanceof TextView
                    && text.equals(((TextView) v).getText().toString().trim()), found);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /** How many views with this id name the windows show. */
    int count(String idName) {
        int id = host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName());
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, v -> v.getId() == id, found);
        }
        return found.size();
    }

    /** The user taps the shown view with this id name in a window, the n-th one (0 = first, in view order). */
    void tapId(String idName, int n) {
        int id = host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName());
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, v -> v.getId() == id, found);
        }
        if (found.size() <= n) {
            throw new AssertionError("no " + idName + " #" + n + " on " + Host.describe(host.top()));
        }
        found.get(n).performClick();
        host.follow();
    }

    /** The user taps the view with this id name in the row (the nearest group) that shows the text. */
    void tapIdNear(String text, String idName) {
        waitForText(text);
        tapIdNear(find(text), idName);
    }

    /** The user taps the view with this id name in the row (the nearest group) of that view. */
    void tapIdNear(View view, String idName) {
        int id = host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName());
        for (ViewParent parent = view.getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
            List<View> found = new ArrayList<>();
            collect((View) parent, v -> v.getId() == id, found);
            if (!found.isEmpty()) {
                found.get(0).performClick();
                host.follow();
                return;
            }
        }
        throw new AssertionError("no " + idName + " by " + view);
    }

    /** The texts that the app's windows show, in view order. */
    List<String> screen() {
        List<String> out = new ArrayList<>();
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, v -> v instanceof TextView, found);
        }
        for (View v : found) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        return out;
    }

    private View find(String text) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, v -> v instanceof TextView && ((TextView) v).getText() != null
                    && text.equals(((TextView) v).getText().toString().trim()), found);
        }
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private interface Match {
        boolean test(View view);
    }

    private static void collect(View view, Match match, List<View> out) {
        if (!view.isShown()) {
            return;
        }
        if (match.test(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), match, out);
            }
        }
    }

    /** The root views of the app's windows (activities, dialogs, popups), oldest first. */
    @SuppressWarnings("unchecked")
    static List<View> roots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One reply of the app's API, as Jobs waits for it on this test's host. */
    Reply call(Request request) {
        return Jobs.call(host, request);
    }
}
