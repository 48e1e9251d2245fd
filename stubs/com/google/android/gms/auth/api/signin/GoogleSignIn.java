/*
 * Stand-in for Google sign-in's GoogleSignIn. The device has no Google account signed in to the
 * app, so silent sign-in fails and the sign-in screen (SignInHubActivity) comes back cancelled.
 * Only test code signs an account in, by setting the package's account field.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** The account signed in to the app, null while none is; signing out clears it. */
    static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * Reads the result the sign-in screen handed back: its status code, or 8 (internal error)
     * without one. The screen never picks an account, as the device holds none.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        int status = data == null ? 8 : data.getIntExtra(SignInHubActivity.EXTRA_STATUS, 8);
        return Tasks.forException(new ApiException(status));
    }
}
