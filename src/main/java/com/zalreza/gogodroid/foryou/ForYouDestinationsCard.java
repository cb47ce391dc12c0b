/*
 * Holds a destination card parsed from JSON: name, topic image, top tribes, coordinates and an
 * optional price string. The fields are parsed again whenever setData supplies new JSON. Its view
 * holder writes them into the card view. It shows the price and the distance from the
 * application's current location only when both the value and the matching view exist. Taps go to
 * the card's listener after an analytics event is sent. The holder reads the parsed fields
 * directly, so parsing must finish before binding.
 */
package com.zalreza.gogodroid.foryou;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.CurrencyManager;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

class ForYouDestinationsCard extends ForYouCard {

    /**
     * Narrowed from the JSON double values of the address object.
     */
    float lat = 0f;
    float lng = 0f;

    boolean mSkinnyModule = false;

    /**
     * Currency symbol followed by the whole-number price, or null when the price is not above
     * zero; null makes the holder hide the price wrapper.
     */
    String mGetawayPrice = null;

    ForYouDestinationsCard(JSONObject jsonCardInfo, boolean bGetawayMode,
                           String objectType, int color, CardListener cardListener, boolean bSkinnyModule) {
        super(jsonCardInfo, bGetawayMode, objectType, color, cardListener);
        mSkinnyModule = bSkinnyModule;

        parseData();
    }

    /**
     * Re-parses after the superclass setData so every derived field matches the new JSON.
     */
    public void setData(JSONObject jsonCardInfo) {
        super.setData(jsonCardInfo);
        parseData();
    }

    public void parseData() {
        super.parseData();

        // With no card JSON, the fields keep their earlier values.
        if (mCardInfo != null) {
            strCardName = JsonUtils.getJSONString(mCardInfo, "name");
            strImageUrl = JsonUtils.getJSONString(JsonUtils.getJSONObject(mCardInfo, "media"), "topic");
            jaPlaceTribes = JsonUtils.getJSONArray(mCardInfo, "top_tribes");

            JSONObject jsonAddress = JsonUtils.getJSONObject(mCardInfo, "address");
            lat = (float)JsonUtils.getJSONDouble(jsonAddress, "lat");
            lng = (float)JsonUtils.getJSONDouble(jsonAddress, "lng");

            int iPrice = JsonUtils.getJSONInt(mCardInfo, "price");
            // For example, a price of 120 becomes the symbol followed by 120. The symbol comes
            // from MeasureUnitsManager's currency code and not from the JSON.
            if(iPrice > 0) {
                String strCurrencyCode = MeasureUnitsManager.getCurrencyCode();
                String strCurrencySymbol = CurrencyManager.getInstance().getCurrencySymbolCharacter(strCurrencyCode);
                mGetawayPrice = strCurrencySymbol + iPrice;
            } else {
                mGetawayPrice = null;
            }
        }
    }

    @Override
    public int getTribeColor(Context context) {
        // Destination cards always report the default white, whatever their tribes.
        return ContextCompat.getColor(context, R.color.default_white);
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    /**
     * One listener per card, reattached to whichever holder binds it. Taps on a card with no id
     * are neither logged nor forwarded.
     */
    View.OnClickListener cardClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getId() != null) {
                MixPanelHelper.sendMixpanelActionTravelUnit("Mobile getaway tapped", "region item tapped", getId(), strCardName);
                mCardListener.cardClicked(ForYouDestinationsCard.this);
            }
        }
    };

    /**
     * Skinny and regular destination layouts share this holder, so the distance and price text
     * views are null-checked before use.
     */
    static class ForYouDestinationsViewHolder extends ForYouViewHolder {
        TextView tvCardName = null;
        TextView tvCardDistance = null;
        TextView tvCardPrice = null;
        View vCardPriceWrapper = null;


        ForYouDestinationsViewHolder(View itemView) {
            super(itemView);
            tvCardName = (TextView) itemView.findViewById(R.id.foryou_card_name);
            tvCardDistance = (TextView) itemView.findViewById(R.id.foryou_card_distance);
            tvCardPrice = (TextView) itemView.findViewById(R.id.foryou_card_price);
            vCardPriceWrapper = itemView.findViewById(R.id.foryou_card_price_wrapper);
        }

        public void bindItem(ForYouCard card) {

            super.bindItem(card);

            // Assumes the adapter was given ForYouDestinationsCard items; any other card type
            // makes this cast throw ClassCastException.
            ForYouDestinationsCard destCard = (ForYouDestinationsCard)card;

            tvCardName.setText(destCard.strCardName);

            if (tvCardPrice != null) {
                // Both branches set the wrapper's visibility, so a recycled view never keeps a
                // price from an earlier card.
                if (destCard.mGetawayPrice != null) {
                    tvCardPrice.setText(destCard.mGetawayPrice);
                    vCardPriceWrapper.setVisibility(View.VISIBLE);
                } else {
                    vCardPriceWrapper.setVisibility(View.GONE);
                }
            }

            if (tvCardDistance != null) {
                GogoDroidApplication app = GogoDroidApplication.getApp();
                // Distance needs both the current-location flag and a known location; otherwise
                // the view is hidden rather than left with old text.
                if (app.mIsCurrentLocation && app.mCurrentLocation != null) {
                    Location itemLocation = new Location("oprah");
                    itemLocation.setLatitude(destCard.lat);
                    itemLocation.setLongitude(destCard.lng);

                    // Destination cards use the far-away distance formatter, while list cards use
                    // getDistanceString.
                    String strDistance = StringUtils.getFarAwayDistanceString(tvCardDistance.getContext(), app.mCurrentLocation, itemLocation);
                    tvCardDistance.setText(strDistance);
                    tvCardDistance.setVisibility(View.VISIBLE);
                } else {
                    tvCardDistance.setVisibility(View.GONE);
                }

            }

            // The listener comes from the card, so each bind points the recycled item view at its
            // current card.
            itemView.setOnClickListener(destCard.cardClicked);

        }

    }

}
