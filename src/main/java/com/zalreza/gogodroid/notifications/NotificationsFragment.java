/*
 * Shows a list of notifications taken from a JSON payload and opens the right screen when one is
 * tapped. The payload travels as a string argument, is parsed in onCreate, and its "notifications"
 * array becomes the rows of a NotificationsAdapter; at the same time the first entry's id is sent
 * to the server to clear notifications. A tap switches on the entry's "type" and either starts a
 * screen directly or, for postcards, weekly recommendations and modules, makes an asynchronous
 * request whose callback starts the screen. mNotificationModule is shared between the tap handler
 * and moduleListener, and module results reach the topic list through the static
 * TopicListFragment.sForYouTopics.
 */
package com.zalreza.gogodroid.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.achievements.BadgesFragment;
import com.zalreza.gogodroid.achievements.ExpertiseFragment;
import com.zalreza.gogodroid.achievements.TrophyFragment;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.leaderboard.LeaderboardFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.map.SearchMapFragment;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.gogodroid.moment.MomentActivityHelper;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.recommendations.RecoFullListActivity;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.topic.TopicListEmptyFragment;
import com.zalreza.gogodroid.topic.TopicListFragment;
import com.zalreza.gogodroid.trips.Trip2PlacesFragment;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.FragmentScreenView;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsFragment extends ListFragment {

    public static final String FRAGMENT_TAG = "NOTIFICATIONS";
    private static final String ARG_NOTIFICATION_JSON = "jsonNotification";

    private static final String NOTIFICATIONS = "notifications";

    /**
     * Keys read from a notification's context.
     */
    public static final String NOTIF_POKE_TYPE = "poke_type";
    public static final String NOTIF_LEADERBOARD_TYPE = "leaderboard";
    public static final String NOTIF_LEADERBOARD_PERIOD = "leaderboard_period";
    public static final String NOTIF_USER_NAME = "user_name";
    public static final String NOTIF_REGION_ID = "region_id";
    public static final String NOTIF_REGION_NAME = "region_name";
    public static final String NOTIF_SHARED_TIME = "shared_time";
    public static final String NOTIF_LIST_PAGE_TYPE = "list_page_type";

    public static final String NOTIF_MODULE_TITLE = "module_title";
    public static final String NOTIF_MODULE_OBJECTTYPE = "module_objecttype";
    public static final String NOTIF_MODULE_CAROUSEL_MAP = "module_carousel_map";
    public static final String NOTIF_MODULE_LLBOUNDS = "module_llbounds";
    public static final String NOTIF_MODULE_FILTERS = "module_filters";
    public static final String NOTIF_MODULE_SEE_MORE = "module_see_more";


    // notification types
    private static final String BADGE_NOTIFICATION = "BadgesUser";
    private static final String TROPHY_NOTIFICATION = "Trophy";
    private static final String VOTE_NOTIFICATION = "Vote";
    private static final String POKE_NOTIFICATION = "Poke";
    private static final String LEVEL_UP_NOTIFICATION = "UserGuide";
    private static final String USER_NOTIFICATION = "User";
    private static final String TRIP_NOTIFICATION = "Trip";
    private static final String TRIP_PLACE_NOTIFICATION = "TripPlace";
    private static final String POSTCARD_NOTIFICATION = "Postcard";
    private static final String WEEKLY_RECO_NOTIFICATION = "WeeklyRecommendation";
    public static final String LIST_PAGE = "ListPage";
    private static final String WRITE_REVIEW_NOTIFICATION = "write_review";
    public static final String MODULE_NOTIFICATION = "Module";

    private FragmentScreenView mFragmentScreenView = new FragmentScreenView();
    NotificationModule mNotificationModule;

    public NotificationsFragment() {
    }


    /**
     * Builds an intent for SimpleFragmentActivity hosting this fragment, with the notification
     * payload serialized under the same key that onCreate reads back; a null notification throws
     * NullPointerException at toString.
     */
    public static Intent newIntent(Context context, JSONObject notification) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(
                context, NotificationsFragment.class)
                .setTitle(R.string.notifications)
                .create();

        intent.putExtra(ARG_NOTIFICATION_JSON, notification.toString());
        return  intent;
    }

    /**
     * Same payload and key as newIntent, but for adding the fragment directly; the JSON is stored
     * as a string because a Bundle cannot hold a JSONObject.
     */
    public static NotificationsFragment newInstance(JSONObject notification) {
        Bundle args = new Bundle();
        args.putString(ARG_NOTIFICATION_JSON, notification.toString());
        NotificationsFragment fragment = new NotificationsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated on configuration changes, so onCreate does not run
        // again and the clear-notifications request and adapter build happen once per fragment
        // rather than once per rotation.
        setRetainInstance(true);

        // The key matches what both factory methods write; the parsed object may be null, which
        // processNotifications turns into an empty list.
        String jsonString = getArguments().getString(ARG_NOTIFICATION_JSON);
        JSONObject obj = JsonUtils.createJSONObject(jsonString);
        processNotifications(obj);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notifications, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        GogoDroidApplication.getApp().setCrashlyticsContextName(this.getClass().getSimpleName());
        // The screen-view event is sent only when FragmentScreenView reports a new view, so
        // resuming the same screen does not count it twice.
        if (mFragmentScreenView.isNewScreenView(this)) {
            MixPanelHelper.sendScreenView("notifications", null, false, null, null, null);
        }
    }

    @Override
    public void onListItemClick(ListView lv, View v, int pos, long id) {
        // Adapter rows are the JSONObjects added in processNotifications in array order, so the
        // position maps straight to the notification at that index.
        JSONObject note = (JSONObject) getListAdapter().getItem(pos);
        String itemId = JsonUtils.getJSONString(note, "item_id");
        String type = JsonUtils.getJSONString(note, "type");

        Activity activity = getActivity();

        // A notification without a "type" is ignored; the user and region values below are read
        // for every typed tap even though only some cases use them.
        if (type != null) {
            UserItem user = ProfileManager.getUserItem();
            String strUserId = user.getId();
            String strUserName = user.getFullName();

            GogoDroidApplication app = GogoDroidApplication.getApp();
            String strRegionId = app.getSplashRegionId();
            String strRegionName = app.getSplashTravelUnitName();

            // String switch matching is exact and case-sensitive; a type not listed here falls
            // through and the tap does nothing.
            switch (type) {
                case USER_NOTIFICATION:
                    Intent startUser = ProfileFragment.newProfileIntent(activity, itemId);
                    startActivity(startUser);
                    break;
                case BADGE_NOTIFICATION:
                    Intent badgeIntent = BadgesFragment.newIntent(activity, strUserId);
                    startActivity(badgeIntent);
                    break;
                case TROPHY_NOTIFICATION:
                    // show congratulations trophy page
                    Intent trophyIntent = TrophyFragment.newIntent(activity, strUserId, strUserName);
                    startActivity(trophyIntent);
                    break;
                case POKE_NOTIFICATION:
                    // Poke details come from the nested "context" object, not the top level of the
                    // notification.
                    JSONObject pokeInfo = JsonUtils.getJSONObject(note, "context");
                    String pokeType = JsonUtils.getJSONString(pokeInfo, NOTIF_POKE_TYPE);
                    String pokeRegionId = JsonUtils.getJSONString(pokeInfo, NOTIF_REGION_ID);
                    String pokeRegionName = JsonUtils.getJSONString(pokeInfo, NOTIF_REGION_NAME);
                    // When the poke carries no region id, both id and name are replaced with the
                    // app's splash region, even if a region name was present, so the pair always
                    // stays consistent.
                    if (pokeRegionId == null) {
                        pokeRegionId = strRegionId;
                        pokeRegionName = strRegionName;
                    }
                    // A "congratulate" poke opens the same trophy page as a Trophy notification;
                    // every other poke type, including a missing one, goes to the leaderboard.
                    if (pokeType != null && pokeType.equals("congratulate")) {
                        // show congratulations trophy page
                        Intent congratsIntent = TrophyFragment.newIntent(activity, strUserId, strUserName);
                        startActivity(congratsIntent);
                    } else {
                        String leaderboardType = JsonUtils.getJSONString(pokeInfo, NOTIF_LEADERBOARD_TYPE);
                        String period = JsonUtils.getJSONString(pokeInfo, NOTIF_LEADERBOARD_PERIOD);
                        String pokeUserId = JsonUtils.getJSONString(pokeInfo, "user_id");
                        String pokeUserName = JsonUtils.getJSONString(pokeInfo, NOTIF_USER_NAME);
                        Intent leaderboardIntent = LeaderboardFragment.newPokeIntent(activity, leaderboardType, period, pokeUserId, pokeUserName, pokeRegionId, pokeRegionName);
                        startActivity(leaderboardIntent);
                    }
                    break;
                case VOTE_NOTIFICATION:
                    // Unlike the write-review case, place id and type are read from the
                    // notification's top level rather than from "context".
                    String placeId = JsonUtils.getJSONString(note, "place_id");
                    String placeType = JsonUtils.getJSONString(note, "place_type");
                    Intent intentTopic = TopicActivity.newIntent(activity, placeId, placeType);
                    startActivity(intentTopic);

                    break;
                case LEVEL_UP_NOTIFICATION:
                    // show level up page
                    Intent levelIntent = ExpertiseFragment.newIntent(activity, strUserId, strUserName);
                    startActivity(levelIntent);
                    break;
                case TRIP_NOTIFICATION:
                    // parseLong requires item_id to be a numeric string; a missing or non-numeric
                    // value throws NumberFormatException here.
                    Intent startTrip = Trip2PlacesFragment.newIntent(activity, Long.parseLong(itemId));
                    startActivity(startTrip);
                    break;
                case TRIP_PLACE_NOTIFICATION:
                    String tripId = JsonUtils.getJSONString(note, "trip_id");
                    // The trip id comes from "trip_id" rather than item_id, so a trip-place
                    // notification opens its parent trip's page.
                    Intent startPlace = Trip2PlacesFragment.newIntent(activity, Long.parseLong(tripId));
                    startActivity(startPlace);
                    break;
                case POSTCARD_NOTIFICATION:
                    // The postcard is fetched first; PostcardCallback starts the moment screen
                    // only if the request succeeds.
                    ZalrezaAPI.getInstance().getIndividualPostcardFeed(new AQuery(activity), itemId, new PostcardCallback());
                    break;
                case WEEKLY_RECO_NOTIFICATION:
                    String regionName = JsonUtils.getJSONString(note, "region_name");
                    String strRecoTime = JsonUtils.getJSONString(note, "shared_time");
                    // Without a "shared_time" the request uses the current timestamp instead.
                    if (strRecoTime == null) {
                        strRecoTime = GogoDateUtils.getCurrentTimestamp();
                    }
                    // item_id is passed both to getRecos and as the callback's first value, which
                    // RecosCallback keeps as mRegionId; the region name comes from the
                    // notification's top-level "region_name".
                    ZalrezaAPI.getInstance().getRecos(new AQuery(activity), itemId, 0.0, 0.0, strRecoTime, new RecosCallback(itemId, regionName));
                    break;
                case LIST_PAGE:
                    JSONObject listObj = JsonUtils.getJSONObject(note, "context");
                    String listRegionId = JsonUtils.getJSONString(listObj, "region_id");
                    String listPageType = JsonUtils.getJSONString(listObj, "list_page_type");
                    // The list page type string is mapped to a numeric category id, which
                    // SearchMapFragment receives with the region id from "context".
                    int searchType = GogoGlobals.getCategoryIdForString(listPageType);
                    Intent searchMapIntent = SearchMapFragment.newRegionIdIntent(activity, listRegionId, searchType);
                    startActivity(searchMapIntent);
                    break;
                case WRITE_REVIEW_NOTIFICATION:
                    JSONObject placeObject = JsonUtils.getJSONObject(note, "context");
                    String strPlaceId = JsonUtils.getJSONString(placeObject, "place_id");
                    String strPlaceType = JsonUtils.getJSONString(placeObject, "place_type");
                    String strPlaceName = JsonUtils.getJSONString(placeObject, "place_name");
                    Intent intentWriteReview = WriteReviewFragment.newIntent(activity, strPlaceId, strPlaceType, strPlaceName);
                    startActivity(intentWriteReview);
                    break;
                case MODULE_NOTIFICATION:
                    JSONObject jsonContext = JsonUtils.getJSONObject(note, "context");
                    // A module notification without "context" does nothing. Otherwise the module
                    // is kept in a field because moduleListener.dataReceived reads its getters;
                    // navigation happens in that listener, not here.
                    if (jsonContext != null) {
                        JSONObject jsonModuleData = JsonUtils.getJSONObject(jsonContext, "module_data");
                        mNotificationModule = new NotificationModule(getContext(), moduleListener, jsonModuleData);
                    }
                    break;

            }

        }
    }

    // _______________________________________________________________________________________
    // private implementation
    // _______________________________________________________________________________________


    private void processNotifications(JSONObject jsonObject) {
        // The adapter is built even when the payload is null, giving an empty list rather than no
        // adapter.
        ArrayList<JSONObject> alNotifications = new ArrayList<>();

        if (jsonObject != null) {
            JSONArray jsonNotifications = JsonUtils.getJSONArray(jsonObject, NOTIFICATIONS);
            int iNotificationCount = jsonNotifications.length();
            for (int i = 0; i < iNotificationCount; i++) {
                JSONObject jsonNotification = JsonUtils.getJSONObject(jsonNotifications, i);
                // clear notifications using only the top one's id
                if (i == 0) {
                    String strId = JsonUtils.getJSONString(jsonNotification, "id");
                    // Runs during onCreate, where getActivity() returns the host activity the
                    // fragment is attached to.
                    ZalrezaAPI.getInstance().clearNotifications(getActivity(), strId);
                }
                alNotifications.add(jsonNotification);
            }
        }

        NotificationsAdapter notificationsAdapter = new NotificationsAdapter(getActivity(), alNotifications);
        setListAdapter(notificationsAdapter);

    }


    // _______________________________________________________________________________________
    // callbacks
    // _______________________________________________________________________________________



    /**
     * get the region's recos
     * and show the recos page
     */
    private class RecosCallback extends AjaxCallback<JSONObject> {
        /**
         * Holds the first constructor argument, which the weekly-recommendation tap sets to the
         * notification's item_id.
         */
        private String mRegionId;
        private String mRegionName;

        RecosCallback(String strRegionId, String strRegionName) {
            mRegionId = strRegionId;
            mRegionName = strRegionName;
        }

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            // Any status other than 200 is ignored, so a failed request leaves the user on the
            // list.
            if (status.getCode() == 200) {
                JSONArray recos = ZalrezaAPI.getResults(object);
                // The recommendations screen opens only for a non-null, non-empty result; the
                // array is passed as its JSON string because an intent extra cannot hold a
                // JSONArray.
                if (recos != null) {
                    if (recos.length() > 0) {
                        String strRecos = recos.toString();
                        Intent intentRecos = RecoFullListActivity.newIntent(getActivity(), strRecos, 0, mRegionId, mRegionName);
                        startActivity(intentRecos);
                    }
                }
            }
        }
    }



    /**
     * Receives the single postcard requested on a Postcard tap and hands it to
     * MomentActivityHelper, labelled with "in-app notification" as its source.
     */
    class PostcardCallback extends AjaxCallback<JSONObject> {

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            // Only a 200 response opens the moment screen; other statuses do nothing.
            if (status.getCode() == 200) {
                MomentActivityHelper.startMomentActivityFromPostcard(getActivity(), json, "in-app notification");
            }
        }
    }

    /**
     * Field initializer, so the listener exists before any tap passes it to a NotificationModule;
     * both methods run against whatever module mNotificationModule currently holds.
     */
    NotificationModule.ModuleListener moduleListener = new NotificationModule.ModuleListener() {
        @Override
        public void dataReceived() {
            String strTitle = mNotificationModule.getTitle();
            String strObjectType = mNotificationModule.getObjectType();
            String strSubType = mNotificationModule.getSubType();
            String strCategoryName = mNotificationModule.getFilterCategory();

            // if list has contents, go to the list
            TopicListFragment.sForYouTopics = mNotificationModule.getTopics();
            if (TopicListFragment.sForYouTopics != null && TopicListFragment.sForYouTopics.length() != 0) {
                // Map bounds and filters from the module go along with the title, type, subtype
                // and category so the list screen can rebuild the module's query.
                Intent intentTopicList = TopicListFragment.newNotificationIntent(getContext(), strTitle, strObjectType, strSubType, strCategoryName, mNotificationModule.getModuleMapBounds(), mNotificationModule.getModuleFilters());
                startActivity(intentTopicList);

                // The analytics event is sent only for a non-empty list, with the module position
                // fixed at 0 because the module was opened from a notification rather than a
                // carousel slot.
                JSONObject jsonProperties = new JSONObject();
                JsonUtils.putJSONString(jsonProperties, "Travel mode", "notif");
                JsonUtils.putJSONInt(jsonProperties, "Module Position", 0);
                JsonUtils.putJSONString(jsonProperties, "Module name", strTitle);
                JsonUtils.putJSONString(jsonProperties, "Action", "tap on in app notif");
                MixPanelHelper.sendMixpanelEvent("Mobile carousel view", jsonProperties);
            }
            // if empty, show the empty list page
            else {
                // A null topic array also lands here, since the check above treats null the same
                // as empty.
                Intent intentEmptyList = TopicListEmptyFragment.newIntent(getContext(), strTitle);
                startActivity(intentEmptyList);
            }

        }

        // Errors are ignored, so a tap whose module fails to load leaves the user on the list with
        // nothing shown.
        @Override
        public void dataError() {

        }
    };


}
