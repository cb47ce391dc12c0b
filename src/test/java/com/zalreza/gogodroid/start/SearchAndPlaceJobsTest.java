package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.server.StandInServer;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.topic.TopicFragment;
import com.zalreza.gogodroid.topic.TopicMoreInfoFragment;
import com.zalreza.utilities.app.WebViewFragment;

import java.lang.reflect.Field;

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
 * The search and place jobs from the app's start: the global search, a place's page (call, more
 * info, share, edits), a hotel's prices, booking a partner's offer and reserving a table or a tour.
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
        // The stand-in's offers for this hotel: the cheapest saves 5% against the dearest, for the dates.
        Jobs.waitForText(mHost, "Save 5%");
        assertTrue(Jobs.shows("1 night"));
    }

    @Test
    public void aPlacePageCallsGivesMoreInfoSharesAndSendsEdits() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Activity place = Jobs.search(mHost, "Mulberry", "Mulberry Street Trattoria");
        Jobs.waitForText(mHost, "(212) 555-0110");
        String url = sApi.root() + "places/3000000000001";

        Jobs.touch(Jobs.view("topic_phone_wrapper"));
        Intent dial = Jobs.nextStarted(mHost, "the dialler").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(212) 555-0110", dial.getDataString());

        // More info: the week's hours (closed on Mondays) and the website, which opens in a web view.
        Jobs.tap(mHost, "topic_more_info");
        Activity info = mHost.top();
        assertTrue(JobsBase.fragment(info, TopicMoreInfoFragment.class) != null);
        assertTrue(Jobs.showsIn("hours_container", "Tuesday - Sunday"));
        assertTrue(Jobs.showsIn("hours_container", "12:00 PM - 11:00 PM"));
        assertTrue(Jobs.showsIn("hours_container", "Closed all day"));
        Jobs.tap(mHost, "website_layout");
        assertEquals("https://mulberry-trattoria.example", webUrl(mHost.top()));
        mHost.top().finish();
        info.finish();
        mHost.follow();
        assertTrue(mHost.top() == place);

        // Share: the place's link in the text that the chosen app sends.
        assertTrue(shadowOf(place).clickMenuItem(7003));
        Intent share = Jobs.nextStarted(mHost, "the share chooser").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("See Mulberry Street Trattoria: " + url, share.getStringExtra(Intent.EXTRA_TEXT));

        // Mark duplicate: an e-mail to the editors with the place's id and link.
        assertTrue(shadowOf(place).clickMenuItem(7016));
        Intent mail = Jobs.nextStarted(mHost, "the e-mail to mark it a duplicate").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mulberry Street Trattoria (id 3000000000001) is a duplicate.\n" + url,
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // Suggest an edit: the place's edit page in a web view.
        assertTrue(shadowOf(place).clickMenuItem(7014));
        mHost.follow();
        assertEquals(url + "/edit", webUrl(mHost.top()));
        assertTrue(Jobs.page(url + "/edit").contains("<title>Suggest an edit: Mulberry Street Trattoria</title>"));
        mHost.top().finish();
        mHost.follow();

        // A place without a phone number offers no call.
        place.finish();
        mHost.follow();
        loaded(searchAgain("Lower East", "Lower East Side Deli"));
        assertFalse(Jobs.shows("(212) 555"));
    }

    @Test
    public void aPartnersOfferIsBookedAndATableOrTourReserved() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Activity hotel = Jobs.search(mHost, "Midtown Grand", "Midtown Grand Hotel");
        Jobs.waitForText(mHost, "Save ");
        TopicFragment page = JobsBase.fragment(hotel, TopicFragment.class);
        // The second partner's offer (the dearer one), for the page's dates.
        ViewGroup rows = (ViewGroup) Jobs.view("topic_hotel_price_holder");
        assertEquals(2, rows.getChildCount());
        Jobs.touch(rows.getChildAt(1).findViewById(Jobs.view("hotel_price_view_deal").getId()));
        mHost.follow();
        String deal = webUrl(mHost.top());
        assertTrue(deal, deal.startsWith(sApi.root() + "api/v5/hotels/3000000000008/book.json?provider=Booking+Partner+B"
                + "&checkin=" + field(page, "hotelCheckin") + "&checkout=" + field(page, "hotelCheckout") + "&"));
        assertTrue(deal, deal.contains("rank=2"));
        mHost.top().finish();
        hotel.finish();
        mHost.follow();

        // A restaurant's table and a museum's tour: each opens its partner's page.
        String[][] reservations = { { "Mulberry", "Mulberry Street Trattoria", "Find a table",
                "https://tables.example/mulberry-street-trattoria" },
                { "Metropolitan", "Metropolitan Museum of Art", "Book a tour",
                        "https://tours.example/metropolitan-museum-of-art" } };
        for (String[] reservation : reservations) {
            Activity place = searchAgain(reservation[0], reservation[1]);
            Jobs.waitForText(mHost, reservation[2]);
            Jobs.tap(mHost, "topic_reserve_now_button");
            assertEquals(reservation[3], webUrl(mHost.top()));
            mHost.top().finish();
            place.finish();
            mHost.follow();
        }

        // A restaurant that takes no reservations shows no button.
        loaded(searchAgain("Lower East", "Lower East Side Deli"));
        assertFalse(Jobs.shows("Find a table"));
    }

    /** Back on the search from a place's page, the user looks for another. */
    private Activity searchAgain(String term, String result) {
        Jobs.type(mHost, "sb_toolbar_search_text", term);
        mHost.waitUntil("\"" + result + "\" found", () -> Jobs.showsIn("sb_search_results", result));
        Jobs.tapTextIn(mHost, "sb_search_results", result);
        return mHost.top();
    }

    /** The address that a web view page of the app was opened on. */
    private static String webUrl(Activity web) {
        assertTrue(Host.describe(web), JobsBase.fragment(web, WebViewFragment.class) != null);
        return web.getIntent().getStringExtra("web_url");
    }

    private static Object field(TopicFragment page, String name) {
        try {
            Field field = TopicFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(page);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The place's page once the server's details are shown. */
    private void loaded(Activity place) {
        TopicFragment page = JobsBase.fragment(place, TopicFragment.class);
        mHost.waitUntil("the place's details", () -> field(page, "mTopicInformation") != null);
        Host.idle();
    }
}
