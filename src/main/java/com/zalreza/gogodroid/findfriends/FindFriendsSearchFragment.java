/*
 * Lets the user search for friends by typing into an autocomplete field, shown in a translucent
 * SimpleFragmentActivity, and reports the outcome to the caller as an activity result. Each edit
 * reschedules one delayed query. When that query's response arrives, the shared items list is
 * refilled, and the dropdown adapter sorts and refilters it. Done or the keyboard's search action
 * returns RESULT_OK with the typed text. Picking a suggestion opens that user's profile, and on
 * coming back the activity finishes cancelled, as discard, back and home also do.
 */
package com.zalreza.gogodroid.findfriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.models.UserModel;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFriendsSearchFragment extends GogoFragment {

    /**
     * Key for the search term in the incoming arguments and in the result data sent back by
     * setSearchTerm.
     */
    public static final String SEARCH_TERM_EXTRA = "search_term";
    FindFriendsDropdownAdapter friendsDDAdapter = null;
    AutoCompleteTextView tvSearchTerm = null;
    /**
     * Shared with the dropdown adapter from onCreateView; SearchResultsCallback clears and refills
     * this same list.
     */
    ArrayList<UserModel> items = null;
    AQuery mAQ = null;
    Handler mHandler = null;
    /**
     * Set when a suggestion opens a profile, so that onResume finishes this activity as cancelled
     * once the profile activity returns.
     */
    boolean bDirectToProfile = false;

    /**
     * Debounce delay in milliseconds between the last edit and the query.
     */
    static final int SEARCH_DELAY = 500;

    /**
     * Builds the intent for the hosting activity; with a null term no extra is added, and the
     * field starts empty.
     */
    public static Intent newIntent(Context context, String searchTerm) {

        Intent retVal = new SimpleFragmentActivity.IntentBuilder(
                context, FindFriendsSearchFragment.class)
                .setTheme(R.style.GogoDroid_Translucent)
                .create();
        if (searchTerm != null) {
            retVal.putExtra(SEARCH_TERM_EXTRA, searchTerm);
        }

        return retVal;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance across activity recreation, so onCreate runs once and items
        // survives while onCreateView rebuilds the views.
        setRetainInstance(true);

        items = new ArrayList<UserModel>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        GogoActivity activity = (GogoActivity) getActivity();
        activity.setNavigationListener(backPressedListener);
        Bundle extras = getArguments();
        String strSearchTerm = (extras == null) ? null : extras.getString(SEARCH_TERM_EXTRA);

        mAQ = new AQuery(activity);

        View contentView = inflater.inflate(R.layout.find_friends_search_fragment, container, false);

        tvSearchTerm = (AutoCompleteTextView) contentView.findViewById(R.id.find_friends_search_autoComplete);

        // The term is filled in before searchTextWatcher is attached, so prefilling does not
        // schedule a query.
        if (strSearchTerm != null) {
            tvSearchTerm.append(strSearchTerm);
        }

        tvSearchTerm.setOnEditorActionListener(actionListener);
        tvSearchTerm.addTextChangedListener(searchTextWatcher);

        // A threshold of 1 lets the dropdown appear after a single typed character.
        tvSearchTerm.setThreshold(1);

        friendsDDAdapter = new FindFriendsDropdownAdapter(activity, mAQ, items);

        tvSearchTerm.setAdapter(friendsDDAdapter);

        tvSearchTerm.setOnItemClickListener(searchItemListener);

        // Runs 100 ms after onCreateView returns, once the field is part of the shown view tree,
        // and asks for the soft keyboard.
        tvSearchTerm.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(tvSearchTerm, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        // The debounced SubmitQuery posts go to this handler; onDestroy removes any that are still
        // pending.
        mHandler = new Handler();

        GogoUIUtils.doneDiscardActionBar(activity, new GogoUIUtils.DoneDiscardAbCallback() {

            @Override
            public void onDone(View doneView) {
                String strSearchTerm = tvSearchTerm.getText().toString();
                setSearchTerm(strSearchTerm);
            }

            @Override
            public void onDiscard(View discardView) {
                returnCancel();
            }
        });

        // The title view belongs to the action bar set up just above, so it is looked up in the
        // activity rather than in contentView.
        TextView tvTitle = (TextView) activity.findViewById(R.id.done_tv);
        tvTitle.setText(R.string.search);

        return contentView;
    }

    @Override
    public void onResume() {

        // True only after a suggestion was picked, so returning from the profile ends this search
        // activity with no result term.
        if (bDirectToProfile) {
            returnCancel();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {

        // Drops a query still waiting out its delay so it cannot run after the fragment is
        // destroyed.
        mHandler.removeCallbacks(SubmitQuery);

        GogoActivity gogoActivity = (GogoActivity) getActivity();
        if (gogoActivity != null) {
            AQUtility.cleanCacheAsync(gogoActivity);
        }

        super.onDestroy();
    }

    //Actions on key pressed
    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean handled = false;
            // Only the IME search action is consumed; other actions return false and get default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String strSearchTerm = tvSearchTerm.getText().toString();
                setSearchTerm(strSearchTerm);
                handled = true;
            }
            return handled;
        }
    };

    private AdapterView.OnItemClickListener searchItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            UserModel user = friendsDDAdapter.getItem(position);
            if (user != null) {
                bDirectToProfile = true;
                // The watcher is detached before the text is cleared, so clearing does not
                // schedule another query.
                tvSearchTerm.removeTextChangedListener(searchTextWatcher);
                tvSearchTerm.setText("");
                Intent intent = ProfileFragment.newProfileIntent(
                        getActivity(), user.id);
                startActivity(intent);
            }
        }
    };

    /**
     * Reads the field when it runs, not when it was posted, and skips null or blank text without
     * any request.
     */
    Runnable SubmitQuery = new Runnable() {

        @Override
        public void run() {

            String strTerm = tvSearchTerm.getText().toString();

            if (!StringUtils.isNullOrBlank(strTerm)) {

                ZalrezaAPI.getInstance().searchFriends(mAQ, strTerm, true,
                        new SearchResultsCallback());

            }

        }
    };

    /**
     * Rebuilds items from the response's "users" array. Because the list is cleared first, a
     * JSONException partway leaves only the users parsed before it. The adapter is then sorted and
     * refiltered with the field's text at callback time, which can differ from the term that was
     * queried.
     */
    private class SearchResultsCallback extends AjaxCallback<JSONObject> {
        SearchResultsCallback() {
        }

        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {

            String strTerm = tvSearchTerm.getText().toString();

            try {
                items.clear();
                JSONObject jsonResult = ZalrezaAPI.getResult(json);
                JSONArray jaFriends = jsonResult.getJSONArray("users");
                int nbrFriends = jaFriends.length();

                for (int i = 0; i < nbrFriends; i++) {
                    items.add(UserModel.parseRawUser(jaFriends.getJSONObject(i)));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            friendsDDAdapter.setItems(items);
            friendsDDAdapter.sort(userComparator);
            friendsDDAdapter.notifyDataSetChanged();
            friendsDDAdapter.getFilter().filter(strTerm);

        }
    }

    // Sort users alphabetically
    Comparator<UserModel> userComparator = new Comparator<UserModel>() {

        @Override
        public int compare(UserModel user1, UserModel user2) {
            // Case-sensitive String order: "Zoe" sorts before "adam" because uppercase letters
            // have lower char codes.
            return user1.displayName.compareTo(user2.displayName);
        }
    };

    TextWatcher searchTextWatcher = new SimpleTextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

            if (s != null) {


                // Each edit cancels the pending query and reposts it, so typing "abc" quickly
                // sends one query, 500 ms after the "c".
                mHandler.removeCallbacks(SubmitQuery);
                mHandler.postDelayed(SubmitQuery, SEARCH_DELAY);
            }

        }

    };

    /**
     * Returns RESULT_OK with the given term in the data under SEARCH_TERM_EXTRA; an empty string
     * is passed back unchanged.
     */
    void setSearchTerm(String strSearchTerm) {

        GogoActivity activity = (GogoActivity) getActivity();
        Intent data = new Intent();
        data.putExtra(SEARCH_TERM_EXTRA, strSearchTerm);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Cancels with no result data.
     */
    void returnCancel() {

        GogoActivity activity = (GogoActivity) getActivity();
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    private GogoActivity.GogoNavigationListener backPressedListener = new GogoActivity.GogoNavigationListener() {

        // Back and home both finish as cancelled and return true to mark the press as handled.
        @Override
        public boolean onBackPressed() {
            returnCancel();
            return true;
        }

        @Override
        public boolean onHomePressed() {
            returnCancel();
            return true;
        }
    };

}
