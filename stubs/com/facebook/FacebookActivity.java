/*
 * Stand-in for the Facebook SDK's FacebookActivity, the login dialog. No account is signed in on
 * this device, so the dialog closes as cancelled. Only test code signs an account in (account:
 * token, id, first name, last name, picture URI); the dialog then returns it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    private static String[] account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra("account", account));
        }
        finish();
    }
}
