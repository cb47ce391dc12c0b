/*
 * Builds and runs a checkbox list for choosing place categories inside a caller-supplied
 * LinearLayout, and keeps the chosen ids in mSelectedCatIds. Category data comes asynchronously
 * from CategoryManager in the constructor. buildInitialCategoryLayout must run before any other
 * call: it creates the selection list and the filter, then draws the parent rows. In the normal
 * layout, checking a parent inserts its child rows beneath it with a short expand animation, and
 * unchecking removes them. Non-empty search text switches to a flat filtered layout whose clicks
 * keep parent and child selections consistent. Selections survive switches between the two
 * layouts.
 */
package com.zalreza.gogodroid.globalsearch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.categories.Category;
import com.zalreza.gogodroid.categories.CategoryData;
import com.zalreza.gogodroid.categories.CategoryFilter;
import com.zalreza.gogodroid.managers.CategoryManager;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.animation.ExpandAnim;
import com.zalreza.utilities.animation.SimpleAnimationListener;
import com.zalreza.utilities.app.GogoManager;
import com.zalreza.utilities.ui.GogoUIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is a convenience class to build and handle behavior for category
 * selection.
 */
public class AddPlaceCategoryChooser {
	
	/**
	 * Context and target layout; both are replaced by updateChooser, and every row is inflated
	 * into and added to mMainLayout.
	 */
	private Context mContext = null;
	private LinearLayout mMainLayout = null;
	/**
	 * Top-level category ids from the last buildCategoryLayout, in display order.
	 */
	List<String> mParentCategoryIds;
	
	/**
	 * Stays null until the CategoryManager callback delivers data, so any layout build before then
	 * has no data to read.
	 */
	CategoryData mCategoryData;	
	
	/**
	 * Place type that picks the category tree, the checkbox tint and, for HOTELS or 0, a hidden
	 * layout.
	 */
	private int mCategoryType;	
	
	/**
	 * Selected ids in the order they were added; created by buildInitialCategoryLayout and read by
	 * getCategoryIdsAsString.
	 */
	ArrayList<String> mSelectedCatIds;
	
	List<Category> mFilteredList;
	
	LayoutInflater inflater;
	/**
	 * Checked/unchecked tint, rebuilt on each normal layout build and applied to every row created
	 * afterwards, including filtered rows.
	 */
	ColorStateList colorStateList;
	
	/**
	 * Category id to row view for the current filtered layout only; it is filled by
	 * buildFilteredCategoryLayout and read by updateRowState.
	 */
	HashMap<String, View> mRowViews;
	
	/**
	 * At most this many child rows animate when expanding or shrinking; any rows past it are added
	 * or removed at once.
	 */
	private static final int MAX_ANIMATIONS = 3;
	
	CategoryFilter mCategoryFilter;
	
	public AddPlaceCategoryChooser(Context context, LinearLayout llMainLayout) {
		mContext = context;
		mMainLayout = llMainLayout;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The data arrives through the listener and may come later than this constructor returns;
		// onError leaves mCategoryData unset.
		CategoryManager mgr = CategoryManager.getInstance();
		mgr.getData(new GogoManager.DataLoadedListener() {
			@Override
			public void onError(GogoManager manager) {
				
			}
			
			@Override
			public void onDataLoaded(GogoManager manager) {
				mCategoryData = ((CategoryManager)manager).getCategoryData();
				
			}
		});
				
	}
	
	/**
	 * Points the chooser at a new context and layout while keeping the category data and current
	 * selection.
	 */
	public void updateChooser(Context context, LinearLayout llMainLayout) {
		mContext = context;
		mMainLayout = llMainLayout;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * This method generates a comma-separated list of category IDs from
	 * the currently selected set of categories.
	 */
	public String getCategoryIdsAsString() {
		
		String strCatIdString = "";
		
		// No selection gives an empty string; ids join in selection order, e.g. ["12","7","30"]
		// gives "12,7,30".
		if (mSelectedCatIds.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < mSelectedCatIds.size(); i++) {
				String strCategoryId = mSelectedCatIds.get(i);
				builder.append(strCategoryId);
				if (i != (mSelectedCatIds.size() - 1)) {
					builder.append(",");
				}
			}
			strCatIdString = builder.toString();
		}
		
		return strCatIdString;
	}

	
	/**
	 * Resets the selection and creates the filter with this chooser, so it must be called before
	 * doFilter, getCategoryIdsAsString or any row click.
	 */
	public void buildInitialCategoryLayout(int iCategoryType) {
		
		mSelectedCatIds = new ArrayList<String>();
		
		mCategoryFilter = new CategoryFilter(null, this, iCategoryType);
		mCategoryType = iCategoryType;
		buildCategoryLayout();
	}
	
	public void buildCategoryLayout() {

		// Removes every row, including expanded children and filtered rows, before redrawing the
		// top-level list.
		mMainLayout.removeAllViews();
		
		if (mCategoryType == GogoGlobals.HOTELS || mCategoryType == 0) {
			mMainLayout.setVisibility(View.GONE);
		} else {
			mMainLayout.setVisibility(View.VISIBLE);
			int iPlaceColorChecked = GogoUIUtils.getColorForPlaceType(mContext, mCategoryType);
			
			int iPlaceColorNormal = ContextCompat.getColor(mContext, R.color.kindof_grey);
			
			// ColorStateList takes the first matching state set, so the checked entry must come
			// before the empty set, which matches every state.
			int[][] states = new int[][] {
					new int[] { android.R.attr.state_checked }, 
					new int[] { }, 
			};
		
			int[] colors = new int[] {
					iPlaceColorChecked,
					iPlaceColorNormal
			};
		
			colorStateList = new ColorStateList(states, colors);
		
			mParentCategoryIds = mCategoryData.getTopCategories(mCategoryType);
		
			int iNumParents = mParentCategoryIds.size();
			for (int i = 0; i < iNumParents; i++) {
			
				String strParentId = mParentCategoryIds.get(i);
				// These two aggregate ids are never shown as rows.
				if (strParentId.equals("ALL_PLAY_CATEGORIES") || strParentId.equals("ALL_EAT_CATEGORIES")) {
					continue;
				}

				View vCategoryRow = createCategoryRow(strParentId, true, false);
				mMainLayout.addView(vCategoryRow);
			
				// When the normal layout is rebuilt after filtering, a selected parent gets its
				// children expanded again so they stay visible.
				if (mSelectedCatIds.contains(strParentId)) {
					View vCheckBoxWrapper = vCategoryRow.findViewById(R.id.category_detail_checkbox_wrapper);
					expandChildren(vCheckBoxWrapper);
				}
			}
		}
	}
	
	private void buildFilteredCategoryLayout() {
		// Flat list: every filtered category gets an unindented row with no expand behaviour, and
		// mRowViews is rebuilt so updateRowState can reach these rows.
		mMainLayout.removeAllViews();
		
		mRowViews = new HashMap<String, View>();
		
		int iNumCategories = mFilteredList.size();
		for (int i = 0; i < iNumCategories; i++) {
			
			Category category = mFilteredList.get(i);
			String strCategoryId = category.getId();
			if (strCategoryId.equals("ALL_PLAY_CATEGORIES") || strCategoryId.equals("ALL_EAT_CATEGORIES")) {
				continue;
			}
			
			View vCategoryRow = createCategoryRow(strCategoryId, false, true);
			mMainLayout.addView(vCategoryRow);
			
			mRowViews.put(strCategoryId, vCategoryRow);
		}
	}
	
	/**
	 * Tag stored on each checkbox wrapper. It lets one shared click listener find the category id,
	 * the whole row view, the row kind and, for parents, how many child rows sit below it.
	 */
	private class RowData {
		
		String strCategoryId;
		View rowView;
		boolean bParentRow;
		/**
		 * Number of child rows currently inserted under this parent; shrinkChildren uses it to
		 * know how many views to remove.
		 */
		int iNumChildViews;
		boolean bFilteredRow;
		
	}
	
	/**
	 * This method creates a category row and adds a special data structure to
	 * the wrapper view, so that a later checkbox click can know crucial information
	 * about the category and the expanding children rows that this category spawned
	 * if any.
	 */
	private View createCategoryRow(String strCategoryId, boolean bParentRow, boolean bFilteredRow) {
		
		Category category = mCategoryData.getCategory(mCategoryType, strCategoryId);
		String strCategoryName = category.getName();
		
		View vCategoryRow = inflater.inflate(R.layout.category_detail_row, mMainLayout, false);
		TextView tvCategoryName = (TextView)vCategoryRow.findViewById(R.id.category_detail_name);
		View vCheckboxWrapper = vCategoryRow.findViewById(R.id.category_detail_checkbox_wrapper);
		
		CheckBox cbCategory = (CheckBox)vCategoryRow.findViewById(R.id.category_detail_checkbox);	
		
		CompoundButtonCompat.setButtonTintList(cbCategory, colorStateList);
		
		tvCategoryName.setText(strCategoryName);
		
		// Only child rows in the normal layout are indented by category_detail_padding.
		if (bParentRow || bFilteredRow) {
			tvCategoryName.setPadding(0, 0, 0, 0);
		} else {
			int iPadding = mContext.getResources().getDimensionPixelSize(R.dimen.category_detail_padding);
			tvCategoryName.setPadding(iPadding, 0, 0, 0);
		}
		
		// Restores the checked state from the selection, so rebuilt rows match earlier choices.
		if (mSelectedCatIds.contains(strCategoryId)) {
			cbCategory.setChecked(true);
		}
		
		RowData rowData = new RowData();
		rowData.strCategoryId = strCategoryId;
		rowData.rowView = vCategoryRow;
		rowData.bParentRow = bParentRow;
		rowData.bFilteredRow = bFilteredRow;
		// Filtered rows get a listener that syncs parent and child ids; normal rows get one that
		// expands and collapses children.
		if (bFilteredRow) {
			vCheckboxWrapper.setOnClickListener(filteredCheckboxClickListener);
		} else {
			vCheckboxWrapper.setOnClickListener(checkboxClickListener);
		}
		vCheckboxWrapper.setTag(rowData);
		
		return vCategoryRow;
	}
	
	/**
	 * This method expands the child rows for a category row that has children,
	 * adds them to the main layout, and records the number of expanded rows in
	 * the parent's row data so that future checkbox clicks can reference it.
	 */
	private void expandChildren(View vCheckBoxWrapper) {
		
		RowData rowData = (RowData)vCheckBoxWrapper.getTag();
		String strCategoryId = rowData.strCategoryId;

		View vCategoryRow = rowData.rowView;
									
		Category category = mCategoryData.getCategory(mCategoryType, strCategoryId);
		
		// Children are inserted right after the parent, e.g. parent at index 2 gets children at 3,
		// 4, 5 and so on.
		int iIndex = mMainLayout.indexOfChild(vCategoryRow);
			
		int iTargetHeight = mContext.getResources().getDimensionPixelSize(R.dimen.category_row_height);
			
		// if this is a parent row with children, expand the children
		if (rowData.bParentRow && category.hasChildren()) {
			
			List<String> childIds = category.getChildIds();
			int iNumChildren = childIds.size();
			for (int i = 0; i < iNumChildren; i++) {
				String strChildId = childIds.get(i);
				View vChildRow = createCategoryRow(strChildId, false, false);
				mMainLayout.addView(vChildRow, (iIndex + i + 1));
				
				if (i < MAX_ANIMATIONS) {
				
					// Animated rows start at zero height and ExpandAnim grows them to
					// category_row_height over 100 ms.
					vChildRow.getLayoutParams().height = 0;
					vChildRow.requestLayout();
					ExpandAnim ea = new ExpandAnim(vChildRow, iTargetHeight, 0);
					ea.setStartOffset(0);
					ea.setDuration(100);
					vChildRow.startAnimation(ea);
				}				
			}			
			
			rowData.iNumChildViews = iNumChildren;
		}		
	}
	
	/**
	 * This method removes a category's children rows from the UI.
	 */
	private void shrinkChildren(int iIndex, int iNumChildren) {
		
		// Views are collected before any removal, since removing while reading by index would
		// shift later children up. With parent index 2 and 5 children, views 3–7 are taken; the
		// first three animate away and are removed by CategoryRowShrinkListener, while 6 and 7 are
		// removed immediately.
		List<View> viewsToRemove = new ArrayList<View>();
		
		for (int i = 0; i < iNumChildren; i++) {
			View view = mMainLayout.getChildAt(iIndex + i + 1);
			viewsToRemove.add(view);			
		}
		
		for (int i = 0; i < iNumChildren; i++) {
			View view = viewsToRemove.get(i);
			
			if (i < MAX_ANIMATIONS) {
				int iViewHeight = view.getHeight();
				ExpandAnim ea = new ExpandAnim(view, 0, iViewHeight);
				ea.setAnimationListener(new CategoryRowShrinkListener(view));
				ea.setDuration(100);
				view.startAnimation(ea);
			} else {
				mMainLayout.removeView(view);
			}
		}
	}
	
	/**
	 * Toggles a filtered row. Unchecking a category also deselects its children and unchecks any
	 * child rows shown. Checking a child also adds its parent once and checks the parent row if it
	 * is shown.
	 */
	View.OnClickListener filteredCheckboxClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
					
			RowData rowData = (RowData) v.getTag();
			String strCategoryId = rowData.strCategoryId;
			Category category = mCategoryData.getCategory(mCategoryType, strCategoryId);
			
			CheckBox cbCategory = (CheckBox) v.findViewById(R.id.category_detail_checkbox);
							
			if (mSelectedCatIds.contains(strCategoryId)) {
											
				cbCategory.setChecked(false);
				mSelectedCatIds.remove(strCategoryId);
				
				if (category.hasChildren()) {
					List<String> childIds = category.getChildIds();
					for (String strChildId : childIds) {
															
						mSelectedCatIds.remove(strChildId);
						updateRowState(strChildId, false);
					}																							
				}				
			} else {	
										
				cbCategory.setChecked(true);
				mSelectedCatIds.add(strCategoryId);
				
				String strParentId = category.getParentId();
				if (strParentId != null) {
					// The contains check keeps the parent id from appearing twice in the
					// comma-separated result.
					if (!mSelectedCatIds.contains(strParentId)) {
						mSelectedCatIds.add(strParentId);
					}
					updateRowState(strParentId, true);
				}								
			}
		}		
	};
	
	/**
	 * Toggles a normal row. Checking a parent expands its children. Unchecking a parent drops its
	 * child ids from the selection and collapses any expanded child rows. Child rows only toggle
	 * their own id.
	 */
	View.OnClickListener checkboxClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
						
			RowData rowData = (RowData) v.getTag();
			String strCategoryId = rowData.strCategoryId;
			
			Category category = mCategoryData.getCategory(mCategoryType, strCategoryId);
			
			View vCategoryRow = rowData.rowView;
			CheckBox cbCategory = (CheckBox) v.findViewById(R.id.category_detail_checkbox);
			
			// Index is read before any change so shrinkChildren finds the children directly below
			// the parent.
			int iIndex = mMainLayout.indexOfChild(vCategoryRow);
			
			if (mSelectedCatIds.contains(strCategoryId)) {
				
				cbCategory.setChecked(false);
				mSelectedCatIds.remove(strCategoryId);
						
				if (rowData.bParentRow) {
					if (category.hasChildren()) {
						List<String> childIds = category.getChildIds();
						mSelectedCatIds.removeAll(childIds);
					}
					
					if (rowData.iNumChildViews > 0) {
						shrinkChildren(iIndex, rowData.iNumChildViews);
						rowData.iNumChildViews = 0;
					}
				}				
			} else {
					
				cbCategory.setChecked(true);
				mSelectedCatIds.add(strCategoryId);
					
				if (rowData.bParentRow) {
					expandChildren(v);		
				}
			}			
		}		
	};
	
	/**
	 * Removes a shrinking row from the layout only once its collapse animation ends.
	 */
	private class CategoryRowShrinkListener extends SimpleAnimationListener {
		
		View mView;
		
		public CategoryRowShrinkListener(View view) {
			mView = view;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mMainLayout.removeView(mView);
		}		
	}
	
	/**
	 * Changes only the checkbox display, not the selection; ids with no row in the current
	 * filtered layout are ignored.
	 */
	void updateRowState(String strCategoryId, boolean bState) {
		
		View vCategoryRow = mRowViews.get(strCategoryId);
		if (vCategoryRow != null) {
			CheckBox cbCategory = (CheckBox) vCategoryRow.findViewById(R.id.category_detail_checkbox);
			cbCategory.setChecked(bState);
		}
	}
	
	public void setFilteredList(List<Category> filteredList) {
		mFilteredList = filteredList;
		buildFilteredCategoryLayout();
	}
	
	/**
	 * Non-empty text is handed to mCategoryFilter; null or empty text brings back the normal
	 * layout with selections intact.
	 */
	public void doFilter(CharSequence s) {
		if (s != null && s.length() > 0) {		
			if (mCategoryFilter != null) {
				mCategoryFilter.filter(s);
			}
		} else {
			buildCategoryLayout();
		}		
	}
}
