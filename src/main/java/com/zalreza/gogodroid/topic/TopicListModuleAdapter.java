/*
 * Supplies the rows of a spinner of ForYouModule entries. The closed spinner shows only the module
 * title, while the open drop-down shows each module's icon, title colour and a single-choice check
 * mark. The caller records the chosen row with setSelection, and getDropDownView checks only that
 * row each time it binds one.
 */
package com.zalreza.gogodroid.topic;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.foryou.ForYouModule;

import java.util.ArrayList;

public class TopicListModuleAdapter extends ArrayAdapter<ForYouModule> {
	private Context mContext = null;
	/**
	 * Index into the adapter's items of the row to show as checked; it starts at the first entry.
	 */
	private int iSelectedPosition = 0;

	public TopicListModuleAdapter(Context context, int layout, ArrayList<ForYouModule> forYouModules) {
		super(context, layout, forYouModules);
		mContext = context;
	}

	public void setSelection(int iPosition) {
		// Only the index is stored here; the check marks change when getDropDownView next binds
		// the rows.
		iSelectedPosition = iPosition;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View rowView = convertView;

		// A recycled row is reused as is, so every field below is set again on each call and never
		// keeps an earlier module's title.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.module_spinner_item, parent,
					false);
		}

		TextView tvModuleName = (TextView) rowView
				.findViewById(R.id.module_spinner_item_name);
		ForYouModule forYouModule = getItem(position);
		String strTitle = forYouModule.getModuleTitle();

		tvModuleName.setText(strTitle);

		return rowView;
	}

	@Override
	public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.module_spinner_dropdown_item,
					parent, false);
		}

		CheckedTextView tvModuleName = (CheckedTextView) rowView
                .findViewById(android.R.id.text1);
		ForYouModule forYouModule = getItem(position);
		String strTitle = forYouModule.getModuleTitle();
		int iIconResourceId = forYouModule.getModuleIconId();
		int iColor = forYouModule.getModuleColor();

		// The icon goes on the left; passing 0 for the other sides clears any drawable a recycled
		// row had there.
		tvModuleName.setCompoundDrawablesWithIntrinsicBounds(iIconResourceId, 0, 0, 0);
		tvModuleName.setText(strTitle);
		tvModuleName.setTextColor(iColor);

		// setCheckMarkTintList exists only from API 21, so older devices keep the default check
		// mark without the module's colours.
		if(Build.VERSION.SDK_INT >= 21) {
			ColorStateList cslCheckboxColors = forYouModule.getModuleCheckboxColors();
			tvModuleName.setCheckMarkTintList(cslCheckboxColors);
			TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(
					new int[]{android.R.attr.listChoiceIndicatorSingle});
			int attributeResourceId = typedArray.getResourceId(0, 0);
			Drawable drawable = ContextCompat.getDrawable(mContext, attributeResourceId);
			// A drawable loaded from a resource shares its state with other users of that
			// resource; mutating gives this row its own state, so the tint applied to it does not
			// spread to other rows.
			drawable.mutate();
			// The typed array is only needed to read the resource id, so it is released before the
			// drawable is handed to the view.
			typedArray.recycle();
			tvModuleName.setCheckMarkDrawable(drawable);
		}

		// Set on every bind, true for one row and false for the rest, so a recycled row loses a
		// stale check.
		tvModuleName.setChecked(iSelectedPosition == position);

		return rowView;
	}
}
