/*
 * Runs email and Google sign-in and email sign-up. It validates form fields, calls the ZalrezaAPI
 * endpoints, stores the returned access and refresh tokens, then routes the user by the login
 * origin recorded on the application (mLoginFrom). Both email paths end in verifyToken, while the
 * Google path does similar routing inline. Both hand off to launchFirstTimeUserExperience, which
 * downloads user info first when ProfileManager reports no logged-in user, then runs
 * finishLaunchingFtue. Shared state lives on the GogoDroidApplication singleton (mLoginFrom,
 * mFTUEOrigin, preferences) and in the ZalrezaAPI singleton's tokens; the upsell methods only
 * start SignInWithActivity with different intents.
 */
package com.zalreza.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.permissions.LocationPermissionFragment;
import com.zalreza.gogodroid.signin.SignInWithActivity;
import com.zalreza.gogodroid.welcome.Welcome2Activity;
import com.zalreza.utilities.app.WebViewActivity;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountHelper {

	/**
	 * Login-origin values compared against the application's mLoginFrom; PROFILE is matched
	 * together with SIDE_MENU by isLoginFromSideMenuOrProfile.
	 */
	public static final String PROFILE = "profile";
	public static final String TRIPS = "trips";
	
	/**
	 * WELCOME_SCREEN and WELCOME_BRANCH make an email login simply close the screen but send a
	 * Google login into the sign-up FTUE; SIDE_MENU sends both kinds of login into the login FTUE.
	 */
	public static final String SIDE_MENU = "Side Menu";
	public static final String WELCOME_SCREEN = "Welcome Screen";
	public static final String WELCOME_BRANCH = "custom welcome";
	public static final String ROADBLOCK = "roadblock";
	
	/**
	 * Start types passed to SignInWithActivity.newStartWithIntent; SIGNUP_UPSELL and LOGIN_UPSELL
	 * are also stored as the FTUE origin by launchFirstTimeUserExperience.
	 */
	public static final int SIGNUP_UPSELL = 1;
	public static final int LOGIN_UPSELL = 2;
	public static final int FACEBOOK_CONNECT = 3;
	public static final int GOOGLE_CONNECT = 4;

	private AccountHelper() {

	}

	/**
	 * Regular email login after form submition.
	 */
	public static void loginWithEmail(final Context context,
			final AQuery aq, final EditText etEmail,
			final EditText etPassword) {
		// reset welcome screen
		final GogoDroidApplication app = GogoDroidApplication
				.getApp();
		// Clearing skip_welcome_screen happens before validation, so even a form rejected for
		// empty fields re-enables the welcome screen.
		app.setBooleanPreference("skip_welcome_screen", false);
		boolean error = false;
		// Unlike signUpWithEmail, the keyboard is hidden before validation, even when a field then
		// turns out to be empty.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);

		// Both fields are checked without stopping early, so each empty field shows its own error,
		// and a non-empty field has any earlier error cleared; only emptiness is checked here.
		if (etEmail.getText().toString().length() == 0) {
			etEmail.setError(context.getString(R.string.empty_email));
			error = true;
		} else {
			etEmail.setError(null);
		}
		if (etPassword.getText().toString().length() == 0) {
			etPassword.setError(context.getString(R.string.empty_password));
			error = true;
		} else {
			etPassword.setError(null);
		}
		if (!error) {
			// The dialog stays up for the whole request and is dismissed first thing in the
			// callback, whatever the outcome.
			final ProgressDialog dialog = ProgressDialog.show(context, context
					.getResources().getString(R.string.please_wait), context
					.getResources().getString(R.string.signing_in));
			ZalrezaAPI.getInstance().loginWithEmail(aq,
					etEmail.getText().toString(),
					etPassword.getText().toString(),
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							dialog.dismiss();
							// A 400 skips token parsing, but verifyToken below still runs, so the
							// result depends only on whether ZalrezaAPI then reports a valid
							// token.
							if (status.getCode() != 400) {
								try {
									if (json != null && json.getString("access_token") != null) {
										// All three values are read before setTokens runs, so a
										// missing refresh_token or expires_in throws, is only
										// logged, and leaves the stored tokens as they were.
										ZalrezaAPI.getInstance().setTokens(
												json.getString("access_token"),
												json.getString("refresh_token"),
												json.getLong("expires_in"));
										ZalrezaAPI.getInstance().saveTokens();
										
										// Reached only after both token calls succeed, since a
										// JSONException above skips it.
										ZalrezaAPI.setMixpanelId(JsonUtils.getJSONString(json, "mixpanel_token"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Called whatever the status code; the cast requires context to be a
							// FragmentActivity.
							verifyToken(app, (FragmentActivity) context, R.string.wrong_password);
						}
					});
		}
	}

	/**
	 * Regular email sign up process.
	 * */
	public static void signUpWithEmail(final Context context, 
			final AQuery aq,
			final EditText etEmail, final EditText etPassword,
			final EditText etFname, final EditText etLname, final EditText etHomeTown, final String strHomeTownId, final String strHomeTownName, final double dHomeTownLat, final double dHomeTownLng) {

		// reset welcome screen
		GogoDroidApplication.getApp().setBooleanPreference("skip_welcome_screen", false);

		// All five text fields are validated in order without stopping, so every empty one gets
		// its own error; the hometown id, name and coordinates passed in are not checked.
		boolean error = false;

		if (etFname.getText().toString().length() == 0) {
			etFname.setError(context.getString(R.string.first_name_required));
			error = true;
		} else {
			etFname.setError(null);
		}

		if (etLname.getText().toString().length() == 0) {
			etLname.setError(context.getString(R.string.last_name_required));
			error = true;
		} else {
			etLname.setError(null);
		}

		if (etHomeTown.getText().toString().length() == 0) {
			etHomeTown.setError(context.getString(R.string.homecity_required));
			error = true;
		} else {
			etHomeTown.setError(null);
		}

		if (etEmail.getText().toString().length() == 0) {
			etEmail.setError(context.getString(R.string.email_required));
			error = true;
		} else {
			etEmail.setError(null);
		}
		if (etPassword.getText().toString().length() == 0) {
			etPassword.setError(context.getString(R.string.password_required));
			error = true;
		} else {
			etPassword.setError(null);
		}
		
		if (!error) {
			// Here the keyboard is hidden only once validation passes.
			InputMethodManager imm = (InputMethodManager) context.getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
			// One dialog spans both the sign-up request and the login that follows it; each exit
			// path (empty body, login callback, non-200 sign-up) dismisses it.
			final ProgressDialog dialog = ProgressDialog.show(
					context,
					context.getResources().getString(R.string.please_wait),
					context.getResources().getString(R.string.signing_in));
			ZalrezaAPI.getInstance().signupWithEmail(aq,
					etFname.getText().toString(),
					etLname.getText().toString(),
					etEmail.getText().toString(),
					etPassword.getText().toString(),
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// Only an exact 200 counts as success; any other code goes to the
							// branch that parses the server's error list.
							if (status.getCode() == 200) {
								// A 200 with no body counts as failure, and the follow-up login is
								// not attempted.
								if (json == null) {
									dialog.dismiss();
									Toast toast = Toast.makeText(context,
											R.string.error_try_again,
											Toast.LENGTH_SHORT);
									toast.show();
								} else {
									// The sign-up response is only checked for null; tokens come
									// from a normal email login made with the same credentials.
									ZalrezaAPI.getInstance().loginWithEmail(aq,
											etEmail.getText().toString(),
											etPassword.getText().toString(),
											new AjaxCallback<JSONObject>() {
												@Override
												public void callback(String url,
														JSONObject json,
														AjaxStatus status) {
													dialog.dismiss();
													// A non-200 login after a successful sign-up only
													// shows a toast; verifyToken is not called, so the
													// screen stays open.
													if (status.getCode() == 200) {
														GogoDroidApplication app = (GogoDroidApplication) context
																.getApplicationContext();
														
														// Unlike the plain login path, the Mixpanel id is
														// set before the token check, so it is set even when
														// the token parsing below throws.
														ZalrezaAPI.setMixpanelId(JsonUtils.getJSONString(json, "mixpanel_token"));
														try {
															if (json.getString("access_token") != null) {
																// Home town details are stored while still logged
																// out, so saveUserInfo sends them to the server.
																ProfileManager.saveHomeTownInfo(strHomeTownId, strHomeTownName, dHomeTownLat, dHomeTownLng);
																ZalrezaAPI
																		.getInstance()
																		.setTokens(
																				json.getString("access_token"),
																				json.getString("refresh_token"),
																				json.getLong("expires_in"));
																ZalrezaAPI
																		.getInstance()
																		.saveTokens();
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}

														// error_try_again is the toast shown if no valid
														// token results, since the credentials were just
														// accepted at sign-up.
														verifyToken(app,
																(FragmentActivity) context,
																R.string.error_try_again);
													} else {
														Toast.makeText(context,
																R.string.error_try_again,
																Toast.LENGTH_SHORT).show();
													}
												}
											});
								}
							} else {
								dialog.dismiss();
								Toast toast = Toast.makeText(context,
										R.string.error_try_again,
										Toast.LENGTH_SHORT);
								toast.show();
								// The error body is parsed from status.getError(); when it is
								// absent or not valid JSON, error stays null and is still passed
								// to JsonUtils.getJSONArray.
								JSONObject error = null;
								try {
									if (status.getError() != null)
										error = new JSONObject(status.getError());
								} catch (JSONException e) {

									e.printStackTrace();
								}
								JSONArray array = JsonUtils.getJSONArray(error,
										"errors");
								if (array != null) {
									// Each message is routed by prefix: 'Password: too short' puts
									// 'too short' on the password field and 'Email: taken' puts
									// 'taken' on the email field. Prefixed messages keep the loop
									// going, so a later one can move the focus. The first message
									// with neither prefix is shown in a branded alert and ends the
									// loop.
									for (int i = 0; i < array.length(); i++) {
										String current;
										try {
											current = array.getString(i);
										} catch (JSONException e) {
											e.printStackTrace();
											// If reading an element throws, the remaining messages
											// are skipped.
											return;
										}
										if (current.startsWith("Password: ")) {
											etPassword
													.setError(current
															.substring("Password: "
																	.length()));
											etPassword.requestFocus();
										} else if (current
												.startsWith("Email: ")) {
											etEmail.setError(current
													.substring("Email: "
															.length()));
											etEmail.requestFocus();
										} else {
											AlertDialog alertDialog = new AlertDialog.Builder(
													context)
													.setMessage(current)
													.setTitle(R.string.error)
													.setPositiveButton(
															R.string.ok, null)
													.create();
											alertDialog.show();
											GogoUtils.brandAlertDialog(alertDialog);
											return;
										}
									}
								}
							}
						}
					});
		}
	}
	
	/**
	 * Shows the sign in screen.
	 * */
	public static void logInUpsell(final Context ctx) {
		// Opens the sign-in screen with no message and no start type.
		Intent i = new Intent(ctx, SignInWithActivity.class);
		ctx.startActivity(i);
	}
	
	/**
	 * Like logInUpsell, but the intent built by SignInWithActivity.newMessageIntent carries
	 * strMessage.
	 */
	public static void logInUpsellWithMessage(final Context ctx, String strMessage) {
		Intent i = SignInWithActivity.newMessageIntent(ctx, strMessage);
		ctx.startActivity(i);
	}
	
	/**
	 * The intent is built from the fragment's activity, but the result comes back to the
	 * fragment's onActivityResult under requestCode.
	 */
	public static void logInUpsellWithMessageForResult(final Fragment frag, int requestCode, String strMessage) {
		Intent i = SignInWithActivity.newMessageIntent(frag.getActivity(), strMessage);
		frag.startActivityForResult(i, requestCode);
	}

	/**
	 * Opens sign-in with the SIGNUP_UPSELL start type.
	 */
	public static void logInSignupUpsell(final Context ctx) {
		Intent i = SignInWithActivity.newStartWithIntent(ctx, SIGNUP_UPSELL);
		ctx.startActivity(i);
	}
	
	/**
	 * type is one of the start-type constants above; the calling activity receives the result
	 * under requestCode.
	 */
	public static void logInUpsellForResult(FragmentActivity activity, int type, int requestCode) {
		Intent i = SignInWithActivity.newStartWithIntent(activity, type);
		activity.startActivityForResult(i, requestCode);
	}
	
	/**
	 * Exchanges the signed-in Google account for an OAuth token off the UI thread, then sends that
	 * token with the account's ids and names to loginWithGoogle and routes by login origin once a
	 * valid token is stored.
	 */
	public static void loginUserWithGoogleAccount(final Context context, final AQuery aq, final GoogleSignInAccount googleSignInAccount) {
		
		AQUtility.setDebug(false);
		final String strEmail = googleSignInAccount.getEmail();
		// GoogleAuthUtil.getToken blocks, so it runs in doInBackground. accessToken is a field of
		// the anonymous task so that onPostExecute can read it on the UI thread.
		new AsyncTask<Void, Void, Void>() {
            String accessToken = null;

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    String scope = "oauth2:profile email";
                    accessToken = GoogleAuthUtil.getToken(context, strEmail, scope);
                } catch (IOException transientEx) {
                    // Network or server error, try later
                    transientEx.printStackTrace();
                } catch (GoogleAuthException e) {
                	// Both auth failures and I/O errors are only logged, leaving accessToken null
                	// for onPostExecute to handle.
                	e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (accessToken == null) {
                    Toast.makeText(context, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Get account information
                String givenName = googleSignInAccount.getGivenName();
                String familyName = googleSignInAccount.getFamilyName();
                String personId = googleSignInAccount.getId();
                String displayName = googleSignInAccount.getDisplayName();

            	// The request is sent only when getToken returned a token.
            	ZalrezaAPI.getInstance().loginWithGoogle(aq, personId, givenName, familyName, displayName, strEmail, accessToken, new AjaxCallback<JSONObject>() {
            		@Override
            		public void callback(String url, JSONObject json, AjaxStatus status) {
            			// Set the token if exists
            			try {
                            // Same token handling as the email login: a JSONException is logged
                            // and leaves the stored tokens unchanged.
                            if (json != null && json.getString("access_token") != null) {
                                ZalrezaAPI.getInstance().setTokens(
                                        json.getString("access_token"),
                                        json.getString("refresh_token"),
                                        json.getLong("expires_in"));
                                ZalrezaAPI.getInstance().saveTokens();
								
								ZalrezaAPI.setMixpanelId(JsonUtils.getJSONString(json, "mixpanel_token"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
            			
            			// Launch First Time User Experience or finish activity
      					if (ZalrezaAPI.getInstance().isTokenOk() && (context instanceof SignInWithActivity || context instanceof ZalrezaMenuActivity || context instanceof Welcome2Activity)) {
      						// check origin of login
      						final GogoDroidApplication app = GogoDroidApplication.getApp();

      						// Reached only with a valid token and a SignInWithActivity,
      						// ZalrezaMenuActivity or Welcome2Activity context. Welcome or branch
      						// origins start the sign-up FTUE without closing the screen.
      						if (AccountHelper.isLoginFromWelcomeOrBranch(app.mLoginFrom)) {
      							launchFirstTimeUserExperience((FragmentActivity) context, SIGNUP_UPSELL, false);
      						} else if (AccountHelper.isLoginFromSideMenuOrProfile(app.mLoginFrom)) {
      							// The menu activity is kept open (closeActivity false) and
      							// finishGoogleLogin is called on it; any other screen is closed
      							// with RESULT_OK by the FTUE.
      							if (context instanceof ZalrezaMenuActivity) {
      								launchFirstTimeUserExperience((FragmentActivity) context, LOGIN_UPSELL, false);
      								// let the menu activity finish its Google login
      								((ZalrezaMenuActivity) context).finishGoogleLogin();
      							} else {
      								launchFirstTimeUserExperience((FragmentActivity) context, LOGIN_UPSELL, true);
      							}
      						} else {
      							// Any other origin refreshes user info without waiting for it and
      							// closes the screen with RESULT_OK.
      							app.downloadUserInfo(null);
      	      					((FragmentActivity)context).setResult(Activity.RESULT_OK);
      		                    ((FragmentActivity)context).finish();
      						}
      					} else {
      						// An invalid token or a non-matching context falls back to the base
      						// AjaxCallback handling, with no navigation.
      						super.callback(url, json, status);
      					}
            			
            		}
            	});
                
				super.onPostExecute(aVoid);
            }
		}.execute();
	}
	
	/**
	 * Launches FTUE in either sign in or sign up, downloading the user info first if not logged in yet.
	 */
	public static void launchFirstTimeUserExperience(final FragmentActivity context, int iFTUEOrigin, final boolean closeActivity) {

		final GogoDroidApplication app = GogoDroidApplication.getApp();
		// The origin is recorded before either branch, so it is set even when the user-info
		// download below fails.
		app.mFTUEOrigin = iFTUEOrigin;
		
		// With a logged-in profile the FTUE goes on at once. Otherwise user info is downloaded
		// first, and the FTUE goes on only on a 200; other codes fall to the base callback and
		// leave the screen open.
		if (ProfileManager.isLoggedIn()) {
			finishLaunchingFtue(context, closeActivity);
		} else {
			app.downloadUserInfo(new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (status.getCode() == 200) {
						finishLaunchingFtue(context, closeActivity);
					} else {
						super.callback(url, json, status);
					}
				}
			});
		}

	}
	
	/**
	 * Final FTUE step. checkFtueTribes runs first, then either the location-permission screen is
	 * started or the FTUE is marked finished, so setFtueFinished is skipped whenever that screen
	 * is shown. The caller is closed with RESULT_OK only when closeActivity is true, after any
	 * location screen has been started.
	 */
	static void finishLaunchingFtue(final FragmentActivity context, final boolean closeActivity) {
		// Check to see if we need to continue FTUE process
		
		ProfileManager.checkFtueTribes();
		
		// Launch location fragment
				
		if (LocationPermissionFragment.shouldLaunch(context)) {
			Intent intentLocation = LocationPermissionFragment.newIntent(context);
			context.startActivity(intentLocation);
		} else {
			LocationPermissionFragment.setFtueFinished();
		}
		
		 if (closeActivity) {
             context.setResult(Activity.RESULT_OK);
             context.finish();
     	}
	}
	
	/**
	 * True only for a non-blank origin equal to WELCOME_SCREEN or WELCOME_BRANCH: 'custom welcome'
	 * gives true, while 'Side Menu', blank or null give false.
	 */
	static boolean isLoginFromWelcomeOrBranch(String l) {
		return !StringUtils.isNullOrBlank(l) && (l.equals(WELCOME_SCREEN) || l.equals(WELCOME_BRANCH));
	}
	
	/**
	 * Same test for SIDE_MENU and PROFILE: 'profile' gives true, null gives false.
	 */
	static boolean isLoginFromSideMenuOrProfile(String l) {
		boolean bReturn = false;
		if (!StringUtils.isNullOrBlank(l) && (l.equals(SIDE_MENU) || l.equals(PROFILE))) {
			bReturn = true;
		}
		return bReturn;
	}
	
	/**
	 * Final step of both email paths. With a valid token it either opens a web_url carried by the
	 * sign-in screen's intent or routes by mLoginFrom; otherwise it only shows the idMessage toast
	 * and leaves the screen open.
	 */
	static void verifyToken(final GogoDroidApplication app, final FragmentActivity activity, int idMessage) {
		if (ZalrezaAPI.getInstance().isTokenOk()) {
			// A web_url extra takes precedence over the login origin. User info is refreshed
			// without waiting, and the sign-in screen closes after the web view starts.
			if (activity.getIntent().hasExtra("web_url")) {
				// Launch Web View activity
				app.downloadUserInfo(null);
				Intent i = WebViewActivity.getWebViewIntentWithUrl(
						activity.getIntent().getStringExtra("web_url"),
						activity);
				activity.startActivity(i);
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			} else {
				// Determine whether we need to launch FTUE or close activity
				
				String strFrom = app.mLoginFrom;
				// Welcome screen, close activity
				if (AccountHelper.isLoginFromWelcomeOrBranch(strFrom)) {
					// Welcome origins just close with RESULT_OK here, whereas the Google path
					// starts the sign-up FTUE for the same origins.
					activity.setResult(Activity.RESULT_OK);
        			activity.finish();
				} else if (AccountHelper.isLoginFromSideMenuOrProfile(strFrom)) {
					// Side menu, launch FTUE code
					launchFirstTimeUserExperience(activity, LOGIN_UPSELL, true);
				} else {
					// Any other origin: refresh user info and close activity
					app.downloadUserInfo(null);
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			}
		} else {
			Toast toast = Toast.makeText(activity,
					idMessage, Toast.LENGTH_SHORT);
			toast.show();
		}
		
	}
	

}
