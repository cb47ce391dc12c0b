package com.zalreza.gogodroid.start;

import com.zalreza.gogodroid.start.Jobs.Reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.EditText;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zalreza.gogodroid.map.BaseMapFragment;
import com.zalreza.gogodroid.map.TripMapFragment;
import com.zalreza.gogodroid.trips.MyTripsFragment;
import com.zalreza.gogodroid.trips.Trip2PlacesFragment;
import com.zalreza.gogodroid.trips.TripPropertiesActivity;
import com.zalreza.gogodroid.trips.TripsCalendarDialogFragment;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.DynamicListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A trip created with its dates, its name and editors edited, the trip deleted, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripEditJobsTest extends SocialTripsBase {

    @Test
    public void tripIsRenamedThenDeleted() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        useTokens(ada);
        String tripId = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().createTrip(aq(), "Museum weekend",
                "2027-5-1", "2027-5-3", NEW_YORK_CITY, "Region", null, cb)).json).getString("id");
        String parkId = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().createTrip(aq(), "Park day",
                null, null, NEW_YORK_CITY, "Region", null, cb)).json).getString("id");

        launchToMenu(ada);
        tapText("Trips");
        tapText("Museum weekend");
        tapTripHeaderOnceLoaded();
        assertEquals(TripPropertiesActivity.class, host.top().getClass());
        assertEquals("Museum weekend", host.textOf(host.top(), "create_trip_name"));

        // A blank name is refused on the spot.
        name("");
        host.tap("actionbar_done");
        assertEquals(app().getString(R.string.trip_edit_problems), ShadowToast.getTextOfLatestToast());
        assertEquals(TripPropertiesActivity.class, host.top().getClass());

        name("Museum week");
        host.tap("actionbar_done");
        host.waitUntil("the edit screen closed", () -> !(host.top() instanceof TripPropertiesActivity));
        JSONObject trip = trip(tripId);
        assertEquals("Museum week", trip.getString("name"));
        assertEquals("2027-05-01", trip.getString("start_date"));

        tapTripHeaderOnceLoaded();
        host.tap("create_trip_delete_trip_btn");
        tapText(app().getString(R.string.yes));
        host.waitUntil("the trip deleted", () -> trip(tripId) == null);
        assertEquals(app().getString(R.string.trip_delete_success), ShadowToast.getTextOfLatestToast());
        assertTrue(trip(parkId) != null);
    }

    @Test
    public void editorIsAddedToATrip() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject ada = account("Ada", "Byron");
        useTokens(ada);
        String tripId = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().createTrip(aq(), "Museum weekend",
                null, null, NEW_YORK_CITY, "Region", null, cb)).json).getString("id");

        launchToMenu(ada);
        tapText("Trips");
        tapText("Museum weekend");
        tapTripHeaderOnceLoaded();
        host.tap("create_trip_editors_wrapper");
        AutoCompleteTextView friend = (AutoCompleteTextView) host.top().findViewById(R.id.trip_editors_add);
        friend.setText("Grace");
        host.waitUntil("Grace suggested", () -> friend.getAdapter() != null && friend.getAdapter().getCount() == 1);
        friend.showDropDown();
        Host.idle();
        tapText("Grace H.");
        host.tap("actionbar_done");
        assertEquals(TripPropertiesActivity.class, host.top().getClass());
        host.tap("actionbar_done");
        String graceId = grace.getString("id");
        host.waitUntil("Grace an editor", () -> trip(tripId).optJSONArray("editors").length() == 1
                && graceId.equals(trip(tripId).optJSONArray("editors").optJSONObject(0).optString("id")));
    }

    @Test
    public void tripIsCreatedWithDestinationAndDates() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        useTokens(ada);
        call(cb -> ZalrezaAPI.getInstance().createTrip(aq(), "Park day", null, null, NEW_YORK_CITY, "Region", null, cb));

        launchToMenu(ada);
        tapText("Trips");
        tapIdNear("Park day", "trip_row_header");
        assertEquals(SimpleFragmentActivity.class, host.top().getClass());
        assertTrue(shadowOf(host.top()).clickMenuItem(MyTripsFragment.ADD_ITEM));
        host.follow();
        assertEquals(TripPropertiesActivity.class, host.top().getClass());
        assertEquals("New York City", host.textOf(host.top(), "create_trip_location"));
        name("Spring in New York");

        pickDate("create_trip_start_date_button", 30);
        pickDate("create_trip_end_date_button", 35);
        // The start moved past the end: the end follows, two days after the start.
        pickDate("create_trip_start_date_button", 40);
        host.tap("actionbar_done");
        host.waitUntil("the create screen closed", () -> !(host.top() instanceof TripPropertiesActivity));
        waitForText("Spring in New York");
        assertTrue(screen().contains("Park day"));

        String trips = call(cb -> ZalrezaAPI.getInstance().getAllTripsForCurrentUser(aq(), 1, 20, cb)).json.toString();
        assertTrue(trips, trips.contains("\"start_date\":\"" + day(40) + "\""));
        assertTrue(trips, trips.contains("\"end_date\":\"" + day(42) + "\""));
        assertTrue(trips, trips.contains("\"name\":\"Spring in New York\""));
    }

    @Test
    public void tripPlacesAreReorderedUnderADayHeader() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        useTokens(ada);
        String tripId = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().createTrip(aq(), "Museum weekend",
                null, null, NEW_YORK_CITY, "Region", null, cb)).json).getString("id");
        for (String place : new String[] {TRATTORIA, DELI, MET}) {
            call(cb -> ZalrezaAPI.getInstance().addPlaceToTrip(app(), tripId, place, "Restaurant", cb));
        }
        List<String> before = items(tripId);
        assertEquals(3, before.size());

        launchToMenu(ada);
        tapText("Trips");
        tapText("Museum weekend");
        waitForText("Metropolitan Museum of Art");
        DynamicListView list = (DynamicListView) host.top().findViewById(R.id.trip_places_list_view);
        int header = list.getHeaderViewsCount();

        // The last place is picked up and dragged to the top.
        drag(list, header + 2, header);
        List<String> moved = new ArrayList<>(before);
        moved.add(0, moved.remove(2));
        host.waitUntil("the new order kept", () -> items(tripId).equals(moved));

        // Two fingers spread too little under the first place: no header.
        spread(list, header, 20);
        assertEquals(3, list.getAdapter().getCount() - header);
        // Spread wide enough: a header after the first place, then named.
        spread(list, header, 300);
        host.waitUntil("the header kept", () -> items(tripId).size() == 4);
        EditText label = (EditText) list.findViewById(R.id.trip_plan_label_row_edittext);
        label.setText("Day 2");
        List<String> headed = new ArrayList<>(moved);
        headed.add(1, "Day 2");
        host.waitUntil("the header named", () -> items(tripId).equals(headed));
    }

    @Test
    public void tripPlacesShowOnTheMap() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        useTokens(ada);
        String tripId = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().createTrip(aq(), "Museum weekend",
                null, null, NEW_YORK_CITY, "Region", null, cb)).json).getString("id");
        call(cb -> ZalrezaAPI.getInstance().addPlaceToTrip(app(), tripId, MET, "Attraction", cb));
        call(cb -> ZalrezaAPI.getInstance().addPlaceToTrip(app(), tripId, CENTRAL_PARK, "Attraction", cb));

        launchToMenu(ada);
        tapText("Trips");
        tapText("Museum weekend");
        waitForText("Central Park");
        assertTrue(shadowOf(host.top()).clickMenuItem(Trip2PlacesFragment.MAP_ITEM));
        host.follow();
        TripMapFragment map = (TripMapFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof TripMapFragment).findFirst().get();
        host.waitUntil("the trip's markers", () -> titles(map).containsAll(
                Arrays.asList("Metropolitan Museum of Art", "Central Park")));
        assertEquals(2, titles(map).size());
    }

    @Test
    public void placeOfMyListMovesIntoATrip() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        useTokens(ada);
        call(cb -> ZalrezaAPI.getInstance().createTrip(aq(), "Museum weekend", null, null, NEW_YORK_CITY, "Region", null, cb));
        String parkId = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().createTrip(aq(), "Park day",
                null, null, NEW_YORK_CITY, "Region", null, cb)).json).getString("id");
        call(cb -> ZalrezaAPI.getInstance().addPlaceToTrip(app(), null, DELI, "Restaurant", cb));
        call(cb -> ZalrezaAPI.getInstance().addPlaceToTrip(app(), null, CENTRAL_PARK, "Attraction", cb));

        launchToMenu(ada);
        tapText("Trips");
        tapIdNear("Central Park", "trip_place_menu");
        tapText(app().getString(R.string.move_to));
        // The trip's row takes the tap itself.
        waitForText("Park day");
        View row = viewWithText("collection_item_name", "Park day");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        host.follow();
        host.waitUntil("Central Park in the trip and out of My list", () -> items(parkId).equals(Arrays.asList(CENTRAL_PARK))
                && !call(cb -> ZalrezaAPI.getInstance().getListScreen(app(), cb)).json.toString().contains(CENTRAL_PARK));
        assertTrue(call(cb -> ZalrezaAPI.getInstance().getListScreen(app(), cb)).json.toString().contains(DELI));
    }

    /** The titles of the markers that the map holds. */
    @SuppressWarnings("unchecked")
    private static List<String> titles(TripMapFragment fragment) {
        try {
            Field map = BaseMapFragment.class.getDeclaredField("mMap");
            map.setAccessible(true);
            Object googleMap = map.get(fragment);
            List<String> out = new ArrayList<>();
            if (googleMap != null) {
                Field markers = GoogleMap.class.getDeclaredField("markers");
                markers.setAccessible(true);
                for (Marker marker : (List<Marker>) markers.get(googleMap)) {
                    out.add(marker.getTitle());
                }
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A long press on a row's name, then the finger moves to another row's and lifts. */
    private void drag(ListView list, int from, int to) {
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        float x = list.getWidth() / 2f;
        float y = row.getTop() + 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        float end = target.getTop() + 8;
        for (float step = y; step != end; ) {
            step = Math.abs(end - step) < 8 ? end : step + Math.signum(end - step) * 8;
            list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x, step));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, end));
        Host.idle();
    }

    /** Two fingers on the border under a row spread apart by that many pixels, then lift. */
    private void spread(ListView list, int above, int pixels) {
        View row = list.getChildAt(above - list.getFirstVisiblePosition());
        float x = list.getWidth() / 2f;
        float y = row.getBottom();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y - 5));
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x, y - 5, y + 5));
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x, y - 5 - pixels / 2f, y + 5 + pixels / 2f));
        list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y - 5 - pixels / 2f));
        Host.idle();
    }

    private static MotionEvent touch(long down, int action, float x, float... ys) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = ys[i];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ys.length, pointers, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The trip's items in order on the server: place ids, and header names. */
    private List<String> items(String tripId) {
        JSONArray items = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().getTrip(app(), Long.parseLong(tripId), cb))
                .json).optJSONArray("trip_places");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject label = items.optJSONObject(i).optJSONObject("trip_label");
            out.add(label != null ? label.optString("name") : items.optJSONObject(i).optString("id"));
        }
        return out;
    }

    /** The user taps a date button and picks the day that many days from today in the calendar. */
    private void pickDate(String button, int days) {
        host.tap(button);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        DialogFragment calendar = (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag(TripsCalendarDialogFragment.FRAGMENT_TAG);
        DatePickerDialog picker = (DatePickerDialog) calendar.getDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static String day(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    private void name(String text) {
        ((EditText) host.top().findViewById(R.id.create_trip_name)).setText(text);
        Host.idle();
    }

    private JSONObject trip(String id) {
        Reply reply = call(cb -> ZalrezaAPI.getInstance().getTrip(app(), Long.parseLong(id), cb));
        return reply.status.getCode() == 200 ? ZalrezaAPI.getResult(reply.json).optJSONObject("trip") : null;
    }

    /** The trip's header opens its properties once the trip has loaded. */
    private void tapTripHeaderOnceLoaded() {
        host.waitUntil("the trip loaded", () -> {
            View header = host.top().findViewById(R.id.trip_plan_header);
            return header != null && header.isShown() && header.hasOnClickListeners();
        });
        host.tap("trip_plan_header");
    }
}
