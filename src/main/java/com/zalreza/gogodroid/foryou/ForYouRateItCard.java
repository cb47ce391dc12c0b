/*
 * Shows a "rate it" card for one place in a for-you feed. It reads the place's name, address,
 * type, rating state and probability from the card JSON, and gives each new card a background
 * gradient from a static index that all cards share. Card-level click listeners open the topic
 * screen or the write-review screen, or remove the card and tell the server it was dismissed or
 * rejected. The nested view holder switches the layout between unrated and compact rated forms. A
 * rating made by the user runs doRating, which plays a sound, bursts stars, saves the rating or
 * rolls it back depending on login, and then opens the review screen after a delay.
 */
package com.zalreza.gogodroid.foryou;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.topic.TopicActivity;
import com.zalreza.gogodroid.writereview.Success2Fragment;
import com.zalreza.gogodroid.writereview.WriteReviewFragment;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.ui.TextViewPlus;

import java.util.Random;

import org.json.JSONObject;

public class ForYouRateItCard extends ForYouCard {

    /**
     * Must equal the length of RATE_IT_GRADIENTS, because getNextGradient wraps its index at this
     * value and then uses the index on that array.
     */
    private static final int NUM_GRADIENTS = 7;
	/**
	 * Static, so consecutive cards get consecutive gradients; -1 means no starting gradient has
	 * been picked yet in this process.
	 */
	private static int sNextGradient = -1;
	private static final int[] RATE_IT_GRADIENTS = new int[] {
		R.drawable.rateit_gradient_1,
		R.drawable.rateit_gradient_2,
		R.drawable.rateit_gradient_3,
		R.drawable.rateit_gradient_4,
		R.drawable.rateit_gradient_5,
		R.drawable.rateit_gradient_6,
		R.drawable.rateit_gradient_7
	};

	/**
	 * Fields are package-visible so the nested view holder reads and writes them directly while
	 * binding and rating.
	 */
	String strCardPlaceType = null;
	String strAddress = null;
	boolean bRated = false;
	float mRating = 0.0f;
	float mRatingBeforeLogin = 0.0f;
	float mProbability = 0.0f;
	/**
	 * Set to true only after a logged-in rating in doRating; launchReview passes it to the review
	 * intent.
	 */
	boolean mAddRatingPoint = false;

	int mGradientId = 0;
	
	public ForYouRateItCard(JSONObject jsonCardInfo, boolean bGetawayMode, String objectType, int color,
			CardListener cardListener) {
		super(jsonCardInfo, bGetawayMode, objectType, color, cardListener);

		parseData();

		// The gradient is picked once per card and is not picked again in setData, so rebinding or
		// refreshing a card keeps its colour.
		mGradientId = getNextGradient();
	}

	@Override
	public void setData(JSONObject jsonCardInfo) {
		super.setData(jsonCardInfo);
		// Re-parses after the superclass stores the new JSON, so the fields of this subclass
		// follow the replaced data.
		parseData();
	}

	@Override
	public void parseData() {
		super.parseData();

		if (mCardInfo != null) {
			strCardPlaceType = JsonUtils.getJSONString(mCardInfo, "type");
			strCardName = JsonUtils.getJSONString(mCardInfo, "name");
			// The address comes from the "address" key inside a nested "address" object; the image
			// URL comes from the "topic" key inside the "media" object.
			strAddress = JsonUtils.getJSONString(JsonUtils.getJSONObject(mCardInfo, "address"), "address");

			strImageUrl = JsonUtils.getJSONString(JsonUtils.getJSONObject(mCardInfo, "media"), "topic");
			bRated = JsonUtils.getJSONBool(mCardInfo, "rated", false);
			if (bRated) {
				// The rating is read only when "rated" is true; otherwise mRating keeps whatever
				// value it held before, which is 0 on a new card.
				mRating = (float)JsonUtils.getJSONDouble(mCardInfo, "rating");
			}

			mProbability = (float)JsonUtils.getJSONDouble(mCardInfo, "probability");
		}
	}

	public void reviewSuccess() {
		// A finished review removes the card from the feed through the listener; the card's fields
		// are left as they are.
		mCardListener.cardRemoved(this);
	}
	
	public void reviewDeleted() {
		bRated = false;
		mRating = 0.0f;
	}

	/**
	 * The first call picks a random start index from 0 to 6; each later call moves one step on and
	 * wraps to 0. For example, a start of 5 gives the gradients at indexes 5, 6, 0 and 1 to four
	 * cards in a row.
	 */
	public int getNextGradient() {
		if (sNextGradient == -1) {
			Random random = new Random();
			sNextGradient = random.nextInt(NUM_GRADIENTS);
		} else {
			sNextGradient++;
		}
		if (sNextGradient >= NUM_GRADIENTS) {
			sNextGradient = 0;
		}		

		return RATE_IT_GRADIENTS[sNextGradient];
	}

	public boolean isRated() {
		return bRated;
	}

	public float getRating() {
		return mRating;
	}

    public void setRating(float rating) {
        mRating = rating;
        bRated = true;
    }

	public String getPlaceType() {
		return strCardPlaceType;
	}

	/**
	 * Sets the size of starViews; doRating uses starViews at each whole-star index below the
	 * rating, so a rating must not be higher than this count.
	 */
	static final int NUM_ANIMATION_STARS = 5; 

	/**
	 * These listeners belong to the card rather than the holder, so every bind of the same card
	 * attaches the same instances.
	 */
	View.OnClickListener topicClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchTopic(v.getContext());
		}
	};
	View.OnClickListener haventBeenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both removal paths share dismissCallback, which only logs responses that are not 200
			// and takes no further action.
			haventBeenHere(v.getContext(), dismissCallback);
		}
	};
	View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissRateIt(v.getContext(), dismissCallback);
		}
	};
	View.OnClickListener writeReviewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchReview(v.getContext(), mRating);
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
	
	void sendRatingToServer(Context context, AjaxCallback<JSONObject> callback) {		
		// The rating is sent as its string form, so 4.0f goes out as "4.0".
		ZalrezaAPI.getInstance().ratePlaceRateIt(
				new AQuery(context), 
				mId,
				strCardPlaceType,
                String.valueOf(mRating),
				callback);
	}

	void launchReview(Context context, float rating) {
		// The analytics label depends on whether Success2Fragment's counter is above zero; the
		// review intent is the same in both cases.
		if (Success2Fragment.iSuccessFragmentCounter > 0) {
			MixPanelHelper.sendCreateMobileEvent("review", "create success rate it module");
		} else {
			MixPanelHelper.sendCreateMobileEvent("review", "rate it module");
		}
		// The whole card JSON goes to the review screen as a string, together with the rating and
		// the add-point flag.
		String strLocationInfo = mCardInfo.toString();
		Intent intentReview = WriteReviewFragment.newRateItIntent(context, strLocationInfo, rating, mAddRatingPoint);
		context.startActivity(intentReview);
	}

	void launchTopic(Context context) {
		// Does nothing when the card has no JSON.
		if (mCardInfo != null) {
			String id = JsonUtils.getJSONString(mCardInfo, "id");
			String type = JsonUtils.getJSONString(mCardInfo, "type");
			Intent topicIntent = TopicActivity.newIntent(context, id, type);
			context.startActivity(topicIntent);
		}
	}

	void haventBeenHere(Context context, AjaxCallback<JSONObject> callback) {
		// The card is removed from the feed at once, without waiting for the server reply; without
		// a listener, nothing is removed and no request is sent.
		if (mCardListener != null) {
			mCardListener.cardRemoved(this);

			// The source and placer ids from the card JSON are sent with the rejection.
			String strSource = JsonUtils.getJSONString(mCardInfo, "source");
			String strPlacerDeviceId = JsonUtils.getJSONString(mCardInfo, "placer_device_id");
			String strPlacerVisitId = JsonUtils.getJSONString(mCardInfo, "placer_visit_id");
			
			ZalrezaAPI.getInstance().rejectRateIt(
				new AQuery(context), 
				mId,
				strCardPlaceType,
				strSource,
				strPlacerDeviceId,
				strPlacerVisitId,
				callback);
		}
	}
	
	void dismissRateIt(Context context, AjaxCallback<JSONObject> callback) {
		if (mCardListener != null) {
			mCardListener.cardRemoved(this);

			ZalrezaAPI.getInstance().dismissRateIt(
				new AQuery(context), 
				mId,
				strCardPlaceType,
				callback);
		}
	}			
	
	static class ForYouRateItViewHolder extends ForYouViewHolder {

		View vGradient = null;
		View vTopicWrapper = null;
		View vDismiss = null;
		TextViewPlus tvCardName = null;
		TextView tvAddress = null;
		RatingBar rbCardRatItBar = null;
		TextView tvCardHaventBeen = null;

		View vMoreWrapper = null;
		Button btnWriteReview = null;

		ImageView starViews[] = new ImageView[NUM_ANIMATION_STARS];

        /**
         * Logs non-200 replies; a success reply sends two analytics events.
         */
        private AjaxCallback<JSONObject> rateitCallback = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if (status.getCode() == 200) {
                    MixPanelHelper.sendCreateMobileEvent("review", "rate it module");
                    MixPanelHelper.sendCreateMobileSuccessEvent("review", 0, 0);
                } else {
                    Log.d("RATEIT RESPONSE", status.getCode() + " " + status.getMessage());
                }
            }
        };

		ForYouRateItViewHolder(View itemView) {
			super(itemView);
			vGradient = itemView.findViewById(R.id.foryou_card_gradient);
			vTopicWrapper = itemView.findViewById(R.id.foryou_card_topic_wrapper);
			vDismiss = itemView.findViewById(R.id.foryou_card_dismiss);
			tvCardName = (TextViewPlus)itemView.findViewById(R.id.foryou_card_name);
			tvAddress = (TextView)itemView.findViewById(R.id.foryou_card_address);
			rbCardRatItBar = (RatingBar)itemView.findViewById(R.id.foryou_card_rateit_bar);
			tvCardHaventBeen = (TextView)itemView.findViewById(R.id.foryou_card_havent_been);

			vMoreWrapper = itemView.findViewById(R.id.foryou_card_rateit_more_wrapper);
			btnWriteReview = (Button)itemView.findViewById(R.id.foryou_card_write_review);

			// The order of the views must match the star indexes that doRating uses, so
			// starViews[i] is the (i+1)th burst star.
			starViews[0] = (ImageView)itemView.findViewById(R.id.foryou_card_star1);
			starViews[1] = (ImageView)itemView.findViewById(R.id.foryou_card_star2);
			starViews[2] = (ImageView)itemView.findViewById(R.id.foryou_card_star3);
			starViews[3] = (ImageView)itemView.findViewById(R.id.foryou_card_star4);
			starViews[4] = (ImageView)itemView.findViewById(R.id.foryou_card_star5);

		}	
		
		@Override
		public void bindItem(ForYouCard card) {
			super.bindItem(card);
			
			final ForYouRateItCard rateItCard = (ForYouRateItCard)card;
			
			vGradient.setBackgroundResource(rateItCard.mGradientId);
			
			tvCardName.resetSize();
			tvCardName.setText(rateItCard.strCardName);
			tvAddress.setText(rateItCard.strAddress);
			
			// Both branches set every transform explicitly because holders are reused and doRating
			// animates these same properties. Leaving any unset would carry an old card's layout
			// into a new one.
			if (rateItCard.bRated) {
				tvAddress.setVisibility(View.INVISIBLE);
				vMoreWrapper.setVisibility(View.VISIBLE);
				tvCardHaventBeen.setVisibility(View.GONE);
				Resources res = tvCardName.getResources();
				int iStarTranslation = res.getDimensionPixelSize(R.dimen.foryou_rateit_star_translation);
				int iTitleTranslation = res.getDimensionPixelSize(R.dimen.foryou_rateit_title_translation);
				
				rbCardRatItBar.setTranslationY(-iStarTranslation);
				rbCardRatItBar.setScaleX(0.75f);
				rbCardRatItBar.setScaleY(0.75f);
				tvCardName.setTranslationY(-iTitleTranslation);
				tvCardName.setScaleX(0.75f);
				tvCardName.setScaleY(0.75f);
			} else {
				tvAddress.setVisibility(View.VISIBLE);
				vMoreWrapper.setVisibility(View.GONE);
				tvCardHaventBeen.setVisibility(View.VISIBLE);
				rbCardRatItBar.setTranslationY(0f);
				rbCardRatItBar.setScaleX(1f);
				rbCardRatItBar.setScaleY(1f);
				tvCardName.setTranslationY(0f);
				tvCardName.setScaleX(1f);
				tvCardName.setScaleY(1f);
			}

			// The rating is applied in a posted runnable, after bindItem returns. Because this is
			// a programmatic set, the listener attached below sees fromUser as false and does not
			// start doRating.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					rbCardRatItBar.setRating(rateItCard.mRating);
				}
			});
			
			// A new listener is made on each bind so a rating always goes to the card that is
			// bound now, not to an earlier one.
			rbCardRatItBar.setOnRatingBarChangeListener(new RatingBarChangeListener(rateItCard));
			
			vTopicWrapper.setOnClickListener(rateItCard.topicClickListener);
			tvCardHaventBeen.setOnClickListener(rateItCard.haventBeenListener);
			vDismiss.setOnClickListener(rateItCard.dismissListener);
			btnWriteReview.setOnClickListener(rateItCard.writeReviewListener);
		}

		/**
		 * Login succeeded: applies the rating chosen before login.
		 * @param card
		 */
		@Override
		public void loginSuccess(ForYouCard card) {
			super.loginSuccess(card);
			
			final ForYouRateItCard rateItCard = (ForYouRateItCard)card;
			// Shows the rating chosen before login and then runs the full rating flow with it,
			// which now takes the logged-in path.
			rbCardRatItBar.setRating(rateItCard.mRatingBeforeLogin);
			doRating(rateItCard.mRatingBeforeLogin, rateItCard);
		}
		
		// Plays the star burst, then stores or rolls back the rating and opens the review screen.
		void doRating(float rating, final ForYouRateItCard card) {
			
			// Each rating makes its own player, and the completion listener releases it when the
			// sound ends.
			MediaPlayer mp = MediaPlayer.create(GogoDroidApplication.getApp(), R.raw.game_toast_2);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
			
			// All five stars are hidden and reset first, so stars beyond the new rating stay
			// invisible and the stars that animate start from their laid-out spots.
			for (int i=0; i<NUM_ANIMATION_STARS; ++i) {
				ImageView ivStar = starViews[i];
				ivStar.setAlpha(0f);
				ivStar.setTranslationX(0f);
				ivStar.setTranslationY(0f);
				ivStar.setScaleX(0f);
				ivStar.setScaleY(0f);
			}
			
			Random random = new Random();
			// The float comparison rounds part stars up: a rating of 3.5 animates stars 0 to 3,
			// which is four stars.
			for (int i=0; i<rating; ++i) {
				ImageView ivStar = starViews[i];
				ivStar.setVisibility(View.VISIBLE);
				int starWidth = ivStar.getWidth();
				
				int xStart = (int)ivStar.getX();
				int xStartCenter = xStart + starWidth/2;
				// translationX falls in the range from -center up to but not including center.
				// With x=100 and width=40, the center is 120, xRandom is 0 to 239, and the shift
				// is -120 to 119.
				int xRandom = random.nextInt(xStartCenter*2);
				float translationX = xRandom - xStartCenter;
				
				int starHeight = ivStar.getHeight();
				int yStart = (int)ivStar.getY();
				int iRangeAboveCard = (int)((float)starHeight * 1.1f);
				int yRandom = random.nextInt(iRangeAboveCard);				
				// Moves the star up by its own y plus a random 0 to 1.1 times its height, which
				// puts it above the parent's top edge. A star 40 px tall gets an extra 0 to 43 px.
				float translationY = 0 - yStart - yRandom;

				// Each star grows to a random scale from 1 up to, but not including, 2.5.
				float fScaleFactor = 1f + (random.nextFloat()*1.5f);
				
				ivStar.setAlpha(1f);
				ViewPropertyAnimator vpaStar = ivStar.animate();
				vpaStar.translationX(translationX);
				vpaStar.translationY(translationY);
				vpaStar.scaleX(fScaleFactor);
				vpaStar.scaleY(fScaleFactor);
				vpaStar.setInterpolator(new FastOutSlowInInterpolator());
				vpaStar.setDuration(500);
				// Stars start 50 ms apart, and each one fades out over 300 ms once its own move
				// ends.
				vpaStar.setStartDelay(i * 50);
				vpaStar.setListener(new StarAnimationListener(ivStar));

				vpaStar.start();
			}
			
			// Checked before mRating is updated below, so the move to the rated layout runs only
			// on the first rating of an unrated card. cardRated fires 1000 ms later, once the 500
			// ms animations have ended.
			if (card.mRating == 0.0f) {
				
				if (ProfileManager.isLoggedIn()) {

    				Resources res = tvCardHaventBeen.getResources();
    	
                    tvCardHaventBeen.setVisibility(View.GONE);
                    vMoreWrapper.setVisibility(View.VISIBLE);
                    vMoreWrapper.setAlpha(0f);
                    ViewPropertyAnimator vpaMoreFadeIn = vMoreWrapper.animate();
                    vpaMoreFadeIn.alpha(1f);
                    vpaMoreFadeIn.setDuration(500);
                    vpaMoreFadeIn.start();
    
                    tvAddress.setVisibility(View.INVISIBLE);
    
                    int iStarTranslation = res.getDimensionPixelSize(R.dimen.foryou_rateit_star_translation);
    
                    ViewPropertyAnimator vpaTranslateStars = rbCardRatItBar.animate();
                    vpaTranslateStars.translationY(-iStarTranslation);
                    vpaTranslateStars.scaleX(0.75f);
                    vpaTranslateStars.scaleY(0.75f);
                    vpaTranslateStars.setDuration(500);
                    vpaTranslateStars.start();
    
                    int iTitleTranslation = res.getDimensionPixelSize(R.dimen.foryou_rateit_title_translation);
    
                    ViewPropertyAnimator vpaTranslateTitle = tvCardName.animate();
                    vpaTranslateTitle.translationY(-iTitleTranslation);
                    vpaTranslateTitle.scaleX(0.75f);
                    vpaTranslateTitle.scaleY(0.75f);
                    vpaTranslateTitle.setDuration(500);
                    vpaTranslateTitle.start();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (card.mCardListener != null) {
                                card.mCardListener.cardRated(card);
                            }
                        }
                    }, 1000);

                }

			}
			
			// When logged out, the card's stored rating is not changed, and after 600 ms the bar
			// goes back to it, undoing the user's tap.
			if (ProfileManager.isLoggedIn()) {
			    // save the result to server
			    card.mRating = rating;
			    card.bRated = true;
			    card.mAddRatingPoint = true;
                card.sendRatingToServer(itemView.getContext(), rateitCallback);
			} else {
                // roll back the rating, force user to log in
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rbCardRatItBar.setRating(card.mRating);
                    }
                }, 600);
			}
						
            // Re-enable rating UI after a short wait
            rbCardRatItBar.setEnabled(false);
            // The bar and the topic area stay disabled for 550 ms, which stops repeat taps while
            // the stars animate. After that, the review screen opens with the chosen rating,
            // whether or not the user is logged in.
            vTopicWrapper.setEnabled(false);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    card.launchReview(itemView.getContext(), rating);
                    rbCardRatItBar.setEnabled(true);
                    vTopicWrapper.setEnabled(true);
                }
            }, 550);
		}
		
		private class RatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {
			ForYouRateItCard mCard = null;
			public RatingBarChangeListener(ForYouRateItCard card) {
				mCard = card;
			}
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Programmatic setRating calls in bindItem, loginSuccess and the rollback are
				// ignored here, so they never start doRating again.
				if (fromUser) {
					doRating(rating, mCard);
				}
			}
		}
		private class StarAnimationListener extends AnimatorListenerAdapter {
			
			private View mStarView = null;
			
			public StarAnimationListener(View v) {
				mStarView = v;
			}
            @Override
            public void onAnimationEnd(Animator animation) {
            	// Runs once per star, after its move and scale animation ends, with no start
            	// delay.
            	AnimationHelper.fadeOutView(mStarView, 0, 300, null);
            }
        }
	}

}
