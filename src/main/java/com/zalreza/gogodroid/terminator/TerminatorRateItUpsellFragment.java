/*
 * Offers test controls for a rate-it upsell: a radio group that picks the variant, a switch for
 * the confidence flag, and a button that resets the dismissal state through ForYouRateItManager.
 * Both the switch and the radio group write to application preferences. The radio selection shown
 * on screen comes from getExperiment, which returns 2, so the widget button always starts checked.
 */
package com.zalreza.gogodroid.terminator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ForYouRateItManager;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

public class TerminatorRateItUpsellFragment extends GogoFragment {

	/**
	 * Kept as fields so checkRadioButton can reach them; they point at the most recently inflated
	 * view.
	 */
	private RadioButton rbNone;
	private RadioButton rbModal;
	private RadioButton rbWidget;

	public static Intent newIntent(Context context) {
		final Intent intent = new SimpleFragmentActivity.IntentBuilder(context, TerminatorRateItUpsellFragment.class)
				.setTitle(R.string.terminator_rateit_upsell).create();

		return intent;
	}

	/**
	 * Preference keys for the chosen variant and for the confidence flag.
	 */
	private static final String RATEIT_UPSELL_VARIANT = "terminator_rateit_upsell_variant";
	private static final String RATEIT_UPSELL_CONFIDENCE = "terminator_rateit_upsell_confidence";

	private static final int NOT_SET = -1;

	/**
	 * Defaults to true when no value has been stored.
	 */
	public static boolean requireConfidence() {
		return GogoDroidApplication.getApp().getBooleanPreference(RATEIT_UPSELL_CONFIDENCE, true);
	}

	private static void setConfidence(boolean flag) {
		GogoDroidApplication.getApp().setBooleanPreference(RATEIT_UPSELL_CONFIDENCE, flag);
	}

	// variants: 0 = none, 1 = modal, 2 = widget; always the widget variant
	public static int getExperiment() {
		return 2;
	}

	private static void setExperiment(int experiment) {
		GogoDroidApplication.getApp().setIntPreference(RATEIT_UPSELL_VARIANT, experiment);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.terminator_rateit_upsell, container, false);

		final RadioGroup experimentType = (RadioGroup) rootView.findViewById(R.id.terminator_rateit_upsell_group);
		rbNone = (RadioButton) rootView.findViewById(R.id.terminator_rateit_upsell_none);
		rbModal = (RadioButton) rootView.findViewById(R.id.terminator_rateit_upsell_modal);
		rbWidget = (RadioButton) rootView.findViewById(R.id.terminator_rateit_upsell_widget);

		final SwitchCompat confidenceSwitch = (SwitchCompat) rootView.findViewById(R.id.rateit_confidence);
		// The switch is set from the preference before its listener is attached, so restoring it
		// does not write the preference again.
		confidenceSwitch.setChecked(requireConfidence());

		confidenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setConfidence(isChecked);

			}
		});

		final Button clearButton = (Button) rootView.findViewById(R.id.reset_rateit_dismiss);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ForYouRateItManager.resetDismiss();
			}
		});

		// This runs before the group listener is attached, so restoring the selection does not
		// call setExperiment.
		checkRadioButton();

		experimentType.setOnCheckedChangeListener(mRadioListener);
		return rootView;
	}

	/**
	 * Maps a variant number to its button: 0 is none, 1 is modal, 2 is widget. Any other number
	 * leaves nothing checked.
	 */
	private void checkRadioButton() {
		final int experiment = getExperiment();
		switch (experiment) {
		case 0:
			rbNone.setChecked(true);
			break;
		case 1:
			rbModal.setChecked(true);
			break;
		case 2:
			rbWidget.setChecked(true);
			break;
		}
	}

	/**
	 * Maps the checked button id back to a variant number. Any id outside the three buttons, such
	 * as -1 when the selection is cleared, writes nothing.
	 */
	private RadioGroup.OnCheckedChangeListener mRadioListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.terminator_rateit_upsell_modal:
				setExperiment(1);
				break;
			case R.id.terminator_rateit_upsell_none:
				setExperiment(0);
				break;
			case R.id.terminator_rateit_upsell_widget:
				setExperiment(2);
				break;
			}
		}
	};
}
