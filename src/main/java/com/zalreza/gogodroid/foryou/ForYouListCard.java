/*
 * Holds a place card parsed from JSON, with name, image, tribes, rating, review count and
 * coordinates, plus a hotel price supplied separately through setHotelPriceData. Its view holder
 * fills a layout that also carries loader placeholders, tinted with the card color and given an
 * icon by object type. It picks rating-star artwork from the category and shows distance only
 * outside getaway mode. mObjectType selects the loader icon and the category for the stars. It
 * also decides whether the hotel price row is considered at all.
 */
package com.zalreza.gogodroid.foryou;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.HotelPriceUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class ForYouListCard extends ForYouCard {

    /**
     * Zero is treated by the holder as no rating and shown as three stars.
     */
    float fAvgRating = 0f;
    int iNumReviews = 0;
    
    float lat = 0f;
    float lng = 0f;

    /**
     * The price fields are replaced together by setHotelPriceData; iLowestRate of zero means there
     * is no price to show.
     */
    private JSONObject jsonHotelPrice = null;
    String strCurrencySymbol = null;
    int iLowestRate = 0;

    public ForYouListCard(JSONObject jsonCardInfo, boolean bGetawayMode, String objectType, int color, CardListener cardListener) {
        super(jsonCardInfo, bGetawayMode, objectType, color, cardListener);

        parseData();
    }

    @Override
    public void setData(JSONObject jsonCardInfo) {
        super.setData(jsonCardInfo);

        parseData();
    }

    @Override
    public void parseData() {
        super.parseData();

        if (mCardInfo != null) {
            strCardName = JsonUtils.getJSONString(mCardInfo, "name");
            strImageUrl = JsonUtils.getJSONString(JsonUtils.getJSONObject(mCardInfo, "media"), "topic");
            jaPlaceTribes = JsonUtils.getJSONArray(mCardInfo, "top_tribes");
            
            fAvgRating = (float)JsonUtils.getJSONDouble(mCardInfo, "user_avg_rating");
            iNumReviews = JsonUtils.getJSONInt(mCardInfo, "review_count");
            
            JSONObject jsonAddress = JsonUtils.getJSONObject(mCardInfo, "address");
            lat = (float)JsonUtils.getJSONDouble(jsonAddress, "lat");
            lng = (float)JsonUtils.getJSONDouble(jsonAddress, "lng");
        }

    }

    public void setHotelPriceData(JSONObject hotelPriceData) {
        // Resets first so that passing null clears an earlier price instead of leaving old values
        // behind.
        iLowestRate = 0;
        strCurrencySymbol = null;

        jsonHotelPrice = hotelPriceData;

        if (jsonHotelPrice != null) {
            strCurrencySymbol = HotelPriceUtils.getCurrencySymbol(jsonHotelPrice);
            iLowestRate = HotelPriceUtils.getLowestRateInt(jsonHotelPrice);
        }
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    /**
     * Unknown types keep the default icon, and Event maps to that same icon. mObjectType must not
     * be null, because switching on a null String throws NullPointerException.
     */
    public int getLoaderIconId() {
        int iIconId = R.drawable.fy_wr_loader_ic; // default icon
        switch (mObjectType) {
            case "Hotel":
                iIconId = R.drawable.fy_stay_loader_ic;
                break;
            case "Restaurant":
                iIconId = R.drawable.fy_eat_loader_ic;
                break;
            case "Event":
                iIconId = R.drawable.fy_wr_loader_ic;
                break;
            case "Attraction":
                iIconId = R.drawable.fy_play_loader_ic;
                break;
            case "Rating":
                iIconId = R.drawable.fy_rate_it_loader_ic;
                break;
            case "Mixed":
                iIconId = R.drawable.fy_new_in_town_loader_ic;
                break;
            default:
                break;
        }
        return iIconId;
    }

    /**
     * Unlike the destination card, taps are forwarded without an id check and are dropped only
     * when no listener was given.
     */
    View.OnClickListener cardClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCardListener != null) {
                mCardListener.cardClicked(ForYouListCard.this);
            }
        }
    };

    public static class ForYouListViewHolder extends ForYouViewHolder {

        /**
         * Clicks are attached to this dedicated view rather than to the whole item view.
         */
        View vClickView = null;

        TextView tvCardName = null;

        RatingBar rbCardRatingBar = null;
        TextView tvCardNumReviews = null;

        View vCardHotelPriceWrapper = null;
        TextView tvCardHotelPrice = null;

        TextView tvCardDistance = null;

        // Loader
        ImageView ivCardLoaderImage = null;
        RatingBar rbCardLoaderRatingBar = null;
        View vCardLoaderTribe1 = null;
        View vCardLoaderTribe2 = null;

        /**
         * The posted rating runnable reads this field when it runs, so it uses whichever card was
         * bound most recently.
         */
        ForYouListCard listCard = null;

        public ForYouListViewHolder(View itemView) {
            super(itemView);

            vClickView = itemView.findViewById(R.id.foryou_card_clickview);

            rbCardRatingBar = (RatingBar) itemView.findViewById(R.id.foryou_card_ratingbar);
            tvCardNumReviews = (TextView) itemView.findViewById(R.id.foryou_card_num_reviews);

            tvCardName = (TextView) itemView.findViewById(R.id.foryou_card_name);

            vCardHotelPriceWrapper = itemView.findViewById(R.id.foryou_card_hotel_price_wrapper);
            tvCardHotelPrice = (TextView) itemView.findViewById(R.id.foryou_card_hotel_price);

            tvCardDistance = (TextView) itemView.findViewById(R.id.foryou_card_distance);

            // Loader
            ivCardLoaderImage = (ImageView) itemView.findViewById(R.id.foryou_card_loader_image);
            rbCardLoaderRatingBar = (RatingBar) itemView.findViewById(R.id.foryou_card_loader_ratingbar);
            vCardLoaderTribe1 = itemView.findViewById(R.id.foryou_card_loader_tribe1);
            vCardLoaderTribe2 = itemView.findViewById(R.id.foryou_card_loader_tribe2);
        }

        public void bindItem(ForYouCard card) {
            listCard = (ForYouListCard) card;

            ivCardLoaderImage.setImageResource(listCard.getLoaderIconId());

            // The loader stripes are tinted before the Mixed branch below may recompute
            // mCardColor.
            vCardLoaderTribe1.setBackgroundColor(listCard.mCardColor);
            vCardLoaderTribe2.setBackgroundColor(listCard.mCardColor);

            int iCategoryType;

            // Mixed cards take their color and star category from the card's display_type instead
            // of the object type. The new color is stored on the card before super.bindItem runs.
            if (listCard.mObjectType.equals("Mixed")) {
                listCard.mCardColor = listCard.getMixedCardColor(tvCardName.getContext());

                String strDisplayType = JsonUtils.getJSONString(listCard.mCardInfo, "display_type");
                iCategoryType = GogoGlobals.getCategoryIdForString(strDisplayType);
            } else {
                iCategoryType = GogoGlobals.getCategoryIdForString(listCard.mObjectType);
            }

            tvCardName.setText(listCard.strCardName);

            // The loader bar and the real bar both get the category's star drawable.
            Drawable ratingBarStar = GogoUIUtils.getForYouListRatingBarDrawable(rbCardRatingBar.getContext(), iCategoryType);
            rbCardLoaderRatingBar.setProgressDrawable(ratingBarStar);
            rbCardRatingBar.setProgressDrawable(ratingBarStar);

            super.bindItem(card);

            // The rating is posted to this thread's looper, so it is applied after the current
            // bind returns. For example, an average of 0 shows 3 stars and 4.5 shows 4.5.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    float f = listCard.fAvgRating == 0 ? 3 : listCard.fAvgRating;
                    rbCardRatingBar.setRating(f);
                }
            });

            Resources res = tvCardNumReviews.getResources();
            // The plural form is chosen by count, so 1 picks the singular text and 12 the plural.
            // The count is then substituted with String.format.
            String strNumReviews = String.format(res.getQuantityText(R.plurals.reviews_search, listCard.iNumReviews).toString(), listCard.iNumReviews);
            tvCardNumReviews.setText(strNumReviews);
            // INVISIBLE rather than GONE keeps the row's space when a place has no reviews.
            if (listCard.iNumReviews == 0) {
                tvCardNumReviews.setVisibility(View.INVISIBLE);
            } else {
                tvCardNumReviews.setVisibility(View.VISIBLE);
            }

            GogoDroidApplication app = GogoDroidApplication.getApp();
            // Getaway-mode cards never show a distance, even when a current location is known.
            if (app.mIsCurrentLocation && app.mCurrentLocation != null && !listCard.mGetawayMode) {
                Location itemLocation = new Location("oprah");
                itemLocation.setLatitude(listCard.lat);
                itemLocation.setLongitude(listCard.lng);

                String strDistance = StringUtils.getDistanceString(tvCardDistance.getContext(), app.mCurrentLocation, itemLocation);
                tvCardDistance.setText(strDistance);
                tvCardDistance.setVisibility(View.VISIBLE);
            } else {
                tvCardDistance.setVisibility(View.GONE);
            }


            displayHotelPrice(listCard);

            vClickView.setOnClickListener(listCard.cardClicked);
        }

        /**
         * Only hotel cards change the price row; other types leave its visibility as it was.
         */
        private void displayHotelPrice(ForYouListCard card) {
            if (card.mObjectType.equals("Hotel")) {
                vCardHotelPriceWrapper.setVisibility(View.INVISIBLE);
                // The row starts hidden and is shown only for a rate above zero. For example, 1250
                // is passed with the card's currency symbol to the thousands formatter.
                if (card.iLowestRate > 0) {
                    vCardHotelPriceWrapper.setVisibility(View.VISIBLE);
                    String strHotelPrice = HotelPriceUtils.formatCurrencyWithThousands(card.strCurrencySymbol, card.iLowestRate);
                    tvCardHotelPrice.setText(strHotelPrice);
                }
            }
        }

    }
}
