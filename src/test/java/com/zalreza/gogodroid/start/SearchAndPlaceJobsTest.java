package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.server.GooglePlacesStandIn;
import com.zalreza.gogodroid.server.StandInServer;
import com.zalreza.gogodroid.topic.TopicActivity;

import org.json.JSONArray;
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
 * The search and place jobs from the app's start: the global search, the search map, a place's
 * page, its map, hotel prices and booking, and adding a missing place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
public class SearchAndPlaceJobsTest {
    private static StandInServer sApi;
    private static GooglePlacesStandIn sGoogle;
    private Host mHost;

    @BeforeClass
    public static void startServers() throws Exception {
        sApi = Jobs.startServer();
        sGoogle = GooglePlacesStandIn.start();
        System.setProperty("google.places.root", sGoogle.root());
    }

    @AfterClass
    public static void stopServers() {
        Jobs.stopServer(sApi);
        sGoogle.stop();
        System.clearProperty("google.places.root");
    }

    @Before
    public void setUp() {
        mHost = new Host("search");
        ZalrezaAPI.getInstance().removeTokens();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    /** From For You, the user searches for the term and opens the result with this name. */
    private Activity search(String term, String result) {
        Jobs.tap(mHost, "sb_toolbar_hint_wrapper");
        Jobs.type(mHost, "sb_toolbar_search_text", term);
        Jobs.waitForText(mHost, result);
        Jobs.tapText(mHost, result);
        return mHost.top();
    }

    @Test
    public void globalSearchFindsPlacesAndTheTopTilesSearchTheMap() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Activity place = search("Mulberry", "Mulberry Street Trattoria");
        assertEquals(TopicActivity.class, place.getClass());
        Jobs.waitForText(mHost, "120 Mulberry St");
        place.finish();
        mHost.follow();

        // A term that matches nothing lists no place, only the offer to add one.
        Jobs.type(mHost, "sb_toolbar_search_text", "Xyzzy");
        Jobs.waitForText(mHost, "Add new place");
        assertFalse(Jobs.shows("Mulberry Street Trattoria"));

        // Without a term, the top tiles: Eat lists the restaurants near the device.
        Jobs.type(mHost, "sb_toolbar_search_text", "");
        Jobs.waitForText(mHost, "Eat");
        Jobs.tapText(mHost, "Eat");
        Jobs.waitForText(mHost, "Chelsea Brunch House");
        assertTrue(Jobs.shows("Lower East Side Deli"));
        assertFalse(Jobs.shows("Empire State Building"));
    }

    @Test
    public void seeMoreOpensTheSearchMapAndItsFiltersNarrowIt() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Jobs.tap(mHost, "foryou_module_see_all");
        Jobs.waitForText(mHost, "Mulberry Street Trattoria");
        assertTrue(Jobs.shows("Chelsea Brunch House"));
        Jobs.tap(mHost, "map_filter");
        Jobs.waitForText(mHost, "Open now");
    }

    @Test
    public void aPlacePageGivesItsDetailsCallsAndReportsItClosed() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Activity place = search("Lower East", "Lower East Side Deli");
        Jobs.waitForText(mHost, "205 E Houston St");

        Jobs.touch(Jobs.view("topic_phone_button"));
        Intent call = Jobs.nextStarted(mHost, "the dialer");
        Intent dial = call.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:"));

        assertTrue(shadowOf(place).clickMenuItem(7015));
        Intent mail = Jobs.nextStarted(mHost, "the e-mail to report it closed");
        assertTrue(mail.toString() + mail.getExtras(), String.valueOf(mail.getExtras()).contains("Lower East Side Deli"));
    }

    @Test
    public void aHotelPageComparesThePartnersPricesAndBooksTheCheapest() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        search("Midtown Grand", "Midtown Grand Hotel");
        // The stand-in's offers for this hotel, cheapest first.
        Jobs.waitForText(mHost, "Booking Partner A");
        assertTrue(Jobs.shows("289"));
        assertTrue(Jobs.shows("305"));
        Jobs.tapText(mHost, "Booking Partner A");
        Jobs.waitForText(mHost, "");
        assertTrue(String.valueOf(mHost.top().getIntent().getExtras()).contains("hotels/3000000000008/book.json"));
    }

    @Test
    public void aMissingPlaceIsAddedWithTheAddressGoogleHas() throws Exception {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        DiscoverJobsTest.signIn(mHost);
        search("Bleecker", "Add new place");
        // Google's nearby places that match: the user picks one.
        Jobs.waitForText(mHost, "Bleecker Street Bakery");
        Jobs.tapText(mHost, "Bleecker Street Bakery");
        Jobs.waitForText(mHost, "45 Bleecker St");

        // Without a type the place can't be saved.
        assertTrue(shadowOf(mHost.top()).clickMenuItem(7013));
        assertEquals(GogoDroidApplication.getApp().getString(
                com.zalreza.gogodroid.R.string.add_place_problems_category), ShadowToast.getTextOfLatestToast());

        Jobs.tap(mHost, "add_place_restaurant_button");
        Jobs.tapText(mHost, "Bakery");
        assertTrue(shadowOf(mHost.top()).clickMenuItem(7013));
        JSONArray found = ZalrezaAPI.getResults(Jobs.call(mHost, r -> ZalrezaAPI.getInstance().searchGlobal(
                GogoDroidApplication.getApp().getAQuery(), "splash", "Bleecker", false, null, Jobs.LAT, Jobs.LNG, r)).json);
        assertTrue(found.toString(), found.toString().contains("Bleecker Street Bakery"));
    }
}
