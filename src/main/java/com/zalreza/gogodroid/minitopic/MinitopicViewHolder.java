/*
 * Fills one recycler row from a place record given as a JSON object. The constructor looks up
 * every child view once, and bindData is called on each bind (including rebinds of recycled rows)
 * to read the JSON and set image, name, rating, review count, distance and the type-specific price
 * or opening-state views. bindData also stores the border resource that toggleBorder later
 * applies, so toggleBorder reflects the most recent bind. Both the row and the inner topic view
 * are tagged with the bound JSON so click handlers can recover the record from the clicked view.
 */
package com.zalreza.gogodroid.minitopic;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.topic.TopicUtils;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.HotelPriceUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.GogoUIUtils;

import org.json.JSONObject;

public class MinitopicViewHolder extends RecyclerView.ViewHolder{

    private ImageView ivImage;
    private TextView tvPlaceName;
    protected RatingBar rbRatingBar;
    private TextView tvReviewsNum;
    private TextView tvAdditionalInfo;
    private TextView tvDistance;
    private View vViewDealWrapper;
    private TextView tvNightlyRate;
    private View vRestaurantWrapper;
    private View vBullet;
    private TextView tvPrice;
    private TextView tvOpenNow;

    private View vTopicView;
    /**
     * Border resource id chosen from the record's category in bindData; it is 0 before the first
     * bind, so toggleBorder(true) then clears the background instead of drawing a border.
     */
    private int borderColor;

    public MinitopicViewHolder(View view) {
        super(view);
        // findViewById returns null when the layout has no view with this id, which is why
        // bindData checks vTopicView before tagging it.
        vTopicView = view.findViewById(R.id.mini_topic_view);
        ivImage = (ImageView) view.findViewById(R.id.mini_topic_image);
        tvPlaceName = (TextView) view.findViewById(R.id.mini_topic_place_name);
        rbRatingBar = (RatingBar) view.findViewById(R.id.mini_topic_rating);
        tvReviewsNum = (TextView) view.findViewById(R.id.mini_topic_num_reviews);
        tvAdditionalInfo = (TextView) view.findViewById(R.id.mini_topic_additional_info);
        tvDistance = (TextView) view.findViewById(R.id.mini_topic_distance);
        vViewDealWrapper = view.findViewById(R.id.mini_topic_view_deal_wrapper);
        tvNightlyRate = (TextView) view.findViewById(R.id.mini_topic_hotel_nightly_rate);
        vRestaurantWrapper = view.findViewById(R.id.mini_topic_restaurant_wrapper);
        vBullet = view.findViewById(R.id.mini_topic_bullet);
        tvPrice = (TextView) view.findViewById(R.id.mini_topic_price);
        tvOpenNow = (TextView) view.findViewById(R.id.mini_topic_open_now);
    }

    public void bindData(JSONObject jsonMiniTopic, String currencySymbol) {
        JSONObject media = JsonUtils.getJSONObject(jsonMiniTopic, "media");
        String photoUri = JsonUtils.getJSONString(media, "medium");
        String placeName = JsonUtils.getJSONString(jsonMiniTopic, "name");
        String distance = JsonUtils.getJSONString(jsonMiniTopic, "distance");
        String type = JsonUtils.getJSONString(jsonMiniTopic, "type");
        String displayType = JsonUtils.getJSONString(jsonMiniTopic, "display_type");
        float ratingValue = (float) JsonUtils.getJSONDouble(jsonMiniTopic, "user_avg_rating");
        int reviewsNumber = JsonUtils.getJSONInt(jsonMiniTopic, "review_count");
        // The subtype text shown under the name comes from TopicUtils, based on both the record
        // and its type string.
        TopicUtils.TopicTypeInfo ttInfo = TopicUtils.getTopicTypeInfo(tvAdditionalInfo.getContext(), jsonMiniTopic, type);
        String additionalInfo = ttInfo.strSubType;
        JSONObject jsonHotelPriceData = JsonUtils.getJSONObject(jsonMiniTopic, "hotel_price_data");

        // The category id from "display_type" drives both the border colour and the star drawable,
        // so the two always match for one row.
        int categoryType = GogoGlobals.getCategoryIdForString(displayType);
        borderColor = GogoUIUtils.getMiniTopicBorder(categoryType);
        // Glide is given the application context, so the image request is tied to the
        // application's lifecycle rather than to a single activity.
        Glide.with(ivImage.getContext().getApplicationContext()).load(photoUri).crossFade().into(ivImage);
        // Clears any border left on a recycled row by an earlier toggleBorder call; the border
        // only comes back through toggleBorder.
        ivImage.setBackgroundResource(0);
        tvPlaceName.setText(placeName);
        Drawable ratingBarStar = getStar(categoryType);
        rbRatingBar.setProgressDrawable(ratingBarStar);
        tvAdditionalInfo.setText(additionalInfo == null ? "" : additionalInfo);
        if (StringUtils.isNullOrBlank(distance)) {
            tvDistance.setVisibility(View.GONE);
        } else {
            tvDistance.setText(distance);
            tvDistance.setVisibility(View.VISIBLE);
        }
        // A rating of exactly 0 is treated as unrated, and the bar shows a neutral 3 stars rather
        // than an empty bar.
        if (ratingValue == 0) {
            rbRatingBar.setRating(3.0f);
        } else {
            rbRatingBar.setRating(ratingValue);
        }
        // INVISIBLE rather than GONE keeps the space reserved, so rows with and without reviews
        // line up.
        if (reviewsNumber == 0) {
            tvReviewsNum.setVisibility(View.INVISIBLE);
        } else {
            tvReviewsNum.setVisibility(View.VISIBLE);
            // The plural form is picked by count and then formatted with the same count, so 1 and
            // 12 get their matching wording.
            tvReviewsNum.setText(String.format(tvReviewsNum.getResources()
                    .getQuantityText(R.plurals.reviews_search, reviewsNumber).toString(), reviewsNumber));
        }
        // Every branch sets the visibility of both the restaurant and the deal wrapper, because a
        // recycled row may still show the views of a different type from its last bind.
        switch (type) {
            case "Hotel":
                vRestaurantWrapper.setVisibility(View.GONE);
                // The nightly rate text is set even when the rate is 0 or less, but the deal
                // wrapper that contains it is only shown for a positive rate.
                int iLowestRate = HotelPriceUtils.getLowestRateInt(jsonHotelPriceData);
                String strCurrencySymbol = HotelPriceUtils.getCurrencySymbol(jsonHotelPriceData);
                String strNightlyRate = HotelPriceUtils.formatCurrencyWithThousands(strCurrencySymbol, iLowestRate);
                tvNightlyRate.setText(strNightlyRate);
                if (iLowestRate > 0) {
                    vViewDealWrapper.setVisibility(View.VISIBLE);
                } else {
                    vViewDealWrapper.setVisibility(View.GONE);
                }
                break;
            case "Restaurant":
                vRestaurantWrapper.setVisibility(View.VISIBLE);
                vBullet.setVisibility(View.VISIBLE);
                vViewDealWrapper.setVisibility(View.GONE);
                int iUserPriceRange = JsonUtils.getJSONInt(jsonMiniTopic, "user_price_range");
                if (iUserPriceRange > 0) {
                    String priceRangePlain = currencySymbol + currencySymbol + currencySymbol + currencySymbol;
                    //all characters after the first user_price_range ones are greyed out
                    int highlightColor = ContextCompat.getColor(tvPrice.getContext(), R.color.kindof_grey);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(highlightColor);
                    SpannableString spannablePriceRange = new SpannableString(priceRangePlain);
                    // With symbol "$" and a price range of 2, the text is "$$$$" and indexes 2 to
                    // 4 are greyed, so the first "$$" stays dark.
                    spannablePriceRange.setSpan(colorSpan, iUserPriceRange, priceRangePlain.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvPrice.setText(spannablePriceRange);
                    tvPrice.setVisibility(View.VISIBLE);
                } else {
                    tvPrice.setVisibility(View.GONE);
                    // The bullet is hidden whenever either the price or the opening state is
                    // missing, since it only separates the two.
                    vBullet.setVisibility(View.GONE);
                }
                // The value is read as a string only to test whether one is present; when it is,
                // the boolean is read separately to choose the colour and the open or closed text.
                String strOpenNow = JsonUtils.getJSONString(jsonMiniTopic, "open_now");
                if (strOpenNow == null) {
                    vBullet.setVisibility(View.GONE);
                    tvOpenNow.setVisibility(View.GONE);
                } else {
                    boolean openNow = JsonUtils.getJSONBool(jsonMiniTopic, "open_now");
                    tvOpenNow.setVisibility(View.VISIBLE);
                    tvOpenNow.setTextColor(ContextCompat.getColor(tvOpenNow.getContext(),
                            openNow ? R.color.place_open : R.color.kindof_grey));
                    tvOpenNow.setText(openNow ? R.string.open : R.string.closed);
                }
                break;
            default:
                vRestaurantWrapper.setVisibility(View.GONE);
                vViewDealWrapper.setVisibility(View.GONE);
        }
        if (vTopicView != null) {
            vTopicView.setTag(jsonMiniTopic);
        }
        // Tagging the row view with the JSON lets click listeners read the bound record back
        // through getTag.
        itemView.setTag(jsonMiniTopic);
    }

    /**
     * Uses the border resource stored by the last bindData; passing false sets resource 0, which
     * removes the background.
     */
    public void toggleBorder(boolean show) {
        ivImage.setBackgroundResource(show ? borderColor : 0);
    }

    /**
     * The listener is attached to the inner topic view, not to itemView, so taps outside that view
     * do not trigger it.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        vTopicView.setOnClickListener(listener);
    }

    /**
     * Protected so that a subclass can supply a different star drawable for the same category.
     */
    protected Drawable getStar(int categoryType) {
        return GogoUIUtils.getMapRatingBarDrawable(rbRatingBar.getContext(), categoryType);
    }
}
