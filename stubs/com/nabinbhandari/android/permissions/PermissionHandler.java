/*
 * Stand-in for the runtime-permissions helper library: the outcome callbacks of Permissions.check.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {
    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }

    /**
     * @return true when the handler dealt with the blocked permissions itself.
     */
    public boolean onBlocked(Context context, ArrayList<String> blockedList) {
        return false;
    }

    public void onJustBlocked(Context context, ArrayList<String> justBlockedList,
                              ArrayList<String> deniedPermissions) {
        onDenied(context, deniedPermissions);
    }
}
