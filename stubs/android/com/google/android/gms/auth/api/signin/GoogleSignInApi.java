// Stand-in for Google Play services' Google sign-in. No sign-in service is rebuilt: the sign-in
// intent (action com.google.android.gms.auth.GOOGLE_SIGN_IN, for this app's own package) is for
// whatever answers it, and the result intent carries the signed-in account as string extras
// "id", "email", "displayName", "givenName" and "familyName". A result without an id or an email
// is a failed sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN).setPackage(client.getContext().getPackageName());
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || (data.getStringExtra("id") == null && data.getStringExtra("email") == null)) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                data.getStringExtra("displayName"), data.getStringExtra("givenName"), data.getStringExtra("familyName")));
    }
}
