/*
 * Lets the user edit a trip's list of editors. The launching Intent supplies the current editors
 * and an optional owner, and each editor is shown as a row that can be removed. An autocomplete
 * field searches friends while the user types, and picking a suggestion adds that user. The
 * editors list, the currentEditors id set and the rows on screen change together, so the three
 * always match. Done returns the list with RESULT_OK, and Discard just finishes. When a trip id is
 * present, an invite token is fetched in the background and stored for the invite link properties.
 */
package com.zalreza.gogodroid.trips;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.gogodroid.models.UserModel;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.RoundedImageView;
import com.zalreza.utilities.ui.SimpleTextWatcher;

import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripEditorsActivity extends GogoActivity {

    private static final String TAG = TripEditorsActivity.class.getSimpleName();

    /**
     * Upper bound on editors.size(). Once it is reached, new picks are refused with a toast. The
     * owner is held separately and does not count toward it.
     */
    static final int MAX_EDITORS = 10;
    AQuery aq = null;
    /**
     * Latest search results. Each successful search replaces this list, and the suggestion click
     * handler indexes into it.
     */
    ArrayList<UserModel> items = null;
    TripEditorsAdapter friendAdapter = null;
    /**
     * The list the caller passed in. It is changed in place by adds and removals and returned as
     * it stands on Done.
     */
    ArrayList<UserModel> editors = null;
    UserModel owner = null;
    /**
     * Editor ids parsed to int, used to reject duplicate picks. Every id goes through
     * Integer.parseInt, so editor ids must be numeric strings.
     */
    HashSet<Integer> currentEditors = null;

    AutoCompleteTextView friendTextView;
    private LayoutInflater inflater = null;
    LinearLayout editorsWrapperView = null;
    String placeName = null;
    String tripName = null;
    String tripId = null;
    /**
     * Set only when the token request succeeds. It stays null until then, and getBranchProps reads
     * it in whatever state it is in.
     */
    String inviteToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_editors);

        aq = new AQuery(this);

        inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        editorsWrapperView = (LinearLayout) findViewById(R.id.trip_editors_wrapper);
        friendTextView = (AutoCompleteTextView) findViewById(R.id.trip_editors_add);

        currentEditors = new HashSet<>();

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            // finish() does not leave onCreate, so the else branch is what keeps the rest of setup
            // from running without extras.
            finish();
        } else {
            // The caller must pass an "editors" list, because the loop below dereferences it
            // without a null check.
            editors = bundle.getParcelableArrayList("editors");
            for (UserModel editor : editors) {
                currentEditors.add(Integer.parseInt(editor.id));
            }

            // The owner is optional. Without it the owner row is hidden and no search result is
            // filtered out.
            if (getIntent().hasExtra("owner")) {
                owner = bundle.getParcelable("owner");
            }
            tripName = getIntent().getStringExtra("tripName");
            placeName = getIntent().getStringExtra("placeName");
            tripId = getIntent().getStringExtra("tripId");

            // A caller can ask for the soft keyboard to stay hidden when the screen opens.
            if (getIntent().getBooleanExtra("dismissKeyboard", false)) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            items = new ArrayList<>();

            // The Handler is created on the UI thread, so the delayed search runnable also runs
            // there.
            final Handler searchHandler = new Handler();
            friendTextView.addTextChangedListener(new SimpleTextWatcher() {

                // Debounce delay in milliseconds. If the user types three letters 200 ms apart,
                // each keystroke cancels the pending run and reposts it, so only one search runs,
                // 500 ms after the last key.
                final long SEARCH_DELAY = 500;
                private Runnable executeSearch = new Runnable() {
                    @Override
                    public void run() {
                        // The text is read when the runnable fires, not when the key was pressed,
                        // so the search always uses the latest input.
                        String searchKeyword = friendTextView.getText().toString();

                        // Blank input sends no request, and the previous suggestions stay in
                        // place.
                        if (!StringUtils.isNullOrBlank(searchKeyword)) {
                            ZalrezaAPI.getInstance().searchFriends(aq, searchKeyword, true, new AjaxCallback<JSONObject>() {

                                @Override
                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                    // Any status other than 200 is ignored, and the current
                                    // adapter is kept.
                                    if (status.getCode() == 200) {
                                        try {
                                            // The list is replaced before parsing starts. If a
                                            // JSONException stops the loop partway, the users
                                            // parsed so far are still shown below.
                                            items = new ArrayList<>();

                                            JSONArray users = ZalrezaAPI.getResult(json).getJSONArray("users");
                                            int count = users.length();
                                            for (int i = 0; i < count; i++) {

                                                final UserModel user = UserModel.parseRawUser(users.getJSONObject(i));
                                                // Only the owner is filtered out here, by comparing
                                                // string ids. Users who are already editors still
                                                // appear and are rejected on click.
                                                if (owner == null || !owner.id.equals(user.id)) {
                                                    items.add(user);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // A new adapter is built for each result set. It wraps the
                                        // same items list that the click handler reads.
                                        friendAdapter = new TripEditorsAdapter(getApplicationContext(), aq, items);
                                        friendTextView.setAdapter(friendAdapter);
                                        friendAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                };

                @Override
                public void afterTextChanged(Editable s) {
                    if (s != null) {
                        searchHandler.removeCallbacks(executeSearch);
                        searchHandler.postDelayed(executeSearch, SEARCH_DELAY);
                    }
                }
            });

            friendTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                        final View view, int position, long id) {

                    // The limit is checked before duplicates. At 10 editors, even picking someone
                    // already added shows the limit toast.
                    if (editors.size() < MAX_EDITORS) {
                        // The row id is used directly as an index into items.
                        UserModel editor = items.get((int) id);
                        if (!currentEditors.contains(Integer.parseInt(editor.id))) {
                            // The list, the id set and the displayed rows are updated together so
                            // they stay in step.
                            editors.add(editor);
                            currentEditors.add(Integer.parseInt(editor.id));
                            displayEditorRow(editor);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.editor_already_added), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.editor_limit_reached), Toast.LENGTH_LONG).show();
                    }

                    // The keyboard is hidden and the field cleared whatever the outcome. Clearing
                    // the field schedules a search, but the blank text turns it into a no-op.
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(friendTextView.getWindowToken(), 0);
                    friendTextView.setText("");
                }
            });

            displayEditorsRows();
            GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {
                @Override
                public void onDone(View view) {
                    Intent resultIntent = new Intent();
                    // This is the same list object the activity has been mutating, so it reflects
                    // every add and remove made on screen.
                    resultIntent.putParcelableArrayListExtra("editors", editors);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }

                @Override
                public void onDiscard(View view) {
                    finish();
                }
            });

            // The token is requested only for a non-empty trip id. Without one, inviteToken stays
            // null.
            if (tripId != null && tripId.length() > 0) {
                ZalrezaAPI.getInstance().getTripInviteToken(aq, tripId, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        if (status.getCode() == 200) {
                            // The token is taken from the response's "result" field as a string.
                            inviteToken = JsonUtils.getJSONString(json, "result");
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the owner header, or hides it when there is no owner, then appends one row per editor
     * in list order. The wrapper is not cleared first, so this runs only once, from onCreate.
     */
    private void displayEditorsRows() {
        // display owner
        LinearLayout v = (LinearLayout) findViewById(R.id.trip_owner);
        if (owner != null) {
            aq.id(v.findViewById(R.id.trip_create_picture)).
                    image(owner.thumbPicture, false, true, 0, R.drawable.default_avatar, null, -2);
            TextView nameView = (TextView) v.findViewById(R.id.trip_create_username);
            nameView.setText(owner.displayName);
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }

        for (final UserModel editor : editors) {
            displayEditorRow(editor);
        }
    }

    /**
     * Inflates a row with attachToRoot false and then adds it to the wrapper explicitly. The
     * captured editor and row let the delete confirmation remove exactly this entry from the set,
     * the list and the layout.
     */
    void displayEditorRow(final UserModel editor) {
        final LinearLayout editorView = (LinearLayout) inflater.inflate(R.layout.editor_row, editorsWrapperView, false);
        editorsWrapperView.addView(editorView);
        RoundedImageView thumbView = (RoundedImageView) editorView.findViewById(R.id.trip_create_picture);
        TextView nameView = (TextView) editorView.findViewById(R.id.trip_create_username);
        ImageButton deleteView = (ImageButton) editorView.findViewById(R.id.trip_create_remove_editor);

        nameView.setText(editor.displayName);
        aq.id(thumbView).image(editor.thumbPicture, false, true, 0, R.drawable.default_avatar, null, -2);

        deleteView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new AlertDialog.Builder(new ContextThemeWrapper(TripEditorsActivity.this, R.style.ReviewDialogTheme))
                        .setTitle(R.string.delete_editor_dialog_title)
                        .setMessage(String.format(getString(R.string.delete_editor_dialog_message), editor.displayName))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The parsed int is boxed for HashSet.remove, matching the Integer
                                // values that were added.
                                currentEditors.remove(Integer.parseInt(editor.id));
                                // Removes the first element equal to this captured instance. It is
                                // the same object the row was built from.
                                editors.remove(editor);
                                editorsWrapperView.removeView(editorView);
                            }
                        }).setNegativeButton(R.string.no, null).show();
            }
        });
    }

    /**
     * Builds invite link properties for a given share channel. They carry the trip id, name and
     * invite token plus the signed-in user's id, names and picture as control parameters. If the
     * token request has not returned yet, the token parameter is null.
     */
    private LinkProperties getBranchProps(String channel) {
        LinkProperties linkProperties = new LinkProperties()
                .setFeature("invite")
                .setStage("my list")
                .setChannel(channel)
                .addTag("Android")
                .addControlParameter("inviting_channel", "my list invite")
                .addControlParameter("inviting_source", channel)
                .addControlParameter("inviting_tripplan_token", inviteToken)
                .addControlParameter("inviting_tripplan_id", tripId)
                .addControlParameter("inviting_tripplan_name", tripName);
        // Assumes ProfileManager has a current user, because its fields are read without a null
        // check.
        UserItem user = ProfileManager.getUserItem();
        linkProperties.addControlParameter("inviting_user_id", user.getId())
                .addControlParameter("inviting_user_name", user.getDisplayName())
                .addControlParameter("inviting_user_first_name", user.getFirstName())
                .addControlParameter("inviting_user_picture", user.getPictureLarge());
        return linkProperties;
    }
}
