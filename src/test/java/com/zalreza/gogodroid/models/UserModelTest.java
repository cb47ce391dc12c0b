package com.zalreza.gogodroid.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UserModelTest {

    @Test
    public void parsedUserSurvivesParcel() throws Exception {
        UserModel user = UserModel.parseRawUser(new JSONObject(
                "{\"id\":\"42\",\"display_name\":\"Ann\",\"picture_thumb\":\"http://127.0.0.1/a.jpg\","
                        + "\"current_user_follow\":true}"));

        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        UserModel copy = UserModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("42", copy.id);
        assertEquals("Ann", copy.displayName);
        assertEquals("http://127.0.0.1/a.jpg", copy.thumbPicture);
        assertTrue(copy.currentUserFollow);

        ArrayList<UserModel> editors = new ArrayList<UserModel>();
        editors.add(copy);
        editors.add(UserModel.parseRawUser(new JSONObject("{\"id\":\"7\"}")));
        assertEquals("42,7", UserModel.getUserIdsAsString(editors));
    }

    /** A review whose author's tribes came without the author still shows its helpful votes. */
    @Test
    public void reviewWithTribesButNoUserKeepsItsFields() throws Exception {
        Review review = new Review(new JSONObject(
                "{\"id\":\"r1\",\"rating\":4,\"user_tribes\":[{\"id\":\"t1\",\"short_name\":\"Foodie\"}],"
                        + "\"helpful_votes\":3,\"marked_by_user\":true}"));

        assertEquals(3, review.getHelpfulVotes());
        assertTrue(review.isMarkedByUser());
    }
}
