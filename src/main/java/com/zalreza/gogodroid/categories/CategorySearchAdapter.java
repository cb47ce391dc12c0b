/*
 * Shows the categories of one type that match a typed query as checkbox rows, with a category's
 * parent name on a second, smaller grey line. The list starts empty and is replaced only by
 * setFilteredList, which this adapter's own CategoryFilter calls after doFilter. Category data for
 * looking up parent names arrives asynchronously from CategoryManager. Selection works as in
 * CategoryAdapter: each bind asks the listener isSelected, and each tap calls onCategoryClicked
 * and then redraws all rows.
 */
package com.zalreza.gogodroid.categories;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.utilities.app.GogoManager;

import java.util.ArrayList;
import java.util.List;

public class CategorySearchAdapter extends RecyclerView.Adapter
{
    CategoryAdapterListener mListener;
    private Context mContext;

    private CategoryFilter mCategoryFilter;

    /**
     * Set only when CategoryManager delivers data; it is used to look up parent names during
     * binding.
     */
    CategoryData mCategoryData;

    private List<Category> mFilteredList;

    private int mCategoryType;

    public CategorySearchAdapter( int iCategoryType, CategoryAdapterListener listener, Context context ) {

        mCategoryType = iCategoryType;
        mListener = listener;
        mContext = context;

        // The chooser is null, so filter results go only to this adapter.
        mCategoryFilter = new CategoryFilter( this, null, iCategoryType );

        // Starts empty, so getItemCount is 0 until the first filter result is published.
        mFilteredList = new ArrayList<>();

        CategoryManager mgr = CategoryManager.getInstance();
        mgr.getData(new GogoManager.DataLoadedListener() {
            @Override
            public void onDataLoaded(GogoManager mgr) {
                mCategoryData = ((CategoryManager) mgr).getCategoryData();
            }

            @Override
            public void onError(GogoManager mgr) {
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from( parent.getContext() )
                .inflate(R.layout.category_detail_row, parent, false);
        CategoryHolder categoryHolder = new CategoryHolder( view );
        return categoryHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryHolder categoryHolder = (CategoryHolder) holder;
        View vCheckboxWrapper = categoryHolder.vCheckboxWrapper;
        TextView tvCategoryName = categoryHolder.tvCategoryName;
        CheckBox checkBox = categoryHolder.cbCategory;

        final Category category = mFilteredList.get( position );
        final String strCategoryName = category.getName();
        String strCategoryId = category.getId();
        String strParentId = category.getParentId();

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append( strCategoryName );

        // Top-level categories have no parent id and show just their name; a child gets a line
        // break and then its parent's name.
        if ( strParentId != null ) {
            builder.append( "\n" );

            Category parentCategory = mCategoryData.getCategory( mCategoryType, strParentId );
            String strParentCategoryName = parentCategory.getName();
            SpannableString spanParentName = new SpannableString( strParentCategoryName );
            // The second argument makes 11 a size in dp rather than pixels.
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan( 11, true );
            spanParentName.setSpan( sizeSpan, 0, spanParentName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            int iParentTextColor = ContextCompat.getColor(mContext, R.color.light_bluish_grey);
            // Both spans cover only the parent-name string, so the category name on the first line
            // keeps the view's own size and color.
            spanParentName.setSpan( new ForegroundColorSpan(iParentTextColor), 0, spanParentName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append( spanParentName );
        }
        tvCategoryName.setText( builder );

        vCheckboxWrapper.setOnClickListener( checkboxClickListener );
        vCheckboxWrapper.setTag( strCategoryId );

        boolean bChecked = mListener.isSelected( strCategoryId );
        checkBox.setChecked( bChecked );
    }

    @Override
    public int getItemCount()
    {
        int iNumItems = mFilteredList.size();

        return iNumItems;
    }

    /**
     * Called from CategoryFilter.publishResults on the UI thread; it replaces the list reference
     * and redraws every row.
     */
    public void setFilteredList( List<Category> filteredList ) {
        mFilteredList = filteredList;
        notifyDataSetChanged();
    }

    /**
     * Filtering runs asynchronously, so the rows change later, when the filter calls
     * setFilteredList.
     */
    public void doFilter( CharSequence s ) {
        if ( mCategoryFilter != null ) {
            mCategoryFilter.filter(s);
        }
    }

    View.OnClickListener checkboxClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String strCategoryId = (String) v.getTag();
            if ( mListener != null ) {
                mListener.onCategoryClicked( strCategoryId );
            }
            // Every row is rebound after the listener call so each checkbox re-reads isSelected.
            notifyDataSetChanged();
        }
    };
}
