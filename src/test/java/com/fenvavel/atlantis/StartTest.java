/*
 * Robolectric tests of the free-space and storage checks made before the game starts: each sets
 * the free space through AppStart, builds MainActivity, and reads from AppStart.gameView and the
 * calls recorded by the EngineRecorder shadow whether the game started. Exactly 100 MiB is
 * expected to be enough and one byte less not; the low-space dialog repeats the check on OK and on
 * cancel, and an app installed on a removable card keeps asking for the storage permission until
 * it is granted.
 */
package com.fenvavel.atlantis;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.ellelin.mobile.android.EngineRecorder;
import com.nabinbhandari.android.permissions.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The free-space check before the game starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class StartTest {
    /**
     * A long, so 100 * MIB is computed in long arithmetic.
     */
    private static final long MIB = 1024 * 1024;

    @Test
    public void enoughSpaceShowsGameAndInitsEngine() throws Exception {
        AppStart.setFreeStorage(100 * MIB);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(AppStart.gameView(activity));
        assertTrue(EngineRecorder.calls().contains("init"));
    }

    @Test
    public void lowSpaceDialogRepeatsCheckOnOkAndCancel() throws Exception {
        // One byte below the 100 MiB that the previous test accepts.
        AppStart.setFreeStorage(100 * MIB - 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(AppStart.gameView(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first dialog plus the one shown when the repeated check fails again.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertNull(AppStart.gameView(activity));

        AppStart.setFreeStorage(100 * MIB);
        // Cancelling also repeats the check, which now passes with the space raised.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AppStart.gameView(activity));
        assertTrue(EngineRecorder.calls().contains("init"));
    }

    @Test
    public void appOnSdCardAsksForStorageUntilGranted() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Marks the app as installed on external storage, which is what makes the start check ask
        // for the storage permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).applicationInfo.flags |=
                ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first external files directory is made a removable, non-emulated, mounted card with
        // registered size stats (100000 blocks, 50000 free and available), so the check treats the
        // app as living on a real card.
        File card = activity.getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageEmulated(card, false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(card, 100000, 50000, 50000);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // A denial leaves the game unstarted and shows a dialog whose OK starts the permission
        // screen again, which the second answer then finds.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        assertNull(AppStart.gameView(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Granting here makes permission checks report the storage permission as held, and not
        // only the answer to the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertNotNull(AppStart.gameView(activity));
    }

    /** Answers the request the permission screen makes, as the system would. */
    private static void answerPermissionRequest(Activity activity, int result) {
        // Takes the permission screen's intent from the activity's started activities, so one must
        // have been started since the last read.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), request.getComponent().getClassName());
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, request)
                .setup().get();
        // Answers exactly the permissions the screen asked for, with one result value.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        screen.onRequestPermissionsResult(0, asked, new int[]{result});
    }
}
