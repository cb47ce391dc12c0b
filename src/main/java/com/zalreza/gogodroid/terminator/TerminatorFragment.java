/*
 * Builds a menu screen that shows the app's version label and three tappable rows. Each row starts
 * a new activity for another screen, built through that screen's own newIntent method, which hosts
 * the fragment in SimpleFragmentActivity with a title.
 */
package com.zalreza.gogodroid.terminator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalreza.gogodroid.BuildConfig;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

public class TerminatorFragment extends GogoFragment {

	/**
	 * Returns an Intent that hosts this fragment in SimpleFragmentActivity, titled with the
	 * terminator mode string; the caller must start it.
	 */
	public static Intent newIntent(Context context) {
		final Intent intent = new SimpleFragmentActivity.IntentBuilder(context, TerminatorFragment.class)
				.setTitle(R.string.terminator_mode).create();
		return intent;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the same fragment instance across configuration changes instead of recreating it,
		// while the view is still re-inflated each time.
		setRetainInstance(true);
		setHasOptionsMenu(false);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.terminator, container, false);

		final TextView version = (TextView) rootView.findViewById(R.id.terminator_version);
		// The version text fills the format string with a hard-coded version name and this build's
		// version code; TerminatorInfoFragment builds the same text.
		version.setText(getString(R.string.terminator_version, "5.2.2",
				BuildConfig.VERSION_CODE));

		final View info = rootView.findViewById(R.id.terminator_info);
		info.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Each row follows the same pattern: it asks the target fragment for its Intent,
				// using the host activity as the context, and starts it from this fragment.
				final Intent intent = TerminatorInfoFragment.newIntent(getActivity());
				TerminatorFragment.this.startActivity(intent);
			}
		});

		final View genericUpsell = rootView.findViewById(R.id.terminator_generic_upsell);
		genericUpsell.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final Intent intent = TerminatorGenericUpsellFragment.newIntent(getActivity());
				TerminatorFragment.this.startActivity(intent);
			}
		});

		final View rateitUpsell = rootView.findViewById(R.id.terminator_rateit_upsell);
		rateitUpsell.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final Intent intent = TerminatorRateItUpsellFragment.newIntent(getActivity());
				TerminatorFragment.this.startActivity(intent);
			}
		});

		return rootView;
	}

}
