package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;

import com.zalreza.utilities.app.TranslucentFragmentActivity;

import java.util.Calendar;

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

    @Test
    public void lastMonthsPodiumShowsItsTopThree() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject ada = account("Ada", "Byron");
        JSONObject alan = account("Alan", "Turing");
        JSONObject linus = account("Linus", "Torvalds");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.set(Calendar.DAY_OF_MONTH, 15);
        lastMonth.add(Calendar.MONTH, -1);
        sApi.setDate(lastMonth.getTimeInMillis());
        postcard(grace, TRATTORIA, "Restaurant", "Carbonara.");
        postcard(grace, MET, "Attraction", "Armour.");
        postcard(grace, CENTRAL_PARK, "Attraction", "The Ramble.");
        postcard(ada, DELI, "Restaurant", "Pastrami.");
        postcard(ada, MET, "Attraction", "The Temple of Dendur.");
        postcard(alan, CENTRAL_PARK, "Attraction", "Rowing boats on the lake.");
        // This month's points are for next month's podium.
        sApi.setDate(0);
        for (String place : new String[] {TRATTORIA, DELI, MET, CENTRAL_PARK}) {
            postcard(linus, place, "Attraction", "Seen.");
        }

        launchToMenu(ada);
        tapText("Activity");
        tapText("Leaderboard");
        host.waitUntil("the podium", () -> host.top() instanceof TranslucentFragmentActivity);
        Activity podium = host.top();
        assertEquals("Grace H.", host.textOf(podium, "user_name1"));
        assertEquals("Ada B.", host.textOf(podium, "user_name2"));
        assertEquals("Alan T.", host.textOf(podium, "user_name3"));
        assertTrue(Integer.parseInt(host.textOf(podium, "points1")) > Integer.parseInt(host.textOf(podium, "points2")));
        assertTrue(Integer.parseInt(host.textOf(podium, "points2")) > Integer.parseInt(host.textOf(podium, "points3")));
    }
}
