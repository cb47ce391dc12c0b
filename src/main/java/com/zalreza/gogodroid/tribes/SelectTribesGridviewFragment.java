/*
 * Hosts the tribe grid. onCreate reads the mode and tag list from the launching activity's intent
 * extras, builds the matching adapter, and retains the fragment, so the adapter and its loaded
 * data outlive the activity being recreated. onCreateView inflates the grid, points the adapter at
 * the current activity, and shows a spinner until the adapter's listener reports that the data is
 * ready. Callers read the selection with getResult, save it with saveResults, or count members
 * with getMyTribesCount.
 */
package com.zalreza.gogodroid.tribes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.ui.GogoAdapterListener;
import com.zalreza.utilities.ui.SimpleGogoAdapterListener;

public class SelectTribesGridviewFragment extends GogoFragment {
    
    // Public Constants
    
    public static final String FILTER_MODE = "Filter";
    public static final String READ_MODE = "ReadOnly";
    public static final String TAGGED_TRIBES = "tagged_tribe_list";
    /**
     * This is the key of the intent extra that holds FILTER_MODE, READ_MODE or any other value;
     * any other value means the grid edits the user's profile.
     */
    public static final String MODE = "Mode";
    
    public static final String FRAGMENT_TAG =  "SelectTribesGridviewFragment";
    
    // Data

    private SelectTribesGridviewAdapter mTribesAdapter = null;
    ProgressBar mLoadingAnimation;
    /**
     * Set by the listener when data arrives. It decides whether a recreated view shows the spinner
     * again.
     */
    boolean mDataLoaded = false;
    private boolean mFilterMode = false; // When selecting a tag list in place of saving the current selections.
    private boolean mReadOnly = false;
    private String mTaggedTribes = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            // A missing mode defaults to "", which matches neither value and so selects profile
            // mode.
            String s = extras.getString(SelectTribesGridviewFragment.MODE, "");
            mFilterMode = s.equals(FILTER_MODE);
            mReadOnly = s.equals(READ_MODE);
            mTaggedTribes = extras.getString(SelectTribesGridviewFragment.TAGGED_TRIBES, "");
        }
        
        // READ_MODE also uses the tag-list constructor, so the adapter runs in filter mode as well
        // as read-only. This fragment's mFilterMode stays false in that case.
        if (mFilterMode || mReadOnly) {
            mTribesAdapter = new SelectTribesGridviewAdapter(getActivity(), tribesListener, mTaggedTribes, mReadOnly);
        }
        else {
            mTribesAdapter = new SelectTribesGridviewAdapter(getActivity(), tribesListener);
        }
        // The fragment is retained so the adapter is built only once, even when the activity is
        // recreated.
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {

        View inflatedView = inflater.inflate(R.layout.tribe_gridview, container, false);
        
        mLoadingAnimation = (ProgressBar)inflatedView.findViewById(R.id.tribes_progress);
        if (! mDataLoaded) {
            // show loading progress
            mLoadingAnimation.setVisibility(View.VISIBLE);
        }
        
        GridView grid = (GridView) inflatedView.findViewById(R.id.tribes_gridview);
        
        // The adapter is given the new activity before it is attached, so getView and the error
        // dialog use the live activity.
        mTribesAdapter.setActivity(getActivity());
        grid.setAdapter(mTribesAdapter);

        return inflatedView;
    }
    
    public int getMyTribesCount() {
        return mTribesAdapter.getMyTribesCount();
    }
    
    @Override
    protected void onNewScreenView() {
        if (!mFilterMode) {
            // Screen views are recorded in profile mode and in read-only mode, but not in filter
            // mode.
            MixPanelHelper.sendScreenView("settings - tribes", null, false, null, null, null);
        }
    }
    
    public boolean isFilterMode() {
        return mFilterMode;
    }
    
    public String getResult() {
        return mTribesAdapter.getResult();
    }
    
    public void saveResults() {
        // This has an effect only in profile mode, because the adapter does nothing in filter
        // mode.
        mTribesAdapter.updateTribes();
    }
    
    /**
     * The field initializer runs before onCreate, so the listener already exists when it is passed
     * to the adapter. Data can arrive before onCreateView has made the spinner, which is why
     * mLoadingAnimation is checked for null.
     */
    private GogoAdapterListener tribesListener = new SimpleGogoAdapterListener () {
        
        @Override
        public void onDataReady() {
            mDataLoaded = true;
            if (mLoadingAnimation != null) {
                mLoadingAnimation.setVisibility(View.GONE);
            }
        }
    };
}
