package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.adjust.sdk.Adjust;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.FacebookSdk;
import com.talsanix.client.PersistentData;
import com.talsanix.client.Placer;
import com.talsanix.server.PlacerApiServer;
import com.weldedor.nanovisor.Nanovisor;
import com.weldedor.nanovisor.NanovisorStatus;
import com.weldedor.stubs.SinServer;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.MainActivity;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.api.GoogleAPI;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.gogodroid.managers.CurrencyManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TribesManager;
import com.zalreza.gogodroid.permissions.LocationPermissionFragment;
import com.zalreza.gogodroid.server.GooglePlacesStandIn;
import com.zalreza.gogodroid.server.StandInServer;
import com.zalreza.gogodroid.welcome.Welcome2Activity;
import com.zalreza.utilities.JsonUtils;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the app as its host starts it, with the server stand-ins on this machine. Robolectric
 * makes the manifest's application, the Host launches the manifest's launcher activity and follows
 * the app to the For You screen. Robolectric keeps the app's static state from one test to the
 * next, as a process that outlives its activities does. AppStart runs the same start and shows
 * its screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi") // the manifest's, on a phone
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // as on a device: the first run, then a later one
public class AppStartTest {
    /** The region that the menu opens on before the device's place is known. */
    private static final String NEW_YORK_CITY = "2000000061196";
    /** Where the weldedor SDK asks for its licence. */
    private static final String SIN_HOST_PROPERTY = "nanovisor.sin.host";

    private static StandInServer sApi;
    private static GooglePlacesStandIn sPlaces;
    private static PlacerApiServer sPlacer;
    private static SinServer sSin;

    @BeforeClass
    public static void startServers() throws Exception {
        sApi = StandInServer.start();
        System.setProperty(ZalrezaAPI.API_ROOT_PROPERTY, sApi.root());
        System.setProperty(ZalrezaAPI.WEB_ROOT_PROPERTY, sApi.root());
        sPlaces = GooglePlacesStandIn.start();
        System.setProperty(GoogleAPI.PLACES_ROOT_PROPERTY, sPlaces.root());
        sPlacer = new PlacerApiServer();
        sSin = new SinServer();
        System.setProperty(SIN_HOST_PROPERTY, sSin.host());
    }

    @AfterClass
    public static void stopServers() {
        sApi.stop();
        sPlaces.stop();
        sPlacer.stop();
        sSin.close();
        System.clearProperty(SIN_HOST_PROPERTY);
        System.clearProperty(ZalrezaAPI.API_ROOT_PROPERTY);
        System.clearProperty(ZalrezaAPI.WEB_ROOT_PROPERTY);
        System.clearProperty(GoogleAPI.PLACES_ROOT_PROPERTY);
    }

    private Host mHost;

    /** Takes the task down, also after a failure, so that no activity outlives its test. */
    @After
    public void closeTask() {
        if (mHost != null) {
            mHost.close();
        }
    }

    /** Whether the start prints and draws each screen that shows content (AppStart). */
    boolean printing() {
        return false;
    }

    @Test
    public void firstRunGoesThroughWelcomeAndLocationToForYou() throws Exception {
        Host host = mHost = new Host("first-run", printing());
        host.locateAt(40.758, -73.9855);

        Activity welcome = host.launch();
        pointPlacerAtStandIn(host);
        assertEquals(Welcome2Activity.class, welcome.getClass());
        host.show(welcome);

        host.tap("welcome_letsgo");
        Activity permission = host.top();
        assertTrue(Host.describe(permission), hosts(permission, LocationPermissionFragment.class));
        assertTrue(host.grantRequestedPermissions());

        Activity menu = host.top();
        assertEquals(ZalrezaMenuActivity.class, menu.getClass());
        waitForForYou(host, menu);
        host.show(menu);
        // The location SDK signs its device up in the jobs it scheduled (a test of this JVM that
        // ran it earlier leaves it bound to that test's application).
        host.waitAtMost(20000, () -> !sPlacer.users().isEmpty());
        // The SDK asks once a process: its licence stand-in has the request unless an earlier test
        // of this JVM started it.
        host.waitUntil("the weldedor SDK's licence answer", () -> Nanovisor.getStatus() != null);
        assertTrue(Nanovisor.getStatus().isReady());
        assertFalse(Nanovisor.getStatus().isAccelerating());
        reportStarted(host);
    }

    @Test
    public void laterRunOfASignedInUserGoesStraightToForYou() throws Exception {
        Host host = mHost = new Host("returning", printing());
        GogoDroidApplication app = GogoDroidApplication.getApp();
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        AQuery aq = app.getAQuery();

        // Earlier runs: the welcome and location steps were done, the user signed in, and a
        // friend followed them, which leaves them a notification.
        JSONObject friend = signUpAndLogIn(host, aq, "Grace", "Hopper", "grace@example.com", "compiler");
        JSONObject user = signUpAndLogIn(host, aq, "Ada", "Byron", "ada@example.com", "analytical");
        useTokens(user);
        JSONObject me = ZalrezaAPI.getResult(call(host, cb -> api.getCurrentUserDetails(aq, cb)).json);
        useTokens(friend);
        assertEquals(200, call(host, cb -> api.toggleFollow(aq, JsonUtils.getJSONString(me, "id"), true, cb)).status.getCode());
        useTokens(user);
        api.saveTokens();
        ZalrezaAPI.setMixpanelId(JsonUtils.getJSONString(user, "mixpanel_token"));
        app.setBooleanPreference(GogoDroidApplication.LAUNCHED_ONCE, true);
        app.setBooleanPreference(GogoDroidApplication.SKIP_WELCOME, true);
        app.setBooleanPreference(GogoDroidApplication.SKIP_FTUE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.locateAt(40.758, -73.9855);

        Activity menu = host.launch();
        pointPlacerAtStandIn(host);
        assertEquals(ZalrezaMenuActivity.class, menu.getClass());
        waitForForYou(host, menu);
        host.waitUntil("the user's details and notifications", () ->
                ProfileManager.getDisplayName() != null
                && ProfileManager.getDisplayName().equals(host.textOf(menu, "drawer_user_name"))
                && "1".equals(host.textOf(menu, "drawer_notifications_count")));
        host.show(menu);
        host.report("side menu: " + host.textOf(menu, "drawer_user_name") + ", unread notifications "
                + host.textOf(menu, "drawer_notifications_count"));
        reportStarted(host);
    }

    /** Waits until the For You tab shows the modules that the stand-in computes for New York City. */
    private static void waitForForYou(Host host, Activity menu) throws Exception {
        JSONObject modules = ZalrezaAPI.getResult(call(host, cb -> ZalrezaAPI.getInstance().getCurrentModules(
                GogoDroidApplication.getApp().getAQuery(), NEW_YORK_CITY, 0, 0, null, null, true, false, null, cb,
                null)).json);
        JSONArray list = modules.getJSONArray("modules");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            titles.add(list.getJSONObject(i).getString("title"));
        }
        assertTrue("the stand-in has modules for New York City", !titles.isEmpty());
        host.waitUntil("the For You modules " + titles, () -> {
            List<String> shown = Host.texts(menu);
            shown.retainAll(titles);
            return !shown.isEmpty();
        });
    }

    /** The location SDK reads its server from its settings on activation: point it at the stand-in. */
    private static void pointPlacerAtStandIn(Host host) {
        if (Placer.isActive(host.app)) {
            PersistentData.setApiServerBaseUrl(host.app, sPlacer.url());
        }
    }

    private static boolean hosts(Activity activity, Class<? extends Fragment> type) {
        if (!(activity instanceof FragmentActivity)) {
            return false;
        }
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return true;
            }
        }
        return false;
    }

    /** What the application and MainActivity started on the way, when printing. */
    private static void reportStarted(Host host) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        host.report("crash reporting stand-in: " + (logged("Fabric", "Crashlytics") ? "Crashlytics started"
                : "started once a process, earlier"));
        host.report("Branch: " + (Branch.getInstance() != null));
        NanovisorStatus status = Nanovisor.getStatus();
        host.report("weldedor SDK: licence requests to its stand-in " + sSin.requests.size() + ", "
                + (status == null ? "no answer" : "accelerating " + status.isAccelerating() + " ("
                + status.getReasonCode() + " " + status.getReasonMessage() + ")"));
        host.report("Mixpanel: " + (app.mMixpanel != null ? "distinct id " + app.mMixpanel.getDistinctId() : "none"));
        host.report("Facebook: " + FacebookSdk.isInitialized());
        host.report("Adjust: enabled " + Adjust.isEnabled() + " (app token " + ZalrezaAPI.getAdjustToken() + ")");
        host.report("managers: categories " + (CategoryManager.getInstance().getCategoryData() != null)
                + ", currencies " + CurrencyManager.getInstance().getCurrencyList().size()
                + ", tribes " + (TribesManager.getInstance().getAllTribes() != null));
        host.report("talsanix SDK: active " + Placer.isActive(app) + ", devices on its stand-in " + sPlacer.users().size());
        host.report("launcher: " + MainActivity.class.getName() + ", application: " + app.getClass().getName());
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (tag.equals(item.tag) && item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject signUpAndLogIn(Host host, AQuery aq, String first, String last, String email,
                                             String password) throws Exception {
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        assertEquals(200, call(host, cb -> api.signupWithEmail(aq, first, last, email, password, cb)).status.getCode());
        Reply login = call(host, cb -> api.loginWithEmail(aq, email, password, cb));
        assertEquals(200, login.status.getCode());
        return login.json;
    }

    private static void useTokens(JSONObject tokens) throws Exception {
        ZalrezaAPI.getInstance().setTokens(tokens.getString("access_token"), tokens.getString("refresh_token"),
                tokens.getLong("expires_in"));
    }

    /** One reply of the app's API. */
    private static final class Reply extends AjaxCallback<JSONObject> {
        volatile boolean done;
        JSONObject json;
        AjaxStatus status;

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            this.json = object;
            this.status = status;
            done = true;
        }
    }

    private interface Request {
        void send(Reply reply);
    }

    private static Reply call(Host host, Request request) {
        Reply reply = new Reply();
        request.send(reply);
        host.waitUntil("a reply of the server", () -> reply.done);
        assertNotNull(reply.status);
        return reply;
    }
}
