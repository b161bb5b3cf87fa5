// Stand-in for Google sign-in (play-services-auth needs the Play services app): sign-in is the
// device account picker, and completes for the account on the device that it returns.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = com.google.android.gms.auth.api.signin.GoogleSignInApi.PICKER;
}
