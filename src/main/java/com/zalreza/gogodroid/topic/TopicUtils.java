/*
 * Static helpers for a place screen, all working on the place JSON and the views passed in. They
 * label the place type for display, fill the hours and open/closed views, draw the five rating
 * bars, merge review arrays into a Review list, and start the write-review and flag-review flows.
 * updateReview and updateStarChartInfo edit the passed topic JSON in place after the current
 * user's review changes, adjusting the count, the average and the per-star counts. The summary
 * panel reads those same place keys (star_rating, review_count, user_avg_rating), so redrawing it
 * after an update shows the new totals. RATING_FIELDS is the one table both sides share for
 * mapping a star value to its key.
 */
package com.zalreza.gogodroid.topic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.friendslist.FriendsListActivity;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.Review;
import com.zalreza.gogodroid.models.User;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.BarAnimation;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.TextViewPlus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TopicUtils {
    /**
     * JSON keys. REVIEWS_COUNT is a topic-level key and REVIEW_COUNT a place-level key;
     * updateReview writes both, using the same literal strings.
     */
    public static final String AFFILIATE_URL = "affiliate_url";
    public static final String AVG_RATING = "user_avg_rating";
    public static final String CATEGORIES = "categories";
    public static final String CUISINES = "cuisines";
    public static final String DESCRIPTION = "description";
    public static final String EDIT_INFO = "edit_info";
    public static final String HOTEL_CLASS = "hotel_class";
    public static final String MEDIAS = "medias";
    public static final String PHONE = "phone";
    public static final String PLACE = "place";
    public static final String RESERVATION_URL = "reservation_url";
    public static final String REVIEWS = "reviews";
    public static final String REVIEWS_COUNT = "reviews_count";
    public static final String REVIEW_COUNT = "review_count";
    @SuppressWarnings("unused")
    private static final String TAG = "TopicUtils";
    public static final String URL = "url";

    /**
     * Private constructor: the class is never instantiated and every member is static.
     */
    private TopicUtils() {

    }

    /**
     * Holds a bar and a value so setting the rating can be handed to anything that runs a
     * Runnable; run() only calls setRating with the stored value.
     */
    public static class RatingbarRunnable implements Runnable {
        private RatingBar mRatingBar;
        private float     mRating;

        public RatingbarRunnable(RatingBar ratingView, float fRating) {
            mRatingBar = ratingView;
            mRating = fRating;
        }

        @Override
        public void run() {
            mRatingBar.setRating(mRating);
        }
    };

    /**
     * Result of getTopicTypeInfo: strType is the label text and strSubType the value text. Both
     * are null until that method fills them, and strSubType can stay null.
     */
    public static class TopicTypeInfo {
        public String strType = null;
        public String strSubType = null;
    }

    /**
     * Exact, case-sensitive match against the listed geographic kinds, "Region" itself included; a
     * null or any other string gives false.
     */
    public static boolean isRegion(String placeType) {
        boolean result = false;

        if (placeType != null) {
            switch (placeType) {
                case "City":
                case "Country":
                case "Continent":
                case "ProvinceArea1":
                case "ProvinceArea2":
                case "ProvinceArea3":
                case "Neighborhood":
                case "State":
                case "SubNationalRegion":
                case "SubcontinentRegion":
                case "Region":
                    result = true;
                    break;
            }
        }

        return result;
    }

    /**
     * Maps the type to an index, then builds the label/value pair. Example: "Restaurant" with
     * cuisines [{name:"Thai"},{name:"Sushi"}] gives the cuisine label and "Thai, Sushi"; with no
     * cuisines it gives the place_type label and the restaurant string.
     */
    public static TopicTypeInfo getTopicTypeInfo(Context context, JSONObject placeInfo,
        String strPlaceType) {
        TopicTypeInfo ttInfo = new TopicTypeInfo();

        int topicTypeResourceId = R.string.place_type;

        try {
            int typeIndex = -1;
            // A null type is switched as "" because switching on a null String throws
            // NullPointerException; unknown types keep -1 and fall to default.
            switch (strPlaceType != null ? strPlaceType : "") {
                case "Restaurant":
                    typeIndex = 0;
                    break;
                case "Hotel":
                    typeIndex = 1;
                    break;
                case "Attraction":
                    typeIndex = 2;
                    break;
                case "Region":
                    typeIndex = 3;
                    break;
            }

            switch (typeIndex) {
                case 0: // Restaurant
                    ttInfo.strSubType = context.getString(R.string.restaurant);
                    JSONArray cuisineList = JsonUtils.getJSONArray(placeInfo, CUISINES);
                    if ((cuisineList != null) && (cuisineList.length() > 0)) {
                        topicTypeResourceId = R.string.cuisine;

                        // The first name replaces the preset restaurant string, and each later
                        // name is appended after ", ".
                        int counter = 0;

                        for (int j = 0; j < cuisineList.length(); j++) {
                            counter++;
                            JSONObject cuisineObj = cuisineList.getJSONObject(j);
                            if (counter > 1) {
                                ttInfo.strSubType +=
                                    ", " + JsonUtils.getJSONString(cuisineObj, "name");
                            } else {
                                ttInfo.strSubType = JsonUtils.getJSONString(cuisineObj, "name");
                            }
                        }
                    }

                    break;
                case 1: // Hotel
                    // hotel_class must parse as a float and is rounded to whole stars, e.g. "3.5"
                    // becomes 4 and "4.4" becomes 4; only then does the label switch to
                    // hotel_class.
                    topicTypeResourceId = R.string.place_type;
                    String hotelClass = JsonUtils.getJSONString(placeInfo, HOTEL_CLASS);

                    if (StringUtils.isNullOrBlank(hotelClass)) {
                        // Not classified
                        ttInfo.strSubType = context.getString(R.string.hotel);
                    } else {
                        // Round hotel star to integer
                        ttInfo.strSubType = context.getString(R.string.hotel_star,
                            Math.round(Float.parseFloat(hotelClass)));
                        topicTypeResourceId = R.string.hotel_class;
                    }

                    break;
                case 2: // Attraction
                    // The label is always attraction_type, but strSubType stays null when there
                    // are no categories; categories are joined the same way as cuisines.
                    JSONArray categoryList = JsonUtils.getJSONArray(placeInfo, CATEGORIES);

                    topicTypeResourceId = R.string.attraction_type;

                    if ((categoryList != null) && (categoryList.length() > 0)) {
                        int counter = 0;
                        for (int j = 0; j < categoryList.length(); j++) {
                            counter++;
                            JSONObject categoryObj = categoryList.getJSONObject(j);
                            if (counter > 1) {
                                ttInfo.strSubType +=
                                    ", " + JsonUtils.getJSONString(categoryObj, "name");
                            } else {
                                ttInfo.strSubType = JsonUtils.getJSONString(categoryObj, "name");
                            }
                        }
                    }
                    break;
                // Only the literal "Region" lands here; kinds such as "City" reach default and get
                // the same text through isRegion. Any other type is shown as given, and a null
                // type leaves strSubType null.
                case 3: // Region
                    ttInfo.strSubType = context.getString(R.string.region);
                    break;
                default:
                    if (isRegion(strPlaceType)) {
                        ttInfo.strSubType = context.getString(R.string.region);
                    } else {
                        ttInfo.strSubType = strPlaceType;
                    }
            }

        } catch (JSONException e) { }

        // Resolved outside the try, so a JSONException partway through a list still yields a label
        // and whatever names were joined before the failure.
        ttInfo.strType = context.getString(topicTypeResourceId);

        return ttInfo;
    }

    /**
     * Sets newRating on the review, serialises the place, opens the review screen with a fade and
     * logs a create event. currentRating == 0 is passed as the boolean flag.
     */
    public static void launchReview(float currentRating, float newRating, Activity activity,
        JSONObject jsonReview, JSONObject topicInformation, String displayType,
        String createFrom) {

        // Without an existing review, build a minimal one holding the new rating.
        if (jsonReview == null) {
            // A fresh review gets an empty description, zero helpful votes, not marked, and an
            // empty tribes array alongside the new rating.
            jsonReview = new JSONObject();
            try {
                jsonReview.put("rating", newRating);
                jsonReview.put("description", "");
                jsonReview.put("helpful_votes", 0);
                jsonReview.put("marked_by_user", false);
                JSONArray jsonTribes = new JSONArray();
                jsonReview.put("tribes", jsonTribes);
            } catch (Exception e) {
            }
        } else {
            try {
                // An existing review is changed in place, so the caller's JSONObject carries
                // newRating afterwards.
                jsonReview.put("rating", newRating);
            } catch (Exception e) {
            }
        }

        // Place can be null so be safe about it.
        JSONObject placeInfo = JsonUtils.getJSONObject(topicInformation, PLACE);
        // An empty string stands for "no place" when the topic has no place object.
        String strPlaceInfo = "";
        if (placeInfo != null) {
            strPlaceInfo = placeInfo.toString();
        }

        // A current rating of 0 is passed on as a flag to the review screen.
        Intent writeReview =
            WriteReviewFragment.newTopicReviewIntent(activity, strPlaceInfo, displayType,
                jsonReview, currentRating == 0);
        activity.startActivity(writeReview);
        // overridePendingTransition has to come right after startActivity to apply to that launch.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        MixPanelHelper.sendCreateMobileEvent("review", createFrom);
    }

    /**
     * Returns true only when some hours text is shown. business_hours takes precedence over the
     * plain "hours" string. A null rootView changes nothing and returns false.
     */
    public static boolean displayHoursPanel(JSONObject jsonPlaceInfo, View rootView,
        Resources resources) {
        boolean
            hasHours = false;

        if (rootView != null) {
            LinearLayout llHours = (LinearLayout) rootView.findViewById(R.id.topic_hours_wrapper);
            TextView tvHours = (TextView) rootView.findViewById(R.id.topic_hours);
            TextView tvOpenClosed = (TextView) rootView.findViewById(R.id.topic_open_closed);
            String strHours = JsonUtils.getJSONString(jsonPlaceInfo, "hours");
            String strOpenNow = JsonUtils.getJSONString(jsonPlaceInfo, "open_now");
            JSONObject jsonBizHours =
                JsonUtils.getJSONObject(jsonPlaceInfo, "business_hours");

            // With neither source present, the whole hours row is hidden.
            if (StringUtils.isNullOrBlank(strHours) && (jsonBizHours == null)) {
                llHours.setVisibility(View.GONE);
            } else {
                if (jsonBizHours != null) {
                    llHours.setVisibility(View.VISIBLE);
                    hasHours = true;

                    boolean bFoundToday = false;
                    // Only the first entry of each day's array is read. If several days carry
                    // is_today, the last one in DAYS wins because each overwrites the text.
                    // Example: open "9:00 AM" and close "5:00 PM" show as "9:00 AM - 5:00 PM".
                    for (String strDayName : TopicMoreInfoFragment.BusinessHours.DAYS) {
                        JSONArray jsonBizDayArray = JsonUtils.getJSONArray(jsonBizHours, strDayName);
                        JSONObject
                            jsonBizDay = JsonUtils.getJSONObject(jsonBizDayArray, 0);

                        if (jsonBizDay != null) {
                            boolean bIsToday = JsonUtils.getJSONBool(jsonBizDay, "is_today", false);

                            if (bIsToday) {
                                bFoundToday = true;
                                boolean bIsClosedAllDay =
                                    JsonUtils.getJSONBool(jsonBizDay, "closed_all_day", false);

                                if (bIsClosedAllDay) {
                                    String strClosedAllDay = resources.getString(
                                        R.string.closed_all_day);
                                    tvHours.setText(strClosedAllDay);
                                } else {
                                    String strOpenHour = JsonUtils.getJSONString(jsonBizDay,
                                        "formatted_open_hour");
                                    String strCloseHour = JsonUtils.getJSONString(jsonBizDay,
                                        "formatted_close_hour");
                                    String strOpenHoursText = strOpenHour + " - " + strCloseHour;
                                    tvHours.setText(strOpenHoursText);
                                }
                            }
                        }
                    }

                    // No entry flagged as today is shown as closed all day.
                    if (!bFoundToday) {
                        String strClosedAllDay = resources.getString(R.string.closed_all_day);
                        tvHours.setText(strClosedAllDay);
                    }
                } else {
                    // Fallback: the preformatted hours string is shown as it stands.
                    llHours.setVisibility(View.VISIBLE);
                    tvHours.setText(strHours);
                    hasHours = true;
                }
            }

            // The presence of open_now is tested as a string and its value read as a boolean. The
            // indicator is set whenever the key is present, whether or not the hours row is
            // visible.
            if (strOpenNow != null) {
                GogoDroidApplication app = GogoDroidApplication.getApp();

                boolean bOpenNow = JsonUtils.getJSONBool(jsonPlaceInfo, "open_now");
                if (bOpenNow) {
                    String strOpenNowText = resources.getString(R.string.open_now);
                    int iOpenNowColor = ContextCompat.getColor(app, R.color.place_open);
                    tvOpenClosed.setText(strOpenNowText);
                    tvOpenClosed.setTextColor(iOpenNowColor);
                    tvOpenClosed.setVisibility(View.VISIBLE);
                } else {
                    String strClosedNowText = resources.getString(R.string.closed_now);
                    int iClosedNowColor = ContextCompat.getColor(app, R.color.place_closed);
                    tvOpenClosed.setText(strClosedNowText);
                    tvOpenClosed.setTextColor(iClosedNowColor);
                    tvOpenClosed.setVisibility(View.VISIBLE);
                }
            } else {
                tvOpenClosed.setVisibility(View.GONE);
            }
        }

        return hasHours;
    }

    /**
     * Compact form of the open indicator: it uses the short open/closed strings and takes colours
     * from the view's own context.
     */
    public static void displayOpenIndicator(JSONObject jsonPlaceInfo, TextView tvOpenNow) {
        String strOpenNow = JsonUtils.getJSONString(jsonPlaceInfo, "open_now");
        if (strOpenNow == null) {
            tvOpenNow.setVisibility(View.GONE);
        } else {
            boolean openNow = JsonUtils.getJSONBool(jsonPlaceInfo, "open_now");
            tvOpenNow.setVisibility(View.VISIBLE);
            tvOpenNow.setTextColor(ContextCompat.getColor(tvOpenNow.getContext(),
                openNow ? R.color.place_open : R.color.place_closed));
            tvOpenNow.setText(openNow ? R.string.open : R.string.closed);
        }

    }

    /**
     * Index n-1 holds the star_rating key for n stars; used both to read the chart and in
     * updateStarChartInfo.
     */
    private static String[] RATING_FIELDS = new String[] { "one", "two", "three", "four", "five" };

    /**
     * The theme colour and bar backgrounds are applied before the count check, so they are set
     * even when the panel ends up hidden.
     */
    public static void displayReviewSummaryPanel(boolean bAnimate, View vSummaryWrapper,
        JSONObject topicInformation, Resources resources, GogoUIUtils.ThemeColors.ThemeColor theme) {
        // Need `theme` to determine correct styling
        TextViewPlus tvReviewSummaryScore =
            (TextViewPlus) vSummaryWrapper.findViewById(R.id.topic_review_summary_score);
        TextView tvReviewSummaryMessage =
            (TextView) vSummaryWrapper.findViewById(R.id.topic_review_summary_message);
        View vReviewSummaryBar5 =
            vSummaryWrapper.findViewById(R.id.topic_review_summary_bar_5);
        View vReviewSummaryBar4 =
            vSummaryWrapper.findViewById(R.id.topic_review_summary_bar_4);
        View vReviewSummaryBar3 =
            vSummaryWrapper.findViewById(R.id.topic_review_summary_bar_3);
        View vReviewSummaryBar2 =
            vSummaryWrapper.findViewById(R.id.topic_review_summary_bar_2);
        View vReviewSummaryBar1 =
            vSummaryWrapper.findViewById(R.id.topic_review_summary_bar_1);

        JSONObject placeInfo = JsonUtils.getJSONObject(topicInformation, PLACE);

        String strUserAvgRating = JsonUtils.getJSONString(placeInfo, AVG_RATING);
        int iReviewCount = JsonUtils.getJSONInt(placeInfo, REVIEW_COUNT);
        String strReviewText = JsonUtils.getJSONString(placeInfo, "review_text");

        JSONObject starRating = JsonUtils.getJSONObject(placeInfo, "star_rating");
        int iStarRating5 = JsonUtils.getJSONInt(starRating, RATING_FIELDS[4]);
        int iStarRating4 = JsonUtils.getJSONInt(starRating, RATING_FIELDS[3]);
        int iStarRating3 = JsonUtils.getJSONInt(starRating, RATING_FIELDS[2]);
        int iStarRating2 = JsonUtils.getJSONInt(starRating, RATING_FIELDS[1]);
        int iStarRating1 = JsonUtils.getJSONInt(starRating, RATING_FIELDS[0]);

        GogoDroidApplication app = GogoDroidApplication.getApp();

        int iThemeColor = ContextCompat.getColor(app, theme.placeColor);
        tvReviewSummaryScore.setTextColor(iThemeColor);

        tvReviewSummaryScore.setText(strUserAvgRating);
        tvReviewSummaryMessage.setText(strReviewText);

        vReviewSummaryBar5.setBackgroundResource(theme.topicSummaryBar);
        vReviewSummaryBar4.setBackgroundResource(theme.topicSummaryBar);
        vReviewSummaryBar3.setBackgroundResource(theme.topicSummaryBar);
        vReviewSummaryBar2.setBackgroundResource(theme.topicSummaryBar);
        vReviewSummaryBar1.setBackgroundResource(theme.topicSummaryBar);

        // A zero count hides the panel and avoids dividing by it below.
        if (iReviewCount > 0) {
            vSummaryWrapper.setVisibility(View.VISIBLE);

            int iMaxBarLength =
                resources.getDimensionPixelSize(R.dimen.topic_review_summary_max_bar_length);
            // Each bar is that star's share of all reviews, and its width is the max length times
            // that share, truncated. Example: a 200px max with 30 five-star reviews out of 120
            // gives 0.25, so 50px.
            float fPercent5 = (float) iStarRating5 / (float) iReviewCount;
            float fPercent4 = (float) iStarRating4 / (float) iReviewCount;
            float fPercent3 = (float) iStarRating3 / (float) iReviewCount;
            float fPercent2 = (float) iStarRating2 / (float) iReviewCount;
            float fPercent1 = (float) iStarRating1 / (float) iReviewCount;

            // Animated bars grow over 1000 ms through BarAnimation toward the target width;
            // otherwise the width is written straight into the layout params.
            if (bAnimate) {
                BarAnimation b5 = new BarAnimation(vReviewSummaryBar5,
                    (int) (iMaxBarLength * fPercent5));
                b5.setDuration(1000);
                vReviewSummaryBar5.startAnimation(b5);

                BarAnimation b4 = new BarAnimation(vReviewSummaryBar4,
                    (int) (iMaxBarLength * fPercent4));
                b4.setDuration(1000);
                vReviewSummaryBar4.startAnimation(b4);

                BarAnimation b3 = new BarAnimation(vReviewSummaryBar3,
                    (int) (iMaxBarLength * fPercent3));
                b3.setDuration(1000);
                vReviewSummaryBar3.startAnimation(b3);

                BarAnimation b2 = new BarAnimation(vReviewSummaryBar2,
                    (int) (iMaxBarLength * fPercent2));
                b2.setDuration(1000);
                vReviewSummaryBar2.startAnimation(b2);

                BarAnimation b1 = new BarAnimation(vReviewSummaryBar1,
                    (int) (iMaxBarLength * fPercent1));
                b1.setDuration(1000);
                vReviewSummaryBar1.startAnimation(b1);
            } else {
                vReviewSummaryBar5.getLayoutParams().width =
                    (int) (iMaxBarLength * fPercent5);
                vReviewSummaryBar4.getLayoutParams().width =
                    (int) (iMaxBarLength * fPercent4);
                vReviewSummaryBar3.getLayoutParams().width =
                    (int) (iMaxBarLength * fPercent3);
                vReviewSummaryBar2.getLayoutParams().width =
                    (int) (iMaxBarLength * fPercent2);
                vReviewSummaryBar1.getLayoutParams().width =
                    (int) (iMaxBarLength * fPercent1);
            }

            // requestLayout is needed so the changed layout params are measured again.
            vReviewSummaryBar5.requestLayout();
            vReviewSummaryBar4.requestLayout();
            vReviewSummaryBar3.requestLayout();
            vReviewSummaryBar2.requestLayout();
            vReviewSummaryBar1.requestLayout();
        } else {
            vSummaryWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Appends parsed reviews whose ids are not in extendedReviewIds. An extended load first clears
     * the map and then records each id, so a later normal load skips those ids. Example: extended
     * [A,B] adds A and B; then normal [B,C] adds only C.
     */
    public static void loadReviews(JSONArray reviews, boolean bExtended, List<Review> reviewsList,
        HashMap<String, Boolean> extendedReviewIds) {
        if (bExtended) {
            extendedReviewIds.clear();
        }

        if (reviews != null) {
            for (int i = 0; i < reviews.length(); i++) {
                JSONObject jsonReview = null;
                // If reading the entry fails, jsonReview stays null and nothing is added for that
                // index.
                Review review = new Review();
                try {
                    jsonReview = reviews.getJSONObject(i);
                    review = new Review(jsonReview);
                } catch (JSONException e) {
                    Log.e(TopicUtils.class.getSimpleName(), e.toString());
                }

                if (jsonReview != null) {
                    boolean bPartOfExtendedReview = extendedReviewIds.containsKey(review.getId());
                    if (!bPartOfExtendedReview) {
                        reviewsList.add(review);
                    }

                    if (bExtended) {
                        extendedReviewIds.put(review.getId(), true);
                    }
                }
            }
        }
    }

    /**
     * Opens the friends list for this id with the item type "Review".
     */
    public static void openWhoLikedThis(String id, Activity activity) {
        FriendsListActivity.startActivityWithItem(id, "Review", activity);
    }

    /**
     * A logged-in user gets a yes/no dialog naming the author in possessive form; "yes" sends
     * flagReview for mID, and a toast appears only on HTTP 200. A logged-out user gets the login
     * upsell instead.
     */
    public static void reportingPostAction(String mID, String mDisplayName, final Activity activity) {
        if (ProfileManager.isLoggedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.GogoDroid));
            builder.setTitle(activity.getString(R.string.flag_review))
                .setMessage(activity.getString(R.string.flag_review_description, StringUtils.getPossessiveName(activity.getResources(), mDisplayName)))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ZalrezaAPI.getInstance().flagReview(activity, mID, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                if (status.getCode() == 200) {
                                    Toast toast = Toast.makeText(activity, activity.getString(R.string.review_flagged), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                // Passes the result on to AjaxCallback's own handling after the
                                // toast.
                                super.callback(url, object, status);
                            }
                        });

                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();


        } else {
            AccountHelper.logInUpsell(activity);
        }
    }

    /**
     * Replaces or removes the current user's review in the list, or puts a new one at the front,
     * then rewrites the count, the average and the star chart in topicInformation. A null
     * updatedReview means the review was deleted.
     */
    public static void updateReview(JSONObject updatedReview, List<Review> reviewsList,
        JSONObject topicInformation) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        JSONObject userInfo = app.userInfo;


        if (reviewsList == null) {
            // A null list is swapped for a local empty one so the count and average updates below
            // still run.
            reviewsList = new ArrayList<>();
        }

        if (updatedReview != null) {
            try {
                // Stamps the signed-in user's info under both keys so the Review built from it
                // shows that user.
                updatedReview.put("user_data", userInfo);
                updatedReview.put("user", userInfo);
            } catch (JSONException e) {
                Log.e(TopicUtils.class.getSimpleName(), e.toString());
            }
        }

        boolean found = false;
        float oldRating = 0.0f;
        // Only the first review by the current user is handled; the break right after remove(i)
        // also keeps later indices from shifting under the loop.
        for(int i = 0; i < reviewsList.size(); i++) {
            Review tmpReview = reviewsList.get(i);
            User tmpUser = tmpReview.getUser();
            if (ProfileManager.isCurrentUser(tmpUser.getId())) {
                oldRating = tmpReview.getRating();

                if (updatedReview != null) {
                    reviewsList.set(i, new Review(updatedReview));
                } else {
                    reviewsList.remove(i);
                }
                found = true;
                break;
            }
        }

        if (!found && updatedReview != null) {
            reviewsList.add(0, new Review(updatedReview));
        }

        float newRating = 0.0f;
        if (updatedReview != null) {
            newRating = (float)JsonUtils.getJSONDouble(updatedReview, "rating");
        }

        // The count moves by one only on an add or a delete; editing an existing review leaves it
        // unchanged, and it never drops below zero.
        int iReviewCount = JsonUtils.getJSONInt(topicInformation, "reviews_count", 0);
        int iNewReviewCount = iReviewCount;
        if (found) {
            if (updatedReview == null && iNewReviewCount > 0) {
                iNewReviewCount--;
            }
        } else if (updatedReview != null) {
            iNewReviewCount++;
        }

        JSONObject placeInfo = JsonUtils.getJSONObject(topicInformation, "place");

        float avgRating = (float)JsonUtils.getJSONDouble(placeInfo, "user_avg_rating");
        // The total is rebuilt from the old count times the old average. Example: 4 reviews
        // averaging 3.5 total 14; changing one rating from 2 to 5 gives 17/4 = 4.25, shown as
        // "4.3"; deleting that 2 instead gives 12/3 = "4.0"; adding a new 5 gives 19/5 = "3.8".
        float totalStars = iReviewCount * avgRating + newRating - oldRating;

        // No reviews left: average is 0 rather than a division by zero
        float newAvgRating = iNewReviewCount > 0 ? totalStars / iNewReviewCount : 0.0f;
        // Locale.US keeps a dot as the decimal separator so the stored value reads back as a number.
        String strNewAvgRating = String.format(Locale.US, "%.1f", newAvgRating);

        // Ratings are truncated to whole stars, e.g. 4.5 counts as 4. For a new review oldRating
        // is 0, so only the increment applies; for a deletion newRating is 0, so only the
        // decrement applies.
        if (oldRating != newRating) {
            updateStarChartInfo((int)oldRating, (int)newRating, topicInformation);
        }

        // The new count goes to both the topic and the place keys, and the average is stored as a
        // one-decimal string.
        JsonUtils.putJSONInt(topicInformation, "reviews_count", iNewReviewCount);
        JsonUtils.putJSONInt(placeInfo, "review_count", iNewReviewCount);
        JsonUtils.putJSONString(placeInfo, "user_avg_rating", strNewAvgRating);
    }

    /**
     * Moves one review between star buckets. Values outside 1..5, including 0 for "none", are
     * skipped, and a bucket is never decremented below zero.
     */
    public static void updateStarChartInfo(int oldRating, int newRating, JSONObject topicInformation) {
        JSONObject jsonPlaceInfo = JsonUtils.getJSONObject(topicInformation, "place");
        JSONObject jsonStarChart = JsonUtils.getJSONObject(jsonPlaceInfo, "star_rating");

        if ((oldRating >= 1) && (oldRating <= 5)) {
            int decrementRating = JsonUtils.getJSONInt(jsonStarChart, RATING_FIELDS[oldRating - 1]);
            if (decrementRating > 0) {
                decrementRating--;
                JsonUtils.putJSONInt(jsonStarChart, RATING_FIELDS[oldRating - 1], decrementRating);
            }
        }

        if ((newRating >= 1) && (newRating <= 5)) {
            int incrementRating = JsonUtils.getJSONInt(jsonStarChart, RATING_FIELDS[newRating - 1]);
            incrementRating++;
            JsonUtils.putJSONInt(jsonStarChart, RATING_FIELDS[newRating - 1], incrementRating);
        }
    }

}
