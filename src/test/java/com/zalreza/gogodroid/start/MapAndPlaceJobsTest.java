package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.zalreza.gogodroid.api.GoogleAPI;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.globalsearch.AddPlaceFragment;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.server.GooglePlacesStandIn;
import com.zalreza.gogodroid.server.StandInServer;
import com.zalreza.gogodroid.map.TopicMapFragment;
import com.zalreza.gogodroid.topic.MoreHotelsFragment;
import com.zalreza.gogodroid.topic.TopicFragment;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;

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
 * The map and place jobs from the app's start: a hotel's nearby hotels compared once its booking
 * page closes, a module's places on the search map with a filter, the search map filtered by price,
 * cuisine and hotel dates, a place's map giving directions, the places near a place on its map, and
 * a missing place added with Google's address (the Google Places stand-in) and then found.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
public class MapAndPlaceJobsTest {
    /** The map's list of places. */
    private static final String LIST = "minitopic_header_recyclerview";
    private static StandInServer sApi;
    private static GooglePlacesStandIn sPlaces;
    private Host mHost;

    @BeforeClass
    public static void startServer() throws Exception {
        sApi = Jobs.startServer();
        sPlaces = GooglePlacesStandIn.start();
        System.setProperty(GoogleAPI.PLACES_ROOT_PROPERTY, sPlaces.root());
    }

    @AfterClass
    public static void stopServer() {
        Jobs.stopServer(sApi);
        sPlaces.stop();
        System.clearProperty(GoogleAPI.PLACES_ROOT_PROPERTY);
    }

    @Before
    public void setUp() {
        mHost = new Host("map", false);
        ZalrezaAPI.getInstance().removeTokens();
        // A process keeps the hotel dates chosen in an earlier test.
        HotelsDatesManager.clearHotelDates();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void closingAHotelsDealComparesTheHotelsNearbyOfItsClass() throws Exception {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Activity hotel = Jobs.search(mHost, "Midtown Grand", "Midtown Grand Hotel");
        Jobs.waitForText(mHost, "Save ");
        TopicFragment page = JobsBase.fragment(hotel, TopicFragment.class);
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
        assertTrue(Host.describe(compare), JobsBase.fragment(compare, MoreHotelsFragment.class) != null);
        Jobs.waitForText(mHost, "SoHo Loft Hotel");
        // Only hotels of the same class: the hostel is left out.
        assertFalse(Jobs.shows("Harlem Hostel"));
    }

    @Test
    public void aModulesMapKeepsThePlacesThatPassTheMinimumRating() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Jobs.waitForText(mHost, "Mulberry Street Trattoria");
        Jobs.tapIn(mHost, "Top restaurants in New York City", "foryou_module_info");
        String list = "minitopic_header_recyclerview";
        mHost.waitUntil("the module's places", () -> Jobs.showsIn(list, "Mulberry Street Trattoria"));
        assertTrue(Jobs.showsIn(list, "Lower East Side Deli"));

        Jobs.tap(mHost, "map_filter");
        Activity filters = mHost.top();
        // The user taps the fifth star's left half: four and a half stars and up.
        RatingBar rating = (RatingBar) Jobs.view("search_filter_minimum_rating");
        float x = rating.getPaddingLeft() + 0.84f * (rating.getWidth() - rating.getPaddingLeft() - rating.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        rating.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, rating.getHeight() / 2f, 0));
        rating.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, rating.getHeight() / 2f, 0));
        assertEquals(4.5f, rating.getRating(), 0.01f);
        assertTrue(shadowOf(filters).clickMenuItem(7011));
        mHost.follow();
        mHost.follow();

        // The 4.2 trattoria goes; the 4.5 deli stays.
        mHost.waitUntil("the trattoria gone", () -> !Jobs.showsIn(list, "Mulberry Street Trattoria"));
        assertTrue(Jobs.showsIn(list, "Lower East Side Deli"));
    }

    /**
     * From For You, the user searches for a kind of place from the search's choices (Eat, Stay,
     * Play), waits for the place on the map's list, then opens the filters.
     */
    private Activity filtersOf(String kind, String place) {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Jobs.tap(mHost, "sb_toolbar_hint_wrapper");
        Jobs.tapText(mHost, kind);
        mHost.waitUntil("\"" + place + "\" listed", () -> Jobs.showsIn(LIST, place));
        Jobs.tap(mHost, "map_filter");
        return mHost.top();
    }

    @Test
    public void aFreeTermSearchListsThePlacesOfAnyTypeThatMatchIt() {
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Jobs.tap(mHost, "sb_toolbar_hint_wrapper");
        Jobs.type(mHost, "sb_toolbar_search_text", "Ave");
        // The keyboard's search key: the map lists the places on an avenue, a restaurant and attractions.
        ((android.widget.TextView) Jobs.view("sb_toolbar_search_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        mHost.follow();
        Jobs.waitUntilShown(mHost, "the places on an avenue listed", () -> Jobs.showsIn(LIST, "Chelsea Brunch House")
                && Jobs.showsIn(LIST, "Empire State Building"));
        assertFalse(Jobs.showsIn(LIST, "Mulberry Street Trattoria"));
    }

    /** The user saves the filters and the map searches again. */
    private void saveFilters(Activity filters) {
        assertTrue(shadowOf(filters).clickMenuItem(7011));
        mHost.follow();
        mHost.follow();
    }

    @Test
    public void theRestaurantPriceTogglesKeepThePlacesOfTheirPrices() {
        Activity filters = filtersOf("Eat", "Chelsea Brunch House");
        assertTrue(Jobs.showsIn(LIST, "Lower East Side Deli"));
        // The toggles are the price levels: $, $$, $$$, $$$$; the user picks $$$ and $$$$.
        android.view.ViewGroup prices = (android.view.ViewGroup) Jobs.view("search_filter_price_group");
        assertEquals("$$$", ((android.widget.TextView) prices.getChildAt(2)).getText().toString());
        // A toggle takes its own tap.
        prices.getChildAt(2).performClick();
        prices.getChildAt(3).performClick();
        Host.idle();
        assertTrue(((android.widget.ToggleButton) prices.getChildAt(3)).isChecked());
        saveFilters(filters);

        // The two $$ places go; the $$$ brunch house stays.
        mHost.waitUntil("the $$ places gone", () -> !Jobs.showsIn(LIST, "Mulberry Street Trattoria")
                && !Jobs.showsIn(LIST, "Lower East Side Deli"));
        assertTrue(Jobs.showsIn(LIST, "Chelsea Brunch House"));
    }

    @Test
    public void theChosenCuisinesKeepTheirRestaurants() {
        Activity filters = filtersOf("Eat", "Chelsea Brunch House");
        Jobs.tap(mHost, "search_filter_category_button");
        // The chooser's cells are the cuisines' short names: the user picks the wine bars and brunch.
        Jobs.waitForText(mHost, "Wine");
        Jobs.tapText(mHost, "Wine");
        Jobs.tapText(mHost, "Brunch");
        Jobs.tap(mHost, "category_toolbar_save_option");
        assertTrue(mHost.top() == filters);
        saveFilters(filters);

        // The wine bar trattoria and the brunch house stay; the deli goes.
        mHost.waitUntil("the deli gone", () -> !Jobs.showsIn(LIST, "Lower East Side Deli"));
        assertTrue(Jobs.showsIn(LIST, "Mulberry Street Trattoria"));
        assertTrue(Jobs.showsIn(LIST, "Chelsea Brunch House"));
    }

    /** The user taps the day on the date picker's month. */
    private static void tapDay(android.support.v7.widget.RecyclerView picker, LocalDate date) throws Exception {
        LocalDate today = LocalDate.now();
        picker.scrollToPosition((date.getYear() - today.getYear()) * 12 + date.getMonthValue() - today.getMonthValue());
        Host.idle();
        View month = null;
        for (int i = 0; i < picker.getChildCount(); i++) {
            java.lang.reflect.Field shown = picker.getChildAt(i).getClass().getDeclaredField("mMonth");
            shown.setAccessible(true);
            if (shown.getInt(picker.getChildAt(i)) == date.getMonthValue() - 1) {
                month = picker.getChildAt(i);
            }
        }
        assertTrue("the month of " + date + " shown", month != null);
        // A row of seven days a week under the month's name, the first column the locale's first weekday.
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(date.getYear(), date.getMonthValue() - 1, 1);
        int cell = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7 + date.getDayOfMonth() - 1;
        float row = 44 * month.getResources().getDisplayMetrics().density;
        float x = month.getWidth() / 7f * (cell % 7 + 0.5f);
        float y = row * (cell / 7 + 1.5f);
        long now = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    @Test
    public void theChosenDatesPriceTheHotelsOnTheMap() throws Exception {
        Activity filters = filtersOf("Stay", "Midtown Grand Hotel");
        Jobs.tap(mHost, "book_now_widget_checkin_button");
        Activity calendar = mHost.top();
        android.support.v7.widget.RecyclerView picker = (android.support.v7.widget.RecyclerView) Jobs.view("pickerView");
        // Two nights from a Saturday: a weekend night and a weekday night.
        LocalDate saturday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SATURDAY));
        tapDay(picker, saturday);
        // Saved without a checkout day, the calendar asks for one and stays.
        shadowOf(calendar).clickMenuItem(7011);
        mHost.follow();
        assertEquals(mHost.app.getString(R.string.pick_checkout_date), ShadowToast.getTextOfLatestToast());
        assertTrue(mHost.top() == calendar);
        tapDay(picker, saturday.plusDays(2));
        shadowOf(calendar).clickMenuItem(7011);
        mHost.follow();
        assertTrue(mHost.top() == filters);
        saveFilters(filters);

        // The seed's weekday rates, 289 and 329 a night, with the Saturday night a quarter dearer.
        mHost.waitUntil("the prices of the stay", () -> Jobs.showsIn(LIST, "$325"));
        assertTrue(Jobs.showsIn(LIST, "$370"));
        assertFalse(Jobs.showsIn(LIST, "$289"));
    }

    @Test
    public void aMissingPlaceIsAddedWithGooglesAddressAndThenFound() throws Exception {
        // A signed-in user: adding a place takes an account.
        ZalrezaAPI api = ZalrezaAPI.getInstance();
        com.androidquery.AQuery aq = new com.androidquery.AQuery(mHost.app);
        assertEquals(200, Jobs.call(mHost, cb -> api.signupWithEmail(aq, "Ida", "Tarbell", "ida@example.com",
                "standard", cb)).status.getCode());
        org.json.JSONObject tokens = Jobs.call(mHost, cb -> api.loginWithEmail(aq, "ida@example.com", "standard", cb)).json;
        api.setTokens(tokens.getString("access_token"), tokens.getString("refresh_token"), tokens.getLong("expires_in"));
        api.saveTokens();
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        // The user explores where they stand (Times Square), then looks for the inn.
        Jobs.tap(mHost, "sb_toolbar_hint_wrapper");
        Jobs.tapText(mHost, "Explore current location");
        Jobs.waitForText(mHost, "Chelsea Brunch House");
        Jobs.tap(mHost, "sb_toolbar_hint_wrapper");
        Jobs.type(mHost, "sb_toolbar_search_text", "Hudson Yards Inn");
        mHost.waitUntil("the offer to add it", () -> Jobs.showsIn("sb_search_results", "Add new place"));
        Jobs.tapTextIn(mHost, "sb_search_results", "Add new place");

        // Google's places of that name nearby: the user picks the inn, whose details fill the form.
        Jobs.waitForText(mHost, "510 W 33rd St, New York");
        Jobs.tapText(mHost, "510 W 33rd St, New York");
        mHost.waitUntil("the place's form", () -> JobsBase.fragment(mHost.follow(), AddPlaceFragment.class) != null);
        Activity form = mHost.top();
        Jobs.waitForText(mHost, "New York, NY 10001");
        assertTrue(Jobs.shows("510 W 33rd St"));
        // Without a name the form asks for one.
        Jobs.type(mHost, "add_place_name", "");
        assertTrue(shadowOf(form).clickMenuItem(7013));
        assertEquals(mHost.app.getString(R.string.add_place_problems_name), ShadowToast.getTextOfLatestToast());
        Jobs.type(mHost, "add_place_name", "Hudson Yards Inn");
        assertTrue(shadowOf(form).clickMenuItem(7013));
        mHost.follow();
        if (Jobs.shows(mHost.app.getString(R.string.no_continue))) {
            // The map settled: keep the address that Google gave.
            Jobs.tapText(mHost, mHost.app.getString(R.string.no_continue));
        }
        mHost.waitUntil("the place saved", () -> mHost.follow() != form && JobsBase.fragment(mHost.top(), AddPlaceFragment.class) == null);

        // The new place comes back to the search, which offers to review it.
        Activity review = mHost.follow();
        assertTrue(Host.describe(review), JobsBase.fragment(review, com.zalreza.gogodroid.writereview.WriteReviewFragment.class) != null);
        review.finish();
        mHost.follow();

        // The server keeps it: the search, closed with the review, finds it.
        mHost.waitUntil("the search closed", () -> !Jobs.shows("Hudson Yards Inn"));
        Jobs.tap(mHost, "sb_toolbar_hint_wrapper");
        Jobs.type(mHost, "sb_toolbar_search_text", "Hudson Yards");
        mHost.waitUntil("the inn found", () -> Jobs.showsIn("sb_search_results", "Hudson Yards Inn"));
    }

    /** A link to the places of a kind near a place opens: the app's start from a web page. */
    private void openLink(String path) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.zalreza.com" + path));
        mHost.app.startActivity(link.setPackage(mHost.app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        mHost.follow();
    }

    @Test
    public void aNearbyLinkShowsThePlacesAroundAPlaceOnItsMap() throws Exception {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.setBooleanPreference(GogoDroidApplication.LAUNCHED_ONCE, true);
        app.setBooleanPreference(GogoDroidApplication.SKIP_WELCOME, true);
        app.setBooleanPreference(GogoDroidApplication.SKIP_FTUE, true);
        mHost.locateAt(Jobs.LAT, Jobs.LNG);
        // A link to a place the server doesn't know opens nothing.
        openLink("/nearby_attractions_Hotel_3000000000099");
        mHost.waitUntil("the link dropped", () -> mHost.follow() == null);

        openLink("/nearby_attractions_Hotel_3000000000008");
        mHost.waitUntil("the hotel's map", () -> JobsBase.fragment(mHost.follow(), TopicMapFragment.class) != null);
        TopicMapFragment map = JobsBase.fragment(mHost.top(), TopicMapFragment.class);
        Jobs.waitForText(mHost, "Play near Midtown Grand Hotel");
        java.lang.reflect.Field data = com.zalreza.gogodroid.map.BaseMapFragment.class.getDeclaredField("mMapData");
        data.setAccessible(true);
        mHost.waitUntil("the attractions near the hotel", () -> {
            try {
                return data.get(map) != null && data.get(map).toString().contains("Empire State Building");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // The user taps the Empire State Building's pin: its card comes up.
        java.lang.reflect.Field mapField = com.zalreza.gogodroid.map.BaseMapFragment.class.getDeclaredField("mMap");
        mapField.setAccessible(true);
        GoogleMap googleMap = (GoogleMap) mapField.get(map);
        android.graphics.Point pin = googleMap.getProjection().toScreenLocation(new LatLng(40.7484, -73.9857));
        java.lang.reflect.Field shown = GoogleMap.class.getDeclaredField("view");
        shown.setAccessible(true);
        View mapView = (View) shown.get(googleMap);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.x, pin.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pin.x, pin.y, 0));
        mHost.follow();
        java.lang.reflect.Field selected = com.zalreza.gogodroid.map.BaseMapFragment.class.getDeclaredField("mSelectedMarker");
        selected.setAccessible(true);
        assertEquals(new LatLng(40.7484, -73.9857), ((com.google.android.gms.maps.model.Marker) selected.get(map)).getPosition());
        Jobs.waitForText(mHost, "Empire State Building");
    }

    @Test
    public void aPlacesMapGivesDirectionsToIt() {
        // A maps app on the device takes the directions.
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "com.google.android.maps.MapsActivity";
        shadowOf(mHost.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps")), maps);
        Jobs.openForYou(mHost, "Top restaurants in New York City");
        Jobs.search(mHost, "Mulberry", "Mulberry Street Trattoria");
        Jobs.waitForText(mHost, "120 Mulberry St");
        Jobs.tap(mHost, "topic_map_button");

        assertTrue(shadowOf(mHost.top()).clickMenuItem(7001));
        Intent directions = Jobs.nextStarted(mHost, "the directions");
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The place's position, as the page hands it on in floats.
        assertTrue(directions.getDataString(), directions.getDataString().matches(".*daddr=40\\.7196\\d*,-73\\.9972\\d*"));
    }
}
