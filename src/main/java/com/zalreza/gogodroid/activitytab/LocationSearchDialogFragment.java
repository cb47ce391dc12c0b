/*
 * Shows the location picker as a dialog with no title, placed under the action bar, with a search
 * box above a list backed by LocationSearchAdapter. Typing two or more characters sends a city
 * search through SearchHelper and ZalrezaAPI, and the callback switches the adapter to the
 * returned results; fewer characters switch it back to the fixed choices. Tapping a row sends that
 * row's JSON as a string to the target fragment's onActivityResult and closes the dialog. Callers
 * must therefore set a target fragment and create the dialog through newInstance, so that the
 * arguments exist.
 */
package com.zalreza.gogodroid.activitytab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.SearchHelper;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.SimpleTextWatcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationSearchDialogFragment extends DialogFragment {
    /**
     * Intent extra key under which the selected row's JSON text is returned.
     */
    public static final String SELECTED_OBJECT = "selectedObject";

    private static final String MODE = "mode";
    private static final String SELECTED_TYPE = "selectedType";
    private static final String EXCLUDE_NEARBY = "exclude_nearby";
    /**
     * Shortest search text that starts a network search; a response that arrives later is applied
     * only while the text is still at least this long.
     */
    static final int MIN_SEARCH_CHARS = 2;

    EditText mSearchText;
    ListView mListView;

    AQuery mAQ;
    LocationSearchAdapter mLocationAdapter;
    SearchHelper mSearchHelper;

    /**
     * The arguments go into a Bundle so that onCreate can rebuild the adapter from them, including
     * when the system recreates the fragment.
     */
    public static LocationSearchDialogFragment newInstance(String selectedType,
                                                           int mode,
                                                           boolean bExcludeNearby) {
        Bundle args = new Bundle();
        args.putString(SELECTED_TYPE, selectedType);
        args.putInt(MODE, mode);
        args.putBoolean(EXCLUDE_NEARBY, bExcludeNearby);
        LocationSearchDialogFragment fragment = new LocationSearchDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments there is no mode or selected type for the adapter, so the dialog
        // closes and the adapter and helpers stay null.
        if (bundle == null) {
            dismiss();
            return;
        }

        mAQ = new AQuery(getActivity());
        // Field initializers run before onCreate, so mSearchListener is already set when it is
        // handed in here.
        mSearchHelper = new SearchHelper(mSearchListener);

        mLocationAdapter = new LocationSearchAdapter(getActivity(),
                bundle.getInt(MODE),
                bundle.getString(SELECTED_TYPE),
                bundle.getBoolean(EXCLUDE_NEARBY));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title has to be removed on the window before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // A transparent window background lets the inflated layout draw its own background instead
        // of the default dialog one.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        // Place the dialog just below the status bar and action bar.
        params.y = getResources().getDimensionPixelSize(R.dimen.status_and_actionbar_margin);
        // Place the dialog at the top center of the screen.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(params);

        View rootView = inflater.inflate(R.layout.location_search_dialog, container, false);
        mSearchText = (EditText) rootView.findViewById(R.id.search_text);
        mListView = (ListView) rootView.findViewById(R.id.list_view);
        mListView.setAdapter(mLocationAdapter);
        mListView.setOnScrollListener(mScrollListener);
        mListView.setOnItemClickListener(mItemClickListener);
        mSearchText.addTextChangedListener(mSearchTextWatcher);

        // Focus starts on the list rather than on the search box.
        mListView.requestFocus();
        return rootView;
    }

    private AdapterView.OnItemClickListener mItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is either a fixed choice or a search result, depending on what the
                    // adapter is showing at the moment of the tap.
                    JSONObject jsonSelected = (JSONObject)mLocationAdapter.getItem(position);
                    if (jsonSelected != null) {
                        // Update the current selected item to the LocationAdapter
                        // so that it will display the selected radio button when the dialog
                        // is to be reopened for selection again.
                        // ONLY for the non search results items.
                        if (!mLocationAdapter.hasSearchResults()) {
                            mLocationAdapter.setSelected(position);
                        }

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(SELECTED_OBJECT, jsonSelected.toString());
                        // The target fragment receives the result directly, with the request code
                        // it registered, rather than through an activity.
                        getTargetFragment().onActivityResult(getTargetRequestCode(),
                                Activity.RESULT_OK,
                                resultIntent);

                        dismiss();
                    }
                }
            };

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only the start of a touch drag hides the keyboard; other scroll state changes leave
            // it as it is.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                GogoUIUtils.hideKeyboard(getActivity(), mSearchText);
                // Focus moves to the list so that the search box no longer holds it.
                mListView.requestFocus();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    };

    private TextWatcher mSearchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                String strSearchTerm = mSearchText.getText().toString();
                // If the number of characters less than the min,
                // clear the search results so that it will display the choices.
                if (strSearchTerm.length() < MIN_SEARCH_CHARS) {
                    mLocationAdapter.setData(null);
                    mLocationAdapter.notifyDataSetChanged();
                } else {
                    mSearchHelper.updateSearch(strSearchTerm, false);
                }
            }
        }
    };

    private SearchHelper.PerformSearchListener mSearchListener =
            new SearchHelper.PerformSearchListener() {
                @Override
                public void performSearch(String searchTerm) {
                    // Responses come back to globalSearchCallback.
                    ZalrezaAPI.getInstance().searchForCity(mAQ,
                            searchTerm,
                            globalSearchCallback);
                }
            };

    AjaxCallback<JSONObject> globalSearchCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            // Only update the search results when the user is still searching.
            // Don't wanna update if the user has already cleared the search text,
            // in which case, we are now supposed to show the location choices.
            String searchTerm = mSearchText.getText().toString();
            // For example, if the user typed "par" and then deleted back to "p" before the
            // response arrived, this check drops the response so the choices stay shown; responses
            // with any status other than 200 are ignored too.
            if (searchTerm.length() >= MIN_SEARCH_CHARS && status.getCode() == 200) {
                JSONArray jaResults = ZalrezaAPI.getResults(object);
                // A null results array leaves the current list in place, while an empty one makes
                // the adapter fall back to the choices.
                if (jaResults != null) {
                    mLocationAdapter.setData(jaResults);
                    mLocationAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
