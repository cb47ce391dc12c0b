/*
 * Shows diagnostic identifiers on screen and lets the user email them. onCreate reads the user id,
 * display name, version text, device id and push registration id once into fields. Because the
 * instance is retained, these values survive view recreation. onCreateView copies them into text
 * views, and the send button formats an email body from the same fields.
 */
package com.zalreza.gogodroid.terminator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalreza.gogodroid.BuildConfig;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.UserItem;
import com.zalreza.utilities.ShareHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

public class TerminatorInfoFragment extends GogoFragment {

	/**
	 * These are filled once in onCreate and not refreshed, so a later change to the user or token
	 * shows only after a new instance is created.
	 */
	private String mUserId;
	private String mVersion;
	private String mDeviceId;
	private String mPushToken;
	private String mUserName;

	public static Intent newIntent(Context context) {
		final Intent intent = new SimpleFragmentActivity.IntentBuilder(context, TerminatorInfoFragment.class)
				.setTitle(R.string.terminator_info).create();
		return intent;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);

		// Same format and arguments as the version label in TerminatorFragment.
		mVersion = getString(R.string.terminator_version, "5.2.2",
				BuildConfig.VERSION_CODE);

		// Expects a current user item to be available when this screen is created; its id and
		// display name are read straight from it.
		final UserItem user = ProfileManager.getUserItem();
		mUserId = user.getId();
		mUserName = user.getDisplayName();
		mDeviceId = ZalrezaAPI.getDeviceId();
		mPushToken = GogoDroidApplication.getApp().getGCMRegistrationId();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.terminator_info, container, false);

		final TextView userId = (TextView) rootView.findViewById(R.id.terminator_info_user_id);
		final TextView appVersion = (TextView) rootView.findViewById(R.id.terminator_info_version);
		final TextView deviceId = (TextView) rootView.findViewById(R.id.terminator_info_device_id);
		final TextView pushToken = (TextView) rootView.findViewById(R.id.terminator_info_push_token);
		final Button send = (Button) rootView.findViewById(R.id.terminator_info_send);

		userId.setText(mUserId);
		appVersion.setText(mVersion);
		deviceId.setText(mDeviceId);
		pushToken.setText(mPushToken);

		send.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The body format receives five values in this order: version, display name, user
				// id, device id, push token. The display name appears only in the email, not on
				// screen.
				ShareHelper.sendEmail(TerminatorInfoFragment.this.getContext(),
						"feedback@support.example",
						TerminatorInfoFragment.this.getString(R.string.terminator_info_email_subject),
						TerminatorInfoFragment.this.getString(R.string.terminator_info_email_body, mVersion, mUserName,
								mUserId, mDeviceId, mPushToken)
				);
			}
		});

		return rootView;
	}
}
