/*
 * Shows a place topic in the fourth layout version by extending TopicFragment and overriding its
 * display hooks. onCreateView lets the parent inflate the root view, binds this layout's extra
 * views, attaches listeners that are fields of the parent, and then calls displayContents. The
 * overrides fill the header (distance, price class, local favorite, phone), the bookmark icon, the
 * user's own review or a rate prompt, the list of other users' reviews with tribes and like
 * buttons, and the hotel dates and price rows. Each review row is built once and kept on its
 * Review, so later redraws reuse it and only post its rating again.
 */
package com.zalreza.gogodroid.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.feed.FeedAdapter;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.Review;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.reviews.ReviewUserView;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.RoundedImageView;
import com.zalreza.utilities.ui.TextViewPlus;

import java.util.List;

import org.json.JSONObject;

/**
 * Adds no data of its own: each field is a view from the layout, and each method fills views from
 * state that TopicFragment holds, such as mTheme, mDistance, jsonReview and mReviewsList.
 */
public class TopicV4Fragment extends TopicFragment {
  // UI References

  // Postcard
  View mPostcardButton = null;

  // Bookmarks
  View mBookmarkButton = null;

  // Share
  View mShareButton = null;
    /**
     * Switched between single frames by setBookmark and animation drawables by animateBookmark, so
     * it may hold either kind of drawable.
     */
    ImageView ivBookmarkImage = null;
    /**
     * Shown only when mDistance is not blank; otherwise it is hidden along with the price/distance
     * bullet.
     */
    TextView tvDistance = null;

  // Review in User Rate Panel
  LinearLayout llExistingReviewWrapper = null;
  /**
   * displayUserReviewPanel declares a local with the same name that it looks up again from the
   * rootView passed in; onResume uses this field.
   */
  RatingBar rbUserRateBar = null;

  // Other UI
  ImageButton btnPhone = null;
  Button mButtonSuggestEdit = null;
    /**
     * Only displayMoreInfoButton makes this visible, and nothing in this class hides it again.
     */
    Button mButtonMoreInfo = null;

    // Hotel Layout
    View vHotelCheckInWrapper = null;
    /**
     * These four text views are filled with month and day strings by displayHotelDates.
     */
    TextView tvHotelCheckInDay = null;
    TextView tvHotelCheckInMonth = null;
    View vHotelCheckOutWrapper = null;
    TextView tvHotelCheckOutDay = null;
    TextView tvHotelCheckOutMonth = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // Must run first because the lookups below search the view it returns; any id it lacks gives
    // null, and the setOnClickListener calls below would then throw a NullPointerException.
    View rootView = super.onCreateView(inflater, container, savedInstanceState);

    // Postcard
    mPostcardButton = rootView.findViewById(R.id.topic_postcard_layout);

    // Bookmark
    mBookmarkButton = rootView.findViewById(R.id.topic_bookmark_layout);

    // Share
    mShareButton = rootView.findViewById(R.id.topic_share_layout);

      ivBookmarkImage = (ImageView) rootView.findViewById(R.id.topic_bookmark_image);
      tvDistance = (TextView) rootView.findViewById(R.id.topic_distance);

    // Review in User Rate Panel
    llExistingReviewWrapper = (LinearLayout) rootView.findViewById(R.id.topic_user_review_wrapper);
    rbUserRateBar = (RatingBar) rootView.findViewById(R.id.topic_user_rate_bar);

    // Other UI
    btnPhone = (ImageButton) rootView.findViewById(R.id.topic_phone_button);
    mButtonSuggestEdit = (Button) rootView.findViewById(R.id.topic_suggest_edit);
    // Styled from mTheme here, since the button's look is set once and never changed later.
    mButtonSuggestEdit.setBackgroundResource(mTheme.transparentButton);
    mButtonSuggestEdit.setTextColor(mTheme.getTextColorSelector());

    mButtonMoreInfo = (Button) rootView.findViewById(R.id.topic_more_info);

      // Hotel Dates
      vHotelCheckInWrapper = rootView.findViewById(R.id.topic_hotel_checkin_date_wrapper);
      vHotelCheckOutWrapper = rootView.findViewById(R.id.topic_hotel_checkout_date_wrapper);
      tvHotelCheckInDay = (TextView) rootView.findViewById(R.id.topic_hotel_checkin_day);
      tvHotelCheckInMonth = (TextView) rootView.findViewById(R.id.topic_hotel_checkin_month);
      tvHotelCheckOutDay = (TextView) rootView.findViewById(R.id.topic_hotel_checkout_day);
      tvHotelCheckOutMonth = (TextView) rootView.findViewById(R.id.topic_hotel_checkout_month);


    // The listener objects are inherited fields; this method only attaches them to this layout's
    // views.
    mPostcardButton.setOnClickListener(postcardClickListener);
    mBookmarkButton.setOnClickListener(bookmarkClickListener);
    mShareButton.setOnClickListener(shareClickListener);
    llExistingReviewWrapper.setOnClickListener(reviewClickListener);
    rbUserRateBar.setOnRatingBarChangeListener(ratingBarChangeListener);
      mButtonMoreInfo.setOnClickListener(moreInfoClickListener);

      // Check-in and check-out share one listener, so either date wrapper opens the same date
      // selection.
      vHotelCheckInWrapper.setOnClickListener(dateSelectClickListener);
      vHotelCheckOutWrapper.setOnClickListener(dateSelectClickListener);

      // vHotelPriceMoreLessWrapper is not looked up here, so it has to be bound before this line
      // runs.
      vHotelPriceMoreLessWrapper.setOnClickListener(hotelPriceMoreLessListener);

    // Add the listener to "suggest an edit"
    mButtonSuggestEdit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launchEditInfo();
      }
    });

      // Runs after all lookups and listeners so that anything it shows finds the fields above
      // already bound.
      displayContents(rootView);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reset the rating bar value
      rbUserRateBar.setRating(currentRating);
  }


    @Override
    boolean displayPreloadedContents(View rootView) {
        boolean bResult = true;
        if (super.displayPreloadedContents(rootView)) {
            mPostcardButton.setBackgroundResource(mTheme.semiTransparentSelector);
            mBookmarkButton.setBackgroundResource(mTheme.semiTransparentSelector);
            mShareButton.setBackgroundResource(mTheme.semiTransparentSelector);
            llExistingReviewWrapper.setBackgroundResource(mTheme.semiTransparentSelector);
            // The bullet starts visible, and the distance and price branches below can only hide
            // it. It stays only when both exist: distance "2 km" with a null mPriceClass shows the
            // distance but hides the bullet.
            tvPriceDistanceBullet.setVisibility(View.VISIBLE);
            // A blank distance hides both the distance text and the bullet; a price class is
            // tested for null only, so an empty string still shows.
            if (!StringUtils.isNullOrBlank(mDistance)) {
                tvDistance.setText(mDistance);
                tvDistance.setVisibility(View.VISIBLE);
            } else {
                tvDistance.setVisibility(View.GONE);
                tvPriceDistanceBullet.setVisibility(View.GONE);
            }
            if (mLocalFavorite) {
                tvLocalFavoriteBullet.setVisibility(View.VISIBLE);
                tvLocalFavorite.setVisibility(View.VISIBLE);
            } else {
                tvLocalFavoriteBullet.setVisibility(View.GONE);
                tvLocalFavorite.setVisibility(View.GONE);
            }
            if (mPriceClass != null) {
                tvPriceOrClass.setText(mPriceClass);
                tvPriceOrClass.setVisibility(View.VISIBLE);
            } else {
                tvPriceOrClass.setVisibility(View.GONE);
                tvPriceDistanceBullet.setVisibility(View.GONE);
            }
            // A blank phone hides the whole phone row; the themed phone icon and the number are
            // set only when there is a number to show.
            if (StringUtils.isNullOrBlank(mPhone)) {
                llPhone.setVisibility(View.GONE);
            } else {
                llPhone.setVisibility(View.VISIBLE);
                btnPhone.setImageBitmap(mTheme.getPhoneBitmap());
                tvPhone.setText(mPhone);
            }
            btnSeeMore.setBackgroundResource(mTheme.transparentButton);
            btnSeeMore.setTextColor(mTheme.getTextColorSelector());
        } else {
            bResult = false;
        }

        return bResult;
    }

    @Override
    public void displayMoreInfoButton(JSONObject placeInfo) {
        if (TopicMoreInfoFragment.hasMoreInfo(placeInfo)) {
            mButtonMoreInfo.setBackgroundResource(mTheme.transparentButton);
            mButtonMoreInfo.setTextColor(mTheme.getTextColorSelector());
            mButtonMoreInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    void animateBookmark(int iAction) {
        // Animate the plus icon into a check icon
        int iAnimationId = R.drawable.bookmark_topic_animation;
        if (iAction == 2) {
            iAnimationId = R.drawable.bookmark_topic_animation_reverse;
        }

        Drawable dAnimation = ContextCompat.getDrawable(getActivity(), iAnimationId);

        ivBookmarkImage.setImageDrawable(dAnimation);

        // Get the animation and start it
        AnimationDrawable adAnimation = (AnimationDrawable) ivBookmarkImage.getDrawable();
        adAnimation.start();

    }

    @Override
    void setBookmark(int image) {
        int iImageId = R.drawable.topic_bookmark_00;
        if (image == 2) {
            iImageId = R.drawable.topic_bookmark_15;
        }
        // Set the plus icon
        Drawable dPlus = ContextCompat.getDrawable(getActivity(), iImageId);
        ivBookmarkImage.setImageDrawable(dPlus);
    }

    @Override
    void displayPostcardCount(int iCurrentPostcard, int iPostcardTotal) {
        return;
    }

    // Display the Rate the place
  @Override
  void displayUserReviewPanel(final View rootView) {

      if (!isAdded() || rootView == null) {
          return;
      }

      // If there's a handler waiting to update the rating
      mHandler.removeCallbacks(displayReviewPanelRunnable);


      final GogoDroidApplication app = GogoDroidApplication.getApp();

      // Check for an Existing Review
      final float currentRating = (float) JsonUtils.getJSONDouble(jsonReview,
              "rating");

      LinearLayout llNoReviewWrapper = (LinearLayout) rootView.findViewById(R.id.topic_rate_no_reviews_wrapper);
      final RatingBar rbUserRateBar = (RatingBar) rootView.findViewById(R.id.topic_user_rate_bar);
      TextViewPlus tvRatePlaceHeading = (TextViewPlus) rootView.findViewById(R.id.topic_rate_reviews_text);

      TextView tvRateReviewsEditButton = (TextView) rootView.findViewById(R.id.topic_user_review_edit_button);


      RatingBar rbUserReviewBar = (RatingBar) rootView.findViewById(R.id.topic_user_review_bar);
      TextView tvReviewDescription = (TextView) rootView.findViewById(R.id.topic_user_review_description);
      TextView tvReviewUserName = (TextView) rootView.findViewById(R.id.topic_user_review_name);
      RoundedImageView ivReviewUserImage = (RoundedImageView) rootView.findViewById(R.id.topic_user_review_image);


      // Both conditions must hold for the saved review: a rating of 4 with a review object shows
      // it, while a rating of 0 shows the prompt even when a review object exists.
      if (currentRating != 0 && jsonReview != null) {
          // Display existing data
          llNoReviewWrapper.setVisibility(View.GONE);
          llExistingReviewWrapper.setVisibility(View.VISIBLE);

          JSONObject jsonUserData = JsonUtils.getJSONObject(jsonReview, "user_data");
          String strDescription = JsonUtils.getJSONString(jsonReview, "description");
          String strUserPictureUrl = JsonUtils.getJSONString(jsonUserData, "picture_large");
          String strUserName = JsonUtils.getJSONString(jsonUserData, "display_name");


          tvReviewUserName.setText(strUserName);




          tvRateReviewsEditButton.setBackgroundResource(mTheme.solidButton);
          rbUserReviewBar.setProgressDrawable(mTheme.getTopicUserReviewRatingBar());
          rbUserReviewBar.setRating(currentRating);

          // Both branches set the text color, so switching between the grey "tap to say more" hint
          // and a real description also resets the color.
          if (StringUtils.isNullOrBlank(strDescription)) {
              String strTapToSayMore = getString(R.string.tap_to_say_more);
              int iTextColor = ContextCompat.getColor(app, R.color.bluish_grey);
              tvReviewDescription.setText(strTapToSayMore);

              tvReviewDescription.setTextColor(iTextColor);
          } else {
              int iTextColor = ContextCompat.getColor(app, R.color.charcoal);
              tvReviewDescription.setText(strDescription.trim());
              tvReviewDescription.setTextColor(iTextColor);
          }

          ((AQuery)aq.id(ivReviewUserImage)).image(strUserPictureUrl, false, true, 0, R.drawable.default_avatar, null, -2);

          // Add crown to user
          JSONObject jsonTrophy = JsonUtils.getJSONObject(jsonUserData, "trophy");
          // Champion values 1, 2 and 3 put a gold, silver or bronze crown to the right of the
          // name. Any other value clears the drawable, so a crown from an earlier draw is not left
          // behind.
          int iCrown = JsonUtils.getJSONInt(jsonTrophy, "champion");

          switch (iCrown) {
              case 1:{
                  tvReviewUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_gold, 0);
                  break;
              }
              case 2: {
                  tvReviewUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_silver, 0);
                  break;
              }
              case 3: {
                  tvReviewUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_bronze, 0);
                  break;
              }
              default:
                  tvReviewUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                  break;
          }
      } else {
          // Don't display existing review
          llNoReviewWrapper.setVisibility(View.VISIBLE);
          llExistingReviewWrapper.setVisibility(View.GONE);

          String strRatePlaceHeading = getString(R.string.rate_this_place);
          // The heading is personalised only for a logged-in user whose first name is not null;
          // otherwise the generic rate-this-place text stays.
          if (ProfileManager.isLoggedIn()) {
              String strFirstName = ProfileManager.getUserItem().getFirstName();
              if (strFirstName != null) {
                  strRatePlaceHeading = getString(R.string.rate_this_place_with_name, strFirstName);
              }
          }

          tvRatePlaceHeading.setText(strRatePlaceHeading);
          rbUserRateBar.setProgressDrawable(mTheme.getTopicUserRateRatingBar());

          // The rating is applied 100 ms later on a new Handler, not on mHandler, so the
          // removeCallbacks call above does not cancel it. It uses the final local bar and rating.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                  rbUserRateBar.setRating(currentRating);
              }
          }, 100);
      }

  }



  @Override
  public void displayReviews(View rootView) {

      if (rootView == null) {
          return;
      }

      // The same handler posts a rating update for every row, both new and reused, so the stars
      // are set after the row has been added.
      final Handler handler = new Handler();

      final Activity activity = getActivity();
      GogoDroidApplication app = GogoDroidApplication.getApp();

      LinearLayout llReviewHolder = (LinearLayout) rootView.findViewById(R.id.reviews_holder);
      ProgressBar pbReviewsLoading = (ProgressBar) rootView.findViewById(R.id.topic_reviews_progress_bottom);
      RelativeLayout rlSeeMoreHolder = (RelativeLayout) rootView.findViewById(R.id.topic_see_more_reviews_wrapper);
      // A local that shares its name with the btnSeeMore that displayPreloadedContents styles;
      // only this local's visibility changes below.
      TextView btnSeeMore = (TextView) rootView.findViewById(R.id.topic_see_more_reviews_button);




      // Hide progress and Display Reviews
      pbReviewsLoading.setVisibility(View.GONE);

      final LayoutInflater inflater = (LayoutInflater) activity
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // The holder is cleared before the loop, so every row is added again in list order on each
      // call.
      llReviewHolder.removeAllViews();

      int iListSize = mReviewsList.size();
      if (iListSize > 0) {
          for (int i = 0; i < iListSize; i++) {
              Review review = mReviewsList.get(i);

              final String userId = review.getUser().getId();

              // Compared against getUserId_2 because the user's own review is shown in the panel
              // above. A null user id from the review would make equals throw.
              if (userId.equals(app.getUserId_2())) continue;

              View rowView;

              // A row is inflated and wired only the first time; it is then stored in
              // review.mView, and later calls reuse it.
              if (review.mView == null) {
                  rowView = inflater.inflate(R.layout.topic4_review_row, llReviewHolder, false);

                  String userPictureUrl = review.getUser().getPictureLargeUrl();
                  String userName = review.getUser().getDisplayName();
                  float rating = review.getRating();
                  String reviewId = review.getId();
                  String strDate = review.getUpdatedAt();
                  int iHelpfulCount = review.getHelpfulVotes();
                  boolean bHelpfulUser = review.isMarkedByUser();
                  List<Tribe> tribes = review.getTribeList();
                  List<Tribe> userTribes = review.getUser().getTribeList();
                  JSONObject jsonUserData = review.getUserData();


                  View vUserInfoWrapper = rowView.findViewById(R.id.review_user_info_wrapper);
                  vUserInfoWrapper.setBackgroundResource(mTheme.semiTransparentSelector);

                  // userId is final and captured here, so the click opens the profile of this
                  // row's author.
                  vUserInfoWrapper.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(final View v) {
                          // Launch this user's profile
                          Intent profileIntent = ProfileFragment.newProfileIntent(getActivity(), userId);
                          getActivity().startActivity(profileIntent);
                      }
                  });

                  ReviewUserView reviewUserView = new ReviewUserView(rowView);

                  String travelUnit = review.getUserTravelUnit();
                  reviewUserView.updateLocalText(review.isLocal(), travelUnit);

                  // The photo is loaded only when there is a URL; otherwise the image view keeps
                  // whatever the layout gives it.
                  if (userPictureUrl != null) {
                      // Load the user photo
                      Glide.with(getContext()).load(userPictureUrl).crossFade().into(reviewUserView.userPhoto);
                  }

                  reviewUserView.updatePro(review.getUser().isPro());
                  reviewUserView.updateUserName(userName);



                  TextViewPlus tvExpertiseMessage = (TextViewPlus) rowView.findViewById(R.id.review_row_expertise_level);
                  String strExpertise = JsonUtils.getJSONString(jsonUserData, "expertise_level");
                  String strTravelUnit = JsonUtils.getJSONString(jsonUserData, "travel_unit");
                  String strFirstName = StringUtils.getFirstName(userName);

                  // The expertise line appears only when both expertise_level and travel_unit are
                  // present. The format string chosen for the level takes the first name, the
                  // level and the travel unit in that order, and the result is parsed as HTML.
                  if (!StringUtils.isNullOrBlank(strExpertise) && !StringUtils.isNullOrBlank(strTravelUnit)) {
                      int iExpertiseResourceId = FeedAdapter.getExpertiseResourceId(strExpertise);

                      // Also set the description with a travel unit
                      String strExpertiseMessage = activity.getString(iExpertiseResourceId, strFirstName, strExpertise, strTravelUnit);
                      tvExpertiseMessage.setVisibility(View.VISIBLE);
                      tvExpertiseMessage.setText(Html.fromHtml(strExpertiseMessage));
                      int iThemeColor = ContextCompat.getColor(app, mTheme.placeColor);
                      tvExpertiseMessage.setTextColor(iThemeColor);
                  } else {
                      tvExpertiseMessage.setVisibility(View.GONE);
                  }

                  TextView tvDescription = (TextView) rowView.findViewById(R.id.review_row_text);
                  tvDescription.setText(review.getDescription());
                  RatingBar ratingView = (RatingBar) rowView.findViewById(R.id.review_row_place_ratings);
                  ratingView.setProgressDrawable(mTheme.getTopicUserReviewRatingBar());

                  handler.post(new TopicUtils.RatingbarRunnable(ratingView, rating));

                  TextView timestampView = (TextView) rowView.findViewById(R.id.review_row_timestamp);
                  // A null update date shows the "now" string rather than a fuzzy time.
                  if (strDate == null) {
                      timestampView.setText(R.string.now);
                  } else {
                      timestampView.setText(GogoDateUtils.returnFuzzyTimeStamp(activity, strDate));
                  }

                  RelativeLayout tribesWrapper = (RelativeLayout) rowView.findViewById(R.id.review_row_tribes_wrapper);

                  // Set the tribe areas
                  TopicTribesClickListener tribesClickListener = null;
                  // The review's own tribes come first and are labelled "recommended for". Only
                  // when it has none are the author's tribes used, labelled "member of". With
                  // neither, the wrapper is hidden and gets no listener.
                  if (tribes.size() > 0) {
                      tribesWrapper.setVisibility(View.VISIBLE);
                      displayTribes(rowView, tribes, false, null);
                      tribesClickListener = new TopicTribesClickListener(tribes, false, activity);
                  } else if (userTribes.size() > 0) {
                      tribesWrapper.setVisibility(View.VISIBLE);
                      displayTribes(rowView, userTribes, true, null);
                      tribesClickListener = new TopicTribesClickListener(userTribes, true, activity);
                  } else {
                      tribesWrapper.setVisibility(View.GONE);
                  }

                  if (tribesClickListener != null) {
                      tribesWrapper.setOnClickListener(tribesClickListener);
                  }

                  // Helpful Count
                  displayLikeStuff(rowView, review, iHelpfulCount, bHelpfulUser);

                  TextView tvLikeButton = (TextView) rowView.findViewById(R.id.review_row_like_button);
                  // The listener receives the same count and liked state used just above, so it
                  // starts from what the row shows.
                  tvLikeButton.setOnClickListener(new TopicFragment.TopicHelpfulClickListener(rowView, reviewId, iHelpfulCount, bHelpfulUser, review));


                  // Overflow
                  ImageView ivOverflowMenu = (ImageView) rowView.findViewById(R.id.review_row_overflow_menu);
                  ivOverflowMenu.setOnClickListener(createMenuOnClickListener(review, activity));




                  review.mView = rowView;
              } else {
                  // A View can have only one parent, so a cached row is removed from its old
                  // parent before addView; otherwise addView would throw an IllegalStateException.
                  // removeAllViews also clears any other children of that old parent.
                  rowView = review.mView;
                  LinearLayout parent = (LinearLayout) rowView.getParent();

                  if (parent != null) parent.removeAllViews();

                  float rating = review.getRating();
                  RatingBar ratingView = (RatingBar) rowView.findViewById(R.id.review_row_place_ratings);
                  handler.post(new TopicUtils.RatingbarRunnable(ratingView, rating));
              }

              llReviewHolder.addView(rowView);
          }

          // Check whether we need to show see more button
          int iReviewCount = JsonUtils.getJSONInt(mTopicInformation, "reviews_count", 0);

          if (iReviewCount > iListSize) {
              btnSeeMore.setVisibility(View.VISIBLE);
              rlSeeMoreHolder.setVisibility(View.VISIBLE);
          } else {
              btnSeeMore.setVisibility(View.GONE);
              rlSeeMoreHolder.setVisibility(View.GONE);
              pbReviewsLoading.setVisibility(View.GONE);
          }
      } else {
          // With an empty list, the "see more" controls are hidden and the holder stays empty.
          btnSeeMore.setVisibility(View.GONE);
          rlSeeMoreHolder.setVisibility(View.GONE);

      }




  }

  @Override
  public void displayTribes(View rowView, List<Tribe> tribes,
                            boolean isUserTribe, String strFirstName) {
      Resources resources = getResources();
      GogoDroidApplication app = GogoDroidApplication.getApp();
      List<String> userTribeList =  ProfileManager.getUserTribes();

      TextView tribeRecoOrMember = (TextView) rowView
              .findViewById(R.id.review_row_recommend_or_member);
      TextView tribeList = (TextView) rowView.findViewById(R.id.review_row_tribelist);

      String strRecoOrMember;
      if (isUserTribe) {
          strRecoOrMember = resources.getString(R.string.member_of);
      } else {
          strRecoOrMember = resources.getString(R.string.recommended_for);
      }
      tribeRecoOrMember.setText(strRecoOrMember);

      int iThemeColor = ContextCompat.getColor(app, mTheme.placeColor);
      int iNumTribes = tribes.size();

      SpannableStringBuilder builder = new SpannableStringBuilder();
      boolean bFirstTribe = true;
      // The loop stops at four even when the list is longer; bFirstTribe keeps a comma from being
      // put before the first name.
      for (int i = 0; i < iNumTribes && i < 4; i++) {
          Tribe tribe = tribes.get(i);

          String strShortName = tribe.getShortName();
          if (!bFirstTribe) {
              builder.append(", ");
          }

          SpannableString spanShortName = new SpannableString(strShortName);

          if (userTribeList.contains(strShortName)) {
              spanShortName.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanShortName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          builder.append(spanShortName);

          bFirstTribe = false;
      }

      tribeList.setText(builder);
      tribeList.setTextColor(iThemeColor);

  }

  @Override
  public void displayLikeStuff(View rowView, final Review review, int iHelpfulCount, boolean bHelpfulUser) {
      Activity activity = getActivity();
      Resources resources = activity.getResources();


      // Set the like Button
      int iLikeTextColor;
      String strLikeText;
      int iLikeButtonBackground;
      int iLikeHeartIcon;

      if (bHelpfulUser) {
          iLikeTextColor = ContextCompat.getColor(activity, R.color.default_white);
          strLikeText = resources.getString(R.string.liked);
          iLikeButtonBackground = mTheme.solidBorderedButtonSelector;
          iLikeHeartIcon = R.drawable.topic_white_review_heart;
      } else {
          iLikeTextColor = ContextCompat.getColor(activity, mTheme.placeColor);
          strLikeText = resources.getString(R.string.like);
          iLikeButtonBackground = mTheme.borderedButtonOnWhiteSelector;
          iLikeHeartIcon = mTheme.topicHeart;
      }

      TextView tvLikeButton = (TextView) rowView.findViewById(R.id.review_row_like_button);
      tvLikeButton.setText(strLikeText);
      tvLikeButton.setTextColor(iLikeTextColor);

      tvLikeButton.setBackgroundResource(iLikeButtonBackground);
      tvLikeButton.setCompoundDrawablesWithIntrinsicBounds(iLikeHeartIcon, 0, 0, 0);

      TextView tvLikeCount = (TextView) rowView.findViewById(R.id.review_row_like_count);

      // Display the like count if it's > 0
      String strLikeCount;

      // For a positive count, the quantity string picks the plural form and format inserts the
      // number, so 1 uses the singular form. Tapping the count opens the list of who liked the
      // review.
      if (iHelpfulCount > 0) {
          tvLikeCount.setVisibility(View.VISIBLE);
          String strLikeCountFormatString = resources.getQuantityString(R.plurals.likes, iHelpfulCount);
          strLikeCount = String.format(strLikeCountFormatString, iHelpfulCount);
          tvLikeCount.setText(strLikeCount);
          tvLikeCount.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View v) {
                  TopicUtils.openWhoLikedThis(review.getId(), getActivity());
              }
          });
      } else {
          // INVISIBLE rather than GONE keeps the count's space in the row when there are no likes.
          tvLikeCount.setVisibility(View.INVISIBLE);
      }

  }


    @Override
    public void displayHotelDates() {
        vHotelDateSelect.setVisibility(View.VISIBLE);

        tvHotelCheckInMonth.setText(HotelsDatesManager.getMonth(hotelCheckin));
        tvHotelCheckInDay.setText(HotelsDatesManager.getDay(hotelCheckin));
        tvHotelCheckOutMonth.setText(HotelsDatesManager.getMonth(hotelCheckout));
        tvHotelCheckOutDay.setText(HotelsDatesManager.getDay(hotelCheckout));
    }

    @Override
    public View inflateHotelPriceRow(final LinearLayout layout) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.hotel_price_row_v4, layout, false);
    }

    @Override
    public void setHotelRowColors(View vHotelPriceRow, TextView tvViewDeal, int iPartnerIndex) {
        if (iPartnerIndex == 0) {
            vHotelPriceRow.setBackgroundResource(R.color.default_light_grey);
            int iTextColor = ContextCompat.getColor(getContext(), R.color.default_white);
            tvViewDeal.setBackgroundResource(R.drawable.selector_solid_button);
            tvViewDeal.setTextColor(iTextColor);
        } else {
            vHotelPriceRow.setBackgroundResource(R.color.default_white);
            tvViewDeal.setBackgroundResource(R.drawable.selector_bordered_button_teal);
            ColorStateList csl = GogoUIUtils.getTextSelectorForPlaceType(getContext(), GogoGlobals.HOTELS);
            tvViewDeal.setTextColor(csl);
        }
    }

}
