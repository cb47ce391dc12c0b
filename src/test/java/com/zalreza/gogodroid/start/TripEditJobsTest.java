package com.zalreza.gogodroid.start;

import com.zalreza.gogodroid.start.Jobs.Reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.trips.TripPropertiesActivity;
import com.zalreza.gogodroid.api.ZalrezaAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Issue 20: a trip's name and editors edited and the trip deleted, from the app's start. */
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

    private void name(String text) {
        ((EditText) host.top().findViewById(R.id.create_trip_name)).setText(text);
        Host.idle();
    }

    private JSONObject trip(String id) {
        Reply reply = call(cb -> ZalrezaAPI.getInstance().getTrip(app(), Long.parseLong(id), cb));
        return reply.status.getCode() == 200 ? ZalrezaAPI.getResult(reply.json).optJSONObject("trip") : null;
    }
}
