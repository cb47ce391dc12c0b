/*
 * Shows a dialog-style sign-in screen with three panels: a choice panel, an email sign-in panel
 * and an email sign-up panel, plus Facebook and Google login. If the user is already logged in,
 * onCreate closes the screen at once; otherwise it picks the first panel from the startWith extra
 * or from saved state, then wires every button. iStartWith records which panel is showing and is
 * saved across recreation. The hometown field runs a city search on each keystroke, and a picked
 * city fills the hometown fields passed to email sign-up. onActivityResult hands Google results to
 * the helper and every result to the Facebook callback manager, and onResume closes the screen
 * once the API token is valid.
 */
package com.zalreza.gogodroid.signin;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.CallbackManager;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.FacebookManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.FbUpsellHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.JsonUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoActivity;
import com.zalreza.utilities.app.WebViewActivity;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.ui.CompatibilityHelper;
import com.zalreza.utilities.ui.GogoUIUtils;
import com.zalreza.utilities.ui.SimpleTextWatcher;
import com.zalreza.utilities.ui.TextViewPlus;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each login path sets the shared GogoDroidApplication fields mLoginInProgress, mLoginMethod and
 * mLoginFrom before it starts, and the Facebook success callback reads mLoginFrom to decide
 * whether to just close.
 */
public class SignInWithActivity extends GogoActivity {
    /**
     * Int extra that picks the first panel; the same key stores iStartWith in saved instance
     * state.
     */
    public static final String START_WITH_EXTRA = "startWith";
    /**
     * Optional text shown in signUpMessage when present.
     */
    public static final String MESSAGE_EXTRA = "message";
    static final String TAG = "SignInWithActivity";
	EditText emailSignInView;
	EditText passSignInView;
	RelativeLayout signInEmailWrapper;
	EditText emailSignUpView;
	EditText passSignUpView;
	EditText firstNameSignUpView;
	EditText lastNameSignUpView;

	View googleLogin;

	TextViewPlus forgotPassword;
	AutoCompleteTextView homeTownSignUpView;
	RelativeLayout signUpEmailWrapper;
	View signInWithWrapper;
	/**
	 * 0 keeps the choice panel, 1 shows sign-up, 2 shows sign-in, 3 starts Facebook and 4 starts
	 * Google; the panel buttons set it to 1 or 2 so recreation restores the current panel.
	 */
	int iStartWith;

    /**
     * Created only on the not-logged-in path; it receives activity results in onActivityResult so
     * the Facebook login flow can finish.
     */
    private CallbackManager mCallbackManager;

 	/**
 	 * At most one dialog is kept here; showProgressDialog replaces it, and hideProgressDialog and
 	 * onDestroy clear it.
 	 */
 	private ProgressDialog mProgressDialog;

    public static Intent newMessageIntent(Context context, String message) {
        Intent i = new Intent(context, SignInWithActivity.class);
        i.putExtra(MESSAGE_EXTRA, message);
        return i;
    }

    /**
     * The type is matched by the switch in onCreate, for example 3 for Facebook or 1 for sign-up.
     */
    public static Intent newStartWithIntent(Context context, int type) {
        Intent i = new Intent(context, SignInWithActivity.class);
        i.putExtra(START_WITH_EXTRA, type);
        return i;
    }

    private FrameLayout container;
    private Button needAccountBtn;
    private Button signInEmailConfirm;
    private TextView signUpWithEmail;
    private Button hasAccountBtn;
    private Button signUpEmailConfirm;
    private TextView signUpWithFacebook;
    private TextView signUpMessage;
    /**
     * True when the activity was recreated from saved state, which suppresses the repeated
     * screen-view event.
     */
    private boolean bRotated = false;
    AQuery aq = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sign_in);

        signInWithWrapper = findViewById(R.id.dialog_sign_in_with);
        signUpMessage = (TextView) findViewById(R.id.sign_up_message);
        signInEmailWrapper = (RelativeLayout) findViewById(R.id.dialog_sign_in_email);
        signUpEmailWrapper = (RelativeLayout) findViewById(R.id.dialog_sign_up_email);
        container = (FrameLayout) findViewById(R.id.dialog_sign_in_container);
        needAccountBtn = (Button) findViewById(R.id.dialog_sign_in_account);
        signUpWithEmail = (TextView) findViewById(R.id.sign_up_with_email);
        emailSignInView = (EditText) findViewById(R.id.dialog_sign_in_email_edit_text);
        passSignInView = (EditText) findViewById(R.id.dialog_sign_in_password_edit_text);
        signInEmailConfirm = (Button) findViewById(R.id.dialog_sign_in_button);
        signUpEmailConfirm = (Button) findViewById(R.id.dialog_sign_up_button);
        emailSignUpView = (EditText) findViewById(R.id.dialog_sign_up_email_edit_text);
        passSignUpView = (EditText) findViewById(R.id.dialog_sign_up_password_edit_text);
        firstNameSignUpView = (EditText) findViewById(R.id.dialog_sign_up_fn_edit_text);
        lastNameSignUpView = (EditText) findViewById(R.id.dialog_sign_up_ln_edit_text);
        homeTownSignUpView = (AutoCompleteTextView) findViewById(R.id.dialog_sign_up_hometown_edit_text);
        hasAccountBtn = (Button) findViewById(R.id.dialog_sign_up_has_account_button);
        signUpWithFacebook = (TextView) findViewById(R.id.sign_up_facebook_button);
        forgotPassword = (TextViewPlus) findViewById(R.id.dialog_sign_up_forgot_password);
        googleLogin = findViewById(R.id.dialog_signup_google_button);
        aq = new AQuery(this);
        // Created before the logged-in check so that the Google case in the switch and
        // onActivityResult can both use it.
        mGoogleSignInHelper = new GoogleSignInHelper(this);

        // When already logged in, zalreza() finishes the screen and may open web_url, and none of
        // the listeners below are set.
        if (ProfileManager.isLoggedIn()) {
            zalreza();
        }
        else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The extra is read only when present; otherwise iStartWith keeps its default 0
                // and the choice panel stays.
                if (extras.get(START_WITH_EXTRA) != null) {
                    iStartWith = extras.getInt(START_WITH_EXTRA);
                }
            }

            // Saved state overrides the intent extra so recreation returns to the panel the user
            // had reached; 2 (sign-in) is used if the key is absent.
            if (savedInstanceState != null) {
                iStartWith = savedInstanceState.getInt(START_WITH_EXTRA, 2);
            }

            mCallbackManager = CallbackManager.Factory.create();

            // Example: newStartWithIntent(ctx, 3) hides the container and opens Facebook login, 1
            // goes to startWith(1) for sign-up, and 2 or any other non-zero value shows the
            // sign-in panel.
            switch (iStartWith) {
                case 0:
                    break;
                case 3:
                    loginWithFaceBook();
                    container.setVisibility(View.GONE);
                    break;
                case 4:
                    mGoogleSignInHelper.startGoogleSignIn();
                    container.setVisibility(View.GONE);
                    break;
                default:
                    startWith(iStartWith);
            }

            bRotated = savedInstanceState != null;
            String strMessage = getIntent().getStringExtra(MESSAGE_EXTRA);
            if (strMessage != null) {
                signUpMessage.setText(strMessage);
            }
            // Tapping the dim area outside the panels closes the screen without setting a result.
            View dialogBg = findViewById(R.id.dialog_sign_in_overlay);
            dialogBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            signUpWithEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Choice panel to sign-up panel; iStartWith becomes 1 so a rotation reopens
                    // sign-up.
                    showNext(signInWithWrapper, signUpEmailWrapper, GogoUIUtils.convertDpToPixel(365, SignInWithActivity.this));
                    iStartWith = 1;
                }
            });
            needAccountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sign-in panel to sign-up panel.
                    showNext(signInEmailWrapper, signUpEmailWrapper, GogoUIUtils.convertDpToPixel(365, SignInWithActivity.this));
                    iStartWith = 1;
                }
            });
            hasAccountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sign-up panel back to sign-in panel; iStartWith becomes 2.
                    showNext(signUpEmailWrapper, signInEmailWrapper, GogoUIUtils.convertDpToPixel(238, SignInWithActivity.this));
                    iStartWith = 2;
                }
            });

            googleLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the login as in progress from "roadblock" before Google sign-in
                    // starts; the result comes back through onActivityResult.
                    GogoDroidApplication app = GogoDroidApplication.getApp();
                    app.mLoginInProgress = true;
                    app.mLoginMethod = "google plus";
                    app.mLoginFrom = "roadblock";
                    mGoogleSignInHelper.startGoogleSignIn();
                }
            });

            signUpWithFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The Facebook success handler checks mLoginFrom against "roadblock", so this
                    // value makes it close with RESULT_OK.
                    GogoDroidApplication app = GogoDroidApplication.getApp();
                    app.mLoginInProgress = true;
                    app.mLoginMethod = "facebook";
                    app.mLoginFrom = "roadblock";
                    loginWithFaceBook();
                }
            });

            signInEmailConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GogoDroidApplication app = GogoDroidApplication.getApp();
                    // The fields are written only if no login is already in progress, so a method
                    // recorded by an earlier Facebook or Google attempt is kept.
                    if(!app.mLoginInProgress) {
                        app.mLoginInProgress = true;
                        app.mLoginMethod = "email";
                        app.mLoginFrom = "roadblock";
                    }
                    AccountHelper.loginWithEmail(SignInWithActivity.this, aq, emailSignInView, passSignInView);
                }
            });

            signUpEmailConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GogoDroidApplication app = GogoDroidApplication.getApp();
                    if(!app.mLoginInProgress) {
                        app.mLoginInProgress = true;
                        app.mLoginMethod = "email";
                        app.mLoginFrom = "roadblock";
                    }
                    // Passes the hometown id, name and coordinates from the profile prefill or the
                    // city picker; they are null and 0 if neither set them.
                    AccountHelper.signUpWithEmail(SignInWithActivity.this, aq, emailSignUpView, passSignUpView, firstNameSignUpView, lastNameSignUpView, homeTownSignUpView, strHomeTownId, strHomeTownName, dHomeTownLat, dHomeTownLng);
                }
            });
            TextView privacyText = (TextView) findViewById(R.id.dialog_sign_up_privacy);
            // The privacy text's links go through mCustomLinkHandler, so https links open in the
            // in-app web view.
            privacyText.setMovementMethod(mCustomLinkHandler);
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SignInWithActivity.this, ForgotPasswordActivity.class);
                    startActivity(i);
                }
            });


            // Prefills the hometown from the profile when an id exists; the coordinates stay 0 if
            // the profile has no location.
            strHomeTownId = ProfileManager.getHomeTownId();
            if (!StringUtils.isNullOrBlank(strHomeTownId)) {
                strHomeTownName = ProfileManager.getHomeTownName();
                Location homeTownLocation = ProfileManager.getHomeTownLocation();
                if (homeTownLocation != null) {
                    dHomeTownLat = homeTownLocation.getLatitude();
                    dHomeTownLng = homeTownLocation.getLongitude();
                }
                homeTownSignUpView.append(strHomeTownName);
            }
            // The listener is attached after the prefill append, so the prefilled name does not
            // start a city search.
            homeTownSignUpView.addTextChangedListener(locationTextWatcher);
            homeTownSignUpView.setOnItemClickListener(locationItemClickListener);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A valid API token on return to the foreground means a login finished, so zalreza()
        // closes the screen.
        if (ZalrezaAPI.getInstance().isTokenOk()) {
            zalreza();
        }
        overridePendingTransition(R.anim.dialog_fadein, R.anim.dialog_fadeout);
        // Sent on every resume unless this instance was recreated from saved state.
        sendMixpanelScreenView();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.dialog_fadein, R.anim.dialog_fadeout);
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed while the activity still has its window, then the reference is
        // dropped.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        super.onDestroy();
    }


    /**
     * Finds the link under the touch by turning touch coordinates into a text offset: subtract the
     * padding, add the scroll, then find the line and the offset within it.
     */
    private LinkMovementMethod mCustomLinkHandler = new LinkMovementMethod() {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // On release over a link, open https links in the in-app web view
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Example: a touch at x=120 with 20 px left padding and no scroll gives x=100 in
                // layout coordinates.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // A zero-width range at the offset returns the spans covering that character; only
                // the first one is used.
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

                if(link.length != 0) {
                    String url = link[0].getURL();
                    if(url.startsWith("https")){
                        String strTitle = getString(R.string.app_name);
                        Intent intent = WebViewFragment.getWebViewIntentWithUrl(SignInWithActivity.this, url, url, strTitle);
                        startActivity(intent);
                    }
                    // Any link hit is consumed here, so the default handling that would open the
                    // URL elsewhere never runs; non-https links do nothing.
                    return true;
                }
            }

            return super.onTouchEvent(widget, buffer, event);

        }

    };
     GoogleSignInHelper mGoogleSignInHelper;
     @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Google result is decoded from the intent and passed to the helper; super and the
        // Facebook manager still see every result, including this one.
        if (requestCode == GogoGlobals.GOOGLE_SIGNIN_REQUEST) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            mGoogleSignInHelper.finishGoogleSignIn(result);
        }
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Written on every save, so the read in onCreate always finds the key after recreation.
        savedInstanceState.putInt(START_WITH_EXTRA, iStartWith);
        super.onSaveInstanceState(savedInstanceState);
    }

    private TextWatcher locationTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke sends a search; replies can arrive out of order, so the callback
            // checks the query against the field's current text.
            String text = s.toString();
            ZalrezaAPI.getInstance().searchForCity(aq, text, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    // Example: the user types "Par" and then "Pari"; the late reply for "Par" no
                    // longer matches the field and is dropped.
                    if (!text.equals(homeTownSignUpView.getText().toString()))
                        return;
                    // cityNames and items are cleared and filled together, so index i of one
                    // always matches index i of the other.
                    cityNames.clear();
                    items.clear();
                    JSONArray results = ZalrezaAPI.getResults(object);
                    if (results != null) {
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject obj = JsonUtils.getJSONObject(results, i);
                            if (obj != null) {
                                String cityName = JsonUtils.getJSONString(obj, "long_name");
                                // Results without a long_name are skipped in both lists, which
                                // keeps them aligned.
                                if (cityName != null) {
                                    cityNames.add(cityName);
                                    items.add(obj);
                                }
                            }
                        }
                    }
                    // A new adapter is built over cityNames for each accepted reply and replaces
                    // the old one.
                    ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(SignInWithActivity.this,
                            R.layout.city_search_small_rowlayout, R.id.city_search_rowlayout_place_name, cityNames);

                    homeTownSignUpView.setAdapter(aAdapter);
                    aAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Parallel lists: the display names shown in the dropdown and the JSON city objects behind
     * them.
     */
    List<String> cityNames = new ArrayList<String>();
    List<JSONObject> items = new ArrayList<JSONObject>();
    /**
     * Hometown selection sent with sign-up; lat and lng of 0 mean no coordinates were found.
     */
    String strHomeTownId = null;
    String strHomeTownName = null;
    double dHomeTownLat = 0;
    double dHomeTownLng = 0;
    private AdapterView.OnItemClickListener locationItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Maps the clicked display string back to its JSON object by the string's first index
            // in cityNames, so duplicate names resolve to the first match.
            JSONObject jsonSelectedCity = items.get(cityNames.indexOf(parent.getItemAtPosition(position)));
            strHomeTownId = JsonUtils.getJSONString(jsonSelectedCity, "id");
            strHomeTownName = JsonUtils.getJSONString(jsonSelectedCity, "long_name");
            dHomeTownLat = JsonUtils.getJSONDouble(jsonSelectedCity, "lat");
            dHomeTownLng = JsonUtils.getJSONDouble(jsonSelectedCity, "lng");
        }
    };

    /**
     * Shows the progress dialog, sets the skip_welcome_screen preference to false and starts the
     * Facebook flow; each callback hides the dialog.
     */
    void loginWithFaceBook() {
        showProgressDialog();
        GogoDroidApplication.getApp().setBooleanPreference("skip_welcome_screen", false);
        FacebookManager.startLoginToFacebookFlow(this, mCallbackManager, new FacebookManager.GogoFacebookLoginCallbacks() {
            @Override
            public void onFaceBookSuccess() {
                Log.v(TAG, "onFaceBookSuccess -> enter");
                hideProgressDialog();
                GogoDroidApplication app = GogoDroidApplication.getApp();
                // Null-safe check: it is true only when a button on this screen started the login.
                boolean fromRoadblock = app.mLoginFrom != null && app.mLoginFrom.equals("roadblock");
                FbUpsellHelper.trackFacebookConnect(SignInWithActivity.this);
                // From this screen the user info is downloaded and the screen closes with
                // RESULT_OK; otherwise the first-time experience is launched with 2 and false.
                if (fromRoadblock) {
                    app.downloadUserInfo(null);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    AccountHelper.launchFirstTimeUserExperience(SignInWithActivity.this, 2, false);
                }
            }
            @Override
            public void onCancel() {
                hideProgressDialog();
            }
            @Override
            public void onFail(int failure) {
                Log.v(TAG, "onFail -> enter");
                FacebookManager.showFacebookFailureToast(SignInWithActivity.this, failure);
                hideProgressDialog();
            }
        });
    }

	private void sendMixpanelScreenView() {
		// bRotated is set in onCreate only on the not-logged-in path, so a recreated instance does
		// not send a second screen view.
		if (!bRotated) {
            MixPanelHelper.sendScreenView("signup bump", null, false, null, null, null);
		}
	}

    /**
     * Cross-fades two panels: viewToHide plays a 600 ms view fade-out, and when it starts
     * viewToShow becomes visible at alpha 0 and fades in over 500 ms after a 300 ms delay. If the
     * animation cannot be loaded, neither panel changes, but the forgot-password and Google button
     * changes below still run.
     */
    void showNext(final View viewToHide, final View viewToShow, int expandTo)
    {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        if (anim != null) {
            anim.setDuration(600);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    viewToShow.setVisibility(View.VISIBLE);
                    viewToShow.setAlpha(0);
                    AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(SignInWithActivity.this, R.animator.fadein_animator);
                    set.setDuration(500);
                    set.setStartDelay(300);
                    set.setTarget(viewToShow);
                    set.start();
                    // Panels are matched by view id; the Google button fades in only on the way to
                    // the sign-up panel.
                    if (viewToShow.getId() == signUpEmailWrapper.getId()) {
                        fadeInGoogle();
                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE rather than GONE keeps the hidden panel's space in the layout.
                    viewToHide.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            viewToHide.startAnimation(anim);
        }

        // Going to the sign-in panel fades the forgot-password link in and the Google button out.
        if (viewToShow.getId() == signInEmailWrapper.getId()) {
            forgotPassword.setVisibility(View.VISIBLE);
            AnimatorSet forgotPasswordAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fadein_animator);
            forgotPasswordAnimator.setDuration(300);
            forgotPasswordAnimator.setTarget(forgotPassword);
            forgotPasswordAnimator.start();
            fadeOutGoogle();
        }
        else {
            // Otherwise the link fades out only if it is showing, and it becomes GONE when the
            // fade ends.
            if (forgotPassword.getVisibility() == View.VISIBLE) {
                AnimatorSet forgotPasswordAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fadeout_animator);
                forgotPasswordAnimator.setDuration(300);
                forgotPasswordAnimator.setTarget(forgotPassword);
                forgotPasswordAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        forgotPassword.setVisibility(View.GONE);
                    }
                });
                forgotPasswordAnimator.start();
            }
        }
    }

    /**
     * Opens the web_url extra in a web view when the intent carries one, and finishes in every
     * case.
     */
    public void zalreza()
    {
        if (getIntent().hasExtra("web_url")) {
            Intent i = WebViewActivity.getWebViewIntentWithUrl(getIntent().getStringExtra("web_url"), this);
            startActivity(i);
        }

        finish();
    }

    /**
     * Shows the first panel without a cross-fade: the choice panel becomes GONE and the target
     * fades in over 300 ms. Type 1 shows sign-up with the Google button, and any other type shows
     * sign-in with the forgot-password link.
     */
    private void startWith(int type) {
        signInWithWrapper.setVisibility(View.GONE);
        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fadein_animator);
        animatorSet.setDuration(300);
        if (type == 1) {
            googleLogin.setVisibility(View.VISIBLE);
            signUpEmailWrapper.setVisibility(View.VISIBLE);
            animatorSet.setTarget(signUpEmailWrapper);
        }
        else {
            signInEmailWrapper.setVisibility(View.VISIBLE);
            animatorSet.setTarget(signInEmailWrapper);
            // The clone copies the duration and target and is then pointed at the forgot-password
            // link so both fade in together.
            AnimatorSet forgotPasswordAnimator = animatorSet.clone();
            forgotPassword.setVisibility(View.VISIBLE);
            forgotPasswordAnimator.setDuration(300);
            forgotPasswordAnimator.setTarget(forgotPassword);
            forgotPasswordAnimator.start();
        }
        animatorSet.start();
    }

    void fadeInGoogle() {
        googleLogin.setVisibility(View.VISIBLE);
        // Alpha is set to 0 first so the button does not show at full opacity during the 300 ms
        // start delay.
        googleLogin.setAlpha(0);
        AnimatorSet set2 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fadein_animator);
        set2.setDuration(500);
        set2.setStartDelay(300);
        set2.setTarget(googleLogin);
        set2.start();
    }

    private void fadeOutGoogle() {
        AnimatorSet set2 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fadeout_animator);
        set2.setDuration(300);
        set2.setTarget(googleLogin);
        set2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is set only after the fade ends, so the button stays in the layout while it
                // fades.
                googleLogin.setVisibility(View.GONE);
            }
        });
        set2.start();
    }
    protected void showProgressDialog() {
        // Any earlier dialog is dismissed first so only one is ever on screen; tapping outside
        // cancels the new one.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialog.show(this, GogoDroidApplication.getApp().getResources().getString(R.string.please_wait), GogoDroidApplication.getApp().getResources().getString(R.string.authenticating));
        mProgressDialog.setCanceledOnTouchOutside(true);
    }

    protected void hideProgressDialog() {
        // Facebook callbacks can arrive after the activity is destroyed, so the dialog is touched
        // only while the activity is alive and the dialog is showing.
        if (!CompatibilityHelper.isDestroyed(this) && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
