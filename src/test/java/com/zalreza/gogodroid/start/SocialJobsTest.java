package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.TripManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The feed, moments, profiles, people lists, reviews, likes and guides, from the app's start. */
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
        assertTrue(screen().contains("Grace H."));

        // Newest first: Ada's post, then Grace's.
        tapId("feed_item_like_image", 1);
        host.waitUntil("the like on the server", () -> likers(pasta) == 1);
        assertEquals(0, likers(mine));

        tapId("feed_item_more", 1);
        tapText("Save this place to list");
        host.waitUntil("the place in My list", () -> TripManager.getInstance().isPartOfDefaultTrip(TRATTORIA));
        assertEquals("Place saved", ShadowToast.getTextOfLatestToast());
        assertTrue(listScreen().contains(TRATTORIA));

        tapId("feed_item_more", 1);
        tapText("Report this post");
        tapText("Yes");
        host.waitUntil("the report's toast", () -> "Review flagged".equals(ShadowToast.getTextOfLatestToast()));

        // Either post is shared as its link, from its menu.
        Intent share = shareFromMenu(1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Grace H.'s postcard", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See Grace H.'s postcard: " + sApi.root() + "postcards/" + pasta,
                send.getStringExtra(Intent.EXTRA_TEXT));
        send = shareFromMenu(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("See Ada B.'s postcard: " + sApi.root() + "postcards/" + mine,
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Her own post offers delete, not report.
        tapId("feed_item_more", 0);
        assertFalse(screen().contains("Report this post"));
        tapText("Delete this photo");
        tapText("Yes");
        host.waitUntil("the deletion", () -> "Postcard deleted".equals(ShadowToast.getTextOfLatestToast()));
        useTokens(ada);
        JSONObject feed = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().getFeaturedPassportFeed(aq(), 1,
                null, null, cb)).json);
        assertEquals(1, feed.getJSONArray("combined").length());
        assertEquals(pasta, feed.getJSONArray("combined").getJSONObject(0).getString("id"));
    }

    @Test
    public void profileFollowFollowersAndUnfollow() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject ada = account("Ada", "Byron");
        postcard(grace, CENTRAL_PARK, "Attraction", "A long walk around the reservoir at sunrise, quiet and cold.");

        launchToMenu(ada);
        tapText("Activity");
        host.waitUntil("Grace's post", () -> count("feed_item_user_wrapper") == 1);
        tapId("feed_item_user_wrapper", 0);
        waitForText("Follow");
        tapId("profile_follow_layout", 0);
        host.waitUntil("the follow on the server", () -> follows(grace));

        tapId("profile_followers_count_wrapper", 0);
        waitForText("Ada B.");
        assertEquals(0, count("empty_friends_title"));
        host.top().onBackPressed();
        host.follow();

        // Unfollowing asks first.
        tapId("profile_follow_layout", 0);
        tapText("Yes");
        host.waitUntil("the unfollow on the server", () -> !follows(grace));
        waitForText("Follow");
        // Without followers, the list says so.
        tapId("profile_followers_count_wrapper", 0);
        host.waitUntil("no followers", () -> count("empty_friends_title") == 1);
    }

    /** The user shares the n-th post from its menu; returns the intent that leaves the app. */
    private Intent shareFromMenu(int n) {
        tapId("feed_item_more", n);
        waitForText("Share this postcard");
        for (View root : roots()) {
            ListView menu = listIn(root);
            if (menu != null) {
                for (int i = 0; i < menu.getCount(); i++) {
                    if ("Share this postcard".equals(String.valueOf(menu.getItemAtPosition(i)))) {
                        menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                        return host.leaveAndReturn();
                    }
                }
            }
        }
        throw new AssertionError("no share in the post's menu");
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Whether the signed-in user follows that user, as the server keeps it. */
    private boolean follows(JSONObject user) {
        return call(cb -> ZalrezaAPI.getInstance().getFollowStatus(aq(), user.optString("id"), cb)).json
                .optBoolean("result");
    }

    /** How many users like the postcard, as the server keeps it. */
    private int likers(String postcardId) {
        JSONObject feed = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().getFeaturedPassportFeed(aq(), 1,
                null, null, cb)).json);
        return feed.optJSONObject("liker_user_ids_by_postcard_id").optJSONObject(postcardId).optInt("count");
    }

    /** The signed-in user's saved places and trips, as the server answers the Trips tab. */
    private String listScreen() throws Exception {
        return call(cb -> ZalrezaAPI.getInstance().getListScreen(app(), cb)).json.toString();
    }
}
