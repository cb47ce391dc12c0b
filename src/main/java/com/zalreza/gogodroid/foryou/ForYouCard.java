/*
 * Base for the cards of a "for you" recycler list. It holds a card's JSON data, id, object type,
 * tribe color and bookmark flag, and has a base ViewHolder that draws them. A card built without
 * data is a loader: bindItem shows an animated shield until setData supplies data, then clears the
 * flag and fades the shield out. Bookmark state comes from TripManager's default trip. A bookmark
 * tap flips the flag at once, sends the API request, and restores flag and icon if the request
 * fails. getTribeText shows at most two tribe short names, with the user's own tribes first.
 */
package com.zalreza.gogodroid.foryou;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.managers.TripManager;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Base class for the different sets of recycler cards
public abstract class ForYouCard {

    //Card listener interface
    public interface CardListener {
        void cardRequestsLogin(ForYouCard forYouCard, ForYouViewHolder viewHolder);

        void cardClicked(ForYouCard forYouCard);

        void cardRated(ForYouRateItCard forYouRateItCard);

        void cardRemoved(ForYouCard forYouCard);

        void modalOrUpsellCardRated(ForYouRateItCard forYouRateItCard, float fRating);

    }

    //Default card fields
    public final static String CARD_OBJECT_TYPE = "object_type";
    /**
     * JSON keys for card data; this class itself reads only CARD_ID, CARD_PLACE_TYPE and
     * CARD_DISPLAY_TYPE.
     */
    public final static String CARD_MEDIA = "media";
    public final static String CARD_THUMB = "thumb";
    public final static String CARD_DISPLAY_TYPE = "display_type";
    public final static String CARD_ID = "id";
    public final static String CARD_NAME = "name";
    public final static String CARD_EVENT_TIME = "event_time";
    public final static String CARD_HOTEL_PRICE = "hotel_price";
    public final static String CARD_HOTEL_CURRENCY = "currency_symbol";
    public final static String CARD_ADDRESS = "address";
    public final static String CARD_TOP_TRIBES = "top_tribes";
    public final static String CARD_TRIBES = "tribes";
    public final static String CARD_AVG_RATING = "user_avg_rating";
    public final static String CARD_PLACE_TYPE = "type";
    public final static String CARD_RATING = "rating";
    public final static String CARD_REVIEW_COUNT = "review_count";
    public final static String CARD_PROBABILITY = "probability";
    public final static String CARD_SOURCE = "source";
    public final static String CARD_PLACER_DEVICE_ID = "placer_device_id";
    public final static String CARD_PLACER_VISIT_ID = "placer_visit_id";
    public final static String CARD_LAT = "lat";
    public final static String CARD_LNG = "lng";
    public final static String CARD_PRICE = "price";
    public final static String CARD_EDITORIAL_TITLE = "editorial_title";
    public final static String CARD_MEDIA_TOPIC = "topic";
    public final static String CARD_RATED = "rated";

    /**
     * Sent as "Added from" in the analytics event after a bookmark is added.
     */
    static final String MIXPANEL_SOURCE = "for you module";

    /**
     * True when the card was built with null data; bindItem clears it on the first bind after data
     * is present.
     */
    boolean mIsLoader = false;
    boolean mGetawayMode = false;
    /**
     * Mirrors whether mId is in the default trip; bookmarkClicked flips it before the server
     * replies.
     */
    boolean bBookmarked = false;

    JSONObject mCardInfo = null;
    JSONArray jaPlaceTribes = null;
    String mId = null;
    String mObjectType = null;
    /**
     * Place type sent with addPlaceToTrip; it is set by parseData.
     */
    String mPlaceType = null;

    String strImageUrl = null;
    String strCardName = null;

    /**
     * Returned unchanged by getTribeColor, whatever context is given.
     */
    int mCardColor = 0;

    CardListener mCardListener = null;

    //Instantiates a card; a card without data is a loader card
    public ForYouCard(JSONObject cardInfo, boolean getawayMode, String objectType, int tribeColor,
                      CardListener listener) {

        mCardInfo = cardInfo;
        mGetawayMode = getawayMode;
        mObjectType = objectType;
        mCardColor = tribeColor;
        mCardListener = listener;

        // A null cardInfo is the only thing that makes a card a loader.
        if (cardInfo == null) {
            mIsLoader = true;
        }

        mId = JsonUtils.getJSONString(mCardInfo, CARD_ID);
    }

    //Sets the data for the card overriding any existing data
    public void setData(JSONObject cardInfo) {
        // Replaces data and id but leaves mIsLoader, mPlaceType and bBookmarked as they were;
        // bindItem turns off the loader state, and parseData must run again to refresh the rest.
        mCardInfo = cardInfo;
        mId = JsonUtils.getJSONString(mCardInfo, CARD_ID);
    }

    //Parses all of the data for the card
    public void parseData() {

        bBookmarked = TripManager.getInstance().isPartOfDefaultTrip(mId);

        // mObjectType must be non-null here. Event cards take their place type from the JSON
        // "type" field, and every other card uses its object type, such as "Hotel" giving "Hotel".
        if (mObjectType.equals("Event")) {
            mPlaceType = JsonUtils.getJSONString(mCardInfo, CARD_PLACE_TYPE);
        } else {
            mPlaceType = mObjectType;
        }
    }

    //Updates the card's bookmarked status
    public void updateBookmark() {
        bBookmarked = TripManager.getInstance().isPartOfDefaultTrip(mId);
    }

    //Finds the mixed card color
    public int getMixedCardColor(Context context) {

        // Pink is the fallback: only "Mixed" cards look at display_type, so a Mixed card with
        // "Hotel" gets teal, while a non-Mixed card or a missing display_type stays pink.
        int iColorResId = R.color.primary_pink;

        if (mObjectType.equals("Mixed")) {
            String strDisplayType = JsonUtils.getJSONString(mCardInfo, CARD_DISPLAY_TYPE);

            if (strDisplayType != null) {
                switch (strDisplayType) {
                    case "Restaurant":
                        iColorResId = R.color.primary_red;
                        break;
                    case "Attraction":
                        iColorResId = R.color.primary_blue;
                        break;
                    case "Hotel":
                        iColorResId = R.color.primary_teal;
                        break;
                    default:
                        iColorResId = R.color.primary_pink;
                        break;
                }
            }
        }
        int iColor = ContextCompat.getColor(context, iColorResId);
        return iColor;
    }

    //Gets the card data
    public JSONObject getData() {
        return mCardInfo;
    }

    //Gets the card id
    public String getId() {
        return mId;
    }

    //Gets the image url of the card
    public String getImageUrl() {

        return strImageUrl;
    }

    //Gets the name of the card
    public String getName() {
        return strCardName;
    }

    //Gets the tribe color to colorize the text of the card
    public int getTribeColor(Context context) {
        return mCardColor;
    }

    //Checks if it's an actual data card or is simply a blank loader card
    public boolean isLoader() {
        return mIsLoader;
    }

    //Gets the tribe text for the card
    public String getTribeText() {
        // Returns null when there is no tribe array or it is empty. Example: place tribes [A, B,
        // C] and user tribes [C, B]. C is moved to index 0, giving [C, A, B]; B is then moved to
        // index 1, giving [C, B, A]; the text is "C, B".
        String strTribeText = null;

        if (jaPlaceTribes != null) {

            int iNumPlaceTribes = jaPlaceTribes.length();

            if (iNumPlaceTribes > 0) {

                List<String> userTribeList = ProfileManager.getUserTribes();
                List<String> tribesToDisplay = new ArrayList<>();
                for (int i = 0; i < iNumPlaceTribes; i++) {

                    JSONObject jsonTribe = JsonUtils.getJSONObject(jaPlaceTribes, i);
                    String strShortName = JsonUtils.getJSONString(jsonTribe, "short_name");
                    tribesToDisplay.add(strShortName);
                }

                //Sort tribe list to ensure matched tribe shows up first
                int foundTribes = 0;
                if (userTribeList != null) {

                    // User tribes are checked in the user's list order. Each match is removed and
                    // reinserted at the next front slot, and the loop stops after two matches
                    // because only two names are shown.
                    for (String placeTribe : userTribeList) {
                        if (tribesToDisplay.contains(placeTribe)) {
                            tribesToDisplay.remove(placeTribe);
                            tribesToDisplay.add(foundTribes, placeTribe);
                            foundTribes++;
                            if (foundTribes == 2) {
                                break;
                            }
                        }
                    }
                }

                int iNumTribes = tribesToDisplay.size();

                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

                boolean bFirstTribe = true;
                for (int i = 0; i < iNumTribes; i++) {

                    //only display the first two tribes
                    if (i >= 2) {
                        break;
                    }

                    if (!bFirstTribe) {
                        stringBuilder.append(", ");
                    }

                    String strShortName = tribesToDisplay.get(i);

                    SpannableString spanShortName = new SpannableString(strShortName);

                    //Bold the tribes the user belongs to
                    if (userTribeList != null && userTribeList.contains(strShortName)) {

                        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                        spanShortName.setSpan(boldSpan, 0, spanShortName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    stringBuilder.append(spanShortName);

                    bFirstTribe = false;

                }

                strTribeText = stringBuilder.toString();

            }
        }

        return strTribeText;
    }

    //Respond to bookmark-button click
    void bookmarkClicked(final ForYouViewHolder vHolder) {

        // A logged-out user gets the trips login upsell instead, and bBookmarked is not changed.
        if (!ProfileManager.isLoggedIn()) {

            Context context = vHolder.ivCardBookmark.getContext();
            String strMessage = context.getString(R.string.upsell_message_trips);
            AccountHelper.logInUpsellWithMessage(context, strMessage);

        } else {

            // Toggle right away; reverted if the request fails
            bBookmarked = !bBookmarked;
            if (bBookmarked) {
                ZalrezaAPI.getInstance().addPlaceToTrip(GogoDroidApplication.getApp(), null, mId, mPlaceType,
                        new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                // No error, or HTTP 500, counts as added: the place is recorded in
                                // the local default trip and the analytics event is sent. Any
                                // other failure reverts the flag, redraws the icon and shows a
                                // toast.
                                if (status.getError() == null || status.getCode() == 500) {
                                    TripManager.getInstance().addPlaceToDefaultTrip(mId, mCardInfo);

                                    JSONObject properties = new JSONObject();
                                    JsonUtils.putJSONString(properties, "Item type", mObjectType.toLowerCase());
                                    JsonUtils.putJSONString(properties, "Item ID", mId);
                                    JsonUtils.putJSONString(properties, "Added from", MIXPANEL_SOURCE);
                                    MixPanelHelper.sendMixpanelEvent("Mobile add success", properties);
                                } else {
                                    bBookmarked = false;
                                    vHolder.displayBookmark();
                                    vHolder.displayToast(R.string.add_place_problems);
                                }
                            }
                        });
            } else {
                ZalrezaAPI.getInstance().removePlaceFromTrip(GogoDroidApplication.getApp(), null, mId,
                        new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                // Removal counts as done on no error, on HTTP 500 or on HTTP 404;
                                // otherwise the flag is set back to true and the user is told.
                                if (status.getError() == null || status.getCode() == 500 || status.getCode() == 404) {
                                    TripManager.getInstance().removePlaceFromDefaultTrip(mId);
                                } else {
                                    bBookmarked = true;
                                    vHolder.displayBookmark();
                                    vHolder.displayToast(R.string.cannot_remove_place);
                                }
                            }
                        });
            }

        }

    }

    //Notifies the card when a review is successfully deleted
    public void reviewDeleted(){

    }

    //Notifies the card when a review has been successfully posted
    public void reviewSuccess(){

    }

    //Base RecyclerView ViewHolder
    static class ForYouViewHolder extends RecyclerView.ViewHolder {

        /**
         * The card most recently bound; the bookmark listener and displayBookmark act on it, so a
         * recycled holder follows its current card.
         */
        ForYouCard foryouCard = null;

        View vLoaderView;
        View vTopLoaderShield;
        View vBottomLoaderShield;
        ImageView ivCardImage;
        TextView tvTribes;
        ImageView ivCardBookmark;

        private View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bookmarkClicked flips the flag synchronously when logged in, so displayBookmark
                // shows the new state before the request finishes.
                foryouCard.bookmarkClicked(ForYouViewHolder.this);
                displayBookmark();
            }
        };

        ForYouViewHolder(View itemView) {
            super(itemView);

            // A lookup gives null when the card's layout lacks that id. Every layout needs
            // vLoaderView, which bindItem and startLoader use without a check, and ivCardImage,
            // used by displayToast.
            vLoaderView = itemView.findViewById(R.id.foryou_card_loader);
            vTopLoaderShield = itemView.findViewById(R.id.foryou_card_loader_shield_top);
            vBottomLoaderShield = itemView.findViewById(R.id.foryou_card_loader_shield_bottom);
            ivCardImage = (ImageView) itemView.findViewById(R.id.foryou_card_image);
            tvTribes = (TextView) itemView.findViewById(R.id.foryou_card_tribes);
            ivCardBookmark = (ImageView) itemView.findViewById(R.id.foryou_card_bookmark);

        }

        //User-login was successful
        public void loginSuccess(ForYouCard foryouCard){

        }

        //Associates the viewholder with the card
        public void bindItem(ForYouCard foryouCard) {

            this.foryouCard = foryouCard;

            // A loader still without data starts the shield and returns early, skipping image,
            // tribes and bookmark. A loader that now has data clears its flag and fades the shield
            // out. A regular card hides the shield at once by setting alpha to zero.
            if (foryouCard.mIsLoader) {
                if (foryouCard.mCardInfo == null) {
                    startLoader();
                    return;
                } else {
                    foryouCard.mIsLoader = false;
                    stopLoader();
                }
            } else {
                vLoaderView.setAlpha(0.0f);
            }

            if (ivCardImage != null) {
                // Glide loads strImageUrl into the image with a cross-fade.
                Glide.with(ivCardImage.getContext())
                        .load(foryouCard.strImageUrl).crossFade().into(ivCardImage);
            }

            if (tvTribes != null) {

                String strTribeText = foryouCard.getTribeText();

                // INVISIBLE rather than GONE keeps the tribe line's space in the layout when there
                // is no text.
                if (StringUtils.isNullOrBlank(strTribeText)) {
                    tvTribes.setVisibility(View.INVISIBLE);
                } else {
                    tvTribes.setTextColor(foryouCard.getTribeColor(tvTribes.getContext()));
                    tvTribes.setVisibility(View.VISIBLE);
                    tvTribes.setText(strTribeText);
                }
            }

            if (ivCardBookmark != null) {
                displayBookmark();
                // Set on every bind; the listener reads foryouCard when clicked, so it always
                // targets the card bound last.
                ivCardBookmark.setOnClickListener(bookmarkClickListener);
            }

        }

        //Makes the loading shield visible and animates it side to side
        void startLoader(){
            // Skips the work if the shield is already fully opaque, so rebinding a holder that is
            // still loading does not restart its animations.
            if (vLoaderView.getAlpha() != 1.0f) {
                vLoaderView.setVisibility(View.VISIBLE);
                vLoaderView.setAlpha(1.0f);
                if (vTopLoaderShield != null) {
                    // Slides the shield right by its own width over 1000 ms, then reverses
                    // forever, so one full back-and-forth takes 2 seconds; vertical position stays
                    // fixed.
                    TranslateAnimation slideLeftAnim1 = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f,
                            Animation.ABSOLUTE, 0.0f,
                            Animation.ABSOLUTE, 0.0f);
                    slideLeftAnim1.setDuration(1000);
                    slideLeftAnim1.setRepeatCount(Animation.INFINITE);
                    slideLeftAnim1.setRepeatMode(Animation.REVERSE);
                    slideLeftAnim1.setInterpolator(new LinearInterpolator());
                    vTopLoaderShield.startAnimation(slideLeftAnim1);
                }

                if (vBottomLoaderShield != null) {
                    TranslateAnimation slideLeftAnim2 = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f,
                            Animation.ABSOLUTE, 0.0f,
                            Animation.ABSOLUTE, 0.0f);
                    slideLeftAnim2.setDuration(1000);
                    slideLeftAnim2.setRepeatCount(Animation.INFINITE);
                    slideLeftAnim2.setRepeatMode(Animation.REVERSE);
                    slideLeftAnim2.setInterpolator(new LinearInterpolator());
                    vBottomLoaderShield.startAnimation(slideLeftAnim2);
                }
            }

        }

        //Stops the loading shield and hides it
        void stopLoader(){
            if (vTopLoaderShield != null) {
                // Animations are cleared before the fade so the shields stop moving while the
                // loader view fades.
                vTopLoaderShield.clearAnimation();
            }

            if (vBottomLoaderShield != null) {
                vBottomLoaderShield.clearAnimation();
            }
            AnimationHelper.fadeOutView(vLoaderView, 0, 200,
                    null);
        }

        //Refreshes the bookmark icon for the card
        private void displayBookmark() {

            int iImageId;

            // Picks the filled or outline icon from the bound card's current bBookmarked value.
            if (foryouCard.bBookmarked) {
                iImageId = R.drawable.bookmarked_dark_grey;
            } else {
                iImageId = R.drawable.bookmark_dark_grey;
            }

            Drawable drawable = ContextCompat.getDrawable(ivCardBookmark.getContext(), iImageId);
            ivCardBookmark.setImageDrawable(drawable);
        }

        private void displayToast(int iMessageId) {
            // Takes its context from the card image view.
            Context context = ivCardImage.getContext();
            String strMessage = context.getString(iMessageId);
            Toast.makeText(context, strMessage, Toast.LENGTH_SHORT).show();
        }

    }

}
