package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.server.StandInServer;
import com.zalreza.gogodroid.topic.TopicActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The search and place jobs from the app's start: the global search, a place's page and a hotel's
 * prices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
public class SearchAndPlaceJobsTest {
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
        mHost = new Host("search", false);
        ZalrezaAPI.getInstance().removeTokens();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void globalSearchFindsAPlaceAndNothingForAnUnknownTerm() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Activity place = Jobs.search(mHost, "Mulberry", "Mulberry Street Trattoria");
        assertEquals(TopicActivity.class, place.getClass());
        Jobs.waitForText(mHost, "120 Mulberry St");
        place.finish();
        mHost.follow();

        // A term that matches nothing lists no place, only the offer to add one.
        Jobs.type(mHost, "sb_toolbar_search_text", "Xyzzy");
        mHost.waitUntil("the places gone", () -> !Jobs.showsIn("sb_search_results", "Mulberry Street Trattoria"));
        assertTrue(Jobs.showsIn("sb_search_results", "Add new place"));
    }

    @Test
    public void aPlacePageGivesItsDetailsAndReportsItClosed() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Activity place = Jobs.search(mHost, "Lower East", "Lower East Side Deli");
        Jobs.waitForText(mHost, "205 E Houston St");

        assertTrue(shadowOf(place).clickMenuItem(7015));
        Intent mail = Jobs.nextStarted(mHost, "the e-mail to report it closed");
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(String.valueOf(send.getExtras()), String.valueOf(send.getExtras()).contains("3000000000002"));
    }

    @Test
    public void aHotelPageShowsThePartnersSavingsForTheDates() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Jobs.search(mHost, "Midtown Grand", "Midtown Grand Hotel");
        // The stand-in's offers for this hotel: the cheapest against the dearest, for the dates.
        Jobs.waitForText(mHost, "Save ");
        assertTrue(Jobs.shows("1 night"));
    }

}
