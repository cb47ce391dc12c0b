/*
 * Wraps one rate-it suggestion. It copies name, address, type, id, rating, rated flag and three
 * tracking fields from the source card's JSON, then binds them to a list row and handles its
 * controls. Dismissing or choosing "haven't been" removes the card from the adapter first, then
 * tells the server and the shared ForYouModule listener. Tapping a star records the rating locally
 * and, if logged in, on the server, then opens the write-review screen with the card's JSON.
 * reviewDeleted resets the card so the next bind shows the unrated layout.
 */
package com.zalreza.gogodroid.create;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.crashlytics.android.Crashlytics;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.foryou.ForYouModule;
import com.zalreza.gogodroid.foryou.ForYouRateItCard;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;

import org.json.JSONObject;

public class ModalRateItCard  {


    ForYouRateItCard mForYouRateItCard;
    /**
     * Raw place JSON, passed to the review screen; when it is null, launchReview logs a crash
     * report instead of launching.
     */
    JSONObject mCardInfo;
    /**
     * Owning adapter, used by the click handlers to remove this card.
     */
    ModalRateItAdapter mAdapter;

    String mPlaceType;
    String mPlaceName;

    String mAddress;

    String mId;

    /**
     * Rating and rated flag start from the source card and then change only here; they are not
     * written back to mForYouRateItCard.
     */
    float mRating;
    boolean mRated;

    public ModalRateItCard(ForYouRateItCard forYouRateItCard, ModalRateItAdapter adapter) {
        mForYouRateItCard = forYouRateItCard;
        mAdapter = adapter;
        mCardInfo = forYouRateItCard.getData();

        mPlaceType = JsonUtils.getJSONString(mCardInfo, "type");
        mPlaceName = JsonUtils.getJSONString(mCardInfo, "name");
        // Reads the "address" string from the nested "address" object.
        mAddress = JsonUtils.getJSONString(
                JsonUtils.getJSONObject(mCardInfo, "address")
                , "address");

        mId = forYouRateItCard.getId();
        mRating = forYouRateItCard.getRating();
        mRated = forYouRateItCard.isRated();

        // These three fields are only sent with the "haven't been" rejection.
        mSource = JsonUtils.getJSONString(mCardInfo, "source");
        mPlacerDeviceId = JsonUtils.getJSONString(mCardInfo, "placer_device_id");
        mPlacerVisitId = JsonUtils.getJSONString(mCardInfo, "placer_visit_id");

    }

    /**
     * Holders are recycled across cards, so every bind resets listeners, visibility and
     * translation for both states; otherwise a row would keep another card's state.
     */
    void bindViewHolder(ModalRateItAdapter.CardHolder cardHolder) {

        cardHolder.tvPlaceName.setText(mPlaceName);
        cardHolder.tvAddress.setText(mAddress);
        // This may fire the listener left by the holder's previous card, but with fromUser false,
        // which that listener ignores.
        cardHolder.rbRatingBar.setRating(mRating);


        cardHolder.vHaventBeen.setOnClickListener(haventBeenListener);
        cardHolder.vDismiss.setOnClickListener(dismissClickListener);
        cardHolder.rbRatingBar.setOnRatingBarChangeListener(ratingBarChangeListener);
        cardHolder.btnWriteReview.setOnClickListener(writeReviewClickListener);


        if (mRated) {

            cardHolder.btnWriteReview.setVisibility(View.VISIBLE);
            cardHolder.vHaventBeen.setVisibility(View.GONE);

            Context context = cardHolder.tvStarHeading.getContext();

            String strStarHeading = context.getString(R.string.your_rating);
            cardHolder.tvStarHeading.setText(strStarHeading);

            int iTitleTranslation = context.getResources().getDimensionPixelSize(R.dimen.modal_rateit_title_translation);
            int iStarTranslation = context.getResources().getDimensionPixelSize(R.dimen.modal_rateit_star_translation);

            // Negative values move the title and stars up by the dimension's pixel size; the
            // unrated branch restores 0.
            cardHolder.vTopicWrapper.setTranslationY(-iTitleTranslation);
            cardHolder.vStarWrapper.setTranslationY(-iStarTranslation);


        } else {

            cardHolder.btnWriteReview.setVisibility(View.GONE);
            cardHolder.vHaventBeen.setVisibility(View.VISIBLE);

            String strStarHeading = cardHolder.tvStarHeading.getContext().getString(R.string.tap_a_star_rating);
            cardHolder.tvStarHeading.setText(strStarHeading);

            cardHolder.vTopicWrapper.setTranslationY(0);
            cardHolder.vStarWrapper.setTranslationY(0);


        }

    }

    /**
     * The card is removed at once, without waiting for the server; the reject call's result is
     * only logged through dismissCallback.
     */
    View.OnClickListener haventBeenListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mAdapter.removeCard(ModalRateItCard.this);

            ZalrezaAPI api = ZalrezaAPI.getInstance();

            api.rejectRateIt(new AQuery(view.getContext()), mId, mPlaceType, mSource, mPlacerDeviceId, mPlacerVisitId, dismissCallback);
            if (ForYouModule.sRateItCardListener != null) {
                ForYouModule.sRateItCardListener.cardRemoved(mForYouRateItCard);
            }
        }
    };

    /**
     * Same sequence as "haven't been", but the server call sends only id and type.
     */
    View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mAdapter.removeCard(ModalRateItCard.this);

            ZalrezaAPI api = ZalrezaAPI.getInstance();
            api.dismissRateIt(new AQuery(view.getContext()), mId, mPlaceType, dismissCallback);

            if (ForYouModule.sRateItCardListener != null) {
                ForYouModule.sRateItCardListener.cardRemoved(mForYouRateItCard);
            }
        }
    };

    View.OnClickListener writeReviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            launchReview(view.getContext(), mRating);

        }
    };


    RatingBar.OnRatingBarChangeListener ratingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // Only user taps count; setRating calls from bind and from the logged-out branch pass
            // fromUser false.
            if(fromUser) {
                Context context = ratingBar.getContext();
                if(ProfileManager.isLoggedIn()) {

                    mRating = rating;
                    // The row is not rebound here, so the rated layout appears only on the next
                    // bind.
                    mRated = true;
                    // Once set, this flag stays true and is passed on every later review launch.
                    mAddRatingPoint = true;
                    if (ForYouModule.sRateItCardListener != null) {
                        ForYouModule.sRateItCardListener.modalOrUpsellCardRated(mForYouRateItCard, rating);
                    }

                    ZalrezaAPI api = ZalrezaAPI.getInstance();
                    api.ratePlaceRateIt(new AQuery(context)
                            , mId
                            , mPlaceType
                            , String.valueOf(mRating), rateitCallback);


                } else {

                    // not logged in: keep the previous rating
                    ratingBar.setRating(mRating);

                }
                // Runs in both branches and passes the tapped rating, not mRating.
                launchReview(context, rating);

            }
        }
    };


    /**
     * Shared by the dismiss and reject calls; only non-200 codes are logged.
     */
    AjaxCallback<JSONObject> dismissCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if(status.getCode()!=200) {
                Log.d("DISMISS RESPONSE", status.getCode()+" "+status.getMessage());
            }
        }
    };

    /**
     * A 200 response sends two analytics events; any other code is only logged.
     */
    private AjaxCallback<JSONObject> rateitCallback =  new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            if (status.getCode() == 200) {
                MixPanelHelper.sendCreateMobileEvent("review", "review suggestions screen");
                MixPanelHelper.sendCreateMobileSuccessEvent("review", 0, 0);


            } else {
                Log.d("RATEIT RESPONSE", status.getCode()+" "+status.getMessage());
            }
        }
    } ;


    String mSource;
    String mPlacerDeviceId;
    String mPlacerVisitId;

    boolean mAddRatingPoint = false;

    void launchReview(Context context, float rating) {
        if( mCardInfo==null) {
            // Name and id identify which card lacked its info in the crash report.
            String strInfo = "Place Name: " + mPlaceName + " Place Id: " + mId;
            Crashlytics.log(strInfo);
            Crashlytics.logException(new Throwable("Rateit Cardinfo is null"));
        }
        else {

            MixPanelHelper.sendCreateMobileEvent("review", "review suggestions screen");

            String strLocationInfo = mCardInfo.toString();

            // The card JSON is sent as a string, together with the chosen rating and the
            // rating-point flag.
            Intent intentReview = WriteReviewFragment.newRateItIntent(context, strLocationInfo, rating, mAddRatingPoint);


            context.startActivity(intentReview);
        }
    }

    public void reviewDeleted() {
        // mAddRatingPoint is left unchanged; the adapter's change notification triggers the rebind
        // that shows the unrated layout.
        mRated = false;
        mRating = 0;
    }

}
