package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.gogodroid.server.BranchStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** My list, trips and their places, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GogoDroidApplication.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripJobsTest extends SocialTripsBase {

    @Test
    public void myListShowsSavedPlacesAndRemovesOne() throws Exception {
        JSONObject ada = account("Ada", "Byron");
        useTokens(ada);
        save(DELI, "Restaurant");
        save(CENTRAL_PARK, "Attraction");

        launchToMenu(ada);
        tapText("Trips");
        waitForText("Central Park");
        waitForText("Lower East Side Deli");

        tapIdNear("Lower East Side Deli", "trip_place_menu");
        tapText("Remove");
        waitForNoText("Lower East Side Deli");
        assertTrue(screen().contains("Central Park"));
        String list = call(cb -> ZalrezaAPI.getInstance().getListScreen(app(), cb)).json.toString();
        assertEquals(1, TripManager.getInstance().getNumDefaultPlaces());
        assertTrue(list.contains(CENTRAL_PARK));
        assertFalse(list.contains(DELI));
    }

    @Test
    public void tripInviteJoinsOnceSignedIn() throws Exception {
        JSONObject grace = account("Grace", "Hopper");
        JSONObject ada = account("Ada", "Byron");
        useTokens(grace);
        JSONObject trip = ZalrezaAPI.getResult(call(cb -> ZalrezaAPI.getInstance().createTrip(aq(), "Museum weekend",
                null, null, NEW_YORK_CITY, "Region", null, cb)).json);
        String tripId = trip.getString("id");
        String token = call(cb -> ZalrezaAPI.getInstance().getTripInviteToken(aq(), tripId, cb)).json.getString("result");
        ZalrezaAPI.getInstance().removeTokens();

        // Ada, signed in, follows Grace's Branch invite, then one whose token the server doesn't know.
        BranchStandIn branch = Jobs.startBranch();
        try {
            launchToMenu(ada);
            Jobs.followBranchLink(host, branch.createLink(tripInvite(tripId, "Museum weekend", token)));
            host.waitUntil("the joined toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Museum weekend"));
            Jobs.followBranchLink(host, branch.createLink(tripInvite("1", "Gone trip", "no-such-token")));
            host.waitUntil("the invites handled", () -> app().getBMListInvites() == null);
        } finally {
            Jobs.stopBranch(branch);
        }
        assertEquals(1, ShadowToast.shownToastCount());
        String trips = call(cb -> ZalrezaAPI.getInstance().getAllTripsForCurrentUser(aq(), 1, 20, cb)).json.toString();
        assertTrue(trips.contains(tripId));
        assertFalse(trips.contains("Gone trip"));
    }

    /** A trip invite link, with the data that TripEditorsActivity's link properties give it. */
    private static JsonObject tripInvite(String tripId, String tripName, String token) {
        JsonObject data = new JsonObject();
        data.addProperty("inviting_tripplan_id", tripId);
        data.addProperty("inviting_tripplan_name", tripName);
        data.addProperty("inviting_tripplan_token", token);
        data.addProperty("inviting_user_name", "Grace H.");
        JsonObject link = new JsonObject();
        link.addProperty("feature", "invite");
        link.add("data", data);
        return link;
    }

    private void save(String placeId, String placeType) {
        assertEquals(200, call(cb -> ZalrezaAPI.getInstance().addPlaceToTrip(app(), null, placeId, placeType, cb))
                .status.getCode());
    }
}
