package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RatingBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.server.StandInServer;
import com.zalreza.gogodroid.topic.MoreHotelsFragment;
import com.zalreza.gogodroid.topic.TopicFragment;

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
 * The map and place jobs from the app's start: a hotel's nearby hotels compared once its booking
 * page closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
public class MapAndPlaceJobsTest {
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
        mHost = new Host("map", false);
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
        mHost.waitUntil("\"" + result + "\" found", () -> Jobs.showsIn("sb_search_results", result));
        Jobs.tapTextIn(mHost, "sb_search_results", result);
        return mHost.top();
    }

    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    @Test
    public void closingAHotelsDealComparesTheHotelsNearbyOfItsClass() throws Exception {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Activity hotel = search("Midtown Grand", "Midtown Grand Hotel");
        Jobs.waitForText(mHost, "Save ");
        TopicFragment page = fragment(hotel, TopicFragment.class);
        java.lang.reflect.Field more = TopicFragment.class.getDeclaredField("mMoreHotels");
        more.setAccessible(true);

        Jobs.tap(mHost, "hotel_price_view_deal");
        Activity deal = mHost.top();
        assertTrue(deal != hotel);
        mHost.waitUntil("the nearby hotels with prices", () -> {
            try {
                Object hotels = more.get(page);
                return hotels != null && hotels.toString().contains("hotel_price_data");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        deal.finish();
        mHost.follow();
        // The caller starts the comparison from the result that the closing page hands back.
        mHost.follow();

        Activity compare = mHost.top();
        assertTrue(Host.describe(compare), fragment(compare, MoreHotelsFragment.class) != null);
        Jobs.waitForText(mHost, "SoHo Loft Hotel");
        // Only hotels of the same class: the hostel is left out.
        assertFalse(Jobs.shows("Harlem Hostel"));
    }
}
