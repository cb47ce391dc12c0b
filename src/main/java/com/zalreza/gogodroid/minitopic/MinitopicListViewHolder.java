/*
 * Row-style mini-topic holder: the click listener goes on the whole row view, and the rating stars
 * use the list rating-bar drawable for the category type.
 */
package com.zalreza.gogodroid.minitopic;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.zalreza.utilities.ui.GogoUIUtils;

public class MinitopicListViewHolder extends MinitopicViewHolder {
    public MinitopicListViewHolder(View view) {
        super(view);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }

    @Override
    protected Drawable getStar(int categoryType) {
        return GogoUIUtils.getForYouListRatingBarDrawable(rbRatingBar.getContext(), categoryType);
    }
}
