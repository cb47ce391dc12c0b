package com.zalreza.gogodroid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.gogodroid.managers.CurrencyManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TribesManager;
import com.zalreza.gogodroid.server.StandInServer;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.JsonUtils;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * ZalrezaAPI against the server stand-in, through the app's own callers where they exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class)
public class ZalrezaAPITest
{
    private static StandInServer sServer;

    @BeforeClass
    public static void startServer() throws Exception
    {
        sServer = StandInServer.start();
        System.setProperty(ZalrezaAPI.API_ROOT_PROPERTY, sServer.root());
        System.setProperty(ZalrezaAPI.WEB_ROOT_PROPERTY, sServer.root());
    }

    @AfterClass
    public static void stopServer()
    {
        sServer.stop();
        System.clearProperty(ZalrezaAPI.API_ROOT_PROPERTY);
        System.clearProperty(ZalrezaAPI.WEB_ROOT_PROPERTY);
    }

    /** Runs the main looper, where AQuery delivers callbacks, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Records one reply. */
    private static class Reply extends AjaxCallback<JSONObject>
    {
        volatile boolean done;
        JSONObject json;
        AjaxStatus reply;

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status)
        {
            json = object;
            reply = status;
            done = true;
        }

        Reply await() throws Exception
        {
            waitFor(() -> done);
            return this;
        }
    }

    private static AQuery aq()
    {
        return GogoDroidApplication.getApp().getAQuery();
    }

    @Test
    public void startUpCataloguesLoadIntoTheManagers() throws Exception
    {
        waitFor(() -> CategoryManager.getInstance().getCategoryData() != null
                && !CurrencyManager.getInstance().getCurrencyList().isEmpty()
                && TribesManager.getInstance().getAllTribes() != null);

        assertEquals("Art Museum", CategoryManager.getInstance().getCategoryData()
                .getCategory(5003, "5000000000000000025").getName());
        assertTrue(CurrencyManager.getInstance().getCurrencyList().contains("$ - US Dollar (USD)"));
        // The review-only tribe is kept out of the joinable list but can still be looked up.
        for (Tribe tribe : TribesManager.getInstance().getAllTribes())
        {
            assertFalse(tribe.isReviewOnly());
        }
        assertTrue(TribesManager.getInstance().getTribeById("1000000000004").isReviewOnly());
    }

    @Test
    public void signUpThenLoginKeepsTheTokens() throws Exception
    {
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        Reply signUp = new Reply();
        api.signupWithEmail(aq(), "Ada", "Byron", "ada@example.com", "analytical", signUp);
        assertEquals(200, signUp.await().reply.getCode());

        Reply login = new Reply();
        api.loginWithEmail(aq(), "ada@example.com", "analytical", login);
        JSONObject tokens = login.await().json;
        api.setTokens(tokens.getString("access_token"), tokens.getString("refresh_token"),
                tokens.getLong("expires_in"));
        api.saveTokens();

        // A restart reads the saved tokens back, and they open the account.
        api.setTokens(null, null, 0);
        assertFalse(ProfileManager.isLoggedIn());
        api.loadTokens();
        assertTrue(ProfileManager.isLoggedIn());
        Reply me = new Reply();
        api.getCurrentUserDetails(aq(), me);
        JSONObject user = ZalrezaAPI.getResult(me.await().json);
        assertEquals("Ada Byron", JsonUtils.getJSONString(user, "full_name"));
        assertEquals(JsonUtils.getJSONString(tokens, "mixpanel_token"), JsonUtils.getJSONString(user, "mixpanel_token"));

        Reply wrong = new Reply();
        api.loginWithEmail(aq(), "ada@example.com", "wrong password", wrong);
        assertEquals(400, wrong.await().reply.getCode());
    }

    @Test
    public void expiredOrMissingTokenIsLoggedOut() throws Exception
    {
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        api.setTokens("some-token", "some-refresh", -1);
        assertFalse(ProfileManager.isLoggedIn());
        Reply expired = new Reply();
        api.getCurrentUserDetails(aq(), expired);
        assertEquals(401, expired.await().reply.getCode());

        api.removeTokens();
        assertFalse(api.isTokenOk());
        Reply missing = new Reply();
        api.getListScreen(GogoDroidApplication.getApp(), missing);
        assertEquals(401, missing.await().reply.getCode());
    }

    @Test
    public void serverErrorReachesTheCallback() throws Exception
    {
        Reply first = new Reply();
        ZalrezaAPI.getInstance().signupWithEmail(aq(), "Grace", "Hopper", "grace@example.com", "compiler", first);
        assertEquals(200, first.await().reply.getCode());
        Reply again = new Reply();
        ZalrezaAPI.getInstance().signupWithEmail(aq(), "Grace", "Hopper", "grace@example.com", "x", again);
        again.await();
        assertEquals(422, again.reply.getCode());
        JSONArray errors = new JSONObject(again.reply.getError()).getJSONArray("errors");
        assertEquals("Email: has already been taken", errors.getString(0));
        assertTrue(errors.getString(1).startsWith("Password: "));
    }

    @Test
    public void forYouModulesLoadThePlacesNearThePoint() throws Exception
    {
        Reply modules = new Reply();
        ZalrezaAPI.getInstance().getCurrentModules(aq(), null, 40.7484, -73.9857, null, null, false, false, null,
                modules, null);
        JSONObject result = ZalrezaAPI.getResult(modules.await().json);
        assertEquals("2000000061196", JsonUtils.getJSONString(JsonUtils.getJSONObject(result, "splashboard"), "id"));

        // As ForYouModule builds it: "/api/v5/<endpoint>.json?" with the module's params.
        JSONArray all = result.getJSONArray("modules");
        JSONObject attractions = null;
        for (int i = 0; attractions == null; i++)
        {
            JSONObject module = all.getJSONObject(i);
            if ("Attraction".equals(module.getJSONObject("data").optString("object_type")))
            {
                attractions = module;
            }
        }
        JSONObject request = attractions.getJSONObject("data").getJSONObject("request");
        java.util.Map<String, String> params = ZalrezaAPI.getVersionRegionStringMap();
        JSONObject jsonParams = request.getJSONObject("params");
        for (java.util.Iterator<String> keys = jsonParams.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            params.put(key, jsonParams.getString(key));
        }
        Reply data = new Reply();
        ZalrezaAPI.getInstance().getModuleData(aq(), "/api/v5/" + request.getString("endpoint") + ".json?", params,
                data);
        JSONArray cards = ZalrezaAPI.getResults(data.await().json);
        assertEquals(200, ZalrezaAPI.getStatus(data.json));
        assertEquals("Empire State Building", cards.getJSONObject(0).getString("name"));
        assertEquals(4, cards.length());
    }
}
