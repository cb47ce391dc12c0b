package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 19: leaderboards, pokes and achievements, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeaderboardJobsTest extends SocialTripsBase {

    @Test
    public void leaderboardRanksByPointsAndPokes() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject ada = account("Ada", "Byron");
        postcard(grace, TRATTORIA, "Restaurant", "The best carbonara in Little Italy, worth the wait.");
        postcard(grace, MET, "Attraction", "The Temple of Dendur at dusk, the light through the glass wall.");
        postcard(ada, CENTRAL_PARK, "Attraction", "Rowing boats on the lake.");

        launchToMenu(ada);
        tapText("Activity");
        tapText("Leaderboard");
        host.waitUntil("both users ranked", () -> viewWithText("user_name", "Grace H.") != null
                && viewWithText("user_name", "Ada B.") != null);

        tapIdNear(viewWithText("user_name", "Grace H."), "poke");
        tapIdNear(viewWithText("user_name", "Grace H."), "cheer");
        useTokens(grace);
        host.waitUntil("Grace's poke notification", () -> call(cb -> ZalrezaAPI.getInstance().getNotifications(
                host.top(), cb)).json.toString().contains("Poke"));
    }
}
