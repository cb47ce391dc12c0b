/*
 * Shows a welcome screen to a user who arrived through an invite, using the inviter's name, first
 * name and picture from app preferences and a trip name from the last stored invite JSON. onCreate
 * reads those values once and creates the Facebook callback manager, and onCreateView fills in the
 * texts and wires the Facebook, email and cancel buttons. Both sign-up buttons record login
 * method, origin and source on the application object before their flow starts. Once a token is
 * valid, either after Facebook success or on any resume, zalreza() leaves this screen for the
 * first-time experience or the menu activity.
 */
package com.zalreza.gogodroid.branch;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.facebook.CallbackManager;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.FacebookManager;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.ui.RoundedImageView;
import com.zalreza.utilities.ui.TextViewPlus;

import io.branch.referral.Branch;

import org.json.JSONObject;

public class WelcomeBranchFragment extends GogoFragment {

	/**
	 * Written to app.mLoginSource by both sign-up buttons; onNewScreenView sends the same text as
	 * its screen name.
	 */
	static final String SOURCE_GENERIC = "generic custom welcome";

	private String mUserName;
	private String mFirstName;
	private String mTripName;
	private String mUserImage;

	/**
	 * Must be the same instance that startLoginToFacebookFlow receives, because onActivityResult
	 * hands login results to this field.
	 */
	CallbackManager mCallbackManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment skips onCreate on rotation, so the invite fields and callback
		// manager survive instead of being read again.
		setRetainInstance(true);
		final GogoDroidApplication app = GogoDroidApplication.getApp();
		mUserName = app.getStringPreference("inviting_user_name");
		mFirstName = app.getStringPreference("inviting_user_first_name");
		mUserImage = app.getStringPreference("inviting_user_picture");
		// When no invite is stored, mTripName stays null and onCreateView falls back to the
		// generic messages.
		final JSONObject jsonInvite = app.getBMLastInvite();
		if (jsonInvite != null) {
			mTripName = JsonUtils.getJSONString(jsonInvite, "inviting_tripplan_name");
		}
		mCallbackManager = CallbackManager.Factory.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflatedView = inflater.inflate( R.layout.welcome_branch, container, false);
        TextViewPlus tvWelcome = (TextViewPlus)inflatedView.findViewById( R.id.welcome_title );
		TextViewPlus tvWelcome2 = (TextViewPlus)inflatedView.findViewById( R.id.welcome_text2 );
		final RoundedImageView userPhoto = (RoundedImageView) inflatedView.findViewById(R.id.user_photo);
		RelativeLayout loginFacebook = (RelativeLayout) inflatedView.findViewById(R.id.signup_facebook_button);
		final TextViewPlus signupEmail = (TextViewPlus) inflatedView.findViewById(R.id.signup_button);
		final ImageView cancelButton = (ImageView) inflatedView.findViewById(R.id.cancel_button);

		// Without a picture preference the view keeps whatever the layout gives it; with one,
		// AQuery loads the URL with default_avatar as the fallback and a fade-in for network
		// loads.
		if ( mUserImage != null ) {
			AQuery aq = new AQuery(getActivity());
			aq.id(userPhoto).image(mUserImage, false,
					true, 0, R.drawable.default_avatar,
					null, AQuery.FADE_IN_NETWORK);
		}

		final Resources res = getResources();
		String welcomeText;
		String welcomeText2;
		// Null or blank trip name picks the generic pair of messages, formatted with the inviter's
		// full and first names; otherwise the title names both the inviter and the trip and the
		// second line is fixed.
		if ( StringUtils.isNullOrBlank( mTripName )) {
			welcomeText = String.format(res.getString(R.string.branch_welcome_message), mUserName);
			welcomeText2 = String.format(res.getString(R.string.branch_welcome_message2), mFirstName);
		} else {
			welcomeText = String.format(res.getString(R.string.branch_welcome_list_message), mUserName, mTripName);
			welcomeText2 = res.getString(R.string.branch_welcome_list_message2);
		}
		// The texts go through Html.fromHtml, so the string resources are parsed as HTML markup
		// rather than shown literally.
		tvWelcome.setText(Html.fromHtml(welcomeText));
		tvWelcome2.setText(Html.fromHtml(welcomeText2));

		loginFacebook.setOnClickListener(facebookOnClickListener);
		signupEmail.setOnClickListener(signupEmailClickListener);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		return inflatedView;
	}

	private View.OnClickListener facebookOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MixPanelHelper.sendMobileOnboarding("custom welcome fb connect");
			GogoDroidApplication app = GogoDroidApplication.getApp();
			// These login fields are set before the flow starts. Cancel and failure clear
			// mLoginInProgress again, while success leaves it set and moves on through zalreza().
			app.mLoginInProgress = true;
			app.mLoginMethod = "facebook";
			app.mLoginFrom = "custom welcome";
			app.mLoginSource = SOURCE_GENERIC;

			// The fragment and the shared callback manager go to FacebookManager so the result can
			// come back through onActivityResult to these callbacks.
			FacebookManager.startLoginToFacebookFlow(WelcomeBranchFragment.this,
					mCallbackManager, new FacebookManager.GogoFacebookLoginCallbacks() {
						@Override
						public void onFaceBookSuccess() {
							zalreza();
						}

						@Override
						public void onCancel() {
							GogoDroidApplication.getApp().mLoginInProgress = false;
						}

						@Override
						public void onFail(int failure) {
							GogoDroidApplication.getApp().mLoginInProgress = false;
							// The fragment may have been detached by the time the login fails, so
							// the toast is shown only when an activity is still attached.
							FragmentActivity fa = getActivity();
							if (fa != null) {
								FacebookManager.showFacebookFailureToast(fa, failure);
							}
						}
					});
		}
	};

	/**
	 * Sets the same login fields as the Facebook button but with method "email", then hands over
	 * to AccountHelper; nothing here waits for the outcome, and onResume moves on once the token
	 * is valid.
	 */
	private View.OnClickListener signupEmailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MixPanelHelper.sendMobileOnboarding("custom welcome email");
			GogoDroidApplication app = GogoDroidApplication.getApp();
			app.mLoginInProgress = true;
			app.mLoginMethod = "email";
			app.mLoginFrom = "custom welcome";
			app.mLoginSource = SOURCE_GENERIC;

			AccountHelper.logInSignupUpsell(getActivity());
		}
	};

	@Override
	public void onResume() {
		final ZalrezaAPI api = ZalrezaAPI.getInstance();
		// Checked on every resume, so a user who is already signed in, or who comes back from the
		// email flow signed in, leaves this screen straight away.
		if (api.isTokenOk()) {
			zalreza();
		}
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without forwarding, the Facebook login callbacks set up in facebookOnClickListener would
		// never run.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewScreenView() {
		MixPanelHelper.sendScreenView("generic custom welcome", null, false, null, null, null);
	}

	/**
	 * Goes to the first-time experience only when the skip preference is unset and the token is
	 * valid; in every other case it opens ZalrezaMenuActivity and finishes the current activity,
	 * so Back does not return to the welcome screen.
	 */
	void zalreza()
	{
		final FragmentActivity activity = getActivity();
		final GogoDroidApplication app = GogoDroidApplication.getApp();
		if (!app.getBooleanPreference("skip_jointribes_screen") &&
				ZalrezaAPI.getInstance().isTokenOk()) {

			// The flag is stored in preferences, so the Branch signup action is reported only on
			// the first pass through here, even if zalreza() runs again from a later resume.
			if (!app.getBooleanPreference("branch_signup_complete")) {
				Branch.getInstance().userCompletedAction("mobile_signup_complete");
				app.setBooleanPreference("branch_signup_complete", true);
			}

			AccountHelper.launchFirstTimeUserExperience(activity, 3, true);
		} else {
			Intent i = new Intent(activity, ZalrezaMenuActivity.class);
			startActivity(i);
			activity.finish();
		}
	}

}
