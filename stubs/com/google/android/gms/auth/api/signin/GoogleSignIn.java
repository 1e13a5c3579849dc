// Stand-in for Google Sign-In (a sign-in service that cannot run here): the account chosen in the
// result Intent gets an id token, which the Firebase Auth stand-in resolves back to that account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleSignIn {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final Map<String, GoogleSignInAccount> ACCOUNTS_BY_TOKEN = new HashMap<>();

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        String idToken = data.getStringExtra(EXTRA_SERVER_CLIENT_ID) == null ? null : UUID.randomUUID().toString();
        GoogleSignInAccount account = new GoogleSignInAccount(email, data.getStringExtra(EXTRA_DISPLAY_NAME), idToken);
        if (idToken != null) {
            synchronized (ACCOUNTS_BY_TOKEN) {
                ACCOUNTS_BY_TOKEN.put(idToken, account);
            }
        }
        return Tasks.forResult(account);
    }

    /** The account an id token was issued for, or null for a token this stand-in never issued. */
    public static GoogleSignInAccount accountForIdToken(String idToken) {
        synchronized (ACCOUNTS_BY_TOKEN) {
            return idToken == null ? null : ACCOUNTS_BY_TOKEN.get(idToken);
        }
    }
}
