/*
 * Stand-in for the runtime-permissions helper library. It checks the permissions, asks for the
 * missing ones through PermissionsActivity and reports the outcome to the handler.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public final class Permissions {
    static PermissionHandler pendingHandler;

    private Permissions() {
    }

    public static void check(Context context, String[] permissions, int rationaleId, Options options,
                             PermissionHandler handler) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
            return;
        }
        pendingHandler = handler;
        Intent intent = new Intent(context, PermissionsActivity.class)
                .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                .putExtra(PermissionsActivity.EXTRA_TITLE, options == null ? null : options.title);
        if (options == null || options.newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static class Options {
        String title;
        boolean newTask;

        /** Starts the request screen in a new task. */
        public Options setCreateNewTask(boolean newTask) {
            this.newTask = newTask;
            return this;
        }

        /** The title of the rationale shown while asking. */
        public Options setRationaleDialogTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
