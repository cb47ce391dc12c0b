/*
 * Shows one place's detail screen on top of TopicFragment, which owns most of the state used here
 * (theme, topic JSON, review list, the user's own review, hotel dates, shared views and click
 * listeners). onCreateView lets the superclass build the root view, binds this layout's extra
 * views, attaches the inherited listeners and then calls displayContents, so every bound field
 * exists before any display method runs. The display overrides fill the header (open indicator,
 * price class, local-favourite badge, distance, phone), the bookmark icon and photo counter, a
 * three-state panel for the signed-in user's own rating, and the list of other users' reviews with
 * their tribes and helpful votes. Review rows are cached on each Review and reused when the list
 * is redrawn. The hotel overrides format the stay dates and the number of nights, and style each
 * partner price row.
 */
package com.zalreza.gogodroid.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.Review;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.gogodroid.reviews.ReviewUserView;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.GogoDateUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

public class TopicV5Fragment extends TopicFragment {

    /**
     * Prepended to review descriptions, both in the user's full-review panel and in other users'
     * rows, so the first line of text starts after a fixed run of blanks.
     */
    private static final String REVIEW_SPACES = "                           ";

    /**
     * These views are looked up in onCreateView and stay null before it runs; only setBookmark
     * checks for null before using one.
     */
    View mPostcardButton = null;
    TextView mPhotoCount = null;
    ImageView ivBookmarkImage = null;
    TextView tvTitleOpenIndicator = null;
    RatingBar rbUserRateBar = null;
    TextView tvDistance = null;
    TextView tvPhoneButton = null;
    TextView mButtonMoreInfo = null;

    TextView tvHotelDateRange = null;
    TextView tvHotelNumberNights = null;
    TextView tvHotelDateChange = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass inflates the root view. tvHotelPriceMoreLess is not declared in this
        // class and is dereferenced below without a check, so it must already be set when this
        // call returns.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mPostcardButton = rootView.findViewById(R.id.topic_postcard_button);
        mPhotoCount = (TextView) rootView.findViewById(R.id.topic_photo_counter);
        ivBookmarkImage = (ImageView) rootView.findViewById(R.id.topic_bookmark_image);
        tvTitleOpenIndicator = (TextView) rootView.findViewById(R.id.topic_title_open_indicator);
        rbUserRateBar = (RatingBar) rootView.findViewById(R.id.topic_user_rate_bar);
        tvDistance = (TextView) rootView.findViewById(R.id.topic_distance);
        tvPhoneButton = (TextView) rootView.findViewById(R.id.topic_phone_button);
        mButtonMoreInfo = (TextView) rootView.findViewById(R.id.topic_more_info);
        tvHotelDateRange = (TextView) rootView.findViewById(R.id.topic_hotel_date_range);
        tvHotelNumberNights = (TextView) rootView.findViewById(R.id.topic_hotel_number_of_nights);
        tvHotelDateChange = (TextView) rootView.findViewById(R.id.topic_hotel_date_change_button);

        mPostcardButton.setOnClickListener(postcardClickListener);
        ivBookmarkImage.setOnClickListener(bookmarkClickListener);
        mButtonMoreInfo.setOnClickListener(moreInfoClickListener);
        tvHotelDateChange.setOnClickListener(dateSelectClickListener);
        tvHotelPriceMoreLess.setOnClickListener(hotelPriceMoreLessListener);

        // The counter stays hidden until displayPostcardCount first shows it.
        mPhotoCount.setVisibility(View.GONE);
        // Called only after every field above is bound and every listener attached, because the
        // display methods dereference these views without null checks.
        displayContents(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the inherited currentRating field each time the fragment resumes.
        // displayUserReviewPanel reads the rating into a local variable of the same name, so it
        // does not change this field.
        rbUserRateBar.setRating(currentRating);
    }

    /**
     * Only does work when the superclass version returns true, and returns the same result. Place
     * data comes from the "place" object of the loaded topic when there is one, otherwise from the
     * search preload.
     */
    @Override
    boolean displayPreloadedContents(View rootView){
        boolean result = false;
        if(super.displayPreloadedContents(rootView)){
            JSONObject jsonPlaceInfo = null;
            if (mTopicInformation != null) {
                jsonPlaceInfo = JsonUtils.getJSONObject(mTopicInformation, "place");
            } else {
                jsonPlaceInfo = mSearchPreload;
            }

            // The bullet starts visible and is then hidden when the open indicator ends up GONE or
            // when there is no price class. For example, an open place with no price class hides
            // the bullet, and so does a place with a price class but no indicator.
            tvPriceDistanceBullet.setVisibility(View.VISIBLE);
            TopicUtils.displayOpenIndicator(jsonPlaceInfo, tvTitleOpenIndicator);
            if(tvTitleOpenIndicator.getVisibility()==View.GONE)
                tvPriceDistanceBullet.setVisibility(View.GONE);
            if (mPriceClass != null) {
                tvPriceOrClass.setText(mPriceClass);
                tvPriceOrClass.setVisibility(View.VISIBLE);
            } else {
                tvPriceOrClass.setVisibility(View.GONE);
                tvPriceDistanceBullet.setVisibility(View.GONE);
            }

            if(mLocalFavorite){
                tvLocalFavoriteBullet.setVisibility(View.VISIBLE);
                tvLocalFavorite.setVisibility(View.VISIBLE);
            }else{
                tvLocalFavoriteBullet.setVisibility(View.GONE);
                tvLocalFavorite.setVisibility(View.GONE);
            }

            if(!StringUtils.isNullOrBlank(mDistance)){
                tvDistance.setText(mDistance);
                tvDistance.setVisibility(View.VISIBLE);
                // A walking icon is drawn left of the distance when mWalkable is set, otherwise a
                // driving icon.
                if(mWalkable){
                    tvDistance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topic_walk_ic,
                            0, 0, 0);
                } else {
                    tvDistance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topic_drive_ic,
                            0, 0, 0);
                }
            } else {
                tvDistance.setVisibility(View.GONE);
            }

            // The phone row is hidden for a null or blank number; otherwise the call button takes
            // the place colour from the current theme.
            if (StringUtils.isNullOrBlank(mPhone)) {
                llPhone.setVisibility(View.GONE);
            } else {
                llPhone.setVisibility(View.VISIBLE);

                // Update phone theme
                int iThemeColor = ContextCompat.getColor(app, mTheme.placeColor);
                tvPhoneButton.setTextColor(iThemeColor);
                tvPhone.setText(mPhone);
            }
            result = true;
        }
        return result;
    }

    @Override
    public void displayMoreInfoButton(JSONObject placeInfo) {
        // Only ever shows the button and never hides it, so if there is no more-info data the
        // button keeps whatever visibility it already had.
        if (TopicMoreInfoFragment.hasMoreInfo(placeInfo)) {
            mButtonMoreInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void animateBookmark(int iAction) {
        // Maps the action to the opposite icon: action 2 sets image 1 (the plain bookmark) and any
        // other action sets image 2 (the filled one).
        if (iAction == 2) {
            setBookmark(1);
        } else {
            setBookmark(2);
        }
    }

    @Override
    public void setBookmark(int image) {
        // The null check allows this to be called before onCreateView has bound the image view; in
        // that case nothing happens.
        if (ivBookmarkImage != null) {
            int iImageId = R.drawable.bookmark_dark_grey;
            // Only the value 2 selects the filled icon; every other value falls back to the plain
            // one.
            if (image == 2) {
                iImageId = R.drawable.bookmarked_dark_grey;
            }
            Drawable bookmarkDrawable = ContextCompat.getDrawable(getActivity(), iImageId);
            ivBookmarkImage.setImageDrawable(bookmarkDrawable);
        }
    }

    @Override
    void displayPostcardCount(int iCurrentPostcard, int iPostcardTotal) {
        mPhotoCount.setVisibility(View.VISIBLE);
        // For example, postcard 3 of 10 shows "3 / 10".
        String strPhotoCount = iCurrentPostcard + " / " + iPostcardTotal;
        mPhotoCount.setText(strPhotoCount);
    }

    @Override
    void displayUserReviewPanel(View rootView) {
        // Does nothing when the fragment is detached or there is no root view. Removing any queued
        // displayReviewPanelRunnable first stops that pending post from drawing the panel again
        // after this call.
        if (isAdded() && rootView != null) {
            mHandler.removeCallbacks(displayReviewPanelRunnable);

            GogoDroidApplication app = GogoDroidApplication.getApp();
            // Local variable that hides the field of the same name. It only decides which panel to
            // show and what the rating bars display.
            float currentRating = (float) JsonUtils.getJSONDouble(jsonReview, "rating");

            View vNoReviewWrapper = rootView.findViewById(R.id.topic_rate_no_reviews_wrapper);
            TextView tvRatePlaceHeading = (TextView) rootView.findViewById(R.id.topic_rate_reviews_text);

            View vPartialReviewWrapper = rootView.findViewById(R.id.topic_rate_partial_review_wrapper);
            View vPartialReviewClick = rootView.findViewById(R.id.topic_rate_partial_click_target);
            RatingBar rbPartialRatingBar = (RatingBar) rootView.findViewById(R.id.topic_rate_partial_rating_bar);
            View vPartialWriteReviewButton = rootView.findViewById(R.id.topic_rate_partial_write_review);

            View vFullReviewWrapper = rootView.findViewById(R.id.topic_rate_full_review_wrapper);
            View vFullReviewClick = rootView.findViewById(R.id.topic_rate_full_click_target);
            TextView tvFullEdit = (TextView) rootView.findViewById(R.id.topic_rate_full_edit);
            RatingBar rbFullRatingBar = (RatingBar) rootView.findViewById(R.id.topic_rate_full_rating_bar);
            TextView tvFullReviewText = (TextView) rootView.findViewById(R.id.topic_rate_full_review_text);

            // Determine whether or not to show the rating panel
            if (currentRating != 0 && jsonReview != null) {
                String strDescription = JsonUtils.getJSONString(jsonReview, "description");

                // User has rated, but no review
                if (StringUtils.isNullOrBlank(strDescription)) {
                    vNoReviewWrapper.setVisibility(View.GONE);
                    vPartialReviewWrapper.setVisibility(View.VISIBLE);
                    vFullReviewWrapper.setVisibility(View.GONE);
                    // Both buttons in the partial panel open the same review listener, so tapping
                    // the card or "write review" leads to the same place.
                    rbPartialRatingBar.setProgressDrawable(mTheme.getTopicV5RatingBar());
                    rbPartialRatingBar.setRating(currentRating);
                    vPartialReviewClick.setOnClickListener(reviewClickListener);
                    vPartialWriteReviewButton.setOnClickListener(reviewClickListener);
                } else {
                    vNoReviewWrapper.setVisibility(View.GONE);
                    vPartialReviewWrapper.setVisibility(View.GONE);
                    vFullReviewWrapper.setVisibility(View.VISIBLE);
                    rbFullRatingBar.setProgressDrawable(mTheme.getTopicV5RatingBar());
                    rbFullRatingBar.setRating(currentRating);
                    // Uses the same blank prefix as other users' rows, so the user's own review
                    // text lines up with them.
                    String strSpacesAndDescription = REVIEW_SPACES + strDescription;
                    tvFullReviewText.setText(strSpacesAndDescription);

                    // Update color
                    int iThemeColor = ContextCompat.getColor(app, mTheme.placeColor);
                    tvFullEdit.setTextColor(iThemeColor);
                    // The edit label takes its colour and its left icon from the current theme, so
                    // it matches the place's colour scheme.
                    tvFullEdit.setCompoundDrawablesWithIntrinsicBounds(mTheme.topicEdit,
                            0, 0, 0);

                    vFullReviewClick.setOnClickListener(reviewClickListener);
                }
            } else {
                vNoReviewWrapper.setVisibility(View.VISIBLE);
                vPartialReviewWrapper.setVisibility(View.GONE);
                vFullReviewWrapper.setVisibility(View.GONE);

                // "Rate this place"
                String strRatePlaceHeading = getString(R.string.rate_this_place);
                if (ProfileManager.isLoggedIn()) {
                    String strFirstName = ProfileManager.getUserItem().getFirstName();

                    // Prevent nullpointer
                    if (strFirstName != null) {
                        strRatePlaceHeading = getString(R.string.rate_this_place_with_name,
                                strFirstName);
                    }
                }
                tvRatePlaceHeading.setText(strRatePlaceHeading);

                // The user rate bar only gets its theme drawable and change listener in this
                // no-rating branch; the partial and full panels use their own bars.
                rbUserRateBar.setProgressDrawable(mTheme.getTopicV5UserRateRatingBar());
                rbUserRateBar.setRating(currentRating);
                rbUserRateBar.setOnRatingBarChangeListener(ratingBarChangeListener);
            }
        }
    }

    @Override
    public void displayReviews(View rootView) {
        // Rebuilds the review list from mReviewsList. Rows cached on a Review are reused with only
        // their rating refreshed; the rest are inflated and filled once.
        if (rootView != null) {
            // Created on the calling thread; rating bars are set through posted runnables rather
            // than directly while rows are being built.
            final Handler handler = new Handler();
            final Activity activity = getActivity();
            final GogoDroidApplication app = GogoDroidApplication.getApp();
            LinearLayout llReviewHolder = (LinearLayout) rootView.findViewById(R.id.reviews_holder);
            ProgressBar pbReviewsLoading = (ProgressBar) rootView.findViewById(R.id.topic_reviews_progress_bottom);
            RelativeLayout rlSeeMoreHolder = (RelativeLayout) rootView.findViewById(R.id.topic_see_more_reviews_wrapper);
            TextView btnSeeMore = (TextView) rootView.findViewById(R.id.topic_see_more_reviews_button);

            pbReviewsLoading.setVisibility(View.GONE);
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Empties the holder before rows are added again, so repeated calls do not duplicate
            // reviews.
            llReviewHolder.removeAllViews();

            // The count includes any review by the current user that is skipped below, and it is
            // also compared with the server total later on.
            int iListSize = mReviewsList.size();

            if (iListSize > 0) {
                for (int i = 0; i < iListSize; i++) {
                    View rowView;

                    final Review review = mReviewsList.get(i);
                    final String userId = review.getUser().getId();

                    // Skip adding current user
                    if (userId.equals(app.getUserId_2())) {
                        continue;
                    }

                    // mView caches the built row on the Review. Only the first display builds the
                    // row and wires its listeners; later calls reuse it.
                    if (review.mView == null) {
                        rowView = inflater.inflate(R.layout.topic5_review_row, llReviewHolder, false);

                        // If the view hasn't been built before, build the whole view
                        String userPictureUrl = review.getUser().getPictureLargeUrl();
                        String userName = review.getUser().getDisplayName();
                        float rating = review.getRating();
                        String reviewId = review.getId();
                        String strDate = review.getUpdatedAt();
                        int iHelpfulCount = review.getHelpfulVotes();
                        boolean bHelpfulUser = review.isMarkedByUser();
                        List<Tribe> tribes = review.getTribeList();
                        List<Tribe> userTribes = review.getUser().getTribeList();

                        // Handle on profile click
                        View vUserInfoWrapper = rowView.findViewById(R.id.review_user_info_wrapper);
                        vUserInfoWrapper.setBackgroundResource(mTheme.semiTransparentSelector);
                        vUserInfoWrapper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // userId is captured in the listener, so each row opens the
                                // profile of its own author.
                                Intent profileIntent = ProfileFragment.newProfileIntent(getActivity(), userId);
                                getActivity().startActivity(profileIntent);
                            }
                        });


                        ReviewUserView reviewUserView = new ReviewUserView(rowView);
                        String travelUnit = review.getUserTravelUnit();
                        // Marks whether the reviewer is local and in which travel unit, as
                        // reported by the review.
                        reviewUserView.updateLocalText(review.isLocal(), travelUnit);

                        // The photo is only loaded when a URL exists; otherwise the image view
                        // keeps its layout default.
                        if (userPictureUrl != null) {
                            Glide.with(getContext()).load(userPictureUrl).crossFade().into(reviewUserView.userPhoto);
                        }

                        reviewUserView.updatePro(review.getUser().isPro());
                        reviewUserView.updateUserName(userName);

                        // Update description
                        TextView tvDescription = (TextView) rowView.findViewById(R.id.review_row_text);
                        String strSpacesAndDescription = REVIEW_SPACES + review.getDescription();
                        tvDescription.setText(strSpacesAndDescription);

                        // Update ratings
                        RatingBar ratingView = (RatingBar) rowView.findViewById(R.id.review_row_place_ratings);
                        ratingView.setProgressDrawable(mTheme.getTopicV5RatingBar());
                        // The rating is posted to the handler instead of being set directly on the
                        // new bar.
                        handler.post(new TopicUtils.RatingbarRunnable(ratingView, rating));

                        // Update timestamp
                        TextView timestampView = (TextView) rowView.findViewById(R.id.review_row_timestamp);
                        // A review with no update time is labelled with the "now" string;
                        // otherwise a relative time is built from the date string.
                        if (strDate == null) {
                            timestampView.setText(R.string.now);
                        } else {
                            timestampView.setText(GogoDateUtils.returnFuzzyTimeStamp(activity, strDate));
                        }

                        // Display tribes
                        View tribesWrapper = rowView.findViewById(R.id.review_row_tribes_wrapper);
                        TopicTribesClickListener tribesClickListener = null;
                        String strFirstName = StringUtils.getFirstName(userName);
                        // Tribes attached to the review take priority. The author's own tribes are
                        // used only when the review has none. The boolean passed on switches the
                        // sentence between "recommends for" (review tribes) and "is a member of"
                        // (user tribes).
                        if (tribes.size() > 0) {
                            tribesWrapper.setVisibility(View.VISIBLE);
                            displayTribes(rowView, tribes, false, strFirstName);
                            tribesClickListener = new TopicTribesClickListener(tribes, false, activity);
                        } else if (userTribes.size() > 0) {
                            tribesWrapper.setVisibility(View.VISIBLE);
                            displayTribes(rowView, userTribes, true, strFirstName);
                            tribesClickListener = new TopicTribesClickListener(userTribes, true, activity);
                        } else {
                            tribesWrapper.setVisibility(View.GONE);
                        }

                        // Only rows that show tribes are clickable there.
                        if (tribesClickListener != null) {
                            tribesWrapper.setOnClickListener(tribesClickListener);
                        }

                        displayLikeStuff(rowView, review, iHelpfulCount, bHelpfulUser);

                        // Handle helpful button click
                        TextView tvHelpfulButton = (TextView) rowView.findViewById(R.id.review_row_helpful_button);
                        // The listener gets the row, the review id, the count and the user's vote
                        // as they are at build time.
                        tvHelpfulButton.setOnClickListener(new TopicHelpfulClickListener(rowView,
                                reviewId, iHelpfulCount, bHelpfulUser, review));

                        // Handle overflow menu
                        ImageView ivOverflowMenu = (ImageView) rowView.findViewById(R.id.review_row_overflow_menu);
                        ivOverflowMenu.setOnClickListener(createMenuOnClickListener(review, activity));

                        // Stores the finished row so later calls take the reuse branch.
                        review.mView = rowView;
                    } else {
                        // The view already exists, so only update the ratings

                        // Detach the view from its previous holder
                        rowView = review.mView;
                        // A view can have only one parent, and addView throws
                        // IllegalStateException for a child that is still attached. The old parent
                        // is therefore emptied first; the cast assumes that parent is a
                        // LinearLayout.
                        LinearLayout parent = (LinearLayout) rowView.getParent();
                        if (parent != null) {
                            parent.removeAllViews();
                        }

                        // Update ratings
                        float rating = review.getRating();
                        RatingBar ratingView = (RatingBar) rowView.findViewById(R.id.review_row_place_ratings);
                        // Only the rating is refreshed on reuse; text, tribes and helpful state
                        // stay as first built.
                        handler.post(new TopicUtils.RatingbarRunnable(ratingView, rating));
                    }

                    llReviewHolder.addView(rowView);
                }

                // The server total defaults to 0. For example, 25 total against 10 loaded shows
                // the "see more" footer, while 10 against 10 hides it.
                int iReviewCount = JsonUtils.getJSONInt(mTopicInformation, "reviews_count", 0);
                if (iReviewCount > iListSize) {
                    // Only display the load more footer if the server says there are more reviews
                    btnSeeMore.setVisibility(View.VISIBLE);
                    rlSeeMoreHolder.setVisibility(View.VISIBLE);
                } else {
                    // There are no more reviews, so don't show the footer
                    btnSeeMore.setVisibility(View.GONE);
                    rlSeeMoreHolder.setVisibility(View.GONE);
                    // The progress bar was already hidden at the start of this method, so this
                    // line leaves it hidden.
                    pbReviewsLoading.setVisibility(View.GONE);
                }
            } else {
                // With an empty list there is nothing to page, so the footer is hidden.
                btnSeeMore.setVisibility(View.GONE);
                rlSeeMoreHolder.setVisibility(View.GONE);
            }
        }


    }

    @Override
    public void displayTribes(View rowView, List<Tribe> tribes, boolean isUserTribe, String strFirstname) {
        Resources resources = getResources();
        GogoDroidApplication app = GogoDroidApplication.getApp();
        List<String> userTribeList = ProfileManager.getUserTribes();
        TextView tribeRecoOrMember = (TextView) rowView.findViewById(R.id.review_row_recommend_or_member);
        TextView tribeList = (TextView) rowView.findViewById(R.id.review_row_tribelist);

        // Update tribe description
        String strRecoOrMember;
        // The subject of the sentence is the reviewer's first name, taken from the display name by
        // the caller.
        if (isUserTribe) {
            strRecoOrMember = resources.getString(R.string.name_is_a_member_of,
                    strFirstname);
        } else {
            strRecoOrMember = resources.getString(R.string.name_recommends_for,
                    strFirstname);
        }
        tribeRecoOrMember.setText(strRecoOrMember);

        // Calculate the color
        int iThemeColor = ContextCompat.getColor(app, mTheme.placeColor);

        // Update tribes list
        int iNumTribes = tribes.size();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Puts ", " before every tribe except the first, so the list has no leading comma.
        boolean bFirstTribe = true;
        // At most four tribes are listed. With six tribes, only the first four appear, for example
        // "A, B, C, D".
        for (int i = 0; i < iNumTribes && i < 4; i++) {
            Tribe tribe = tribes.get(i);
            String strShortName = tribe.getShortName();

            // If not the first tribe, add the comma
            if (!bFirstTribe) {
                builder.append(", ");
            }

            SpannableString spanShortName = new SpannableString(strShortName);
            // A tribe is shown in bold when its short name appears in the signed-in user's tribe
            // list, highlighting the tribes the two people share.
            if(userTribeList.contains(strShortName)){
                spanShortName.setSpan(new StyleSpan(Typeface.BOLD), 0, spanShortName.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.append(spanShortName);
            bFirstTribe = false;
        }

        tribeList.setText(builder);
        // The whole list uses the theme's place colour; bold is the only thing that tells shared
        // tribes apart.
        tribeList.setTextColor(iThemeColor);
    }

    @Override
    public void displayLikeStuff(View rowView, final Review review,
                                 int iHelpfulCount, boolean bHelpfulUser) {
        final Activity activity = getActivity();

        int iHelpfulTextColor;
        int iHelpfulButtonBackground;
        int iHelpfulIcon;
        // There are two styles. If the user has already marked the review helpful, it gets white
        // text, the themed rounded background and a white icon; otherwise grey text, a pale grey
        // background and the plain icon.
        if (bHelpfulUser) {
            iHelpfulTextColor = ContextCompat.getColor(activity, R.color.default_white);
            iHelpfulButtonBackground = mTheme.topicRoundedBackground;
            iHelpfulIcon = R.drawable.topic_helpful_white_icon;
        } else {
            iHelpfulTextColor = ContextCompat.getColor(activity, R.color.light_bluish_grey);
            iHelpfulButtonBackground = R.drawable.pale_grey_rounded_6dp;
            iHelpfulIcon = R.drawable.topic_helpful_icon;
        }

        TextView tvHelpfulButton = (TextView) rowView.findViewById(R.id.review_row_helpful_button);
        View vHelpfulWrapper = rowView.findViewById(R.id.review_row_helpful_wrapper);
        // The background goes on the wrapper, not the button, so the button and the count share
        // one rounded shape.
        tvHelpfulButton.setTextColor(iHelpfulTextColor);
        vHelpfulWrapper.setBackgroundResource(iHelpfulButtonBackground);
        tvHelpfulButton.setCompoundDrawablesWithIntrinsicBounds(iHelpfulIcon, 0, 0, 0);

        TextView tvHelpfulCount = (TextView) rowView.findViewById(R.id
                .review_row_helpful_count);
        View vHelpfulSeparator = rowView.findViewById(R.id.review_row_helpful_separator);

        // The count and its separator appear only for one or more votes. Tapping the count opens
        // the list of users who liked this review, by its id.
        if (iHelpfulCount > 0) {
            tvHelpfulCount.setVisibility(View.VISIBLE);
            vHelpfulSeparator.setVisibility(View.VISIBLE);
            tvHelpfulCount.setTextColor(iHelpfulTextColor);
            tvHelpfulCount.setText(String.valueOf(iHelpfulCount));
            tvHelpfulCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopicUtils.openWhoLikedThis(review.getId(), getActivity());
                }
            });
        } else {
            tvHelpfulCount.setVisibility(View.GONE);
            vHelpfulSeparator.setVisibility(View.GONE);
        }
    }

    @Override
    public void displayHotelDates() {
        // hotelCheckin and hotelCheckout hold seconds since the epoch as decimal strings. Each is
        // multiplied by 1000 to get milliseconds, and Long.parseLong throws NumberFormatException
        // if either string is not numeric.
        vHotelDateSelect.setVisibility(View.VISIBLE);

        String strDateRange = HotelsDatesManager.getDateRange(getContext(), hotelCheckin, hotelCheckout);
        tvHotelDateRange.setText(strDateRange);

        Calendar checkin = GregorianCalendar.getInstance();
        checkin.setTimeInMillis(Long.parseLong(hotelCheckin) * 1000);
        Calendar checkout = GregorianCalendar.getInstance();
        checkout.setTimeInMillis(Long.parseLong(hotelCheckout) * 1000);
        // The day difference is cast to int and used both to pick the plural form and as its
        // format argument. For example, 3 nights selects the plural resource for 3 and fills in 3.
        int iNumNights = (int) GogoDateUtils.daysBetween(checkin, checkout);
        String strNumNights = String.format(getResources().getQuantityString(R.plurals.nights_count, iNumNights),
                iNumNights);

        tvHotelNumberNights.setText(strNumNights);
    }

    @Override
    public View inflateHotelPriceRow(LinearLayout layout) {
        // Inflated with attachToRoot false, so the caller must add the returned row to the layout
        // itself.
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.hotel_price_row_v5, layout, false);
    }

    @Override
    public void setHotelRowColors(View vHotelPriceRow, TextView tvViewDeal,
                                  int iPartnerIndex) {
        // The partner at index 0 stands out with a pale grey row and a pink deal button; every
        // other index gets a white row and a teal button.
        if (iPartnerIndex == 0) {
            vHotelPriceRow.setBackgroundResource(R.color.pale_grey);
            tvViewDeal.setBackgroundResource(R.drawable.pink_rounded_6dp);
        } else {
            vHotelPriceRow.setBackgroundResource(R.color.default_white);
            tvViewDeal.setBackgroundResource(R.drawable.teal_rounded_6dp);
        }
    }
}
