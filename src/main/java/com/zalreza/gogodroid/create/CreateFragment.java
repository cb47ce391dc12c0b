/*
 * Shows a tab listing rate-it suggestion cards in a vertical RecyclerView, plus two pill buttons
 * that start a review or a postcard flow through the hosting menu activity. The adapter is built
 * only after the rate-it manager reports that its data has loaded. The view may be created before
 * or after that callback, so the callback and onCreateView each attach the adapter, and whichever
 * runs second makes it stick. Receivers registered in onAttach and unregistered in onDetach pass
 * review-published and review-deleted broadcasts to the adapter, which removes or resets the
 * matching card.
 */
package com.zalreza.gogodroid.create;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ForYouRateItManager;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.app.GogoManager;
import com.zalreza.utilities.app.GogoTabFragment;

public class CreateFragment extends GogoTabFragment {

    public static final String TAG = "CreateFragment";

    RecyclerView rvRateIt;

    ModalRateItAdapter mAdapter = null;

    private UpdateReviewBroadcastReceiver updateReviewBroadcastReceiver = null;
    private DeleteReviewBroadcastReceiver deleteReviewBroadcastReceiver = null;

    View vReview;
    View vPostcard;

    public static CreateFragment newInstance() {
        Bundle args = new Bundle();


        CreateFragment fragment = new CreateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not recreated on configuration changes, so onCreate and the data
        // load run once and mAdapter survives rotation.
        setRetainInstance(true);

        ForYouRateItManager mgr = ForYouRateItManager.getInstance();

        // onError does nothing, so mAdapter stays null, the list stays empty and both receivers
        // ignore their broadcasts.
        mgr.getData(new GogoManager.DataLoadedListener() {
            @Override
            public void onDataLoaded(GogoManager mgr) {
                mAdapter = new ModalRateItAdapter();
                // rvRateIt is still null if data arrives before onCreateView; in that case the
                // setAdapter call in onCreateView attaches the adapter instead.
                if(rvRateIt!=null) {
                    rvRateIt.setAdapter(mAdapter);
                }
            }

            @Override
            public void onError(GogoManager mgr) {

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.create_fragment, container, false);

        rvRateIt = (RecyclerView) rootView.findViewById(R.id.create_rateit_recycler);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvRateIt.setLayoutManager(layoutManager);
        // Fixed size lets RecyclerView skip a full relayout of itself when the adapter reports
        // removed or changed rows.
        rvRateIt.setHasFixedSize(true);
        // Passes null if the data load has not finished yet; the load callback attaches the
        // adapter later.
        rvRateIt.setAdapter(mAdapter);

        vReview = rootView.findViewById(R.id.pill_review);
        vPostcard = rootView.findViewById(R.id.pill_postcard);


        vReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZalrezaMenuActivity activity = ZalrezaMenuActivity.getZalrezaMenuActivity(CreateFragment.this);
                // The action is skipped silently when no menu activity is returned.
                if(activity!=null) {
                    activity.startReview("splashboard");
                }
            }
        });

        vPostcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZalrezaMenuActivity activity = ZalrezaMenuActivity.getZalrezaMenuActivity(CreateFragment.this);
                if(activity!=null) {
                    activity.startPostcard("splashboard");
                }
            }
        });


        return rootView;
    }

    /**
     * Receivers are registered on the attaching context, while onDetach unregisters them through
     * getTopActivity().
     */
    @Override
    public void onAttach(Context context) {
        //register publish receiver
        IntentFilter updateReviewIntentFilter = new IntentFilter("com.zalreza.gogodroid.update_review");
        updateReviewBroadcastReceiver = new UpdateReviewBroadcastReceiver();
        context.registerReceiver(updateReviewBroadcastReceiver, updateReviewIntentFilter);


        //register delete receiver
        IntentFilter deleteReviewIntentFilter = new IntentFilter("com.zalreza.gogodroid.delete_review");
        deleteReviewBroadcastReceiver = new DeleteReviewBroadcastReceiver();
        context.registerReceiver(deleteReviewBroadcastReceiver, deleteReviewIntentFilter);


        // The base onAttach runs only after both receivers are registered.
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Activity activity = getTopActivity();


        if(updateReviewBroadcastReceiver!=null ) {
            try {
                // Any exception, including one from a null activity, is logged at debug level and
                // leaves the field set; the field is cleared only after a successful unregister.
                activity.unregisterReceiver(updateReviewBroadcastReceiver);
                updateReviewBroadcastReceiver=null;
            }catch (Exception ee) {
                Log.d(TAG, ee.toString());
            }
        }

        if( deleteReviewBroadcastReceiver!=null) {
            try {
                activity.unregisterReceiver(deleteReviewBroadcastReceiver);
                deleteReviewBroadcastReceiver = null;
            } catch(Exception ee) {
                Log.d(TAG, ee.toString());
            }
        }

        super.onDetach();

    }

    /**
     * On update_review, parses the placeInfo extra as JSON, reads its id and drops that card,
     * since a place with a published review needs no suggestion.
     */
    private class UpdateReviewBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(mAdapter!=null) {
                String strPlace = intent.getStringExtra("placeInfo");
                String updatedPlaceId = JsonUtils.getJSONString(JsonUtils.createJSONObject(strPlace), "id");

                mAdapter.reviewPublished(updatedPlaceId);
            }
        }
    }

    /**
     * On delete_review, uses the placeid extra as is and resets the matching card to unrated,
     * keeping it in the list.
     */
    private class DeleteReviewBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mAdapter!=null) {
                String strDeletedPlaceId = intent.getStringExtra("placeid");

                mAdapter.reviewDeleted(strDeletedPlaceId);
            }
        }
    }

    @Override
    public void scrollToTop() {
        if(rvRateIt!= null) {
            // Position 0 is the adapter's header row, so this scrolls past every card.
            rvRateIt.smoothScrollToPosition(0);
        }
    }
}
