/*
 * Shows one user's guides in a grid backed by a GuidesEndlessAdapter. newInstance stores the user
 * id and name as arguments. onCreate reads them and builds the adapter once, because the instance
 * is retained. Each onCreateView binds the views and calls displayGrid, which checks connectivity,
 * shows either the grid or a no-connection stub, and points the wrapped adapter at the current
 * activity. The empty-state texts are worded for the signed-in user or for another user by name.
 */
package com.zalreza.gogodroid.guides;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.network.NetworkConnectivity;

public class GuidesFragment extends GogoFragment {
    private static final String ARG_USER_ID = "userId";
    private static final String ARG_USER_NAME = "userName";

    private String mUserId = null;
    private String mUserName = null;

    private GridView gvGuides = null;
    private RelativeLayout rlEmpty = null;
    private ViewStub vsNoConnection = null;

    private GuidesEndlessAdapter mAdapter = null;

    /**
     * Stores the keys that onCreate reads back from getArguments.
     */
    public static GuidesFragment newInstance(String userId, String userName) {
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_USER_NAME, userName);

        GuidesFragment fragment = new GuidesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Writes the same keys as intent extras, along with the screen the user came from, on an
     * activity intent titled with the guides title.
     */
    public static Intent newIntent(Context context, String userId, String userName) {
        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, GuidesFragment.class).setTitle(R.string.title_activity_guides).create();
        intent.putExtra(ARG_USER_ID, userId);
        intent.putExtra(ARG_USER_NAME, userName);
        intent.putExtra("previous_screen", "profile");

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the id and name stay null, and the adapter is built with a null user
        // id.
        Bundle args = getArguments();
        if (args != null) {
            mUserId = args.getString(ARG_USER_ID);
            mUserName = args.getString(ARG_USER_NAME);
        }

        AQuery aq = new AQuery(getActivity());
        mAdapter = new GuidesEndlessAdapter(getActivity(), aq, mUserId);

        // The adapter and its loaded pages survive rotation, which is why displayGrid re-points
        // the wrapped adapter at the new activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.guides_fragment, container, false);

        gvGuides = (GridView) rootView.findViewById(R.id.guides_grid);
        rlEmpty = (RelativeLayout) rootView.findViewById(R.id.guides_empty_wrapper);
        vsNoConnection = (ViewStub) rootView.findViewById(R.id.guides_no_connection);

        displayGrid();

        TextView tvEmptyTitle = (TextView) rootView.findViewById(R.id.empty_guides_title);
        TextView tvEmptyDescription = (TextView) rootView.findViewById(R.id.empty_guides_description);

        // The own profile gets fixed second-person texts; others get texts formatted with
        // mUserName.
        if (ProfileManager.isCurrentUser(mUserId)) {
            tvEmptyTitle.setText(getString(R.string.you_no_guides_title));
            tvEmptyDescription.setText(getString(R.string.you_no_guides_description));
        } else {
            tvEmptyTitle.setText(getString(R.string.no_guides_title, mUserName));
            tvEmptyDescription.setText(getString(R.string.no_guides_description, mUserName));
        }

        return rootView;
    }

    @Override
    protected void onNewScreenView() {
        ((GogoActivity) getActivity()).sendMixPanelScreenView("guides overview");
    }

    /**
     * Connectivity is checked once per view creation; a later change in connectivity does not
     * switch the views back.
     */
    private void displayGrid() {
        boolean connected = NetworkConnectivity.isConnected(getActivity());
        if (connected) {
            gvGuides.setVisibility(View.VISIBLE);
            vsNoConnection.setVisibility(View.GONE);
        } else {
            gvGuides.setVisibility(View.GONE);
            // When offline, the empty wrapper is hidden too, so only the no-connection stub shows.
            rlEmpty.setVisibility(View.GONE);
            vsNoConnection.setVisibility(View.VISIBLE);
        }

        ((GuidesAdapter) mAdapter.getWrappedAdapter()).setContext(getActivity());
        // The adapter is attached even when offline; the grid stays hidden in that case.
        gvGuides.setAdapter(mAdapter);
        // While connected, the empty wrapper shows whenever the adapter reports no items.
        if (connected) {
            gvGuides.setEmptyView(rlEmpty);
        }
    }
}
