/*
 * Stand-in for Google sign-in's sign-in screen. The device has no Google account to pick, so the
 * screen closes at once, cancelled, with status 12501 (sign-in cancelled).
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class SignInHubActivity extends Activity {
    public static final String EXTRA_STATUS = "googleSignInStatus";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, 12501));
        finish();
    }
}
