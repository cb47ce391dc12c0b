/*
 * Looks up the four child views of a category_detail_row once per holder, so both category
 * adapters can bind rows without searching the view tree again.
 */
package com.zalreza.gogodroid.categories;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalreza.gogodroid.R;

public class CategoryHolder extends RecyclerView.ViewHolder
{
    public View vSeparator;
    /**
     * Both adapters put the click listener and the category-id tag on this wrapper, not on the
     * CheckBox itself.
     */
    public View vCheckboxWrapper;
    public TextView tvCategoryName;
    public CheckBox cbCategory;

    public CategoryHolder(View itemView) {
        super(itemView);

        vCheckboxWrapper = itemView.findViewById( R.id.category_detail_checkbox_wrapper );
        tvCategoryName = (TextView)itemView.findViewById( R.id.category_detail_name );
        cbCategory = (CheckBox)itemView.findViewById( R.id.category_detail_checkbox );
        vSeparator = itemView.findViewById( R.id.category_detail_separator );
    }
}
