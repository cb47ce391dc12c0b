/*
 * Builds the rate-it list from ForYouModule's shared card collection, wrapping each card in a
 * ModalRateItCard that keeps a reference back to this adapter. Adapter position 0 is a fixed
 * header and position n shows mCardList[n-1], so every list index is shifted by one when
 * RecyclerView is notified. Cards remove themselves through removeCard. The fragment's broadcasts
 * arrive through reviewPublished and reviewDeleted, which look cards up by place id.
 */
package com.zalreza.gogodroid.create;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.foryou.ForYouModule;
import com.zalreza.gogodroid.foryou.ForYouRateItCard;

import java.util.ArrayList;
import java.util.List;

public class ModalRateItAdapter extends RecyclerView.Adapter {

    private static final int VIEW_TYPE_CARD = 1;
    private static final int VIEW_TYPE_HEADER = 2;
    /**
     * Holds cards only; the header row is not stored here.
     */
    List<ModalRateItCard> mCardList = new ArrayList<>();

    public ModalRateItAdapter() {
        // The list is filled once, so later changes to sRateItModuleCards are not picked up; if
        // the collection is null, only the header is shown.
        if (ForYouModule.sRateItModuleCards != null) {
            int iNumItems = ForYouModule.sRateItModuleCards.getItemCount();
            for(int i=0; i<iNumItems; i++) {

                // The cast requires every item to be a ForYouRateItCard, otherwise a
                // ClassCastException is thrown.
                ForYouRateItCard rateItCard = (ForYouRateItCard)ForYouModule.sRateItModuleCards.getItem(i);
                ModalRateItCard modalRateItCard = new ModalRateItCard(rateItCard, this);
                mCardList.add(modalRateItCard);

            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        // Any other view type gives a null holder, but getItemViewType only returns these two.
        if (viewType == VIEW_TYPE_CARD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.modal_rateit_card, parent, false);
            holder = new CardHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.modal_rateit_heading, parent, false);
            holder = new HeaderHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // position 0 is the header; cards follow it
        if (position != 0) {
            // Shifts past the header, e.g. position 3 binds mCardList.get(2); the header holder
            // needs no binding.
            ModalRateItCard modalRateItCard = mCardList.get(position - 1);
            CardHolder cardHolder = (CardHolder) holder;
            modalRateItCard.bindViewHolder(cardHolder);
        }


    }

    @Override
    public int getItemCount() {
        // The extra item is the header, so an empty list still reports 1.
        return mCardList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return  (position == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_CARD;
    }

    public void removeCard(ModalRateItCard modalRateItCard) {
        int index;
        // ModalRateItCard does not override equals, so this matches the same instance only.
        index = mCardList.indexOf(modalRateItCard);
        if(index>-1) {
            mCardList.remove(index);
            // List index 0 is adapter position 1, hence the +1.
            notifyItemRemoved(index + 1);
        }
    }

    public void reviewPublished(String strPlaceId) {
        ModalRateItCard foundCard = findCardById(strPlaceId);
        if(foundCard!=null) {
            removeCard(foundCard);
        }
    }

    public void reviewDeleted(String strPlaceId) {
        ModalRateItCard foundCard = findCardById(strPlaceId);
        if(foundCard!=null) {
            foundCard.reviewDeleted();
            int index = mCardList.indexOf(foundCard);
            // The index is at least 0 because the card came from this list; the change
            // notification rebinds the row so it shows the unrated layout.
            notifyItemChanged(index + 1);
        }
    }

    /**
     * Returns the first card whose mId matches, or null if none does; strPlaceId must be non-null
     * because equals is called on it.
     */
    public ModalRateItCard findCardById(String strPlaceId) {
        ModalRateItCard foundCard = null;
        for(ModalRateItCard modalRateItCard : mCardList) {
            if(strPlaceId.equals(modalRateItCard.mId)) {
                foundCard = modalRateItCard;
                break;
            }
        }


        return foundCard;
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up a row's views once per holder, so each bind only sets values and listeners.
     */
    public class CardHolder extends RecyclerView.ViewHolder {

        View vDismiss;
        View vTopicWrapper;
        View vStarWrapper;

        TextView tvPlaceName;
        TextView tvAddress;
        TextView tvStarHeading;

        RatingBar rbRatingBar;

        View vHaventBeen;

        Button btnWriteReview;

        public CardHolder(View itemView) {
            super(itemView);
            vDismiss= itemView.findViewById(R.id.modal_rateit_dismiss);
            vTopicWrapper = itemView.findViewById(R.id.modal_rateit_topic_wrapper);

            tvPlaceName =  (TextView) itemView.findViewById(R.id.modal_rateit_name);
            tvAddress =  (TextView) itemView.findViewById(R.id.modal_rateit_address);

            vStarWrapper =  itemView.findViewById(R.id.modal_rateit_star_wrapper);
            tvStarHeading =  (TextView) itemView.findViewById(R.id.modal_rateit_star_heading);
            rbRatingBar =  (RatingBar) itemView.findViewById(R.id.modal_rateit_rating);

            vHaventBeen = itemView.findViewById(R.id.modal_rateit_havent_been);
            btnWriteReview = (Button) itemView.findViewById(R.id.modal_rateit_write_review);
        }
    }


}
