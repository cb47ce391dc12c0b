/*
 * Builds the account settings screen: it inflates a layout, caches its views, and wires each row
 * to an activity launch, a stored preference or a broadcast. onCreateView looks up every view and
 * then calls displayFacebookStuff and displayContent, which set what logged-out users see and
 * attach all listeners. The currency spinner is filled only when CurrencyManager reports its data
 * loaded, while the language spinner is filled at once. Facebook linking relies on a
 * CallbackManager created in onCreate and fed from onActivityResult. A saved logoutPending flag
 * makes onResume log out, and picking a new language ends the host activity with RESULT_OK and the
 * code under LANGUAGE_CODE_EXTRA.
 */
package com.zalreza.gogodroid.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.zalreza.gogodroid.BuildConfig;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.findfriends.FindFriendsListFragment;
import com.zalreza.gogodroid.managers.CurrencyManager;
import com.zalreza.gogodroid.managers.FacebookManager;
import com.zalreza.gogodroid.managers.LanguageManager;
import com.zalreza.gogodroid.managers.MeasureUnitsManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.tribes.SelectTribesActivity;
import com.zalreza.utilities.FbUpsellHelper;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.ShareHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.GogoManager;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.app.WebViewFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Settings fragment hosted by SimpleFragmentActivity; it keeps no settings itself and reads and
 * writes them through the static managers and the application object.
 */
public class AccountSettingsFragment extends GogoFragment {

	/**
	 * Set when the deactivate email is launched so the next onResume, after the user comes back,
	 * logs out; saved to the bundle so it survives recreation.
	 */
	private boolean logoutPending = false;
	/**
	 * Receives login results forwarded by onActivityResult; it must exist before
	 * linkUserToFacebook starts a flow, which is why onCreate builds it.
	 */
	private CallbackManager mCallbackManager;

	private final static String LOGOUT_PENDING = "logoutPending";
	private static final String FACEBOOK_PROVIDER = "facebook";

	/**
	 * Key of the result extra holding the chosen language code, read by whoever started this
	 * screen for a result.
	 */
	public static final String LANGUAGE_CODE_EXTRA = "languageCode";

	/**
	 * Builds the intent that opens this fragment inside SimpleFragmentActivity with the settings
	 * title.
	 */
	public static Intent newIntent(Context context) {
		return new SimpleFragmentActivity.IntentBuilder(context, AccountSettingsFragment.class)
				.setTitle(R.string.menu_settings)
				.create();
	}

	public AccountSettingsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields, logoutPending included, across configuration
		// changes; the bundle read below covers recreation from saved state.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			// A missing key reads as false, which matches onSaveInstanceState writing the key only
			// when a logout is pending.
			logoutPending = savedInstanceState.getBoolean(LOGOUT_PENDING);
		}
		// One manager per fragment instance; with retained instance it is not rebuilt on rotation.
		mCallbackManager = CallbackManager.Factory.create();
	}

	private AQuery aq = null;
	/**
	 * Package-private handles, filled in onCreateView and displayContent and reused by the
	 * listeners.
	 */
	GogoDroidApplication mApp = null;
	CurrencyManager currencyMgr = null;
	LanguageManager languageMgr = null;

	private TextView tvHeadingInvite = null;
	private TextView tvHeadingSharing = null;
	private View vSharing = null;
	private Button signOutButton = null;
	private TextView tvFacebookUserName = null;
	private TextView tvAccounts = null;
	private TextView tvNotifications = null;
	private TextView tvEmailPrefs = null;
	private TextView tvPostcardPrefs = null;
	private TextView tvPrivacy = null;
	private TextView tvAbout = null;
	private TextView tvRate = null;
	private TextView tvGlobalUpSell = null;
	private TextView tvFeedback = null;
	private TextView tvPrivacyPolicy = null;
	private TextView tvDeactivate = null;
	private TextView tvChangePassword = null;
	private TextView tvTribes = null;
	private TextView tvHomeCity = null;
    private Switch kmSwitch = null;
	private Button findFriendsButton = null;
	private Switch temperatureSwitch = null;
	private Spinner currency = null;
	private Spinner language = null;
	private Button facebookButton = null;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Every view must be looked up before the two display calls below, because both
		// dereference these fields without null checks.
		mApp = GogoDroidApplication.getApp();
		aq = new AQuery(getActivity());

		View rootView = inflater.inflate(R.layout.account, container, false);
		tvHeadingInvite = (TextView) rootView
				.findViewById(R.id.account_heading_invite_friends);
		tvHeadingSharing = (TextView) rootView
				.findViewById(R.id.account_heading_sharing);
		vSharing = rootView.findViewById(R.id.account_layout_sharing);
		signOutButton = (Button) rootView
				.findViewById(R.id.account_signout_button);
		facebookButton = (Button) rootView
				.findViewById(R.id.account_connect_facebook);

		tvFacebookUserName = (TextView) rootView
				.findViewById(R.id.account_user_facebook_name);
		tvAccounts = (TextView) rootView
				.findViewById(R.id.account_account_button);
		tvNotifications = (TextView) rootView
				.findViewById(R.id.account_notifications_button);
		tvEmailPrefs = (TextView) rootView
				.findViewById(R.id.account_email_button);
		tvPostcardPrefs = (TextView) rootView
				.findViewById(R.id.account_postcard_button);
		tvPrivacy = (TextView) rootView.findViewById(R.id.account_privacy_button);
		tvAbout = (TextView) rootView.findViewById(R.id.account_about_button);
		tvRate = (TextView) rootView.findViewById(R.id.account_rate_me_button);
		tvGlobalUpSell = (TextView) rootView
				.findViewById(R.id.account_global_upsell_button);
		tvFeedback = (TextView) rootView
				.findViewById(R.id.account_feedback_button);
		tvPrivacyPolicy = (TextView) rootView
				.findViewById(R.id.account_privacy_policy_button);
		tvDeactivate = (TextView) rootView
				.findViewById(R.id.account_deactivate);
		tvChangePassword = (TextView) rootView
				.findViewById(R.id.account_change_password_button);
		tvTribes = (TextView) rootView.findViewById(R.id.account_tribes_button);
		tvHomeCity = (TextView) rootView
				.findViewById(R.id.account_home_city_button);
		kmSwitch = (Switch) rootView.findViewById(R.id.account_km_switch);
		findFriendsButton = (Button) rootView
				.findViewById(R.id.account_find_friends_button);
		temperatureSwitch = (Switch) rootView
				.findViewById(R.id.account_temperature_switch);
		currency = (Spinner) rootView.findViewById(R.id.account_currency_spinner);
		language = (Spinner) rootView.findViewById(R.id.account_language_spinner);

		// Facebook state is drawn first; displayContent then hides logged-in-only rows and
		// attaches listeners.
		displayFacebookStuff();
		displayContent();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// True only after the deactivate row was tapped, so returning from the email app signs the
		// user out and closes the screen.
		if(logoutPending) {
			logout();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes only the true case; onCreate treats an absent key as false.
		if(logoutPending) {
			outState.putBoolean(LOGOUT_PENDING, true);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forward the Facebook login flow started in linkUserToFacebook would never
		// deliver its callbacks.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewScreenView() {
		MixPanelHelper.sendScreenView("settings", null, false, null, null, null);
	}

	private void displayContent() {

		setLoggedInVisibilities();
		// The rate row label embeds a fixed version string through the string resource's format
		// placeholder.
		String strRateMeLabel = String.format(getString(R.string.rate_me), "5.2.2");
		tvRate.setText(strRateMeLabel);

		tvAccounts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent accountUpdate = new Intent(getActivity(), AccountUpdateActivity.class);
				startActivity(accountUpdate);
			}
		});

		tvNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent accountNotifications = new Intent(getActivity(), AccountNotificationsActivity.class);
				startActivity(accountNotifications);
			}
		});

		tvEmailPrefs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailPrefs = AccountEmailPrefsFragment.newIntent(getActivity());
				startActivity(emailPrefs);
			}
		});

		tvPostcardPrefs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent postcardPrefs = AccountPostcardPrefsFragment.newIntent(getActivity());
				startActivity(postcardPrefs);
			}
		});

		tvPrivacy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent privacyIntent = AccountPrivacyFragment.newIntent(getActivity());
				startActivity(privacyIntent);
			}
		});

		tvTribes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tribesIntent = new Intent(getActivity(), SelectTribesActivity.class);
				startActivity(tribesIntent);
			}
		});

		tvHomeCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent homeCityIntent = AccountHomeCityFragment.newIntent(getActivity());
				startActivity(homeCityIntent);
			}
		});

		tvChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent accountPassword = new Intent(getActivity(), AccountPasswordActivity.class);
				startActivity(accountPassword);
			}
		});

		signOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		tvDeactivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is raised before the email app opens, so the logout happens in onResume
				// once the user returns rather than immediately.
				logoutPending = true;
				ShareHelper.sendEmail(getContext(), "deactivate@app.example", getString(R.string.deactivate_subject), getString(R.string.deactivate_body, mApp.userId, mApp.mMixpanel.getDistinctId()));
			}
		});

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled to block repeat taps; unlinking re-enables it at once, while linking
				// re-enables it through onConnectToFBSuccess or, on cancel or failure,
				// displayFacebookStuff.
				v.setEnabled(false);
				if (!FacebookManager.isFacebookConnected()) {
					linkUserToFacebook();
				} else {
					unlinkUserFromFacebook();
				}
			}
		});

		tvAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String strTitle = getString(R.string.app_name);
				Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(), ZalrezaAPI.getLocalizedPath(ZalrezaAPI.ABOUT_APP), "about app", strTitle);
				startActivity(intent);
			}
		});

		tvFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The subject version reads as the version name followed by the build code in
				// parentheses.
				StringBuilder version = new StringBuilder("5.2.2");
				version.append(" (").append(BuildConfig.VERSION_CODE).append(")");
				ShareHelper.sendEmail(getContext(), "mobilefeedback@app.example", getString(R.string.zalreza_app_version, version.toString()), getString(R.string.feedback_email_body, Build.BRAND, Build.MODEL, Build.VERSION.RELEASE));
			}
		});

		tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strTitle = getString(R.string.app_name);
				Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(), ZalrezaAPI.getLocalizedPath(ZalrezaAPI.PRIVACY_POLICY_PATH), "privacy_policy", strTitle);
				startActivity(intent);
			}
		});

		tvRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the store page for this app's id; if no app handles market URIs,
				// startActivity throws and a toast explains it instead of crashing.
				final Uri uri = Uri.parse("market://details?id=" + GogoUtils.getAppId());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(
							GogoDroidApplication.getApp(),
							getString(R.string.couldnt_find_google_play),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// Same rule as setLoggedInVisibilities, so the upsell row shows only for logged-in users.
		tvGlobalUpSell.setVisibility(ProfileManager.isLoggedIn() ? View.VISIBLE : View.GONE);
		tvGlobalUpSell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MixPanelHelper.sendUpsellAction("settings", "global city guide app", "tapped");
				// The preference is stored before the store launches, so it is set even if no
				// store app is found.
				mApp.setBooleanPreference("skip_upsell_screen", true);
				final Uri uri = Uri.parse("market://details?id=com.zalreza.gogodroid");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(
							GogoDroidApplication.getApp(),
							getString(R.string.couldnt_find_google_play),
							Toast.LENGTH_LONG).show();
				}
			}
		});
        // km or miles
		kmSwitch.setChecked(MeasureUnitsManager.isDistanceInKm());
        // The listener is attached after setChecked, so loading the stored value does not write it
        // back.
        kmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MeasureUnitsManager.setDistanceToKm(isChecked);
            }
        });

		// celsius / farenheit
		temperatureSwitch.setChecked(MeasureUnitsManager.isTemperatureInCelsius());
		// As with distance, the stored value is applied before the listener is attached so the
		// initial state triggers no write or broadcast.
		temperatureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MeasureUnitsManager.setTemperatureToCelsius(isChecked);
                // send intent to update weather UI
                Intent intentWeatherSettings = new Intent("com.zalreza.gogodroid.account.weather");
                // Broadcast so screens showing temperatures can redraw in the new unit.
                getActivity().sendBroadcast(intentWeatherSettings);
			}
		});

		// Currency
		currencyMgr = CurrencyManager.getInstance();
		// Loading can finish after the fragment is detached; the null context check skips building
		// the adapter then, and onError leaves the spinner empty.
		currencyMgr.getData(new GogoManager.DataLoadedListener() {
			@Override
			public void onDataLoaded(GogoManager mgr) {
				if (getContext() != null) {
					initializeCurrency();
				}
			}

			@Override
			public void onError(GogoManager mgr) {

			}
		});

		// A Spinner can report its initial selection once laid out, which re-stores the current
		// code and broadcasts; the id is the adapter position, mapped back to a currency code.
		currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				MeasureUnitsManager.setCurrencyCode(currencyMgr.getCodeFromIndex(id));
				// send intent to update currency UI
				Intent intentWeatherSettings = new Intent("com.zalreza.gogodroid.account.currency");
				// Lets screens showing prices refresh with the new currency.
				getActivity().sendBroadcast(intentWeatherSettings);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Language
		languageMgr = LanguageManager.getInstance();
		// Filled synchronously, unlike currency, since the language list needs no load callback.
		initializeLanguage();
		language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected code is compared with the current one so the initial selection
				// callback, or picking the same language, does not finish the screen.
				LanguageManager.GogoLanguage selectedLanguage = languageMgr.getLanguageForPosition(id);
				String currentSetting = LanguageManager.getLanguageCode();
				if (!currentSetting.equals(selectedLanguage.getCode())) {
					setResultLanguage(selectedLanguage);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		findFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentFindFriends = FindFriendsListFragment.newIntent(getActivity());
				startActivity(intentFindFriends);
			}
		});
	}

	/**
	 * Shows a wait dialog worded in the newly chosen language, then hands the code back to the
	 * caller and finishes; this method does not apply the locale to the app itself.
	 */
	void setResultLanguage(LanguageManager.GogoLanguage lang) {
		Context ctx = GogoDroidApplication.getApp();
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		Configuration conf = ctx.getResources().getConfiguration();
		// Setting the locale on this Configuration lets the Resources built next resolve strings
		// in the target language before the switch takes effect.
		conf.locale = lang.getLocale();
		// resources in the selected language for the progress dialog
		Resources longerShowingResources = new Resources(ctx.getAssets(), dm, conf);
		String title = longerShowingResources.getString(R.string.please_wait);
		longerShowingResources = new Resources(ctx.getAssets(), dm, conf);
		// The language name is rendered in its own locale, so choosing German shows "Deutsch" in
		// the message.
		String message = longerShowingResources.getString(R.string.changing_language, lang.getLocale().getDisplayLanguage(lang.getLocale()));
		ProgressDialog.show(getActivity(), title, message);
		Activity activity = getActivity();
		Intent i = new Intent();
		i.putExtra(LANGUAGE_CODE_EXTRA, lang.getCode());
		// The activity that launched settings receives RESULT_OK and reads LANGUAGE_CODE_EXTRA to
		// perform the actual change.
		activity.setResult(Activity.RESULT_OK, i);
		activity.finish();
	}

	//---------------------------------------
	// Facebook stuff
	//---------------------------------------

	void linkUserToFacebook() {
		// Starts the SDK login; success shows the linked name, while cancel and failure both
		// redraw the Facebook row from stored state, which also re-enables the button.
		FacebookManager.startLoginToFacebookFlow(this, mCallbackManager, new FacebookManager.GogoFacebookLoginCallbacks() {
			@Override
			public void onFaceBookSuccess() {
				AccountSettingsFragment.this.onConnectToFBSuccess();
			}

			@Override
			public void onCancel() {
				AccountSettingsFragment.this.onFailToConnectFB();
			}

			@Override
			public void onFail(int failure) {
				Activity activity = getActivity();
				// The failure can arrive after the fragment is detached, so the toast is shown
				// only while an activity is attached.
				if (activity != null) {
					FacebookManager.showFacebookFailureToast(activity, failure);
				}
				AccountSettingsFragment.this.onFailToConnectFB();
			}
		});
	}

	/**
	 * Signs out of the Facebook SDK, asks the server to unlink with a callback that ignores the
	 * reply, clears local Facebook info and resets the row at once without waiting for the server.
	 */
	void unlinkUserFromFacebook() {
		LoginManager.getInstance().logOut();

		ZalrezaAPI.getInstance().unlinkProvider(aq, FACEBOOK_PROVIDER, new AjaxCallback<JSONObject>() {
		});
		FacebookManager.updateFBUserInfo(false, "");

		// update ui
		facebookButton.setEnabled(true);
		facebookButton.setText(R.string.connect);
		tvFacebookUserName.setVisibility(View.GONE);
	}

	/**
	 * Reads the name saved by the login flow and switches the button to its unlink state before
	 * recording the connection.
	 */
	void onConnectToFBSuccess() {
		String userName = FacebookManager.getFbUserName();

		tvFacebookUserName.setText(userName);
		tvFacebookUserName.setVisibility(View.VISIBLE);
		facebookButton.setEnabled(true);
		facebookButton.setText(R.string.unlink);

		FbUpsellHelper.trackFacebookConnect(getActivity());
	}

	/**
	 * Redrawing from stored state restores the row as it was before the attempt and re-enables the
	 * button.
	 */
	void onFailToConnectFB() {
		displayFacebookStuff();
	}

	/**
	 * Hides every row that needs an account when no user is logged in; the two branches toggle the
	 * same nine views.
	 */
	private void setLoggedInVisibilities() {

		if (ProfileManager.isLoggedIn()) {
			tvAccounts.setVisibility(View.VISIBLE);
			tvChangePassword.setVisibility(View.VISIBLE);
			tvHeadingInvite.setVisibility(View.VISIBLE);
			findFriendsButton.setVisibility(View.VISIBLE);
			tvHeadingSharing.setVisibility(View.VISIBLE);
			vSharing.setVisibility(View.VISIBLE);
			signOutButton.setVisibility(View.VISIBLE);
			tvDeactivate.setVisibility(View.VISIBLE);
			tvGlobalUpSell.setVisibility(View.VISIBLE);
		} else {
			tvAccounts.setVisibility(View.GONE);
			tvChangePassword.setVisibility(View.GONE);
			tvHeadingInvite.setVisibility(View.GONE);
			findFriendsButton.setVisibility(View.GONE);
			tvHeadingSharing.setVisibility(View.GONE);
			vSharing.setVisibility(View.GONE);
			tvGlobalUpSell.setVisibility(View.GONE);
			signOutButton.setVisibility(View.GONE);
			tvDeactivate.setVisibility(View.GONE);
		}
	}

	/**
	 * Also serves as the reset after a failed or cancelled link, since it always re-enables the
	 * button and reads connection state fresh.
	 */
	private void displayFacebookStuff() {
		String user = "";
		facebookButton.setEnabled(true);
		if (FacebookManager.isFacebookConnected()) {
			user = FacebookManager.getFbUserName();
			tvFacebookUserName.setVisibility(View.VISIBLE);
			facebookButton.setText(R.string.unlink);
			tvFacebookUserName.setText(user);
		} else {
			facebookButton.setText(R.string.connect);
			tvFacebookUserName.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapter positions follow getCurrencyList order, so getIndexForCode must use the same order
	 * for the stored code to select the right row.
	 */
	void initializeCurrency() {
		String code = MeasureUnitsManager.getCurrencyCode();
		ArrayList<String> list = currencyMgr.getCurrencyList();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currency.setAdapter(dataAdapter);
		currency.setSelection(currencyMgr.getIndexForCode(code));
	}

	/**
	 * Same pattern as currency: the stored code is mapped to its position in getLanguages and
	 * selected.
	 */
	void initializeLanguage() {
		String code = LanguageManager.getLanguageCode();
		ArrayList<LanguageManager.GogoLanguage> list = languageMgr.getLanguages();
		ArrayAdapter<LanguageManager.GogoLanguage> dataAdapter = new ArrayAdapter<LanguageManager.GogoLanguage>(getContext(), android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		language.setAdapter(dataAdapter);
		language.setSelection(languageMgr.getPositionForLanguageCode(code));
	}

	/**
	 * The session is cleared before the broadcast so listeners closing logged-in-only screens
	 * already see the logged-out state; then this screen finishes.
	 */
	private void logout() {
		mApp.logout();
		// tell listening activities to close logged in only pages
		Intent intentLogout = new Intent("gogobotmenuactivity.logout");
		getActivity().sendBroadcast(intentLogout);
		getActivity().finish();
	}
}
