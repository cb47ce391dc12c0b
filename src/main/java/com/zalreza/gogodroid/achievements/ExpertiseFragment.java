/*
 * Shows one user's levels in a list fed by ExpertiseAdapter, with a spinner while loading and an
 * empty panel when there is nothing to list. onCreate reads the user id and name from the
 * arguments and builds the adapter before any view exists. onCreateView binds that adapter and
 * picks the starting state, and the adapter's onDataReady callback later switches between the list
 * and the empty panel. A tab update or a change of user replaces the adapter wholesale through
 * refreshExpertise, and a user change also rewrites the arguments. The level-up button opens a
 * points dialog that targets this fragment.
 */
package com.zalreza.gogodroid.achievements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.activitytab.ActivityTabTabbedFragment;
import com.zalreza.gogodroid.leaderboard.GetPointsDialogFragment;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.GogoAdapterListener;
import com.zalreza.utilities.ui.SimpleGogoAdapterListener;

public class ExpertiseFragment extends GogoTabFragment implements ZalrezaMenuActivity.UpdateTabListener,
        ActivityTabTabbedFragment.UserUpdateListener {

    /**
     * Keys used both for the intent extras in newIntent and for the arguments bundle that onCreate
     * reads back.
     */
    private static final String USER_ID = "userId";
    private static final String USER_NAME = "userName";

    private String mUserId = null;
    private String mUserName = null;

    /**
     * Created in onCreate and replaced by refreshExpertise, so the list view and listener must
     * always be pointed at the current instance.
     */
    ExpertiseAdapter mExpertiseAdapter = null;

    View vEmptyWrapper = null;
    TextView tvEmptyMessage = null;
    ListView lvExpertise = null;
    ProgressBar pbLoader = null;
    Button btnLevelUp = null;

    /**
     * Builds an intent that hosts this fragment in SimpleFragmentActivity, titled with the levels
     * string, and carries the id and name as extras.
     */
    public static Intent newIntent(Context context,  String userId, String userName) {

        Intent intent = new SimpleFragmentActivity.IntentBuilder(context, ExpertiseFragment.class).setTitle(R.string.levels).create();
        intent.putExtra(USER_ID, userId);
        intent.putExtra(USER_NAME, userName);
        return intent;
    }

    /**
     * onCreate reads these arguments without a null check, so a fragment made any other way must
     * still get a bundle with both keys.
     */
    public static ExpertiseFragment newInstance(String title, String userId, String userName) {

        ExpertiseFragment fragment = new ExpertiseFragment();
        Bundle bundle = fragment.createBundleWithTitle(title);
        bundle.putString(USER_ID, userId);
        bundle.putString(USER_NAME, userName);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        mUserId = bundle.getString(USER_ID);
        mUserName = bundle.getString(USER_NAME);


        // The adapter exists before the view, so by the time onCreateView runs it may already hold
        // its result; that is why onCreateView checks isDataReady.
        mExpertiseAdapter = new ExpertiseAdapter(this, mUserId, mUserName);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.expertise_fragment, container, false);
        vEmptyWrapper = rootView.findViewById(R.id.expertise_empty_wrapper);
        tvEmptyMessage = (TextView) rootView.findViewById(R.id.expertise_empty_message);
        lvExpertise = (ListView) rootView.findViewById(R.id.expertise_list);
        pbLoader = (ProgressBar) rootView.findViewById(R.id.expertise_loader);
        btnLevelUp = (Button) rootView.findViewById(R.id.expertise_level_up);

        lvExpertise.setAdapter(mExpertiseAdapter);
        // The listener is attached after binding, so the branch below sets the starting state from
        // what the adapter already holds.
        mExpertiseAdapter.setListener(gogoAdapterListener);

        // The spinner shows only for zero rows with data not yet ready; for example, zero rows
        // with data ready means a finished empty load, so the empty panel shows instead.
        if(mExpertiseAdapter.getCount() == 0 && !mExpertiseAdapter.isDataReady())
            pbLoader.setVisibility(View.VISIBLE);
        else {
            pbLoader.setVisibility(View.GONE);
            if(mExpertiseAdapter.getCount() == 0)
                displayEmptyView();
        }

        btnLevelUp.setOnClickListener(levelUpClickListener);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 101 together with RESULT_OK starts the postcard flow; every other
        // result is ignored.
        if(requestCode == 101 && resultCode == Activity.RESULT_OK)
            ReviewHelper.startPostcard(this, "level up");
    }

    @Override
    protected void onNewScreenView() {
        MixPanelHelper.sendScreenView("level", null, false, null, null, mUserId);
    }

    /**
     * The adapter calls this when its load finishes; it hides the spinner and then shows the empty
     * panel for zero rows or the list otherwise.
     */
    private GogoAdapterListener gogoAdapterListener = new SimpleGogoAdapterListener() {
        public void onDataReady() {
            pbLoader.setVisibility(View.GONE);
            if(mExpertiseAdapter.getCount() == 0)
                displayEmptyView();
            else
                displayMainView();
        }
    };

    @Override
    public void onUpdateTab() {
        refreshExpertise();
    }

    @Override
    public void onUserUpdate(String userId, String userName) {
        // userId must not be null, since equals is called on it; the same id means no reload at
        // all.
        if(!userId.equals(mUserId)) {
            mUserId = userId;
            mUserName = userName;

            // The new user is written back into the arguments so that a recreated fragment reads
            // it in onCreate.
            final Bundle bundle = getArguments();
            bundle.putString(USER_ID, mUserId);
            bundle.putString(USER_NAME, mUserName);

            // pbLoader is null until onCreateView has run; without a view, only the adapter is
            // replaced.
            if (pbLoader != null) {
                pbLoader.setVisibility(View.VISIBLE);
                vEmptyWrapper.setVisibility(View.GONE);
            }
            refreshExpertise();
        }
    }

    @Override
    public void scrollToTop() {
        if(lvExpertise != null)
            lvExpertise.smoothScrollToPosition(0, 0);
    }

    public void startLoginProcess() {

        Activity activity = getActivity();

        final String strMessage = getString(R.string.upsell_message_photo);
        AccountHelper.logInUpsellWithMessage(activity, strMessage);
    }

    /**
     * A null mUserId counts as the current user. The own-profile case shows its own message plus
     * the level-up button, while another user's case shows a message naming them and hides the
     * button.
     */
    void displayEmptyView() {

        lvExpertise.setVisibility(View.GONE);
        vEmptyWrapper.setVisibility(View.VISIBLE);

        final String strMessage;
        boolean bIsCurrentUser;
        if(mUserId == null || ProfileManager.isCurrentUser(mUserId))
            bIsCurrentUser = true;
        else
            bIsCurrentUser = false;

        if(!bIsCurrentUser) {
            strMessage = getString(R.string.expertise_empty_other_user, mUserName);
            btnLevelUp.setVisibility(View.GONE);
        } else {
            strMessage = getString(R.string.expertise_empty_this_user);
            btnLevelUp.setVisibility(View.VISIBLE);
        }

        tvEmptyMessage.setText(strMessage);

    }

    void displayMainView() {
        lvExpertise.setVisibility(View.VISIBLE);
        vEmptyWrapper.setVisibility(View.GONE);
    }

    /**
     * Makes a fresh adapter rather than reloading the old one, and rebinds only when the list
     * exists; otherwise onCreateView binds it later.
     */
    private void refreshExpertise() {
        mExpertiseAdapter = new ExpertiseAdapter(ExpertiseFragment.this, mUserId, mUserName);
        if(lvExpertise != null) {
            lvExpertise.setAdapter(mExpertiseAdapter);
            mExpertiseAdapter.setListener(gogoAdapterListener);
        }
    }

    /**
     * Logs the Mixpanel action, then shows the level-up dialog with this fragment set as its
     * target.
     */
    private View.OnClickListener levelUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            MixPanelHelper.sendMixpanelAction("Mobile Achievements", "level up");
            GetPointsDialogFragment getPoints = GetPointsDialogFragment.newLevelUpInstance();
            getPoints.setTargetFragment(ExpertiseFragment.this, 0);
            getPoints.show(getFragmentManager(), "dialog"); // the target fragment's own manager: a target must share it
        }
    };
}
