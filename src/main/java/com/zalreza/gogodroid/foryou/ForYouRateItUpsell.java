/*
 * Builds and runs a dismissible prompt at the top of the For You list. It asks the user to rate
 * one place, or to write a review if the card already has a rating. addToLayout must run first: it
 * inflates the view, keeps the fragment and view references that every listener later uses, picks
 * the rating or review variant from the card's current rating, and inserts the view at index 0. A
 * user rating plays a sound, flings star images upward, and stores and posts the rating when
 * logged in. It then opens the review screen after 550 ms and hides the prompt after 1000 ms.
 * Hiding also clears the fragment's references to this object.
 */
package com.zalreza.gogodroid.foryou;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.Space;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ForYouRateItManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.animation.AnimationHelper;

import java.util.Random;

import org.json.JSONObject;

public class ForYouRateItUpsell {
    private static final String RATEIT_UPSELL_WIDGET = "rate it upsell widget";
    private static final int RATE_IT_POS = 0;
    /**
     * Filled in addToLayout with the five star image views in order; the animation loops index
     * into it directly, so NUM_ANIMATION_STARS and any rating must stay within its five slots.
     */
    ImageView starViews[] = new ImageView[5];
    /**
     * Static, so it is shared by every instance in the process; addToLayout clears it after
     * sending the first seen event, and later instances send none.
     */
    private static boolean sSendMixpanelSeen = true; // only send seen event the first time

    private ForYouRateItCard mCard;
    private ForYouFragment mForYouFragment;
    private View vUpsell;
    private TextView mTitle, mAddress, mHaventBeen;
    private Button mAddReviewButton;
    private RatingBar mRatingBar;
    private Space mRatingMargin;

    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mCard.launchTopic(v.getContext());
        }
    };

    private static final int NUM_ANIMATION_STARS = 5;
    private RatingBar.OnRatingBarChangeListener ratingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {
            // Only touches count; setRating calls made in code also reach this listener and are
            // ignored here.
            if (fromUser) {
                MixPanelHelper.sendUpsellEvent(RATEIT_UPSELL_WIDGET, "rate");
                // Play sound, start animations
                MediaPlayer mp = MediaPlayer.create(GogoDroidApplication.getApp(), R.raw.game_toast_2);
                // A new player is created for each rating and releases itself when the sound ends.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();

                int iStar = 0;
                // All five stars are reset to invisible, unmoved and zero size, so a second rating
                // starts clean, including stars beyond the new value.
                for (iStar = 0; iStar < NUM_ANIMATION_STARS; iStar++) {
                    ImageView ivStar = starViews[iStar];
                    ivStar.setAlpha(0);
                    ivStar.setTranslationX(0);
                    ivStar.setTranslationY(0);
                    ivStar.setScaleX(0f);
                    ivStar.setScaleY(0f);
                }

                Random random = new Random();

                // One star per rated point, compared as a float: a rating of 3.5 animates indices
                // 0 to 3, which is four stars.
                for (iStar = 0; iStar < rating; iStar++) {
                    ImageView ivStar = starViews[iStar];
                    ivStar.setVisibility(View.VISIBLE);

                    int starWidth = ivStar.getWidth();
                    int xStart = (int) ivStar.getX();
                    int xStartCenter = xStart + (starWidth / 2);
                    // Gives a horizontal offset in [-center, center). Example: x=100 and width 40
                    // give center 120, and nextInt(240) yields 0..239, so xDest is -120..119 and
                    // the star's center lands between 0 and 239 in the parent.
                    int xRandom = random.nextInt(xStartCenter * 2);
                    float xDest = (float) (xRandom - xStartCenter);

                    int starHeight = ivStar.getHeight();
                    int yStart = (int) ivStar.getY();

                    int iRangeAboveCard = (int) (starHeight * 1.1f);
                    int yRandom = random.nextInt(iRangeAboveCard);
                    // Moves the star up past the parent's top by up to 1.1 star heights. Example:
                    // y=200 and height 40 give a range of 44, so yDest is -200..-243.
                    float yDest = (float) (0 - yStart - yRandom);

                    float fStartScale = 1.0f;
                    // End scale falls between 1.0 and 2.5.
                    float fEndScale = fStartScale + random.nextFloat() * 1.5f;

                    ivStar.setAlpha(1);
                    ViewPropertyAnimator vpaStar = ivStar.animate();
                    vpaStar.translationX(xDest);
                    vpaStar.translationY(yDest);
                    vpaStar.scaleX(fEndScale);
                    vpaStar.scaleY(fEndScale);
                    vpaStar.setInterpolator(new FastOutSlowInInterpolator());
                    vpaStar.setDuration(500);
                    // Stars start 50 ms apart. With five stars, the last starts at 200 ms and ends
                    // at 700 ms, and then fades out for 300 ms.
                    vpaStar.setStartDelay(iStar * 50);
                    vpaStar.setListener(new StarAnimationListener(ivStar));
                    vpaStar.start();
                }

                // Record the rating on the card and send it when logged in
                if (ProfileManager.isLoggedIn()) {
                    mCard.mRating = rating;
                    mCard.bRated = true;
                    mCard.mAddRatingPoint = true;
                    if (ForYouModule.sRateItCardListener != null) {
                        ForYouModule.sRateItCardListener.modalOrUpsellCardRated(mCard, rating);
                    }
                    // The outcome goes to rateitCallback, which records analytics on success and
                    // logs any other status.
                    mCard.sendRatingToServer(mRatingBar.getContext(), rateitCallback);
                }

                // The review screen opens at 550 ms, just after the first star's 500 ms flight.
                // The prompt hides at 1000 ms, so its view references must still be valid then.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchReview(mRatingBar.getContext(), rating);
                    }
                }, 550);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissUpsell();
                    }
                }, 1000);
            }
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissUpsell();
            MixPanelHelper.sendUpsellEvent(RATEIT_UPSELL_WIDGET, "dismiss");
        }
    };

    private View.OnClickListener haventBeenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The server result goes to dismissCallback, which only logs failures; the prompt
            // hides at once without waiting for it.
            mCard.haventBeenHere(v.getContext(), dismissCallback);
            dismissUpsell();
            MixPanelHelper.sendUpsellEvent(RATEIT_UPSELL_WIDGET, "didn't go here");
        }
    };

    private View.OnClickListener addReviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the card's stored rating. This button is shown only in the review variant,
            // where that rating is nonzero.
            launchReview(v.getContext(), mCard.mRating);
        }
    };

    private AjaxCallback<JSONObject> rateitCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {

            // Only HTTP 200 counts as success.
            if (status.getCode() == 200) {
                MixPanelHelper.sendCreateMobileEvent("review", "rate it upsell widget");
                MixPanelHelper.sendCreateMobileSuccessEvent("review", RATE_IT_POS, 0);
            } else {
                Log.d("RATEIT RESPONSE", status.getCode() + " " + status.getMessage());
            }
        }
    };

    AjaxCallback<JSONObject> dismissCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {

            if (status.getCode() != 200) {
                Log.d("DISMISS RESPONSE", status.getCode() + " " + status.getMessage());
            }
        }
    };

    /**
     * Once a star's fly-out ends, fades that star out over 300 ms with no extra delay.
     */
    private class StarAnimationListener extends AnimatorListenerAdapter {
        private View mStarView = null;

        public StarAnimationListener(View v) {
            mStarView = v;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            AnimationHelper.fadeOutView(mStarView, 0, 300, null);
        }
    }

    public ForYouRateItUpsell(ForYouRateItCard card) {
        mCard = card;
    }

    /**
     * Must run before any listener or dismissUpsell, since they use the fragment, the view and the
     * rating bar set here. The view is inflated without attaching, then added at RATE_IT_POS so it
     * sits first in the holder.
     */
    public void addToLayout(ForYouFragment fragment, LinearLayout llModuleHolder) {
        mForYouFragment = fragment;
        vUpsell = ((LayoutInflater) mForYouFragment.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.foryou_rateit_upsell, llModuleHolder, false);
        mTitle = (TextView) vUpsell.findViewById(R.id.rateit_upsell_name);
        mAddress = (TextView) vUpsell.findViewById(R.id.rateit_upsell_address);
        mRatingBar = (RatingBar) vUpsell.findViewById(R.id.rateit_upsell_rating);
        mHaventBeen = (TextView) vUpsell.findViewById(R.id.rateit_upsell_havent_been);
        mAddReviewButton = (Button) vUpsell.findViewById(R.id.rateit_upsell_write_review);
        mRatingMargin = (Space) vUpsell.findViewById(R.id.rateit_upsell_rating_margin);
        ImageView close = (ImageView) vUpsell.findViewById(R.id.rateit_upsell_close);
        starViews[0] = (ImageView) vUpsell.findViewById(R.id.rateit_upsell_star1);
        starViews[1] = (ImageView) vUpsell.findViewById(R.id.rateit_upsell_star2);
        starViews[2] = (ImageView) vUpsell.findViewById(R.id.rateit_upsell_star3);
        starViews[3] = (ImageView) vUpsell.findViewById(R.id.rateit_upsell_star4);
        starViews[4] = (ImageView) vUpsell.findViewById(R.id.rateit_upsell_star5);

        mAddress.setText(mCard.strAddress);
        // This runs before the change listener is attached below, so setting the initial rating
        // triggers no animation or upload.
        mRatingBar.setRating(mCard.mRating);
        // Exactly 0 means not yet rated and shows the rating variant; any other value shows the
        // review variant.
        if (mCard.mRating == 0.0f) {
            showRatingUpsell();
        } else {
            showReviewUpsell();
        }
        mTitle.setOnClickListener(titleClickListener);
        mAddress.setOnClickListener(titleClickListener);
        mRatingBar.setOnRatingBarChangeListener(ratingBarChangeListener);
        mHaventBeen.setOnClickListener(haventBeenClickListener);
        mAddReviewButton.setOnClickListener(addReviewClickListener);
        close.setOnClickListener(closeClickListener);

        llModuleHolder.addView(vUpsell, RATE_IT_POS);
        if (sSendMixpanelSeen) {
            ForYouRateItManager.sendMobileUpsellSeen(RATEIT_UPSELL_WIDGET);
            sSendMixpanelSeen = false;
        }
    }

    /**
     * Hides the prompt when the updated review is for this card's place; placeId must not be null.
     */
    public void reviewUpdated(String placeId) {
        if (placeId.equals(mCard.mId)) {
            dismissUpsell();
        }
    }

    private void showRatingUpsell() {
        mTitle.setText(Html.fromHtml(mForYouFragment.getString(R.string.how_was_place, mCard.strCardName)));
        mHaventBeen.setVisibility(View.VISIBLE);
        mAddReviewButton.setVisibility(View.GONE);
        mRatingBar.setScaleX(1);
        mRatingBar.setScaleY(1);
    }

    /**
     * Shrinks the rating bar to two thirds and removes its spacing to make room for the
     * write-review button.
     */
    private void showReviewUpsell() {
        mTitle.setText(Html.fromHtml(mForYouFragment.getString(R.string.review_place, mCard.strCardName)));
        mHaventBeen.setVisibility(View.GONE);
        mAddReviewButton.setVisibility(View.VISIBLE);
        mRatingBar.setScaleX(0.66f);
        mRatingBar.setScaleY(0.66f);
        mRatingMargin.setVisibility(View.GONE);
    }

    /**
     * Sends the card's JSON as a string, with the rating and the card's rating-point flag, to the
     * review screen. Both the delayed rating path and the button use it.
     */
    void launchReview(Context context, float rating) {
        MixPanelHelper.sendCreateMobileEvent("review", "rate it upsell widget");

        String strLocationInfo = mCard.mCardInfo.toString();
        Intent intentReview = WriteReviewFragment.newRateItIntent(context, strLocationInfo, rating, mCard.mAddRatingPoint);
        context.startActivity(intentReview);
    }

    /**
     * The view stays in the layout but becomes GONE. The manager records the dismissal, and the
     * fragment drops its reference to this prompt.
     */
    void dismissUpsell() {
        ForYouRateItManager.setUpsellDismissed();
        vUpsell.setVisibility(View.GONE);
        mForYouFragment.mShowingRateItUpsell = false;
        mForYouFragment.mRateItUpsell = null;
    }
}
