package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertTrue;

import com.zalreza.gogodroid.GogoDroidApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 18: a single moment, finding friends, a user's reviews, likes received, guides and passport. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleJobsTest extends SocialTripsBase {

    @Test
    public void userReviews() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject ada = account("Ada", "Byron");
        postcard(grace, TRATTORIA, "Restaurant", "The best carbonara in Little Italy, worth the wait.");
        postcard(grace, MET, "Attraction", "Spent the whole day among the Egyptian rooms.");

        openProfileOf(ada, "Grace H.");
        tapId("profile_reviews_count_wrapper", 0);
        waitForText("The best carbonara in Little Italy, worth the wait.");
        waitForText("Spent the whole day among the Egyptian rooms.");
    }

    @Test
    public void guidesAndPassport() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject ada = account("Ada", "Byron");
        postcard(grace, TRATTORIA, "Restaurant", "The best carbonara in Little Italy, worth the wait.");
        postcard(grace, MET, "Attraction", "Spent the whole day among the Egyptian rooms.");

        openProfileOf(ada, "Grace H.");
        tapId("profile_guides_wrapper", 0);
        // the hub below also shows the city: wait for it on the guides screen itself
        host.waitUntil("Grace's guide", () -> Host.texts(host.top()).contains("New York City"));
        tapId("collection_item_button", 0);
        host.waitUntil("the guide's places", () -> shows("Mulberry Street Trattoria")
                && shows("Metropolitan Museum of Art"));
    }

    /** The user starts the app and opens the profile of the author of the feed's first post. */
    private void openProfileOf(JSONObject user, String author) throws Exception {
        launchToMenu(user);
        tapText("Activity");
        waitForText(author);
        tapId("feed_item_user_wrapper", 0);
        waitForText("Follow");
    }

    /** Whether a text that the windows show starts with this. */
    private boolean shows(String start) {
        for (String text : screen()) {
            if (text.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
