package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** Issue 20: a trip's properties edited and the trip deleted, from the app's start. */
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

    private void name(String text) {
        ((EditText) host.top().findViewById(R.id.create_trip_name)).setText(text);
        Host.idle();
    }

    private JSONObject trip(String id) {
        Reply reply = call(cb -> ZalrezaAPI.getInstance().getTrip(app(), Long.parseLong(id), cb));
        return reply.status.getCode() == 200 ? ZalrezaAPI.getResult(reply.json).optJSONObject("trip") : null;
    }
}
