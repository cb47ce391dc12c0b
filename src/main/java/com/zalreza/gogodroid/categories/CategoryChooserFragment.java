/*
 * A full-screen picker for one type of category, building a list of selected category ids that it
 * hands back to the caller. onCreate reads the type and the starting ids from the arguments, and
 * onCreateView binds the views; once CategoryManager reports its data, a strip of chips for the
 * selected ids and a grid of top-level categories are built. Tapping a grid cell that has children
 * slides its row to the top, shows a pinned copy of that row and lists the children below it. A
 * search mode swaps the grid for a filtered list. mSelectedCatIds is the one shared selection;
 * every path changes it through addToSelected or removeFromSelected, which also refresh the
 * adapters and animate the chips.
 */
package com.zalreza.gogodroid.categories;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.animation.SimpleAnimationListener;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.GogoManager;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the selection, the grid, the pinned row and search state across view rebuilds, because the
 * instance is retained in onCreate.
 */
public class CategoryChooserFragment extends GogoFragment {

    /**
     * Key for the category type, read from the fragment arguments in onCreate.
     */
    public static final String ARG_CAT_TYPE = "CAT_TYPE";
    /**
     * Key for the id list, used both for the starting selection in the arguments and for the
     * chosen ids in the result intent.
     */
    public static final String ARG_CATID_LIST = "CAT_ID_LIST";
    /**
     * Marker kept in a row's id list for padding cells, so the pinned copy of a row gets the same
     * number of cells as the grid row.
     */
    static final String CATID_DUMMY = "CATID_DUMMY";

    int mCategoryType;
    ArrayList<String> mSelectedCatIds;
    CategoryManager mCategoryManager;
    CategoryData mCategoryData;
    /**
     * Id of the category whose children are shown below the pinned row; it is also the highlighted
     * cell in that row.
     */
    String mCurrentCategory;

    /**
     * Builds an intent that opens this fragment in a SimpleFragmentActivity with a theme that has
     * no action bar, passing the type and starting ids as extras under the ARG_ keys.
     */
    public static Intent newIntent(Context context, int categoryType, ArrayList<String> catIdList) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, CategoryChooserFragment.class)
                .setTheme(R.style.GogoDroid_NoActionBar).create();
        intent.putExtra(ARG_CAT_TYPE, categoryType);
        intent.putExtra(ARG_CATID_LIST, catIdList);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as mSearching, mLastSearchTerm,
        // mCategorySearchAdapter and mSelectedCatIds through a configuration change, while
        // onCreateView rebuilds every view reference.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if(args!=null) {
            mCategoryType = args.getInt(ARG_CAT_TYPE);
            mSelectedCatIds = args.getStringArrayList(ARG_CATID_LIST);
        }
        mCategoryManager = CategoryManager.getInstance();

        // Called before getData in onCreateView registers the callback that builds the category
        // UI.
        mCategoryManager.preloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.category_chooser_fragment, container, false);

        Toolbar tbToolBar = rootView.findViewById(R.id.category_toolbar);
        tvTitle = rootView.findViewById(R.id.category_toolbar_title);
        vSearchWrapper = rootView.findViewById(R.id.category_toolbar_search_wrapper);
        etSearchTerm = rootView.findViewById(R.id.category_toolbar_search_term);
        ivSearchOption = rootView.findViewById(R.id.category_toolbar_search_option);
        tvSaveOption = rootView.findViewById(R.id.category_toolbar_save_option);
        hsvSelectionScroll = rootView.findViewById(R.id.category_selection_scroll);
        llSelectionHolder = rootView.findViewById(R.id.category_selection_holder);
        svCategoryRowScroll = rootView.findViewById(R.id.category_row_scroll);
        llCategoryRowHolder = rootView.findViewById(R.id.category_row_holder);
        llPinnedRowHolder = rootView.findViewById(R.id.category_pinned_row_holder);
        rvSubCategories = rootView.findViewById(R.id.category_sublist);
        rvSearchCategories = rootView.findViewById(R.id.category_search_list);

        tvTitle.setText(getTitle());
        GogoActivity gogoActivity = (GogoActivity)getActivity();

        gogoActivity.setToolbar(tbToolBar);
        ActionBar ab = gogoActivity.getSupportActionBar();
        if(ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        ivSearchOption.setOnClickListener(searchClickListener);
        tvSaveOption.setOnClickListener(saveClickListener);

        gogoActivity.setNavigationListener(backPressedListener);

        // An empty selection is shown as a placeholder id standing for all categories of the type.
        // Only RESTAURANTS and ATTRACTIONS get one; any other type stays empty.
        if(mSelectedCatIds.size()==0) {
            // Set to All
            switch(mCategoryType) {
                case GogoGlobals.RESTAURANTS:
                    mSelectedCatIds.add("ALL_EAT_CATEGORIES");
                    break;
                case GogoGlobals.ATTRACTIONS:
                    mSelectedCatIds.add("ALL_PLAY_CATEGORIES");
                    break;
            }
        }

        // The chips and the grid are built only when the data arrives. onError does nothing, so on
        // failure the strip and the grid stay empty.
        mCategoryManager.getData(new GogoManager.DataLoadedListener() {
            @Override
            public void onDataLoaded(GogoManager mgr) {
                mCategoryData = mCategoryManager.getCategoryData();
                setupCategoryUi();
            }

            @Override
            public void onError(GogoManager mgr) {
            }
        });

        // Each RecyclerView needs its own layout manager instance, so the two lists get one each.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvSubCategories.setLayoutManager(layoutManager);
        rvSubCategories.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManagerSearch = new LinearLayoutManager(getContext());
        rvSearchCategories.setLayoutManager(layoutManagerSearch);
        rvSearchCategories.setHasFixedSize(true);

        // Rebuilt views start with the full grid, so a pin from before a recreation is dropped.
        mPinned = false;
        mCategoryAdapter = null;

        // Both lists start hidden; stopSearchMode then shows the grid scroll view, because mPinned
        // was just cleared.
        llPinnedRowHolder.setVisibility(View.GONE);
        rvSubCategories.setVisibility(View.GONE);
        rvSearchCategories.setVisibility(View.GONE);
        etSearchTerm.addTextChangedListener(searchTextWatcher);
        // mSearching survives a recreation, so the search layout comes back with the retained
        // adapter and the last term instead of the grid.
        if(mSearching) {
            resumeSearchMode();
        } else {
            stopSearchMode();
        }

        // With this mode the keyboard stays hidden when the window opens, and the window pans
        // rather than resizes when the keyboard is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return rootView;
    }

    /**
     * View references below are reassigned on each onCreateView, so after a rebuild they point to
     * the new views.
     */
    HorizontalScrollView hsvSelectionScroll = null;
    LinearLayout llSelectionHolder = null;
    ScrollView svCategoryRowScroll = null;
    LinearLayout llPinnedRowHolder = null;
    RecyclerView rvSubCategories = null;
    private TextView tvTitle = null;
    private View vSearchWrapper = null;
    private EditText etSearchTerm = null;
    private ImageView ivSearchOption = null;
    private TextView tvSaveOption = null;
    private LinearLayout llCategoryRowHolder = null;
    private RecyclerView rvSearchCategories = null;

    boolean mSearching = false;
    /**
     * Last text seen by the watcher while a search adapter existed; resumeSearchMode puts it back
     * into the field.
     */
    String mLastSearchTerm = null;

    CategoryAdapter mCategoryAdapter = null;
    CategorySearchAdapter mCategorySearchAdapter = null;

    /**
     * Grid cells keyed by top-level category id; dummy cells are not included.
     */
    HashMap<String, View> mCellViews; // for non-pinned state
    HashMap<String, View> mPinnedCellViews; // for pinned state
    /**
     * Grid row wrappers in display order; CategoryCellInfo.iRow indexes into this list.
     */
    private ArrayList<View> mRowViews;

    private boolean mPinned = false;
    /**
     * Chip view for each selected id, filled by createCategoryButton; removeFromSelected looks
     * chips up here to animate them out.
     */
    private HashMap<String, View> mSelectedButtons;


    /**
     * Adds a chip for each starting id in list order, without the grow animation that
     * addToSelected uses, then builds the grid. The chip map is recreated here, so it tracks only
     * chips made on this view.
     */
    void setupCategoryUi() {
        // Create all category buttons in selection ui
        mSelectedButtons = new HashMap<>();
        int iNumSelectedCats = mSelectedCatIds.size();
        for(int i=0; i<iNumSelectedCats; i++) {
            String strCatId = mSelectedCatIds.get(i);
            View vCategoryButton = createCategoryButton(llSelectionHolder, strCatId);
            llSelectionHolder.addView(vCategoryButton);
            vCategoryButton.setOnClickListener(selectedCategoryListener);
        }

        createCategoryGrid();
    }

    /**
     * Swaps the title, options, grid and pinned views for the search field and list. The field is
     * cleared before the new adapter exists, so the watcher skips that change and mLastSearchTerm
     * is not overwritten. A fresh adapter is made on each entry.
     */
    void startSearchMode() {
        tvTitle.setVisibility(View.GONE);
        ivSearchOption.setVisibility(View.GONE);
        tvSaveOption.setVisibility(View.GONE);
        svCategoryRowScroll.setVisibility(View.GONE);
        llPinnedRowHolder.setVisibility(View.GONE);
        rvSubCategories.setVisibility(View.GONE);

        vSearchWrapper.setVisibility(View.VISIBLE);
        etSearchTerm.setText("");
        etSearchTerm.requestFocus();
        rvSearchCategories.setVisibility(View.VISIBLE);

        mCategorySearchAdapter = new CategorySearchAdapter(mCategoryType, adapterCategoryClickedListener, getContext());
        rvSearchCategories.setAdapter(mCategorySearchAdapter);


        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etSearchTerm, InputMethodManager.SHOW_IMPLICIT);

        mSearching = true;
    }

    /**
     * Restores the search layout after the views are rebuilt. Setting the saved term fires the
     * watcher, which filters the retained adapter with it again. No new adapter is made and no
     * keyboard is requested here.
     */
    void resumeSearchMode() {
        tvTitle.setVisibility(View.GONE);
        ivSearchOption.setVisibility(View.GONE);
        tvSaveOption.setVisibility(View.GONE);
        svCategoryRowScroll.setVisibility(View.GONE);
        llPinnedRowHolder.setVisibility(View.GONE);
        rvSubCategories.setVisibility(View.GONE);

        vSearchWrapper.setVisibility(View.VISIBLE);
        etSearchTerm.setText(mLastSearchTerm);
        etSearchTerm.requestFocus();
        rvSearchCategories.setVisibility(View.VISIBLE);

        rvSearchCategories.setAdapter(mCategorySearchAdapter);
    }

    /**
     * Returns to the pinned layout if a row is pinned, otherwise to the full grid. The search
     * adapter is dropped before the field is cleared, so the watcher ignores the clear and
     * mLastSearchTerm keeps the last typed term.
     */
    void stopSearchMode() {
        tvTitle.setVisibility(View.VISIBLE);
        ivSearchOption.setVisibility(View.VISIBLE);
        tvSaveOption.setVisibility(View.VISIBLE);
        if(mPinned) {
            llPinnedRowHolder.setVisibility(View.VISIBLE);
            rvSubCategories.setVisibility(View.VISIBLE);
        } else {
            svCategoryRowScroll.setVisibility(View.VISIBLE);
        }
        vSearchWrapper.setVisibility(View.GONE);
        rvSearchCategories.setVisibility(View.GONE);
        rvSearchCategories.setAdapter(null);
        mCategorySearchAdapter = null;
        etSearchTerm.setText("");

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);

        mSearching = false;
    }

    /**
     * Back and Home both only leave search mode and report the event as handled; outside search
     * they return false.
     */
    private GogoActivity.GogoNavigationListener backPressedListener = new GogoActivity.GogoNavigationListener() {
        @Override
        public boolean onBackPressed() {
            boolean handled = false;

            if(mSearching) {
                stopSearchMode();
                handled = true;
            }

            return handled;
        }

        @Override
        public boolean onHomePressed() {
            boolean handled = false;

            if(mSearching) {
                stopSearchMode();
                handled = true;
            }

            return handled;
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startSearchMode();
        }
    };

    /**
     * Removes the all-categories placeholders before returning, so an 'all' selection comes back
     * as an empty list. For example, [ALL_EAT_CATEGORIES] is returned as []. The result is
     * RESULT_OK and the activity finishes.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GogoActivity gogoActivity = (GogoActivity)getActivity();

            mSelectedCatIds.remove("ALL_PLAY_CATEGORIES");
            mSelectedCatIds.remove("ALL_EAT_CATEGORIES");
            Intent intent = new Intent();
            intent.putExtra(ARG_CATID_LIST, mSelectedCatIds);
            gogoActivity.setResult(Activity.RESULT_OK, intent);
            gogoActivity.finish();
        }
    };

    /**
     * Shared by the sub-category adapter and the search adapter. Each asks isSelected against the
     * live list, so tellAdapters is enough to refresh their selection state.
     */
    private CategoryAdapterListener adapterCategoryClickedListener = new CategoryAdapterListener() {
        @Override
        public boolean isSelected(String strCategoryId) {
            boolean selected = mSelectedCatIds.contains(strCategoryId);

            return selected;
        }

        @Override
        public void onCategoryClicked(String strCategoryId) {
            Category category = mCategoryData.getCategory(mCategoryType, strCategoryId);
            String strParentCategoryId = category.getParentId();
            // For top level parent category, strParentID is same as strCategoryId

            if(mSelectedCatIds.contains(strCategoryId)) {
                removeFromSelected(strCategoryId);
            } else {
                addToSelected(strCategoryId);

                // If we select a category with children, make sure to remove any selected children
                if(category.hasChildren()) {
                    List<String> childIds = category.getChildIds();
                    for(String strChildId: childIds) {
                        removeFromSelected(strChildId);
                    }
                }

                if(!strCategoryId.equals(strParentCategoryId)) {
                    // This is a sub-category (not a top level category).
                    removeFromSelected(strParentCategoryId);
                }
            }
        }
    };


    /**
     * A chip's tag is its category id, set in createCategoryButton.
     */
    private View.OnClickListener selectedCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String strCategoryId = (String) v.getTag();
            removeFromSelected(strCategoryId);
        }
    };

    /**
     * A cell with children highlights itself, becomes the current category and pins its row. Then
     * the selection is toggled, except that a selected cell with children is never deselected
     * here. So a tap on a parent both opens its children and selects it if it was not already
     * selected.
     */
    private View.OnClickListener categoryCellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CategoryCellInfo cellInfo = (CategoryCellInfo) v.getTag();
            String strCategoryId = cellInfo.strCategoryId;
            int iRow = cellInfo.iRow;
            Category category = mCategoryData.getCategory(mCategoryType, strCategoryId);

            if(category.hasChildren()) {
                setCellSelected(v);
                mCurrentCategory = strCategoryId;
                splitGridAndPin(iRow);
            }
            if(category.isInSelectedList(mSelectedCatIds)) {
                // Deselect
                if(!category.hasChildren()) {
                    // Only deselect categories that do not have children
                    removeFromSelected(strCategoryId);
                }
            } else {
                addToSelected(strCategoryId);
            }
        }
    };


    /**
     * Pinned cells carry row 0 in their info, which is not used here. Tapping the current category
     * again restores the full grid and hides the sub-list.
     */
    View.OnClickListener pinnedCategoryCellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CategoryCellInfo cellInfo = (CategoryCellInfo)v.getTag();
            String strCategoryId = cellInfo.strCategoryId;

            if(strCategoryId.equals(mCurrentCategory)) {
                // This category selected, pinned, reclicked
                // Unpin
                setCellUnSelected(v); // de-select
                uniteGrid();
                rvSubCategories.setVisibility(View.GONE);

            } else {
                // A different category within the pinned row clicked

                View vLastCategoryCell = mPinnedCellViews.get(mCurrentCategory);
                // The previous highlight is cleared even when the new cell has no children; in
                // that case mCurrentCategory and the shown child list stay as they were.
                setCellUnSelected(vLastCategoryCell);

                Category category = mCategoryData.getCategory(mCategoryType, strCategoryId);
                // A tap in the pinned row only ever adds to the selection, never removes.
                if(!category.isInSelectedList(mSelectedCatIds)) {
                    addToSelected(strCategoryId);
                }

                // Display next subcategories if any
                if(category.hasChildren()) {
                    setCellSelected(v);
                    mCurrentCategory = strCategoryId;
                    displayChildCategories(mCurrentCategory);
                }
            }
        }
    };

    /**
     * Filters only while a search adapter exists, and records the term so resumeSearchMode can
     * restore it.
     */
    private TextWatcher searchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if(s!=null) {
                if(mCategorySearchAdapter!=null) {
                    mCategorySearchAdapter.doFilter(s);
                    mLastSearchTerm = s.toString();
                }
            }
        }
    };


    /**
     * RESTAURANTS gets the cuisine title; every other type gets the generic category title.
     */
    private String getTitle() {
        String strTitle;
        switch(mCategoryType) {
            case GogoGlobals.RESTAURANTS:
                strTitle = getActivity().getString(R.string.choose_cuisine);
                break;
            default:
                strTitle = getActivity().getString(R.string.choose_category);
                break;
        }
        return strTitle;
    }

    /**
     * Inflates a chip for the id, showing the category's full name, and tags it with the id for
     * the click and removal listeners. It also registers the chip in mSelectedButtons, replacing
     * any earlier entry for the same id. The caller must add it to the layout.
     */
    private View createCategoryButton(LinearLayout layout, String strCategoryId) {
        Category category = mCategoryData.getCategory(mCategoryType, strCategoryId);
        String strCatName = category.getName();

        LayoutInflater inflater =  (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View vCategoryButtonWrapper = inflater.inflate(R.layout.category_button, layout, false);
        TextView tvCategoryButton = vCategoryButtonWrapper.findViewById(R.id.category_button_text);
        tvCategoryButton.setText(strCatName);
        tvCategoryButton.setBackgroundResource(R.drawable.selector_filter_choice_button);

        vCategoryButtonWrapper.setTag(strCategoryId);

        mSelectedButtons.put(strCategoryId, vCategoryButtonWrapper);

        return vCategoryButtonWrapper;
    }


    /**
     * Tag of each grid cell: its category id and the index of its row in mRowViews.
     */
    class CategoryCellInfo {
        String strCategoryId;
        int iRow;
    }

    /**
     * Tag of each row wrapper: the row's ids in column order, including CATID_DUMMY padding, used
     * to rebuild the row as the pinned copy.
     */
    class CategoryRowInfo {
        ArrayList<String> categoryIds = new ArrayList<>();
    }

    /**
     * Lays the top-level categories out in rows of category_columns equal-width cells. Example: 7
     * categories with 3 columns give rows [a,b,c], [d,e,f] and [g,dummy,dummy], with row indexes
     * 0,0,0,1,1,1,2. With no categories, no rows are added and mRowViews stays empty.
     */
    private void createCategoryGrid() {

        // Build grid in main category row holder (original grid, full size)

        llCategoryRowHolder.removeAllViews();
        LayoutInflater inflater =  (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);

        int iMaxColumns = getResources().getInteger(R.integer.category_columns);
        int iColumn = 0;
        int iRow = 0;
        LinearLayout llCategoryCellHolder = null;
        CategoryRowInfo rowInfo = null;
        List<String> topCategoryIds = mCategoryData.getTopCategories(mCategoryType);
        mRowViews = new ArrayList<>();
        mCellViews = new HashMap<>();
        for(String strTopCategoryId: topCategoryIds) {
            // This id is left out of the grid and does not take up a column.
            if(strTopCategoryId.equals("11111111111111")) {
                continue;
            }
            Category category = mCategoryData.getCategory(mCategoryType, strTopCategoryId);
            String strCategoryShortName = category.getShortName();
            int iCategoryIconResId = CategoryData.getIconResourceId(strTopCategoryId);

            View vCategoryCell = inflater.inflate(R.layout.category_cell, llCategoryCellHolder, false);
            ImageView ivCategoryImage = vCategoryCell.findViewById(R.id.category_cell_image);
            TextView tvCategoryName = vCategoryCell.findViewById(R.id.category_cell_text);
            mCellViews.put(strTopCategoryId, vCategoryCell);

            ivCategoryImage.setImageResource(iCategoryIconResId);
            tvCategoryName.setText(strCategoryShortName);

            CategoryCellInfo cellInfo = new CategoryCellInfo();
            cellInfo.iRow = iRow;
            cellInfo.strCategoryId = strTopCategoryId;
            vCategoryCell.setTag(cellInfo);

            // Column 0 starts a new row; llCategoryCellHolder and rowInfo then refer to that row
            // until the next wrap.
            if(iColumn==0) {
                View vRowWrapper = inflater.inflate(R.layout.category_row, llCategoryRowHolder, false);
                llCategoryCellHolder = vRowWrapper.findViewById(R.id.category_cell_holder);
                rowInfo = new CategoryRowInfo();
                vRowWrapper.setTag(rowInfo);
                llCategoryRowHolder.addView(vRowWrapper);
                mRowViews.add(vRowWrapper);
            }
            // Zero width with weight 1 gives each cell an equal share of the row width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            llCategoryCellHolder.addView(vCategoryCell, lp);

            rowInfo.categoryIds.add(strTopCategoryId);

            vCategoryCell.setOnClickListener(categoryCellClickListener);

            iColumn++;
            if(iColumn==iMaxColumns) {
                iColumn = 0;
                iRow++;
            }
        }

        // Fill in last row with dummies if needed
        if(iColumn!=0) {
            // Example: 7 categories and 3 columns leave iColumn at 1, so 2 dummies are added.
            // Dummy cells get no tag and no click listener.
            int iNumDummies = iMaxColumns - iColumn;
            for(int d=0; d<iNumDummies; d++) {
                View vCategoryCell = createDummyCell(inflater, llCategoryCellHolder);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.weight = 1;
                llCategoryCellHolder.addView(vCategoryCell, lp);
                rowInfo.categoryIds.add(CATID_DUMMY);
            }
        }
    }

    /**
     * Uses the same layout as a real cell so that height and weight match. Hiding its parts with
     * INVISIBLE rather than GONE keeps the space they take.
     */
    View createDummyCell(LayoutInflater inflater, LinearLayout layout) {
        View vCategoryCell = inflater.inflate(R.layout.category_cell, layout, false);
        View vImage = vCategoryCell.findViewById(R.id.category_cell_image);
        View vName = vCategoryCell.findViewById(R.id.category_cell_text);
        View vSepRight = vCategoryCell.findViewById(R.id.category_cell_sep_right);
        View vSepBottom = vCategoryCell.findViewById(R.id.category_cell_sep_bottom);

        vImage.setVisibility(View.INVISIBLE);
        vName.setVisibility(View.INVISIBLE);
        vSepRight.setVisibility(View.INVISIBLE);
        vSepBottom.setVisibility(View.INVISIBLE);

        return vCategoryCell;
    }

    /**
     * The selected look is only the bottom separator being hidden; setCellUnSelected shows it
     * again.
     */
    void setCellSelected(View vCategoryCell) {
        View vSepBottom = vCategoryCell.findViewById(R.id.category_cell_sep_bottom);
        vSepBottom.setVisibility(View.INVISIBLE);
    }

    void setCellUnSelected(View vCategoryCell) {
        View vSepBottom = vCategoryCell.findViewById(R.id.category_cell_sep_bottom);
        vSepBottom.setVisibility(View.VISIBLE);
    }

    /**
     * Both offsets come from on-screen positions. Example: scroll view top 200 and row top 500
     * give an upward shift of -300, applied to this row and every row above it, so this row lands
     * flush with the top. Rows below move down by scroll bottom minus this row's bottom. For
     * example, height 1000 gives a bottom of 1200; a row height of 150 puts the next row at 650,
     * so the shift is +550. mPinned is set at once, before the animation ends.
     */
    void splitGridAndPin(int iRow) {
        // shift rows with index <= iRow up to the top of the scroll view
        // shift rows with index > iRow down to its bottom

        mPinned = true;

        View vRow = mRowViews.get(iRow);
        CategoryRowInfo rowInfo = (CategoryRowInfo) vRow.getTag();

        int[] rowLocation = new int[2];
        vRow.getLocationOnScreen(rowLocation);
        int iRowTop = rowLocation[1];
        int[] scrollViewLocation = new int[2];
        svCategoryRowScroll.getLocationOnScreen(scrollViewLocation);
        int iScrollViewTop = scrollViewLocation[1];

        float fTranslateUp = iScrollViewTop - iRowTop;
        for(int i=0; i<=iRow; i++) {
            View moveRow = mRowViews.get(i);
            ViewPropertyAnimator vpaMoveUp = moveRow.animate();
            vpaMoveUp.translationY(fTranslateUp);
            vpaMoveUp.setDuration(200);

            // Only the clicked row's animation gets the end listener, so the pinned row is built
            // once. The others clear it, because animate() returns the same animator for a view,
            // and an older listener would otherwise stay attached.
            if(i==iRow) {
                // Last affected row
                vpaMoveUp.setListener(new CategoryRowMoveUpListener(rowInfo));
            } else {
                vpaMoveUp.setListener(null);
            }

            vpaMoveUp.start();
        }

        // Move remaining rows down
        int iNumRows = mRowViews.size();
        if(iRow<iNumRows-1) {
            int iScrollViewBottom = iScrollViewTop + svCategoryRowScroll.getHeight();
            int iNextRowTop = iRowTop + vRow.getHeight();
            float fTranslateDown = iScrollViewBottom - iNextRowTop;
            for(int i=iRow+1; i<iNumRows; i++) {
                View moveRow = mRowViews.get(i);
                ViewPropertyAnimator vpaMoveDown = moveRow.animate();
                vpaMoveDown.translationY(fTranslateDown);
                vpaMoveDown.setDuration(200);
                vpaMoveDown.setListener(null);
                vpaMoveDown.start();
            }
        }
    }

    /**
     * Shows the grid again at once and animates every row back to zero translation. Hiding the
     * sub-category list is left to the caller.
     */
    void uniteGrid() {
        // Move all rows back to their original position

        mPinned = false;

        llPinnedRowHolder.setVisibility(View.GONE);
        svCategoryRowScroll.setVisibility(View.VISIBLE);

        int iNumRows = mRowViews.size();
        for(int i=0; i<iNumRows; i++) {
            View moveRow = mRowViews.get(i);
            ViewPropertyAnimator vpaMoveBack = moveRow.animate();
            vpaMoveBack.translationY(0);
            vpaMoveBack.setDuration(200);
            vpaMoveBack.setListener(null);
            vpaMoveBack.start();
        }

        rvSubCategories.setAdapter(null);
        mCategoryAdapter = null;
    }


    /**
     * When the clicked row finishes sliding up, builds a copy of it in llPinnedRowHolder from its
     * CategoryRowInfo, with the same dummy padding and the pinned click listener. It then hides
     * the grid, which stays translated until uniteGrid, and shows the current category's children.
     */
    private class CategoryRowMoveUpListener extends AnimatorListenerAdapter {
        private CategoryRowInfo mPinnedRowInfo = null;

        CategoryRowMoveUpListener(CategoryRowInfo rowInfo) {
            mPinnedRowInfo = rowInfo;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Drops any pinned row left from an earlier pin before building the new one.
            llPinnedRowHolder.removeAllViews();

            // Create sibling categories
            LayoutInflater inflater =  (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);

            View vRowWrapper = inflater.inflate(R.layout.category_row, llPinnedRowHolder, false);
            LinearLayout llCategoryCellHolder = vRowWrapper.findViewById(R.id.category_cell_holder);
            llPinnedRowHolder.addView(vRowWrapper);

            mPinnedCellViews = new HashMap<>();
            for(String strTopCategoryId: mPinnedRowInfo.categoryIds) {
                if(strTopCategoryId.equals(CATID_DUMMY)) {
                    View vCategoryCell = createDummyCell(inflater, llCategoryCellHolder);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    lp.weight = 1;
                    llCategoryCellHolder.addView(vCategoryCell, lp);
                    continue;
                }
                Category category = mCategoryData.getCategory(mCategoryType, strTopCategoryId);
                String strShortCategoryName = category.getShortName();
                int iCategoryIconResId = CategoryData.getIconResourceId(strTopCategoryId);

                View vCategoryCell = inflater.inflate(R.layout.category_cell, llCategoryCellHolder, false);

                ImageView ivCategoryImage = vCategoryCell.findViewById(R.id.category_cell_image);
                TextView tvCategoryName = vCategoryCell.findViewById(R.id.category_cell_text);
                mPinnedCellViews.put(strTopCategoryId, vCategoryCell);

                ivCategoryImage.setImageResource(iCategoryIconResId);
                tvCategoryName.setText(strShortCategoryName);

                CategoryCellInfo cellInfo = new CategoryCellInfo();
                cellInfo.iRow = 0;
                cellInfo.strCategoryId = strTopCategoryId;
                vCategoryCell.setTag(cellInfo);

                if(mCurrentCategory.equals(strTopCategoryId)) {
                    setCellSelected(vCategoryCell);
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.weight = 1;
                llCategoryCellHolder.addView(vCategoryCell, lp);

                vCategoryCell.setOnClickListener(pinnedCategoryCellClickListener);
            }

            // Display sibling category grid, display subcategory grid
            llPinnedRowHolder.setVisibility(View.VISIBLE);
            svCategoryRowScroll.setVisibility(View.GONE);
            // The highlight now lives on the pinned copy. Clearing it on the grid cell means no
            // grid cell looks selected when uniteGrid shows the grid again.
            View vOriginallyClickedCell = mCellViews.get(mCurrentCategory);
            setCellUnSelected(vOriginallyClickedCell);
            displayChildCategories(mCurrentCategory);
        }
    }

    /**
     * A new adapter is made for each parent. It shares adapterCategoryClickedListener, so
     * selection rules match those in search.
     */
    void displayChildCategories(String strCategoryId) {
        rvSubCategories.setVisibility(View.VISIBLE);
        mCategoryAdapter = new CategoryAdapter(mCategoryType, strCategoryId, adapterCategoryClickedListener, getContext());
        rvSubCategories.setAdapter(mCategoryAdapter);
    }

    /**
     * Both placeholders are removed first, whatever the type, so choosing any real category
     * replaces 'all'. The id is appended without a duplicate check; callers test membership before
     * calling.
     */
    void addToSelected(String strCategoryId) {

        removeFromSelected("ALL_PLAY_CATEGORIES");
        removeFromSelected("ALL_EAT_CATEGORIES");

        mSelectedCatIds.add(strCategoryId);

        tellAdapters();

        final View vCategoryButton = createCategoryButton(llSelectionHolder, strCategoryId);
        llSelectionHolder.addView(vCategoryButton);
        vCategoryButton.setOnClickListener(selectedCategoryListener);

        // Must wait for layout after adding view
        hsvSelectionScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself so it runs once, after the new chip has been laid
                // out. It scrolls to the right end, where the chip was appended, then grows the
                // chip from scale 0 to 1.
                hsvSelectionScroll.removeOnLayoutChangeListener(this);
                hsvSelectionScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);

                vCategoryButton.setScaleX(0);
                vCategoryButton.setScaleY(0);
                ViewPropertyAnimator vpaExpand = vCategoryButton.animate();
                vpaExpand.scaleX(1);
                vpaExpand.scaleY(1);
                vpaExpand.setDuration(200);
                vpaExpand.start();
            }
        });
    }

    /**
     * The list and the adapters change at once; the chip is removed later. Its map entry is
     * dropped right away, so removing the same id again does not animate twice. The strip first
     * scrolls to the chip, and 200 ms later the chip scales down, shrinks, and is finally removed
     * in ShrinkListener.
     */
    void removeFromSelected(String strCategoryId) {
        mSelectedCatIds.remove(strCategoryId);

        tellAdapters();

        View vButton = mSelectedButtons.get(strCategoryId);
        mSelectedButtons.remove(strCategoryId);

        if(vButton!=null) {

            int iScrollTo = vButton.getLeft();
            hsvSelectionScroll.smoothScrollTo(iScrollTo, 0);
            hsvSelectionScroll.postDelayed(new ScaleDownRunnable(vButton), 200);
        }
    }

    /**
     * First step of removing a chip: scale it to zero, then hand over to ScaleDownListener.
     */
    private class ScaleDownRunnable implements Runnable {
        private View mScalingView = null;

        ScaleDownRunnable(View view) {
            mScalingView = view;
        }

        @Override
        public void run() {
            ViewPropertyAnimator vpaScaleDown = mScalingView.animate();
            vpaScaleDown.scaleX(0);
            vpaScaleDown.scaleY(0);
            vpaScaleDown.setListener(new ScaleDownListener(mScalingView));
            vpaScaleDown.setDuration(200);
            vpaScaleDown.start();
        }
    }

    /**
     * Second step: runs ShrinkAnimation on the chip once it has scaled to zero, then hands over to
     * ShrinkListener.
     */
    private class ScaleDownListener extends AnimatorListenerAdapter {
        private View mScalingView = null;

        ScaleDownListener(View v) {
            mScalingView = v;
        }

        @Override
        public void onAnimationEnd(Animator animation) {

            AnimationHelper.ShrinkAnimation sa = new AnimationHelper.ShrinkAnimation(mScalingView);
            sa.setDuration(200);
            sa.setAnimationListener(new ShrinkListener(mScalingView));
            mScalingView.startAnimation(sa);
        }
    }

    /**
     * Last step: removes the chip. If the list is empty at this point, the type's placeholder is
     * added back, unless the removed chip was that placeholder itself. So tapping the 'all' chip
     * leaves the list empty instead of adding 'all' back in a loop.
     */
    private class ShrinkListener extends SimpleAnimationListener {
        private View mShrinkingView = null;

        ShrinkListener(View v) {
            mShrinkingView = v;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            llSelectionHolder.removeView(mShrinkingView);

            String strCatId = (String)mShrinkingView.getTag();
            if(mSelectedCatIds.size()==0) {
                // Select all if nothing selected
                switch(mCategoryType) {
                    case GogoGlobals.RESTAURANTS:
                        if(!strCatId.equals("ALL_EAT_CATEGORIES")){
                            addToSelected("ALL_EAT_CATEGORIES");
                        }
                        break;
                    case GogoGlobals.ATTRACTIONS:
                        if(!strCatId.equals("ALL_PLAY_CATEGORIES")){
                            addToSelected("ALL_PLAY_CATEGORIES");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Both adapters read the live list through isSelected, so a full refresh of each one that
     * exists redraws its selection state.
     */
    private void tellAdapters() {
        if(mCategoryAdapter!=null) {
            mCategoryAdapter.notifyDataSetChanged();
        }
        if(mCategorySearchAdapter!=null) {
            mCategorySearchAdapter.notifyDataSetChanged();
        }
    }

}
