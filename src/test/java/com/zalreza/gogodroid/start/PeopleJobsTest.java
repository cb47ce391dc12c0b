package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.models.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A single moment, finding friends, a user's reviews, likes received, guides and passport. */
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
        // Each review names its place with the place's address.
        waitForText("120 Mulberry St");
        waitForText("1000 5th Ave");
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
        assertFalse(host.top().findViewById(R.id.empty_guides_title).isShown());
        // The guide's name is part of the row's click target.
        tapName("collection_item_name", "New York City");
        host.waitUntil("the guide's places", () -> shows("Mulberry Street Trattoria")
                && shows("Metropolitan Museum of Art"));

        // Ada has no guides: her own grid says so.
        while (!(host.top() instanceof ZalrezaMenuActivity)) {
            host.top().finish();
            host.follow();
        }
        tapText("Me");
        tapId("profile_guides_wrapper", 0);
        host.waitUntil("Ada's empty guides", () -> host.top().findViewById(R.id.empty_guides_title).isShown());
    }

    @Test
    public void likesReceived() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject ada = account("Ada", "Byron");
        JSONObject alan = account("Alan", "Turing");
        String pasta = postcard(grace, TRATTORIA, "Restaurant", "The best carbonara in Little Italy, worth the wait.");
        String review = review(grace, MET, "Spent the whole day among the Egyptian rooms.");
        postcard(grace, MET, "Attraction", "Spent the whole day among the Egyptian rooms.");
        like(ada, pasta);
        like(alan, pasta);
        like(alan, review);

        openProfileOf(ada, "Grace H.");
        tapId("profile_feels_wrapper", 0);
        host.waitUntil("the postcard likes", () -> shows("Ada B. liked Grace's Postcard of Mulberry Street Trattoria")
                && shows("Alan T. liked Grace's Postcard of Mulberry Street Trattoria"));
        tapText("Reviews");
        host.waitUntil("the review like", () -> shows("Alan T. liked Grace's Review of Metropolitan Museum of Art"));
        assertFalse(shows("Ada B. liked Grace's Review"));

        // A like opens what was liked: the review, as a moment with its photo.
        tapName("liker_row_message", "Alan T. liked Grace's Review of Metropolitan Museum of Art");
        host.waitUntil("the review", () -> frontShows("Spent the whole day among the Egyptian rooms."));
        assertEquals("Grace H.'s postcard", title());
    }

    @Test
    public void postcardsFromLinks() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject alan = account("Alan", "Turing");
        JSONObject ada = account("Ada", "Byron");
        String pasta = postcard(grace, TRATTORIA, "Restaurant", "The best carbonara in Little Italy, worth the wait.");
        String park = postcard(alan, CENTRAL_PARK, "Attraction",
                "A long walk around the reservoir at sunrise, quiet and cold.");
        String met = review(grace, MET, "Spent the whole day among the Egyptian rooms.");
        signedInEarlier(ada);
        // The postcard upsell, which comes on the third start, was seen on an earlier run.
        com.zalreza.utilities.ModalHelper.setModalShown("create_postcard_upsell_modal");

        // The app isn't running: the moment opens over the menu.
        Activity moment = openLink("zalreza://showPostcard?PostcardId=" + pasta);
        host.waitUntil("Grace's postcard", () -> frontShows("The best carbonara in Little Italy, worth the wait."));
        assertEquals("Grace H.'s postcard", title());
        assertEquals("Mulberry Street Trattoria", ((AppCompatActivity) moment).getSupportActionBar().getSubtitle());
        moment.onBackPressed();
        assertEquals(ZalrezaMenuActivity.class, host.follow().getClass());

        // The app is in use: the moment opens over it at once.
        openLink("zalreza://showPostcard?PostcardId=" + park);
        host.waitUntil("Alan's postcard",
                () -> frontShows("A long walk around the reservoir at sunrise, quiet and cold."));
        assertEquals("Alan T.'s postcard", title());

        // A link to a postcard that is gone opens the app as usual.
        openLink("zalreza://showPostcard?PostcardId=3999999999999");
        host.waitUntil("the usual start", () -> host.top() instanceof ZalrezaMenuActivity);

        // A review without a photo opens as a moment over its place's map.
        openLink("zalreza://showReview?ReviewId=" + met + "&PlaceId=" + MET + "&PlaceType=Attraction");
        host.waitUntil("Grace's review", () -> frontShows("Spent the whole day among the Egyptian rooms."));
        assertEquals("Grace H.'s moment", title());
    }

    @Test
    public void findFriendsAndFollow() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject greta = account("Greta", "Garbo");
        account("Alan", "Turing");
        JSONObject ada = account("Ada", "Byron");
        Activity menu = launchToMenu(ada);
        int drawer = menu.getResources().getIdentifier("drawer_layout", "id", menu.getPackageName());
        ((DrawerLayout) menu.findViewById(drawer)).openDrawer(GravityCompat.START, false);
        tapId("drawer_settings_button_layout", 0);
        tapId("account_find_friends_button", 0);

        // The search comes up by itself; what the user types is looked up as they type.
        AutoCompleteTextView field = type("find_friends_search_autoComplete", "gr");
        // The host gives no window focus, so the dropdown stays closed: its list is read instead.
        host.waitUntil("the suggestions", () -> suggestions(field).equals("[Grace H., Greta G.]"));
        // The framework's own texts stay in the app's language.
        assertNotNull(viewWithText("actionbar_discard", "Cancel"));
        search(field);
        host.waitUntil("the results", () -> viewWithText("user_row_username", "Grace H.") != null
                && viewWithText("user_row_username", "Greta G.") != null);
        assertEquals(2, count("user_row_username"));

        tapIdNear(viewWithText("user_row_username", "Greta G."), "user_row_follow_button");
        host.waitUntil("the follow on the server", () -> follows(greta));
        assertFalse(follows(grace));
        host.waitUntil("Greta's row followed", () -> count("user_row_unfollow_button") == 1);

        // A name nobody has: the list says so.
        shadowOf(host.top()).clickMenuItem(1001); // the search icon
        host.follow();
        search(type("find_friends_search_autoComplete", "zz"));
        host.waitUntil("the empty list", () -> count("user_row_username") == 0
                && count("find_friends_list_empty") == 1);
    }

    /** The user starts the app and opens the profile of the author of the feed's first post. */
    private void openProfileOf(JSONObject user, String author) throws Exception {
        launchToMenu(user);
        tapText("Activity");
        waitForText(author);
        tapId("feed_item_user_wrapper", 0);
        waitForText("Follow");
    }

    /** The user taps the shown view with this id name that shows the text: its nearest clickable parent takes it. */
    private void tapName(String idName, String text) {
        host.waitUntil("\"" + text + "\" in " + idName, () -> viewWithText(idName, text) != null);
        View view = viewWithText(idName, text);
        while (!view.hasOnClickListeners()) {
            assertTrue("nothing takes a tap on \"" + text + "\"", view.getParent() instanceof View
                    && !(view.getParent() instanceof AdapterView));
            view = (View) view.getParent();
        }
        view.performClick();
        host.follow();
    }

    /** Earlier runs went through welcome and the location step, signed in; the app isn't running. */
    private void signedInEarlier(JSONObject user) throws Exception {
        useTokens(user);
        app().setBooleanPreference(GogoDroidApplication.LAUNCHED_ONCE, true);
        app().setBooleanPreference(GogoDroidApplication.SKIP_WELCOME, true);
        app().setBooleanPreference(GogoDroidApplication.SKIP_FTUE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        host.locateAt(40.758, -73.9855);
    }

    /** The user opens a link to the app (from mail, a page or a notification). */
    private Activity openLink(String uri) {
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.follow();
    }

    /** The user types into the shown field with this id name (replacing what it holds). */
    private AutoCompleteTextView type(String idName, String text) {
        host.waitUntil(idName + " shown", () -> count(idName) == 1);
        int id = host.app.getResources().getIdentifier(idName, "id", host.app.getPackageName());
        // The user types once the keyboard, which the screen asks for as it comes up, shows.
        host.waitUntil("the keyboard", () -> shadowOf(keyboard()).isSoftInputVisible());
        AutoCompleteTextView field = null;
        for (View root : roots()) {
            if (root.isShown() && root.findViewById(id) != null) {
                field = (AutoCompleteTextView) root.findViewById(id);
            }
        }
        field.requestFocus();
        field.setText(text);
        host.follow();
        return field;
    }

    /** The user searches for what the field holds; the system takes the keyboard down with the screen. */
    private void search(AutoCompleteTextView field) {
        IBinder window = field.getWindowToken();
        tapId("actionbar_done", 0);
        keyboard().hideSoftInputFromWindow(window, 0);
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) host.app.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** The names that the search field's dropdown lists. */
    private static String suggestions(AutoCompleteTextView field) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            names.add(((UserModel) field.getAdapter().getItem(i)).displayName);
        }
        return names.toString();
    }

    /** Whether the signed-in user follows that user, as the server keeps it. */
    private boolean follows(JSONObject user) {
        return call(cb -> ZalrezaAPI.getInstance().getFollowStatus(aq(), user.optString("id"), cb)).json
                .optBoolean("result");
    }

    /** The user wrote a review without a photo earlier; returns the review's id. */
    private String review(JSONObject user, String placeId, String text) throws Exception {
        useTokens(user);
        Jobs.Reply reply = call(cb -> ZalrezaAPI.getInstance().createMoment(aq(), placeId, "Attraction", "4", text,
                false, "", 0, cb));
        ZalrezaAPI.getInstance().removeTokens();
        return ZalrezaAPI.getResult(reply.json).getJSONObject("recommendation").getString("id");
    }

    /** The user liked a postcard, or found a review helpful, earlier. */
    private void like(JSONObject user, String itemId) throws Exception {
        useTokens(user);
        assertEquals(200, call(cb -> ZalrezaAPI.getInstance().toggleLikeForAPostcard(aq(), itemId, "postcard", cb))
                .status.getCode());
        ZalrezaAPI.getInstance().removeTokens();
    }

    /** Whether the front activity shows this text. */
    private boolean frontShows(String text) {
        return Host.texts(host.top()).contains(text);
    }

    /** The title that the front screen's action bar shows. */
    private String title() {
        return String.valueOf(((AppCompatActivity) host.top()).getSupportActionBar().getTitle());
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
