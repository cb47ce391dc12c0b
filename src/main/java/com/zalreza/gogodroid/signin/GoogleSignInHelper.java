/*
 * Wraps Google Sign-In for a GogoActivity. The constructor builds a client that requests the
 * user's email, plus a progress dialog that can't be dismissed by touching outside.
 * startGoogleSignIn launches the Google sign-in screen and shows that dialog. finishGoogleSignIn
 * takes the returned result, logs the user in through AccountHelper on success, and always hides
 * the dialog; a connection failure also hides it.
 */
package com.zalreza.gogodroid.signin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoGlobals;
import com.zalreza.utilities.app.GogoActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInHelper implements GoogleApiClient.OnConnectionFailedListener {

    private GogoActivity mActivity = null;
    private AQuery mAq = null;
    private ProgressDialog connectionProgressDialog = null;
    private GoogleApiClient mGoogleApiClient = null;

    public GoogleSignInHelper(GogoActivity activity)
    {
        mActivity = activity;
        mAq = new AQuery(mActivity);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to the activity's lifecycle
        // and routes connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .enableAutoManage(mActivity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        connectionProgressDialog = new ProgressDialog(mActivity);
        connectionProgressDialog.setMessage(mActivity.getString(R.string.signing_in));
        connectionProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        connectionProgressDialog.dismiss();
    }

    public void startGoogleSignIn()
    {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // The outcome arrives in the activity's onActivityResult under GOOGLE_SIGNIN_REQUEST. The
        // dialog shown here stays up until finishGoogleSignIn or onConnectionFailed dismisses it.
        mActivity.startActivityForResult(signInIntent, GogoGlobals.GOOGLE_SIGNIN_REQUEST);

        connectionProgressDialog.show();
    }

    public void finishGoogleSignIn(GoogleSignInResult result)
    {
        // A null or failed result skips login and only dismisses the dialog.
        if (result != null && result.isSuccess())
        {
            GoogleSignInAccount acct = result.getSignInAccount();

            AccountHelper.loginUserWithGoogleAccount(mActivity, mAq, acct);
        }

        connectionProgressDialog.dismiss();
    }
}
