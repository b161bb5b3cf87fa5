// Stand-in for Google sign-in (play-services-auth needs the Play services app): sign-in is the
// device account picker, and completes for the account on the device that it returns.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    // The account picked last stays signed in, across restarts, until sign-out.
    private static final String STORE = "GoogleSignIn";
    static SharedPreferences store;

    /**
     * The options are ignored here, unlike the real client, which uses them to decide which scopes
     * and profile data sign-in requests.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        store = activity.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String name = prefs.getString("name", null);
        String type = prefs.getString("type", null);
        return name == null || type == null ? null : new GoogleSignInAccount(new Account(name, type));
    }

    static void remember(GoogleSignInAccount account) {
        if (store != null) {
            store.edit().putString("name", account.getAccount().name).putString("type", account.getAccount().type).apply();
        }
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInResult result = GoogleSignInApi.PICKER.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
            return Tasks.forResult(result.getSignInAccount());
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
