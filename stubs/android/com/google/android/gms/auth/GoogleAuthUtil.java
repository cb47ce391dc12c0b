// Stand-in for Google Play services' GoogleAuthUtil: asks android.accounts.AccountManager for
// the token of the device's Google account ("com.google") with that name.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /** Blocks; call it off the main thread. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                try {
                    String token = manager.blockingGetAuthToken(account, scope, true);
                    if (token == null) {
                        throw new GoogleAuthException("NeedPermission");
                    }
                    return token;
                } catch (OperationCanceledException | AuthenticatorException e) {
                    throw new GoogleAuthException(e.toString());
                }
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
