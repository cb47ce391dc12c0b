package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;

import com.zalreza.utilities.app.TranslucentFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Leaderboards, pokes and achievements, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeaderboardJobsTest extends SocialTripsBase {
    /** The leaderboard's rows a page (LeaderboardFragment.PAGE_SIZE). */
    private static final int PAGE_SIZE = 30;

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

        // The poke's choices take the place of the row.
        View graceRow = viewWithText("user_name", "Grace H.");
        tapIdNear(graceRow, "poke");
        tapIdNear(graceRow, "cheer");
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
        dateLastMonth();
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

        // Ada's place is her trophy: the Trophies tab shows it, without the message for none.
        podium.finish();
        host.follow();
        tapText("Me");
        host.tap("profile_badges_wrapper");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        waitForText(new SimpleDateFormat("MMMM yyyy", Locale.US).format(lastMonth.getTime()));
        assertFalse(screen().contains(app().getString(R.string.no_trophies_yet)));
    }

    @Test
    public void boardsSwitchBetweenGlobalLocalFriendsMonthlyAndAllTime() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject ada = account("Ada", "Byron");
        JSONObject alan = account("Alan", "Turing");
        JSONObject linus = account("Linus", "Torvalds");
        // Grace's points are last month's, all in New York.
        dateLastMonth();
        postcard(grace, TRATTORIA, "Restaurant", "Carbonara.");
        postcard(grace, DELI, "Restaurant", "Pastrami.");
        postcard(grace, MET, "Attraction", "Armour.");
        sApi.setDate(0);
        postcard(alan, CENTRAL_PARK, "Attraction", "Rowing boats.");
        postcard(alan, MET, "Attraction", "The Temple of Dendur.");
        postcard(ada, "3000000000003", "Restaurant", "Pancakes.");
        // Linus earns his in Philadelphia, at a place he adds there.
        useTokens(linus);
        String bell = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().createNewPlace(aq(), "Liberty Bell",
                "", "Attraction", "526 Market St", "19106", "", "39.9496", "-75.1503", "Philadelphia", "PA", "US",
                cb)).json).getString("id");
        postcard(linus, bell, "Attraction", "The crack in the bell, and the long queue out in the cold wind to see it up close.");
        // Ada follows Grace and Linus.
        useTokens(ada);
        for (String id : new String[] {grace.getString("id"), linus.getString("id")}) {
            call(cb -> ZalrezaAPI.getInstance().toggleFollow(aq(), id, true, cb));
        }
        ZalrezaAPI.getInstance().removeTokens();

        launchToMenu(ada);
        tapText("Activity");
        tapText("Leaderboard");
        waitForBoard("Alan T.", "Linus T.", "Ada B.");
        tapId("duration_toggle", 0);
        waitForBoard("Grace H.", "Alan T.", "Linus T.", "Ada B.");
        tapId("location_header", 0);
        tapText("New York City City Guide");
        waitForBoard("Grace H.", "Alan T.", "Ada B.");
        // Another city, searched for: one letter is too few and keeps the choices.
        tapId("location_header", 0);
        EditText search = (EditText) viewOfId("search_text");
        search.setText("P");
        host.follow();
        assertTrue(screen().contains("Friends tab"));
        search.setText("Phila");
        host.waitUntil("the city found", () -> !screen().contains("Friends tab"));
        tapText("Philadelphia");
        waitForBoard("Linus T.");
        // Unranked there, Ada is asked to join in.
        waitForText("Join in");
        tapId("get_points_dismiss", 0);
        tapId("location_header", 0);
        tapText("Friends tab");
        waitForBoard("Grace H.", "Linus T.", "Ada B.");
        tapId("duration_toggle", 0);
        assertTrue(screen().contains("Show: Monthly"));
        waitForBoard("Linus T.", "Ada B.");
    }

    @Test
    public void theNextPageLoadsAsTheUserScrollsDown() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        postcard(ada, CENTRAL_PARK, "Attraction", "Rowing boats on the lake.");
        // 31 more users with fewer points than Ada, each ranked after the one before.
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        for (int i = 1; i <= PAGE_SIZE + 1; i++) {
            JSONObject user = account(String.format("Pat%02d", i), "Lee");
            useTokens(user);
            call(cb -> api.createMoment(aq(), MET, "Attraction", "4", "", false, "", 1, cb));
            api.removeTokens();
        }

        launchToMenu(ada);
        tapText("Activity");
        tapText("Leaderboard");
        host.waitUntil("the first page", () -> viewWithText("user_name", "Ada B.") != null);
        RecyclerView list = (RecyclerView) viewOfId("recycleView");
        assertEquals(PAGE_SIZE, list.getAdapter().getItemCount());

        // At the end of the second page, the empty third one ends the list.
        host.waitUntil("the second page at the end", () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return viewWithText("user_name", "Pat31 L.") != null
                    && list.getAdapter().getItemCount() == PAGE_SIZE + 2;
        });
        assertTrue(viewWithText("user_name", "Pat30 L.") != null);
    }


    /** Waits until the board shows these users, in this order. */
    private void waitForBoard(String... names) {
        List<String> want = Arrays.asList(names);
        int id = host.app.getResources().getIdentifier("user_name", "id", host.app.getPackageName());
        host.waitUntil("the board " + want, () -> {
            List<String> shown = new ArrayList<>();
            for (View root : roots()) {
                collectTexts(root, id, shown);
            }
            return shown.equals(want);
        });
    }

    private static void collectTexts(View view, int id, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id && view instanceof TextView) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /** The shown view with this id name. */
    private View viewOfId(String idName) {
        int id = host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName());
        for (View root : roots()) {
            View found = root.findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        throw new AssertionError("no " + idName);
    }

    /** What the server is sent from now on is dated the middle of last month. */
    private void dateLastMonth() {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.set(Calendar.DAY_OF_MONTH, 15);
        lastMonth.add(Calendar.MONTH, -1);
        sApi.setDate(lastMonth.getTimeInMillis());
    }
}
