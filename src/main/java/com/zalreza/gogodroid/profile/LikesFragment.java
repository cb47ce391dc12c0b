/*
 * One tab page listing likers through LikesAdapter, with a progress bar, an empty view and an
 * error view. The parent sets the title, type and user info before the fragment is created.
 * onCreate builds or rebinds the adapter, and onCreateView inflates the layout and restores the
 * loaded or error state from bLikersSet and bError. setLikers and showError touch the views
 * directly, so they need onCreateView to have run.
 */
package com.zalreza.gogodroid.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.app.GogoTabFragment;

import org.json.JSONArray;

public class LikesFragment extends GogoTabFragment
{
	public static final int LIKESTYPE_POSTCARDS = 1;
	public static final int LIKESTYPE_REVIEWS = 2;

	private int mLikesType = LIKESTYPE_POSTCARDS;
	private String mTitle = null;
	private String mUserId = null;
	private String mUserName = null;

	private LikesAdapter adapter = null;
	/**
	 * These flags outlive a view rebuild, so a rebuilt view hides the loader or shows the error
	 * without fetching again.
	 */
	private boolean bLikersSet = false;
	private boolean bError = false;

	private ListView lvLikers = null;
	private RelativeLayout rlEmpty = null;
	private RelativeLayout rlError = null;
	private ProgressBar pbLoader = null;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// On an existing adapter only the context and profile info are refreshed, so likers
		// already loaded are kept.
		if (adapter == null)
		{
			adapter = new LikesAdapter(getActivity());
			adapter.setProfileUserInfo(mUserId, mUserName);
		}
		else
		{
			adapter.setContext(getActivity());
			adapter.setProfileUserInfo(mUserId, mUserName);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Rebinds on every view build, since the adapter may have been made under an earlier
		// activity.
		adapter.setContext(getActivity());
		adapter.setProfileUserInfo(mUserId, mUserName);
		View rootView = inflater.inflate(R.layout.likes_fragment, container, false);

		lvLikers = (ListView) rootView.findViewById(R.id.likes_listview);
		rlEmpty = (RelativeLayout) rootView.findViewById(R.id.likes_empty);
		rlError = (RelativeLayout) rootView.findViewById(R.id.likes_error);
		pbLoader = (ProgressBar) rootView.findViewById(R.id.likes_loader);

		if (bLikersSet)
			stopLoader();
		else
			startLoader();

		lvLikers.setAdapter(adapter);

		//If likers are already set, define the custom empty view
		if (bLikersSet)
			lvLikers.setEmptyView(rlEmpty);

		// Reapplies the saved error state; passing false makes the list visible.
		showError(bError);

		return rootView;
	}

	@Override
	public String getTitle()
	{
		return mTitle;
	}

	/**
	 * Needs the views from onCreateView: before that, lvLikers is null and this throws.
	 */
	public void setLikers(JSONArray jsonLikers)
	{
		adapter.setLikers(jsonLikers);
		bLikersSet = true;
		lvLikers.setEmptyView(rlEmpty);
		lvLikers.setVisibility(View.VISIBLE);
		rlError.setVisibility(View.GONE);
		stopLoader();
	}

	/**
	 * Showing the error stops the loader, but clearing it does not restart the loader.
	 */
	public void showError(boolean bShow)
	{
		if (bShow)
		{
			bError = true;
			lvLikers.setVisibility(View.GONE);
			rlError.setVisibility(View.VISIBLE);
			stopLoader();
		}
		else
		{
			bError = false;
			lvLikers.setVisibility(View.VISIBLE);
			rlError.setVisibility(View.GONE);
		}
	}

	private void startLoader()
	{
		pbLoader.setVisibility(View.VISIBLE);
	}

	private void stopLoader()
	{
		pbLoader.setVisibility(View.GONE);
	}

	public void setLikesType(int iLikesType)
	{
		mLikesType = iLikesType;
	}

	public void setTitle(String strTitle)
	{
		mTitle = strTitle;
	}

	public void setUserInfo(String strUserId, String strUserName)
	{
		mUserId = strUserId;
		mUserName = strUserName;
	}

}
