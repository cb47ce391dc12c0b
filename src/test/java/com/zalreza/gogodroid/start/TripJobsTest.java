package com.zalreza.gogodroid.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.TripManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 20: My list, trips and their places, from the app's start. */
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

    private void save(String placeId, String placeType) {
        assertEquals(200, call(cb -> ZalrezaAPI.getInstance().addPlaceToTrip(app(), null, placeId, placeType, cb))
                .status.getCode());
    }
}
