/*
 * Narrows the categories of one type to those matching a typed query and passes the result to a
 * CategorySearchAdapter, an AddPlaceCategoryChooser, or both, whichever are not null. The source
 * list is the alphabetically sorted category list, loaded asynchronously from CategoryManager in
 * the constructor. As with any android.widget.Filter, performFiltering runs on a worker thread and
 * publishResults on the UI thread, and results keep the alphabetical order of the source list.
 */
package com.zalreza.gogodroid.categories;

import android.widget.Filter;

import com.zalreza.gogodroid.globalsearch.AddPlaceCategoryChooser;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.utilities.app.GogoManager;

import java.util.ArrayList;
import java.util.List;

public class CategoryFilter extends Filter {

    CategorySearchAdapter mAdapter = null;

    /**
     * Set only once CategoryManager delivers data; onError leaves it unset.
     */
    List<Category> mOriginalList;

    AddPlaceCategoryChooser mCategoryChooser;

    int mCategoryType = 0;

    public CategoryFilter( CategorySearchAdapter adapter, AddPlaceCategoryChooser categoryChooser, int iCategoryType ) {
        mAdapter = adapter;
        mCategoryChooser = categoryChooser;
        mCategoryType = iCategoryType;

        CategoryManager mgr = CategoryManager.getInstance();
        mgr.getData(new GogoManager.DataLoadedListener() {
            @Override
            public void onDataLoaded(GogoManager mgr) {

                mOriginalList = ((CategoryManager) mgr).getCategoryData().getAlphaSortedCategories( mCategoryType );
            }

            @Override
            public void onError(GogoManager mgr) {
            }
        });
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        FilterResults results = new FilterResults();

        // A null or empty query gives an empty result, not the full list.
        if (constraint != null && constraint.length() > 0) {
            String strConstraint = constraint.toString().toLowerCase();

            // Splits on single spaces, so the query is treated as separate words for the
            // multi-word test below.
            final String[] constraintWords = strConstraint.split(" ");
            final int numConstraintWords = constraintWords.length;

            List<Category> newFilteredList = new ArrayList<>();

            final int iOriginalListSize = mOriginalList.size();

            for (int i = 0; i < iOriginalListSize; i++) {
                final Category category = mOriginalList.get( i );
                final String strCategoryName = mOriginalList.get(i).getName().toLowerCase();
                final String[] nameWords = strCategoryName.split(" ");
                final int numNameWords = nameWords.length;

                // The whole trimmed query as a substring of the lowercased name is tried first, so
                // "rest" matches "Restaurant".
                if ( strCategoryName.contains( strConstraint.trim() )) {
                    newFilteredList.add( category );
                } else if ( numConstraintWords > 1 && numNameWords > 1 ) {
                    boolean bMatch = true;
                    for ( int c = 0; c < numConstraintWords && (bMatch); c++ ) {
                        final String strConstraintWord = constraintWords[c];
                        boolean bFound = false;
                        for ( int n = 0; n < numNameWords && !bFound; n++ ) {
                            final String strNameWord = nameWords[n];
                            if ( strNameWord.contains( strConstraintWord )) {
                                bFound = true;
                            }
                        }
                        if ( !bFound ) {
                            bMatch = false;
                        }
                    }

                    if ( bMatch ) {
                        newFilteredList.add( category );
                    }
                }
            }

            results.values = newFilteredList;
            results.count = newFilteredList.size();

        } else {
            List<Category> newFilteredList = new ArrayList<>();
            results.values = newFilteredList;
            results.count = newFilteredList.size();
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // performFiltering always sets values, but the check keeps a null result from clearing
        // either receiver.
        if (results.values != null) {
            if (mAdapter != null) {
                mAdapter.setFilteredList((List<Category>) results.values);
            }
            if ( mCategoryChooser != null ) {
                mCategoryChooser.setFilteredList((List<Category>) results.values );
            }
        }
    }
}
