package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.facebook.FacebookActivity;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.globalsearch.GlobalSearchFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A user's levels, guide, badges and trophies, and a badge shared to Facebook, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementJobsTest extends SocialTripsBase {

    @Test
    public void badgesShowAndAnUnlockedOneIsShared() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        postcard(ada, CENTRAL_PARK, "Attraction", "Rowing boats on the lake.");

        launchToMenu(ada);
        tapText("Me");
        host.tap("profile_badges_wrapper");
        waitForText("Shutterbug");
        // The trophies come in their own request, so their empty view may show after the badges.
        waitForText("No trophies yet");
        assertTrue(screen().containsAll(java.util.Arrays.asList("First Steps", "Critic", "No trophies yet")));

        // A badge still locked shows how to earn it, and nothing to share.
        tapBadge("Critic");
        waitForText("Write 10 reviews");
        assertEquals(0, count("badge_facebook_button"));
        tapId("badge_dialog_dismiss", 0);
        waitForNoText("Write 10 reviews");

        tapBadge("Shutterbug");
        tapId("badge_facebook_button", 0);
        assertEquals(FacebookActivity.class, host.top().getClass());
    }

    @Test
    public void levelsAndTrophiesOfferWaysToGetPoints() throws Exception {
        // A new user: no levels and no trophies yet, each with a way to get points.
        JSONObject ada = account("Ada", "Byron");

        launchToMenu(ada);
        tapText("Me");
        host.tap("profile_badges_wrapper");
        waitForText(app().getString(R.string.expertise_empty_this_user));
        // The profile behind shows the levels too: the user taps those of the front screen.
        tapId("expertise_level_up", count("expertise_level_up") - 1);
        waitForText(app().getString(R.string.level_up));
        tapId("get_points_dismiss", 0);
        waitForNoText(app().getString(R.string.level_up));

        tapId("trophy_empty_getpoints", count("trophy_empty_getpoints") - 1);
        assertEquals(1, count("postcard_button"));
        assertEquals(1, count("review_button"));

        // Writing a review starts with the search for the place to review; the dialog goes.
        tapId("review_button", 0);
        assertTrue(host.top() instanceof SimpleFragmentActivity);
        assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof GlobalSearchFragment && f.getArguments().getInt("global_search_mode")
                        == GlobalSearchFragment.GLOBAL_SEARCH_MODE_REVIEW));
        assertEquals(0, count("review_button"));
    }

    /** The user taps a badge of the grid (its cell takes the tap). */
    private void tapBadge(String name) {
        ((View) viewWithText("badge_name", name).getParent()).performClick();
        host.follow();
    }

    @Test
    public void aCitysLevelOpensTheUsersGuideToIt() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        postcard(ada, CENTRAL_PARK, "Attraction", "Rowing boats on the lake.");
        postcard(ada, MET, "Attraction", "The Temple of Dendur at dusk.");

        launchToMenu(ada);
        tapText("Me");
        host.tap("profile_badges_wrapper");
        host.waitUntil("New York City's level", () -> "New York City".equals(host.textOf(host.top(), "exp_travel_unit")));
        // The city's row takes the tap.
        ((View) host.top().findViewById(R.id.exp_travel_unit).getParent()).performClick();
        host.waitUntil("the guide", () -> "New York City".equals(host.textOf(host.top(), "guide_name")));
        waitForText("Rowing boats on the lake.");
        waitForText("The Temple of Dendur at dusk.");
    }
}
