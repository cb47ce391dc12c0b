package com.zalreza.gogodroid.achievements;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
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

/**
 * Grid adapter that loads one user's badges once, at construction, into mBadges.
 */
class BadgesAdapter extends BaseAdapter {

	Fragment mFragment = null;

	/* What we hold */
	List<Badge> mBadges = new ArrayList<>();

	/**
	 * Passed to parseBadge to pick the image variant for locked badges.
	 */
	boolean mLightTheme = true;
	GogoAdapterListener mListener = null;

	BadgesAdapter(Fragment fragment, String userId, GogoAdapterListener listener) {
		mFragment = fragment;
		mListener = listener;

		Activity activity = mFragment.getActivity();
		mLightTheme = (activity == null) || isLightTheme(activity);

		AQuery aq = new AQuery(activity);
		// With no user id, no request is made. The listener still gets onDataReady so the caller
		// hides its loader and shows the empty list.
		if (userId != null) {
			ZalrezaAPI.getInstance().getBadges(aq, userId, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject jsonObject, AjaxStatus ajaxStatus) {

					// Any status other than HTTP 200 shows the generic error. Dismissing it backs
					// out of the screen.
					if (ajaxStatus.getCode() == 200) {
						// success
						JSONArray jArray = ZalrezaAPI.getResults(jsonObject);

						// A missing results array counts as zero badges.
						int length = 0;
						if (jArray != null) {
							length = jArray.length();
						}

						for (int i = 0; i < length; i++) {
							JSONObject obj = JsonUtils.getJSONObject(jArray, i);
							Badge badge = Badge.parseBadge(obj, mLightTheme);
							mBadges.add(badge);

						}

						// Badges are only appended, so each adapter holds one load. A different
						// user gets a new adapter; see BadgesFragment.onUserUpdate.
						notifyDataSetChanged();
					} else {
						// error
						GogoUtils.showGenericServerErrorMessage(mFragment.getActivity(), "BadgesAdapter: getBadges failed!", new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								mFragment.getActivity().onBackPressed();
							}
						});
					}

					// Fires after both success and failure, so the loader is always hidden.
					if (mListener != null) {
						mListener.onDataReady();
					}
				}
			});
		} else if (mListener != null) {
			mListener.onDataReady();
		}
	}

	@Override
	public int getCount() {

		return mBadges.size();
	}

	@Override
	public Object getItem(int i) {

		// A negative position yields null instead of an index exception.
		if (i < 0) {
			return null;
		}

		Badge badge = mBadges.get(i);

		return badge;
	}

	@Override
	public long getItemId(int i) {
		if (i < 0) {
			return 0L;
		} else {
			String strID = mBadges.get(i).id;

			if (strID != null) {
				// Badge ids must be numeric strings, or Long.parseLong throws
				// NumberFormatException. A missing id maps to 0.
				return Long.parseLong(strID);
			} else {
				return 0L;
			}
		}
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View listRow = null;
		ViewHolder holder = null;

		// Rows are recycled: a reused row carries its ViewHolder in its tag.
		if (v == null) {
			// first build this row
			LayoutInflater inflater = (LayoutInflater) mFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listRow = inflater.inflate(R.layout.badge_item, parent, false);
			holder = new ViewHolder();
			holder.badgeImage = (ImageView) listRow.findViewById(R.id.badge_image);
			holder.badgeName = (TextView) listRow.findViewById(R.id.badge_name);

			listRow.setTag(holder);
		} else {
			listRow = v;
			holder = (ViewHolder) listRow.getTag();
		}

		final Badge badge = (Badge) getItem(position);

		AQuery aq = new AQuery(mFragment.getActivity());

		aq.id(holder.badgeImage).image(badge.image, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);

		int iTextSize = R.dimen.badge_text_normal;
		int iLines = 1;
		// badge.name must be non-null. Names of 18 or more characters get the smallest size on two
		// lines. Names of 14 to 17 get the smaller size. Up to 13 keep the normal size.
		if (badge.name.length() > 17) {
			iTextSize = R.dimen.badge_text_smallest;
			iLines = 2;
		} else if (badge.name.length() > 13) {
			iTextSize = R.dimen.badge_text_smaller;
		}

		// getDimension returns pixels, hence COMPLEX_UNIT_PX.
		holder.badgeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) holder.badgeName.getResources().getDimension(iTextSize));
		holder.badgeName.setText(badge.name);
		holder.badgeName.setMaxLines(iLines);

		listRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BadgeDialogFragment badgeDialog = BadgeDialogFragment.newInstance(badge);
				badgeDialog.show(getFragmentToShowDialog().getFragmentManager(), "dialog");
			}

		});

		return listRow;
	}

	/**
	 * When nested in a parent fragment, the dialog is shown through the parent's fragment manager.
	 */
	Fragment getFragmentToShowDialog() {
		if (mFragment.getParentFragment() != null) {
			return mFragment.getParentFragment();
		} else {
			return mFragment;
		}
	}

	private boolean isLightTheme(Activity activity) {

		boolean bReturn = false;

		Resources.Theme currTheme = activity.getTheme();

		if (currTheme != null) {
			TypedValue outValue = new TypedValue();
			// The theme counts as light only when tab_light_background resolves to non-zero data.
			boolean bFound = currTheme.resolveAttribute(R.attr.tab_light_background, outValue, true);
			if (bFound) {
				// Found it! It is a light theme if not 0.
				if (outValue.data != 0) {
					bReturn = true;
				}
			}
		}

		return bReturn;
	}

	class ViewHolder {
		ImageView badgeImage;
		TextView badgeName;
	}

	static class Badge implements Serializable {

		/**
		 * Kept fixed because badges cross a Bundle as Serializable.
		 */
		private static final long serialVersionUID = 555666L;

		private static final String IMAGE = "picture_large";

		private static final String IMAGE_LIGHT = "picture_large_shape_light";

		private static final String DESCRIPTION = "description";

		private static final String HINT = "hint";

		private static final String UNLOCKED = "unlocked";

		private static final String URL = "badge_user_url";

		private static final String CTA = "cta";

		private static final String WEB_PATH = ZalrezaAPI.getWebPath();

		String id;
		String name;
		String description;
		boolean unlocked;
		String hint;
		String image;
		String imageLight;
		String cta;

		String url;

		static Badge parseBadge(JSONObject obj, boolean bLightTheme) {

			String id = JsonUtils.getJSONString(obj, "id");
			String name = JsonUtils.getJSONString(obj, "name");
			String description = JsonUtils.getJSONString(obj, DESCRIPTION);
			String hint = JsonUtils.getJSONString(obj, HINT);
			String user_url = JsonUtils.getJSONString(obj, URL);
			String cta = JsonUtils.getJSONString(obj, CTA);
			String imageLight = JsonUtils.getJSONString(obj, IMAGE_LIGHT);
			boolean unlocked = JsonUtils.getJSONBool(obj, UNLOCKED);
			String image;
			// Unlocked badges use picture_large for both images. Locked badges keep imageLight
			// from picture_large_shape_light and choose image by theme.
			if (unlocked) {
				image = JsonUtils.getJSONString(obj, IMAGE);
				imageLight = JsonUtils.getJSONString(obj, IMAGE);
			} else {
				if (bLightTheme) {
					image = JsonUtils.getJSONString(obj, IMAGE_LIGHT);
				} else {
					image = JsonUtils.getJSONString(obj, IMAGE);
				}
			}

			Badge badge = new Badge(id, name, description, unlocked, hint, image, imageLight, user_url, cta);
			return badge;
		}

		Badge(String id, String name, String description, boolean unlocked, String hint, String image, String imageLight, String url, String cta) {

			this.id = id;
			this.name = name;
			this.description = description;
			this.unlocked = unlocked;
			this.hint = hint;
			this.image = image;
			this.imageLight = imageLight;
			this.cta = cta;

			// The first character of the server path is dropped before WEB_PATH is prepended:
			// "/b/5" gives WEB_PATH + "b/5". A null or empty path leaves url null, which hides the
			// share button.
			if (url != null && url.length() > 0) {
				this.url = WEB_PATH + url.substring(1);
			}
		}
	}

}
