/*
 * A For You card for recommendations that reads its title, thumbnail, event time and tribe list
 * from the card JSON, along with a view holder that shows them. parseData runs after the
 * superclass parse, both at construction and on every setData. Tribe names that come as plain
 * strings are rewritten into objects with a "short_name" key. In banner mode the holder also shows
 * the event time and turns the tribe text white.
 */
package com.zalreza.gogodroid.foryou;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForYouRecoCard extends ForYouCard {
    /**
     * Fixed at construction; it chooses the banner binding in the view holder.
     */
    boolean mBannerModule = false;
    String strRecoTime = null;

    public ForYouRecoCard(JSONObject jsonCardInfo, boolean bGetawayMode, String strType,
                          int iColor, CardListener listener, boolean bBannerModule) {
        super(jsonCardInfo, bGetawayMode, strType, iColor, listener);
        mBannerModule = bBannerModule;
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

        // With no card JSON, the fields keep whatever super.parseData left.
        if (mCardInfo != null) {
            strCardName = JsonUtils.getJSONString(mCardInfo, "editorial_title");
            strImageUrl = JsonUtils.getJSONString(mCardInfo, "thumb");
            JSONArray jaTribeNames = JsonUtils.getJSONArray(mCardInfo, "tribes");
            strRecoTime = JsonUtils.getJSONString(mCardInfo, "event_time");
            // jaPlaceTribes is replaced only when "tribes" is present. Example: ["A","B"] becomes
            // [{"short_name":"A"},{"short_name":"B"}].
            if (jaTribeNames != null) {
                jaPlaceTribes = new JSONArray();
                int iNumTribes = jaTribeNames.length();
                for (int i = 0; i < iNumTribes; i++) {
                    String strTribeName = JsonUtils.getJSONString(jaTribeNames, i);
                    JSONObject jsonTribe = new JSONObject();
                    JsonUtils.putJSONString(jsonTribe, "short_name", strTribeName);
                    jaPlaceTribes.put(jsonTribe);
                }
            }
        }
    }

    /**
     * Passes this card to the listener on a click; with no listener, the click does nothing.
     */
    View.OnClickListener cardClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCardListener != null) {
                mCardListener.cardClicked(ForYouRecoCard.this);
            }
        }
    };

    static class ForYouRecoViewHolder extends ForYouCard.ForYouViewHolder {
        View vClickView = null;
        TextView tvCardName = null;
        TextView tvEventTime = null;

        ForYouRecoViewHolder(View itemView) {
            super(itemView);
            vClickView = itemView.findViewById(R.id.foryou_card_clickview);
            tvCardName = (TextView) itemView.findViewById(R.id.foryou_card_name);
            tvEventTime = (TextView) itemView.findViewById(R.id.foryou_reco_time);
        }

        @Override
        public void bindItem(ForYouCard card) {
            super.bindItem(card);

            // This holder must only be bound to ForYouRecoCard instances, or the cast fails.
            ForYouRecoCard recoCard = (ForYouRecoCard) card;

            tvCardName.setText(recoCard.strCardName);
            // The listener is set again on every bind, so a recycled holder always points at its
            // current card.
            vClickView.setOnClickListener(recoCard.cardClicked);
            if (recoCard.mBannerModule) {
                // Some layouts have no event-time view, so it may be null.
                if (tvEventTime != null) {
                    tvEventTime.setText(recoCard.strRecoTime);
                }

                int iColor = ContextCompat.getColor(tvTribes.getContext(), R.color.default_white);
                tvTribes.setTextColor(iColor);
            }
        }
    }
}
