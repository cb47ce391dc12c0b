package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Issue 18: the feed, moments, profiles, people lists, reviews, likes and guides, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialJobsTest extends SocialTripsBase {

    @Test
    public void feedLikeSaveReportAndDelete() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject ada = account("Ada", "Byron");
        String pasta = postcard(grace, TRATTORIA, "Restaurant", "The best carbonara in Little Italy, worth the wait.");
        String mine = postcard(ada, MET, "Attraction", "Spent the whole day among the Egyptian rooms.");

        launchToMenu(ada);
        tapText("Activity");
        host.waitUntil("two posts in the feed", () -> count("feed_item_more") == 2);
        System.out.println("SCREEN " + screen());
    }
}
