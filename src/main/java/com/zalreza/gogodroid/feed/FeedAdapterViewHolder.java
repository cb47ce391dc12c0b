/*
 * Caches the child views of one feed list row, which holds two feed items. The row constructor
 * finds the two item containers by id and builds an ItemViewHolder for each. Each ItemViewHolder
 * looks up its child views once, so binding code can read fields instead of calling findViewById
 * again. Fields without a modifier are package-private and can be reached only from the feed
 * package.
 */
package com.zalreza.gogodroid.feed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.reviews.RatingDescriptionView;
import com.zalreza.gogodroid.reviews.ReviewUserView;

public class FeedAdapterViewHolder {

    public ItemViewHolder item1;
    public ItemViewHolder item2;
    /**
     * Matches the two holders, item1 and item2, that the constructor builds; changing one without
     * the other leaves them out of step.
     */
    public static final int FEED_ITEMS_PER_VIEW = 2;


    /**
     * Inner, non-static class, so each instance needs an enclosing FeedAdapterViewHolder, which is
     * how the outer constructor creates them.
     */
    public class ItemViewHolder {

        public View itemView;
        public ReviewUserView userView;
        public RatingDescriptionView ratingDescriptionView;
        public ImageView postcardView;
        public View vPlaceWrapper;
        public TextView placeNameView;
        public TextView placeLocationView;
        public TextView tvTimeStamp;
        FrameLayout flBigLikeView;
        public View feedLikeWrapper;

        ImageView ivLike;
        ImageView ivMoreMenu;
        TextView tvLikeCount;
        RelativeLayout rlUserWrapper;
        RelativeLayout rlTribesWrapper;
        public RelativeLayout rlTribesMenuWrapper;
        TextView tvTribeList;

        RelativeLayout feedEducation;

        /**
         * ReviewUserView and RatingDescriptionView take the whole item view and do their own
         * lookups. Any id missing from the item layout leaves its field null, because findViewById
         * returns null.
         */
        public ItemViewHolder(View itemView) {
            this.itemView = itemView;
            userView = new ReviewUserView(itemView);
            ratingDescriptionView = new RatingDescriptionView(itemView);
            flBigLikeView = (FrameLayout) itemView.findViewById(R.id.feed_item_like_view_big);
            postcardView = (ImageView) itemView.findViewById(R.id.feed_item_place_image);
            rlUserWrapper = (RelativeLayout) itemView.findViewById(R.id.feed_item_user_wrapper);
            vPlaceWrapper = itemView.findViewById(R.id.feed_item_place_like_wrapper);
            placeNameView = (TextView) itemView.findViewById(R.id.feed_item_place_name);
            placeLocationView = (TextView) itemView.findViewById(R.id.feed_item_place_location);
            ivLike = (ImageView) itemView.findViewById(R.id.feed_item_like_image);
            tvLikeCount = (TextView) itemView.findViewById(R.id.feed_item_like_text);
            tvTimeStamp = (TextView) itemView.findViewById(R.id.feed_item_date);
            rlTribesWrapper = (RelativeLayout) itemView.findViewById(R.id.feed_item_tribes_wrapper);
            tvTribeList = (TextView) itemView.findViewById(R.id.feed_item_tribe_list);
            ivMoreMenu = (ImageView) itemView.findViewById(R.id.feed_item_more);
            rlTribesMenuWrapper = (RelativeLayout) itemView.findViewById(R.id.feed_item_tribes_menu_wrapper);
            feedEducation = (RelativeLayout) itemView.findViewById(R.id.feed_education_layout);
            feedLikeWrapper = itemView.findViewById(R.id.feed_item_like_wrapper);
        }


    }



    /**
     * rowView must contain both feed_vertical_item_1 and feed_vertical_item_2; if either is
     * missing, findViewById returns null and ItemViewHolder's first findViewById call throws a
     * NullPointerException.
     */
    public FeedAdapterViewHolder(View rowView) {
        this.item1 = new ItemViewHolder(rowView.findViewById(R.id.feed_vertical_item_1));
        this.item2 = new ItemViewHolder(rowView.findViewById(R.id.feed_vertical_item_2));
    }
}
