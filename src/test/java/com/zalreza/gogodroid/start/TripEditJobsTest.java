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
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.trips.MyTripsFragment;
import com.zalreza.gogodroid.trips.TripPropertiesActivity;
import com.zalreza.gogodroid.trips.TripsCalendarDialogFragment;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Issue 20: a trip created with its dates, its name and editors edited, the trip deleted, from the app's start. */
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
        host.tap("trip_plan_header");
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

        host.tap("trip_plan_header");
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
        host.tap("trip_plan_header");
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
}
