/*
 * List adapter for a user's trophies that loads them itself. The constructor starts an AQuery
 * request through ZalrezaAPI, parses each entry of the response's "result" array into a Trophy,
 * and appends it to mTrophies before notifying the list. The listener's onDataReady fires when the
 * request completes, whether or not it succeeded, and at once when userId is null. getView
 * recycles row views through a ViewHolder tag and fills the image, place name and month from the
 * Trophy at that position.
 */
package com.zalreza.gogodroid.achievements;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.ui.GogoAdapterListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class TrophyAdapter extends BaseAdapter
{
	Fragment mFragment = null;
	/**
	 * Only appended to in the request callback and never cleared, so a fresh load needs a new
	 * adapter.
	 */
	List<Trophy> mTrophies = new ArrayList<Trophy>();

	GogoAdapterListener mListener = null;
	
	/**
	 * The callback reads mListener when the response arrives, so a listener set through
	 * setListener after construction but before completion still gets onDataReady.
	 */
	TrophyAdapter(final Fragment fragment, String userId, GogoAdapterListener listener)
	{
		mFragment = fragment;
		mListener = listener;
		
		final AQuery aq = new AQuery(fragment.getActivity());

		if (userId != null) {
			ZalrezaAPI.getInstance().getTrophies(aq, userId,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {
							
							if (status.getCode() == 200) {
								JSONArray results = JsonUtils.getJSONArray(object, "result");

								// A missing "result" array gives a size of 0, so a 200 response
								// without it yields an empty list that is still reported ready.
								int size = results == null ? 0 : results.length();

								for (int i = 0; i < size; i++) {
									JSONObject jsonTrophy = JsonUtils.getJSONObject(results, i);
									
								
									Trophy trophy = Trophy.parseTrophy(jsonTrophy);
									
									mTrophies.add(trophy);
								}
								// Notifies once, after every row has been added.
								TrophyAdapter.this.notifyDataSetChanged();
							} else {
								// On any status other than 200, the error dialog's dismissal
								// presses back on the fragment's activity.
								GogoUtils.showGenericServerErrorMessage(mFragment.getActivity(), "TrophyAdapter: getTrophies failed!", new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										mFragment.getActivity().onBackPressed();
									}
								});
								
							}

							// Runs after both branches, so failure also counts as data ready.
							if(mListener != null) {
                                mListener.onDataReady();
                            }
							
						}
					});

		} else {
			// With no userId no request is made, and readiness is reported inside the constructor;
			// only a listener passed here sees it.
			if(mListener != null) {
                mListener.onDataReady();
            }
		}

	}
	
	public int getCount() {
		return mTrophies.size();
	}

	/**
	 * A negative index gives null, while an index at or past the size throws from ArrayList.get.
	 */
	public Object getItem(final int i) {
		return i < 0 ? null : mTrophies.get(i);
	}

	public long getItemId(final int i) {
		return i < 0 ? 0 : i;
	}

	public View getView(final int i, final View alternate_view, final ViewGroup group) {
		
		final View view;
		final ViewHolder holder;

		// Inflates only when there is no recycled view; the holder stored as the tag lets recycled
		// rows skip the findViewById lookups.
		if (alternate_view == null) {
			final LayoutInflater inflater = (LayoutInflater)mFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.trophy_item, group, false);

			holder = new ViewHolder();
			
			holder.trophyImage = (ImageView)view.findViewById(R.id.trophy_image);
			holder.trophyPlace = (TextView)view.findViewById(R.id.trophy_place);
			holder.trophyMonth = (TextView)view.findViewById(R.id.trophy_month);

			view.setTag(holder);
		} else {
			view = alternate_view;
			holder = (ViewHolder)view.getTag();
		}
		
		final Trophy trophy = (Trophy)getItem(i);
		final AQuery aq = new AQuery(mFragment.getActivity());
		
		// AQuery loads this URL into the row's image view, falls back to default_avatar and fades
		// in.
		final String strImage = trophy.mImage;
		
		((AQuery)aq.id(holder.trophyImage)).image(strImage, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN);
		holder.trophyPlace.setText(trophy.mTravelUnitName);
		holder.trophyMonth.setText(trophy.mMonthYear);
		
		return view;
	}
	
	class ViewHolder {
		ImageView trophyImage;
		TextView trophyPlace;
		TextView trophyMonth;
	}
	
	/**
	 * Holds every parsed field, but rows display only the place name, the month text and the
	 * image.
	 */
	static class Trophy implements Serializable {
		private static final long serialVersionUID = 555666L;
		
		String mTravelUnitId;
		
		String mTravelUnitName;
		int mRank;
		
		String mMonthYear;
		int mMonth;
		int mYear;
		
		String mImage;
		
		/**
		 * Maps the JSON keys travel_unit_id, travel_unit_name, rank, month_year, month_number,
		 * year_number and image onto the constructor's arguments in that order.
		 */
		static Trophy parseTrophy(final JSONObject jsonTrophy) {
			String strTravelUnitId = JsonUtils.getJSONString(jsonTrophy, "travel_unit_id");
			String strTravelUnitName = JsonUtils.getJSONString(jsonTrophy, "travel_unit_name");
			int iRank = JsonUtils.getJSONInt(jsonTrophy, "rank");
			String strMonthYear = JsonUtils.getJSONString(jsonTrophy, "month_year");
			int iMonth = JsonUtils.getJSONInt(jsonTrophy, "month_number");
			int iYear = JsonUtils.getJSONInt(jsonTrophy, "year_number");
			String strImage = JsonUtils.getJSONString(jsonTrophy, "image");
			
			return new Trophy(strTravelUnitId, strTravelUnitName, iRank, strMonthYear, iMonth, iYear, strImage);
		}
		
		Trophy(String travelUnitId, String travelUnitName, int rank, String monthyear, int month, int year, String image) {
			
			mTravelUnitId = travelUnitId;
			
			mTravelUnitName = travelUnitName;
			mRank = rank;
			
			mMonthYear = monthyear;
			mMonth = month;
			mYear = year;
			
			mImage = image;
		}
	}
	
	/**
	 * Replaces the listener, and a response still pending will notify the new one.
	 */
	public void setListener(GogoAdapterListener listener) {
        mListener = listener;
    }
	

} // end of TrophyAdapter
