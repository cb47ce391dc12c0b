/*
 * Lists one category and its direct children as checkbox rows: position 0 is the category itself,
 * position 1 a heading, and positions from 2 on its child ids in order. The data arrives
 * asynchronously from CategoryManager, and until onDataLoaded sets mCategory, getItemCount reports
 * zero so nothing is bound. Selection state is kept by the CategoryAdapterListener: every bind
 * asks isSelected, and every tap calls onCategoryClicked and then redraws all rows.
 */
package com.zalreza.gogodroid.categories;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.utilities.app.GogoManager;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter
{
    Category mCategory;
    CategoryData mCategoryData;
    List<String> mChildIds;
    int mCategoryType;

    CategoryAdapterListener mListener;
    private Context mContext;

    /**
     * getItemViewType maps position 1 to VIEW_TYPE_HEADER and every other position to
     * VIEW_TYPE_CATEGORY.
     */
    private static final int VIEW_TYPE_CATEGORY = 1, VIEW_TYPE_HEADER = 2;

    public class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * On onError nothing is assigned, so mCategory stays null and the list stays empty.
     */
    public CategoryAdapter( final int iCategoryType, final String strCategoryId, CategoryAdapterListener listener, Context context ) {
        CategoryManager mgr = CategoryManager.getInstance();
        mgr.getData(new GogoManager.DataLoadedListener() {
            @Override
            public void onDataLoaded(GogoManager mgr) {
                mCategoryData = ((CategoryManager) mgr).getCategoryData();
                mCategory = mCategoryData.getCategory(iCategoryType, strCategoryId );
                mCategoryType = iCategoryType;
                // Null for a category with no children; getItemCount then counts only the parent
                // and heading rows.
                mChildIds = mCategory.getChildIds();
                notifyDataSetChanged();
            }

            @Override
            public void onError(GogoManager mgr) {

            }
        });
        mListener = listener;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;

        if ( viewType == VIEW_TYPE_CATEGORY ) {

            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.category_detail_row, parent, false);
            holder = new CategoryHolder(view);

        } else if ( viewType == VIEW_TYPE_HEADER ) {

            view = LayoutInflater.from( parent.getContext() )
                    .inflate( R.layout.category_detail_heading, parent, false );
            holder = new HeaderHolder( view );

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The heading row has nothing to bind, and it holds a HeaderHolder, so it must return
        // before the cast to CategoryHolder.
        if ( position == 1 ) {
            return;
        }

        CategoryHolder categoryHolder = (CategoryHolder) holder;
        View vCheckboxWrapper = categoryHolder.vCheckboxWrapper;
        TextView tvCategoryName = categoryHolder.tvCategoryName;
        CheckBox checkBox = categoryHolder.cbCategory;
        View vSeparator = categoryHolder.vSeparator;

        final String strCategoryId;
        String strChildCategoryName = null;

        // Leaf children are indented by this padding; the parent row and children that have their
        // own children stay flush left.
        final int iPadding = mContext.getResources().getDimensionPixelSize( R.dimen.category_detail_padding );
        if ( position == 0 ) {
            strCategoryId = mCategory.getId();
            strChildCategoryName = mCategory.getName();
            tvCategoryName.setPadding( 0, 0, 0, 0 );
        } else {
            // Subtracting two skips the parent and heading rows, so position 2 shows child index 0
            // and position 4 shows child index 2.
            strCategoryId = mChildIds.get( position - 2 );
            Category childCategory = mCategoryData.getCategory( mCategoryType, strCategoryId );
            strChildCategoryName = childCategory.getName();
            if ( childCategory.hasChildren() ) {
                tvCategoryName.setPadding( 0, 0, 0, 0 );
            } else {
                tvCategoryName.setPadding( iPadding, 0, 0, 0 );
            }
        }

        tvCategoryName.setText( strChildCategoryName );

        // Only the parent row at the top hides its separator.
        if ( position == 0 ) {
            vSeparator.setVisibility( View.GONE );
        } else {
            vSeparator.setVisibility( View.VISIBLE );
        }

        vCheckboxWrapper.setOnClickListener( checkboxClickListener );
        // Rows are recycled, so the tag is set on every bind; the shared click listener reads it
        // to learn which category was tapped.
        vCheckboxWrapper.setTag( strCategoryId );

        boolean bChecked = mListener.isSelected( strCategoryId );
        checkBox.setChecked( bChecked );
    }

    @Override
    public int getItemCount()
    {
        if ( mCategory == null ) {
            return 0;
        }
        // For example, 3 child ids give 5 rows and a category without children gives 2.
        int iNumItems = mChildIds == null ? 0 : mChildIds.size();
        //count parent and heading row
        iNumItems += 2;

        return iNumItems;
    }

    @Override
    public int getItemViewType(int position) {
        //view type of 2nd item is a heading, child categories
        int iViewType = VIEW_TYPE_CATEGORY;
        if ( position == 1 ) {
            iViewType = VIEW_TYPE_HEADER;
        }
        return iViewType;
    }

    /**
     * A tap can change the state of other rows too, so after the listener updates the selection
     * every row is rebound and re-reads isSelected.
     */
    View.OnClickListener checkboxClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String strCategoryId = (String) v.getTag();
            if ( mListener != null ) {
                mListener.onCategoryClicked( strCategoryId );
            }
            notifyDataSetChanged();
        }
    };
}
