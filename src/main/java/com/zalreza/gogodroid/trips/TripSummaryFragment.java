/*
 * Shows the trips tab in one of three states: a list of trip summaries when the profile is logged
 * in, an empty placeholder when the list has nothing to show, or a sign-in panel with three login
 * buttons when logged out. onCreateView wires the views and the adapter. It then calls
 * displayUpsellOrMainView to pick the visible panel, and setupActionBar to fade the action bar by
 * login state. A receiver registered in onAttach and removed in onDetach repeats both steps and
 * refreshes the adapter on each default-trip update broadcast. The action bar is changed only
 * while shouldUpdateTitle holds.
 */
package com.zalreza.gogodroid.trips;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.app.GogoTabFragment;
import com.zalreza.utilities.ui.ActionBarTitleHelper;

public class TripSummaryFragment extends GogoTabFragment implements
		ZalrezaMenuActivity.UpdateTabListener
{
	public final static String TAG="TripSummaryFragment";
	View vMainView = null;
	RecyclerView rvSummary = null;
	private View vLoggedOutView = null;
	
	DisplayHelper displayMode = null;

	private Drawable mActionBarBackgroundDrawable = null;
	private ActionBarTitleHelper mActionBarHelper = null;
	
	private Button btnFacebookSignin;
	private Button btnGoogleSignin;
	private Button btnSignup;
	private View vEmptyView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes; the view fields are still reassigned
		// on every onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.trip_summary, container, false);
		rvSummary = (RecyclerView) rootView.findViewById(R.id.trip_summary_recycler);
		vMainView = rootView.findViewById(R.id.trip_summary_main_layout);
		vLoggedOutView = rootView.findViewById(R.id.trip_summary_logged_out_layout);
		vEmptyView = rootView.findViewById(R.id.trip_summary_empty);

		TextView tvLoggedOutMessage = (TextView) vLoggedOutView.findViewById(R.id.logged_out_message);
		TextView tvLoggedOutABText = (TextView) vLoggedOutView.findViewById(R.id.logged_out_ab_text);

		btnFacebookSignin = (Button) vLoggedOutView.findViewById(R.id.profile_facebook_signin);
		btnGoogleSignin = (Button)vLoggedOutView.findViewById(R.id.profile_google_signin);
		btnSignup = (Button)vLoggedOutView.findViewById(R.id.profile_signup);
		btnFacebookSignin.setOnClickListener(facebookSigninClickListener);
		btnGoogleSignin.setOnClickListener(googleSigninClickListener);
		btnSignup.setOnClickListener(signupClickListener);

		tvLoggedOutMessage.setText(R.string.trip_summary_create_account);
		tvLoggedOutABText.setText(R.string.trips);

		TripSummaryAdapter tripSummaryAdapter = new TripSummaryAdapter(this);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
		rvSummary.setLayoutManager(layoutManager);
		rvSummary.setHasFixedSize(true);
		rvSummary.setAdapter(tripSummaryAdapter);
		

		// Must run after setAdapter, because showEmptyView reads the row count from rvSummary's
		// adapter. Without an adapter the empty view could never be chosen.
		displayUpsellOrMainView();
		
		Activity activity = getActivity();
		displayMode = new DisplayHelper(activity);
		

		ActionBar ab = getGogoActionBar();
		if (ab != null)
		{
			mActionBarBackgroundDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ab_white);
			// mutate gives this drawable its own state, so the setAlpha calls in setupActionBar do
			// not change other drawables loaded from ab_white.
			mActionBarBackgroundDrawable.mutate();

			if (shouldUpdateTitle())
			{
				ab.setBackgroundDrawable(mActionBarBackgroundDrawable);
				ab.setTitle("");
				ab.setSubtitle(null);
			}
		}

		// setupActionBar needs both this helper and the background drawable, so it is called only
		// after both are assigned.
		mActionBarHelper = new ActionBarTitleHelper("", ContextCompat.getColor(getContext(), R.color.default_black));
		setupActionBar();
		
		return rootView;
	}

	@Override
	public void onAttach(Context context)
	{
		IntentFilter intentUpdateDefaultTrip = new IntentFilter("com.zalreza.gogodroid.default_trip_update");
		updateDefaultTripReceiver = new UpdateDefaultTripReceiver();

		// Registered on the attaching context, so the receiver lives from attach to detach rather
		// than with the view.
		context.registerReceiver(updateDefaultTripReceiver, intentUpdateDefaultTrip);
		super.onAttach(context);
	}

	@Override
	public void onDetach()
	{
		if (updateDefaultTripReceiver != null)
		{
			try
			{
				// If the receiver is not registered on this context, unregisterReceiver throws;
				// the exception is logged and the field stays non-null.
				getContext().unregisterReceiver(updateDefaultTripReceiver);
				// Cleared only after a successful unregister, so a later onDetach does not
				// unregister twice.
				updateDefaultTripReceiver = null;
			}
			catch (Exception e)
			{
				Log.d(TAG, e.toString());
			}
		}

		super.onDetach();
	}

	class UpdateDefaultTripReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Login state may have changed, so the panel and the action bar are re-chosen before
			// the list is redrawn.
			displayUpsellOrMainView();
			setupActionBar();

			if (rvSummary != null)
			{
				TripSummaryAdapter tripSummaryAdapter 
						= (TripSummaryAdapter)rvSummary.getAdapter();

				if (tripSummaryAdapter != null)
				{
					tripSummaryAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Non-null from onAttach until a successful unregister in onDetach.
	 */
	private UpdateDefaultTripReceiver updateDefaultTripReceiver = null;

	@Override
	public void onUpdateTab()
	{
		// shouldUpdateTitle is checked again here, so the action bar is restyled only if this tab
		// is the one now showing.
		setupActionBar();
	}


	/**
	 * Sets up action bar header.
	 */
	private void setupActionBar()
	{
		if (shouldUpdateTitle())
		{
			if (!ProfileManager.isLoggedIn())
			{
				// Alpha 0 hides the white bar and its title while logged out.
				mActionBarBackgroundDrawable.setAlpha(0);

				if (mActionBarHelper != null)
				{
					mActionBarHelper.setTitleWithAlpha(this, "", 0);
				}
			}
			else
			{
				// Logged in: fully opaque background with the trips title, both at alpha 255.
				mActionBarBackgroundDrawable.setAlpha(255);
				String strTitle = getString(R.string.trips);
				mActionBarHelper.setTitleWithAlpha(this, strTitle, 255);
			}
		}
	}

	/**
	 * True whenever the top activity is not a ZalrezaMenuActivity, or when its trip tab is
	 * showing.
	 */
	private boolean shouldUpdateTitle()
	{
		Activity activity = getTopActivity();

		if (!(activity instanceof ZalrezaMenuActivity) ||
			((ZalrezaMenuActivity)activity).isTripTabShowing())
		{
			return true;
		}

		return false;
	}


	public void displayUpsellOrMainView()
	{
		if(ProfileManager.isLoggedIn())
		{
			vLoggedOutView.setVisibility(View.GONE);
			vMainView.setVisibility(View.VISIBLE);

			if (showEmptyView())
			{
				rvSummary.setVisibility(View.GONE);
				vEmptyView.setVisibility(View.VISIBLE);
			}
			else
			{
				rvSummary.setVisibility(View.VISIBLE);
				vEmptyView.setVisibility(View.GONE);
			}
		}
		else
		{
			vLoggedOutView.setVisibility(View.VISIBLE);
			vMainView.setVisibility(View.GONE);
		}
	}

	/**
	 * Counts as empty for zero rows, or for exactly one row of view type 1. For example, one row
	 * of type 0 gives false, and two rows of any types give false. With no RecyclerView or no
	 * adapter it also returns false.
	 */
	private boolean showEmptyView()
	{
		boolean bShowEmptyView = false;

		if (rvSummary != null)
		{
			TripSummaryAdapter adapter = (TripSummaryAdapter)rvSummary.getAdapter();

			if (adapter != null)
			{
				int iNumRows = adapter.getItemCount();

				if (iNumRows == 0)
				{
					bShowEmptyView = true;
				}

				if (iNumRows == 1)
				{
					int iType = adapter.getItemViewType(0);

					// A lone row of view type 1 also counts as empty
					if (iType == 1)
					{
						bShowEmptyView = true;
					}
				}
			}
		}

		return bShowEmptyView;
	}

	/**
	 * The sign-in listeners cast the host to ZalrezaMenuActivity, so this fragment assumes that
	 * host.
	 */
	private View.OnClickListener facebookSigninClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			((ZalrezaMenuActivity) getActivity()).loginWithFacebook("trips");
		}
	};

	/**
	 * All three sign-in buttons pass the same "trips" argument and differ only in the login method
	 * called.
	 */
	private View.OnClickListener googleSigninClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			((ZalrezaMenuActivity) getActivity()).loginWithGooglePlus("trips");
		}
	};

	private View.OnClickListener signupClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			((ZalrezaMenuActivity) getActivity()).loginWithEmail("trips");
		}
	};
}
