// Stand-in for Google sign-in (play-services-auth needs the Play services app): sign-in is the
// device account picker, and completes for the account on the device that it returns.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);

    // Reads the account that the account picker returned; it is the signed-in one from then on.
    GoogleSignInApi PICKER = data -> {
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        if (name == null || type == null) {
            return new GoogleSignInResult(null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(new Account(name, type));
        GoogleSignIn.remember(account);
        return new GoogleSignInResult(account);
    };
}
