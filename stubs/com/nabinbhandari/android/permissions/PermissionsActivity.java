/*
 * Stand-in for the runtime-permissions helper library: the screen that asks the system for the
 * missing permissions and hands the answer to the pending handler.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_TITLE = "title";
    private static final int REQUEST_CODE = 6937;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title only becomes the screen's title here, and no rationale dialog is shown, unlike
        // the library, which explains the request in a dialog under this title.
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHandler handler = Permissions.pendingHandler;
        Permissions.pendingHandler = null;
        finish();
        if (handler == null) {
            return;
        }
        ArrayList<String> denied = new ArrayList<>();
        ArrayList<String> justBlocked = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults.length <= i || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    justBlocked.add(permissions[i]);
                }
            }
        }
        if (denied.isEmpty()) {
            handler.onGranted();
        } else if (!justBlocked.isEmpty()) {
            handler.onJustBlocked(this, justBlocked, denied);
        } else {
            handler.onDenied(this, denied);
        }
    }
}
