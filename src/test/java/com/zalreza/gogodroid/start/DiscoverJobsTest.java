package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.foryou.ForYouFragment;
import com.zalreza.gogodroid.foryou.ForYouModule;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.gogodroid.recommendations.RecoFullListActivity;
import com.zalreza.gogodroid.server.BranchStandIn;
import com.zalreza.gogodroid.server.StandInServer;
import com.zalreza.gogodroid.terminator.TerminatorGenericUpsellFragment;
import com.zalreza.utilities.ModalHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The discovery jobs from the app's start: the For You feed and its modes, picking a place,
 * the weather, a module's carousel, the weekly recommendations and the start-up prompts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
public class DiscoverJobsTest {
    private static StandInServer sApi;
    private Host mHost;

    @BeforeClass
    public static void startServer() throws Exception {
        sApi = Jobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Jobs.stopServer(sApi);
    }

    @Before
    public void setUp() {
        mHost = new Host("discover", false);
        ZalrezaAPI.getInstance().removeTokens();
        TripManager.getInstance().resetData();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void forYouShowsTheModulesOfEachModeAndTheirPlaces() {
        // The home-town and tribe prompts were turned down on an earlier run.
        GogoDroidApplication.getApp().setBooleanPreference(ForYouFragment.PREF_FORYOU_HOMETOWN_UPSELL, true);
        GogoDroidApplication.getApp().setBooleanPreference(ForYouFragment.PREF_FORYOU_TRIBE_UPSELL, true);
        Jobs.openForYou(mHost, "Top restaurants in New York City", "Top attractions in New York City");
        // The city guide opens on its city, in the visitor's mode: this week's events as a
        // banner, then the places of each type, nearest the city's centre first.
        Jobs.waitForText(mHost, "Autumn walk in the Ramble");
        Jobs.waitForText(mHost, "Mulberry Street Trattoria");
        assertTrue(Jobs.view("foryou_visitor_mode_button").isSelected());
        // The mode's hint shows until the user taps it away.
        Jobs.tap(mHost, "foryou_education_wrapper");
        mHost.waitUntil("the hint gone", () -> !mHost.top().findViewById(R.id.foryou_education_wrapper).isShown());

        Jobs.tap(mHost, "foryou_local_mode_button");
        assertTrue(Jobs.view("foryou_local_mode_button").isSelected());
        Jobs.waitForText(mHost, "Mulberry Street Trattoria");
    }

    @Test
    public void placeSearchOpensAGetawayAndTheCurrentLocationNearbyPlaces() {
        Jobs.openForYou(mHost, "Top restaurants in New York City", "Mulberry Street Trattoria");
        Jobs.tap(mHost, "foryou_place_name");
        // One letter is too short to search.
        Jobs.type(mHost, "sb_toolbar_search_text", "B");
        assertFalse(Jobs.shows("Boston, MA"));

        Jobs.type(mHost, "sb_toolbar_search_text", "Bost");
        Jobs.waitForText(mHost, "Boston");
        Jobs.tapText(mHost, "Boston");
        Jobs.waitForText(mHost, "Getaways from Boston");
        mHost.top().onBackPressed();
        mHost.follow();

        // Back from the getaway, the search offers the device's place.
        Jobs.waitForText(mHost, "Explore current location");
        Jobs.tapText(mHost, "Explore current location");
        // Around the device, the nearest restaurant comes first.
        Jobs.waitForText(mHost, "Chelsea Brunch House");
        assertTrue(GogoDroidApplication.getApp().mIsCurrentLocation);
    }

    @Test
    public void weatherShowsTheForecastInEitherUnit() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Jobs.waitForText(mHost, "54");
        Jobs.tap(mHost, "foryou_weather_wrapper");
        Activity weather = mHost.top();
        Jobs.waitForText(mHost, "Partly cloudy");
        // Today's high and low, then five days.
        assertEquals("57", mHost.textOf(weather, "weather_max_temp"));
        assertEquals("45", mHost.textOf(weather, "weather_min_temp"));
        assertTrue(Jobs.shows("38"));

        assertTrue(shadowOf(weather).clickMenuItem(7012));
        assertEquals("14", mHost.textOf(weather, "weather_max_temp"));
        assertTrue(MeasureUnitsManager.isTemperatureInCelsius());
    }

    @Test
    public void aWeeklyRecommendationIsSavedOnceSignedInAndShared() throws Exception {
        BranchStandIn branch = Jobs.startBranch();
        try {
            saveAndShareARecommendation(branch);
        } finally {
            Jobs.stopBranch(branch);
        }
    }

    private void saveAndShareARecommendation(BranchStandIn branch) throws Exception {
        Jobs.openForYou(mHost, "Autumn walk in the Ramble");
        GogoDroidApplication.getApp().setBooleanPreference("recos_viewed", true);
        Jobs.tapIn(mHost, "Autumn walk in the Ramble", "foryou_card_clickview");
        Activity recos = mHost.top();
        assertEquals(RecoFullListActivity.class, recos.getClass());
        Jobs.waitForText(mHost, "Leaves turn gold along the lake paths.");

        // Signed out, saving asks the user to sign in.
        Jobs.tapIn(mHost, "Leaves turn gold along the lake paths.", "reco_page_bookmark");
        assertFalse(TripManager.getInstance().isPartOfDefaultTrip("3000000000005"));
        while (mHost.top() != recos) {
            mHost.top().finish();
            mHost.follow();
        }
        signIn(mHost);
        Jobs.tapIn(mHost, "Leaves turn gold along the lake paths.", "reco_page_bookmark");
        String saved = GogoDroidApplication.getApp().getString(com.zalreza.gogodroid.R.string.trip_place_success);
        mHost.waitUntil("the reco saved", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        JSONObject lists = ZalrezaAPI.getResult(Jobs.call(mHost, r -> ZalrezaAPI.getInstance()
                .getListScreen(GogoDroidApplication.getApp(), r)).json);
        assertTrue(lists.toString(), lists.toString().contains("3000000000005"));

        Jobs.touch(Jobs.viewIn("Leaves turn gold along the lake paths.", "reco_page_share"));
        Intent chooser = Jobs.nextStarted(mHost, "the share chooser");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Autumn walk in the Ramble") && text.contains(branch.root() + "l/"));
    }

    @Test
    public void anAdminsForcedUpsellShowsOnForYou() throws Exception {
        // On the admin screens, the admin forced the upsell that opens a place; an earlier run
        // answered the home town and tribe prompts.
        TerminatorGenericUpsellFragment.setForceUpsellAction("topic_page");
        GogoDroidApplication.getApp().setBooleanPreference(ForYouFragment.PREF_FORYOU_HOMETOWN_UPSELL, true);
        GogoDroidApplication.getApp().setBooleanPreference(ForYouFragment.PREF_FORYOU_TRIBE_UPSELL, true);
        signIn(mHost, "admin@example.com");
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Jobs.waitUntilShown(mHost, "the forced upsell", () -> Jobs.view("foryou_upsell_image") != null);
        // It opens the city's best-rated place.
        Jobs.tap(mHost, "foryou_upsell_image");
        Activity place = mHost.top();
        assertEquals("TopicActivity", place.getClass().getSimpleName());
        mHost.waitUntil("the place", () -> Host.texts(place).toString().contains("Metropolitan Museum of Art"));
    }

    @Test
    public void startUpPromptsComeOneAtATimeAndOnce() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setStringPreference("nudge_app_version", "5.2.2");
        app.setIntPreference("nudge_opens", 4);
        // The fifth start, on the latest version: the postcard upsell comes first, as the user
        // has sent none.
        Jobs.openForYou(mHost);
        Jobs.waitForText(mHost, "Allow access to your photos to add them to postcards");
        assertFalse(Jobs.shows("Let's go"));
        Jobs.tapText(mHost, "Not now");
        assertTrue(ModalHelper.hasModalHappened("create_postcard_upsell_modal"));
        assertFalse(ModalHelper.hasModalHappened("leaderboards_upsell_modal"));
        mHost.close();

        // The sixth: the leaderboard's turn; its button opens the leaderboard.
        mHost = new Host("discover", false);
        Jobs.openForYou(mHost);
        mHost.waitUntil("the leaderboard upsell", () -> ModalHelper.hasModalHappened("leaderboards_upsell_modal"));
        assertFalse(Jobs.shows("Allow access to your photos to add them to postcards"));
        Jobs.tap(mHost, "leaderboard_upsell_letsgo");
        assertEquals("LocationFragmentActivity", mHost.top().getClass().getSimpleName());
        assertEquals(6, app.getIntPreference("nudge_opens"));
    }

    @Test
    public void anUpdateBringsWhatsNewAndTheNewVersionPromptThenTheHotelUpsell() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setStringPreference("nudge_app_version", "5.2.2");
        app.setIntPreference("nudge_opens", 6);
        ModalHelper.setModalShown("create_postcard_upsell_modal");
        ModalHelper.setModalShown("leaderboards_upsell_modal");
        sApi.release(657, "Version 5.3 plans your trips.");
        try {
            // The seventh start, the first since the app was updated, with a newer version out:
            // what's new, and the server's prompt to update, which takes the hotel upsell's turn.
            launchUpdated();
            Jobs.waitForText(mHost, "Version 5.3 plans your trips.");
            assertTrue(Jobs.view("whats_new_lets_go").isShown());
            Jobs.touch(Jobs.view("new_version_update_now"));
            Intent store = Jobs.nextStarted(mHost, "the store");
            assertEquals("market://details?id=com.zalreza.gogodroid.cityguide.newyorkcity", store.getDataString());
            Jobs.tap(mHost, "whats_new_lets_go");
            assertFalse(ModalHelper.hasModalHappened("metasearch_upsell_modal"));
            mHost.close();

            // The eighth: that version's prompt was seen, and what's new too; the hotel upsell's
            // turn, in the city For You showed, and its button searches the city's hotels.
            mHost = new Host("discover", false);
            launchUpdated();
            mHost.waitUntil("the hotel upsell", () -> ModalHelper.hasModalHappened("metasearch_upsell_modal"));
            assertFalse(Jobs.shows("Version 5.3 plans your trips."));
            Jobs.tap(mHost, "metasearch_upsell_letsgo");
            String list = "minitopic_header_recyclerview";
            Jobs.waitUntilShown(mHost, "the city's hotels listed", () -> Jobs.showsIn(list, "Midtown Grand Hotel")
                    && Jobs.showsIn(list, "SoHo Loft Hotel"));
            assertFalse(Jobs.showsIn(list, "Mulberry Street Trattoria"));
            assertEquals(8, app.getIntPreference("nudge_opens"));
        } finally {
            sApi.release(656, "A new version of the app is available.");
        }
    }

    /** A returning user starts the app after an update, with what's new not yet seen. */
    private void launchUpdated() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setBooleanPreference(GogoDroidApplication.LAUNCHED_ONCE, true);
        app.setBooleanPreference(GogoDroidApplication.SKIP_WELCOME, true);
        app.setBooleanPreference(GogoDroidApplication.SKIP_FTUE, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        mHost.locateAt(Jobs.LAT, Jobs.LNG);
        mHost.launch();
    }

    @Test
    public void aModulesPlacesOpenFromForYouAndSeeMoreListsThemOnItsMap() {
        Jobs.openForYou(mHost, "Top restaurants in New York City", "Mulberry Street Trattoria");
        Jobs.tapIn(mHost, "Mulberry Street Trattoria", "foryou_card_clickview");

        // The module's places from the stand-in, nearest first, one page each, then "see more".
        ViewPager pages = (ViewPager) Jobs.view("topic_list_viewpager");
        assertEquals(4, pages.getAdapter().getCount());
        Jobs.waitForText(mHost, "Lower East Side Deli");
        Jobs.waitForText(mHost, "Chelsea Brunch House");
        pages.setCurrentItem(3);
        Jobs.waitUntilShown(mHost, "the see more page", () -> Jobs.view("topic_see_more_button") != null);
        Jobs.tap(mHost, "topic_see_more_button");
        // The search map of the module's area lists its places.
        String list = "minitopic_header_recyclerview";
        Jobs.waitUntilShown(mHost, "the module's places listed", () -> Jobs.showsIn(list, "Lower East Side Deli")
                && Jobs.showsIn(list, "Mulberry Street Trattoria"));
    }

    @Test
    public void aModuleWithTooFewPlacesOffersNoneToBrowse() throws Exception {
        Jobs.openForYou(mHost, "Getaways from New York City", "Philadelphia");
        signIn(mHost);
        // A user adds the one restaurant that the server knows in Philadelphia.
        Jobs.Reply added = Jobs.call(mHost, r -> ZalrezaAPI.getInstance().createNewPlace(
                GogoDroidApplication.getApp().getAQuery(), "Reading Terminal Diner", null, "Restaurant",
                "51 N 12th St", "19107", null, "39.9533", "-75.1590", "Philadelphia", "PA", "US", r));
        assertEquals(200, added.status.getCode());

        Jobs.tapText(mHost, "Philadelphia");
        // The server sends the city's restaurants module with its one place: too few to show.
        String title = "Top restaurants in Philadelphia";
        mHost.waitUntil("the module's places", () -> module(mHost.top(), title) != null
                && module(mHost.top(), title).getModuleRawData() != null);
        assertEquals(1, module(mHost.top(), title).getModuleRawData().length());
        assertFalse(module(mHost.top(), title).isVisible());
        assertFalse(Jobs.shows(title));
        assertFalse(Jobs.shows("Reading Terminal Diner"));
    }

    /** The For You module with this title, in any For You screen of the activity. */
    private static ForYouModule module(Activity activity, String title) {
        List<Fragment> fragments = new ArrayList<>(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment == null) {
                continue;
            }
            if (fragment instanceof ForYouFragment && ((ForYouFragment) fragment).getModuleList() != null) {
                for (ForYouModule module : ((ForYouFragment) fragment).getModuleList()) {
                    if (title.equals(module.getModuleTitle())) {
                        return module;
                    }
                }
            }
            if (fragment.isAdded()) {
                fragments.addAll(fragment.getChildFragmentManager().getFragments());
            }
        }
        return null;
    }

    /** The user signs up and in through the app's API, as the sign-in screen does. */
    static void signIn(Host host) throws Exception {
        signIn(host, "user" + System.nanoTime() + "@example.com");
    }

    static void signIn(Host host, String email) throws Exception {
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        AQuery aq = GogoDroidApplication.getApp().getAQuery();
        Jobs.call(host, r -> api.signupWithEmail(aq, "Ada", "Byron", email, "analytical", r));
        JSONObject tokens = Jobs.call(host, r -> api.loginWithEmail(aq, email, "analytical", r)).json;
        api.setTokens(tokens.getString("access_token"), tokens.getString("refresh_token"), tokens.getLong("expires_in"));
        api.saveTokens();
    }
}
