// Stand-in for Google sign-in (play-services-auth needs the Play services app): sign-in is the
// device account picker, and completes for the account on the device that it returns.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    // The device account has no display name: the part of its name before '@' stands for it.
    public String getDisplayName() {
        int at = account.name.indexOf('@');
        return at > 0 ? account.name.substring(0, at) : account.name;
    }

    public String getEmail() {
        return account.name;
    }
}
