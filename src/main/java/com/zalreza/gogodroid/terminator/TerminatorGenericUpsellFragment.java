/*
 * Lets the user pick one forced upsell action from a set of radio buttons and stores the choice as
 * a string preference. Other code reads and writes that choice through the static getter and
 * setter. When the view is built, each button is tagged with its action string and given one
 * shared listener. The stored value then decides which button starts checked. Checking a button
 * writes its tag back to the preference, so the preference always follows the last button checked.
 */
package com.zalreza.gogodroid.terminator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

public class TerminatorGenericUpsellFragment extends GogoFragment {

	public static Intent newIntent(Context context) {
		final Intent intent = new SimpleFragmentActivity.IntentBuilder(context, TerminatorGenericUpsellFragment.class)
				.setTitle(R.string.terminator_force_generic_upsell).create();
		return intent;
	}

	/**
	 * Reads the stored action string through the application object; here a null result means no
	 * forced action.
	 */
	public static String getForceUpsellAction() {
		final GogoDroidApplication app = GogoDroidApplication.getApp();
		return app.getStringPreference(TERMINATOR_MODE_FORCE_UPSELL);
	}

	/**
	 * Storing null, which the "none" button does through its null tag, clears the forced action.
	 */
	public static void setForceUpsellAction(String strUpsellAction) {
		final GogoDroidApplication app = GogoDroidApplication.getApp();
		app.setStringPreference(TERMINATOR_MODE_FORCE_UPSELL, strUpsellAction);
	}

	/**
	 * The single preference key used by both the getter and the setter.
	 */
	private static final String TERMINATOR_MODE_FORCE_UPSELL = "terminator_mode_force_upsell";

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the instance across configuration changes; no fields hold state, so the preference
		// is the only record of the choice.
		setRetainInstance(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.terminator_generic_upsell, container, false);

		final RadioButton rbNone = (RadioButton) rootView.findViewById(R.id.terminator_upsell_none);
		final RadioButton rbWriteReview = (RadioButton) rootView.findViewById(R.id.terminator_upsell_write_review);
		final RadioButton rbCreatePostcard = (RadioButton) rootView.findViewById(R.id.terminator_upsell_create_postcard);
		final RadioButton rbOpenTopic = (RadioButton) rootView.findViewById(R.id.terminator_upsell_open_topic);
		final RadioButton rbTopicReview = (RadioButton) rootView.findViewById(R.id.terminator_upsell_topic_review);
		final RadioButton rbUserProfile = (RadioButton) rootView.findViewById(R.id.terminator_upsell_user_profile);
		final RadioButton rbLeaderBoard = (RadioButton) rootView.findViewById(R.id.terminator_upsell_leaderboard);
		final RadioButton rbChangeRegion = (RadioButton) rootView.findViewById(R.id.terminator_upsell_change_region);
		final RadioButton rbWebView = (RadioButton) rootView.findViewById(R.id.terminator_upsell_webview);

		// the tag of each button is the upsell action it forces
		rbNone.setTag(null);
		rbWriteReview.setTag("write_review");
		rbCreatePostcard.setTag("create_postcard");
		rbOpenTopic.setTag("topic_page");
		rbTopicReview.setTag("review_poi");
		rbUserProfile.setTag("user_profile");
		rbLeaderBoard.setTag("open_leaderboard");
		rbChangeRegion.setTag("change_region");
		rbWebView.setTag("webview_url");

		// The listeners are attached before the stored choice is restored. The setChecked call
		// below therefore fires the listener, which writes the same value back to the preference.
		rbNone.setOnCheckedChangeListener(mCheckedChangeListener);
		rbWriteReview.setOnCheckedChangeListener(mCheckedChangeListener);
		rbCreatePostcard.setOnCheckedChangeListener(mCheckedChangeListener);
		rbOpenTopic.setOnCheckedChangeListener(mCheckedChangeListener);
		rbTopicReview.setOnCheckedChangeListener(mCheckedChangeListener);
		rbUserProfile.setOnCheckedChangeListener(mCheckedChangeListener);
		rbLeaderBoard.setOnCheckedChangeListener(mCheckedChangeListener);
		rbChangeRegion.setOnCheckedChangeListener(mCheckedChangeListener);
		rbWebView.setOnCheckedChangeListener(mCheckedChangeListener);

		// For example, a stored "review_poi" checks rbTopicReview. A string that matches no case
		// leaves every button unchecked, because the switch has no default.
		String strUpsellAction = getForceUpsellAction();
		if (strUpsellAction == null) {
			rbNone.setChecked(true);
		} else {
			// The null check above is needed first, because a switch on a null String throws
			// NullPointerException.
			switch (strUpsellAction) {
			case "write_review":
				rbWriteReview.setChecked(true);
				break;
			case "create_postcard":
				rbCreatePostcard.setChecked(true);
				break;
			case "topic_page":
				rbOpenTopic.setChecked(true);
				break;
			case "review_poi":
				rbTopicReview.setChecked(true);
				break;
			case "user_profile":
				rbUserProfile.setChecked(true);
				break;
			case "open_leaderboard" :
				rbLeaderBoard.setChecked(true);
				break;
			case "change_region":
				rbChangeRegion.setChecked(true);
				break;
			case "webview_url":
				rbWebView.setChecked(true);
				break;
			}
		}

		return rootView;
	}

	/**
	 * One listener is shared by all nine buttons. Only a button becoming checked writes anything;
	 * uncheck events are ignored, so they cannot overwrite the stored choice.
	 */
	CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			if (isChecked) {
				// The tag is cast to String. The "none" button's tag is null, so checking it
				// stores null.
				final String strTag = (String) compoundButton.getTag();
				setForceUpsellAction(strTag);
			}
		}
	};
}
