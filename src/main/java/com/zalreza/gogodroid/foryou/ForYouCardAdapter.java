/*
 * Feeds a RecyclerView with ForYouCard items for one module, choosing the card layout and view
 * holder from the module type and the skinny and banner flags given at construction. Callers fill
 * mCardList with setCardList or addCards, and change single entries with updateCard or removeItem.
 * RecyclerView reads the list through getItemCount and onBindViewHolder. Every holder in one
 * adapter is built the same way because the viewType argument is never consulted, and binding is
 * handed to the holder's bindItem.
 */
package com.zalreza.gogodroid.foryou;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ForYouCardAdapter extends RecyclerView.Adapter<ForYouCard.ForYouViewHolder> {

    /**
     * The list passed to setCardList is held by reference, so later changes the caller makes to it
     * show up here too.
     */
    ArrayList<ForYouCard> mCardList = new ArrayList<>();

    /**
     * Picks the branch in onCreateViewHolder; any value other than list, events, destinations and
     * rate_it falls back to the list card.
     */
    String mModuleType = null;
    /**
     * The skinny flag is read only for destinations modules and the banner flag only for events
     * modules.
     */
    boolean mSkinnyModule = false;
    boolean mBannerModule = false;

    public ForYouCardAdapter(String moduleType, boolean bSkinnyModule, boolean bBannerModule) {
        mModuleType = moduleType;
        mSkinnyModule = bSkinnyModule;
        mBannerModule = bBannerModule;
    }

    public void setCardList(ArrayList<ForYouCard> cardList) {
        mCardList = cardList;
    }

    public void addCards(ArrayList<ForYouCard> cardList) {
        mCardList.addAll(cardList);
    }

    /**
     * Hands new JSON to the card already at position so the card re-parses it; an out-of-range
     * position makes get throw IndexOutOfBoundsException.
     */
    public void updateCard(JSONObject jsonCard, int position) {
        ForYouCard card = mCardList.get(position);
        card.setData(jsonCard);
    }

    public ForYouCard getItem(int position) {
        return mCardList.get(position);
    }

    /**
     * Matches by equals and removes only the first match; a card not in the list is ignored.
     * Notifying with the removed index lets RecyclerView animate just that row.
     */
    public void removeItem(ForYouCard card) {
        int index = mCardList.indexOf(card);
        if (index > -1) {
            mCardList.remove(index);
            notifyItemRemoved(index);
        }
    }

    public int indexOf(ForYouCard card) {
        return mCardList.indexOf(card);
    }

    @Override
    public ForYouCard.ForYouViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View vCard;

        ForYouCard.ForYouViewHolder vh;

        // For example, events with mBannerModule true inflates the banner layout but still builds
        // a reco view holder, so the banner and plain layouts share one holder class.
        switch (mModuleType) {
            case "list":
                // Passing the parent with attachToRoot false gives the card the parent's layout
                // params and leaves attaching it to RecyclerView.
                vCard = inflater.inflate(R.layout.foryou_list_card, parent, false);
                vh = new ForYouListCard.ForYouListViewHolder(vCard);
                break;
            case "events":
                if (mBannerModule) {
                    vCard = inflater.inflate(R.layout.foryou_banner_reco_card, parent, false);
                } else {
                    vCard = inflater.inflate(R.layout.foryou_reco_card, parent, false);
                }
                vh = new ForYouRecoCard.ForYouRecoViewHolder(vCard);
                break;
            case "destinations":
                if (mSkinnyModule) {
                    vCard = inflater.inflate(R.layout.foryou_skinny_destinations_card, parent, false);
                } else {
                    vCard = inflater.inflate(R.layout.foryou_destinations_card, parent, false);
                }
                vh = new ForYouDestinationsCard.ForYouDestinationsViewHolder(vCard);
                break;
            case "rate_it":
                vCard = inflater.inflate(R.layout.foryou_rateit_card, parent, false);
                vh = new ForYouRateItCard.ForYouRateItViewHolder(vCard);
                break;
            default:
                vCard = inflater.inflate(R.layout.foryou_list_card, parent, false);
                vh = new ForYouListCard.ForYouListViewHolder(vCard);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(ForYouCard.ForYouViewHolder holder, int position) {
        // Runs each time a row scrolls into view with a recycled holder, so bindItem has to reset
        // any view it changed for an earlier card.
        ForYouCard item = mCardList.get(position);
        holder.bindItem(item);
    }

    @Override
    public int getItemCount() {
        return mCardList.size();
    }

}
