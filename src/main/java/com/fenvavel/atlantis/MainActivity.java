/*
 * Starts the game only after a free-space check, then builds the GameView and forwards activity
 * lifecycle calls to the listeners registered with BaseActivity, the GameView among them. onStart
 * and onResume call super before the listeners, while onPause, onStop and onDestroy call the
 * listeners first. Each forwarding loop walks a copy of listeners, and any throwable is logged
 * through onCatch rather than crashing the app. The back key never closes the activity; it becomes
 * a game input event instead.
 */
package com.fenvavel.atlantis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ellelin.mobile.R;
import com.ellelin.mobile.android.ActivityLifecycleListener;
import com.ellelin.mobile.android.AndroidPreferences;
import com.ellelin.mobile.android.BaseActivity;
import com.ellelin.mobile.android.NativeApp;
import com.ellelin.mobile.android.sound.AndroidMusicPlayer;
import com.ellelin.mobile.android.sound.AndroidSoundPlayer;
import com.ellelin.mobile.api.email.AndroidEmailApi;

import java.util.ArrayList;

public final class MainActivity extends BaseActivity {
    private GameView glView;

    /**
     * Logs a caught throwable as a non-fatal error, tagged with this class's name, along with its
     * message and stack trace.
     */
    private void onCatch(Throwable ex) {
        String stackTrace = Log.getStackTraceString(ex);
        String message = ex.getMessage();
        String tag = MainActivity.class.getCanonicalName();
        NativeApp.serverLogError(this, String.format("%s catch error", tag), message, stackTrace);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        try {
            // An OK result for request code 6666 finishes the activity and ends the process before
            // any listener sees it.
            if (resultCode == RESULT_OK && requestCode == 6666) {
                finish();
                System.exit(0);
            }
            for (ActivityLifecycleListener listener : new ArrayList<>(listeners)) {
                // |= evaluates every listener even after one has handled the result; GameView's
                // listener returns false.
                handled |= listener.onActivityResult(requestCode, resultCode, data);
            }
            if (!handled) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable ex) {
            onCatch(ex);
        }
    }

    @Override
    public void onBackPressed() {
        // glView stays null until the storage check passes and setupGameView runs. Back is never
        // passed to super, so it never closes the activity; the game gets a back event instead.
        if (glView != null) {
            glView.queueBackEvent();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // GameView creation waits for this check. When the app is not on external storage the
        // check completes here, inside onCreate. Otherwise it completes after the permission
        // prompt, and lifecycle calls before that find no GameView listener.
        checkFreeDiskSpace();
    }

    @Override
    protected void onDestroy() {
        try {
            for (ActivityLifecycleListener listener : new ArrayList<>(listeners)) {
                listener.onDestroy();
            }
            super.onDestroy();
            // The process is ended once the listeners and super have run.
            System.exit(0);
        } catch (Throwable ex) {
            onCatch(ex);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Merges the new intent's extras into the original intent, so GameView's onStart finds a
        // newly delivered notification-user-info extra.
        getIntent().putExtras(intent);
    }

    @Override
    protected void onPause() {
        try {
            for (ActivityLifecycleListener listener : new ArrayList<>(listeners)) {
                listener.onPause();
            }
            super.onPause();
        } catch (Throwable ex) {
            onCatch(ex);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            for (ActivityLifecycleListener listener : new ArrayList<>(listeners)) {
                listener.onResume();
            }
        } catch (Throwable ex) {
            onCatch(ex);
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            for (ActivityLifecycleListener listener : new ArrayList<>(listeners)) {
                listener.onStart();
            }
        } catch (Throwable ex) {
            onCatch(ex);
        }
    }

    @Override
    protected void onStop() {
        try {
            for (ActivityLifecycleListener listener : new ArrayList<>(listeners)) {
                listener.onStop();
            }
            super.onStop();
        } catch (Throwable ex) {
            onCatch(ex);
        }
    }

    // Construct the audio and media players, plus the GameView. Notify all of the activity listeners.
    // Display the GameView on the screen. Initialize the email client.
    private void setupGameView() {
        final AndroidPreferences preferences = new AndroidPreferences(MainActivity.this);
        AssetManager assets = getAssets();
        final AndroidMusicPlayer musicPlayer = new AndroidMusicPlayer(assets);
        final AndroidSoundPlayer soundPlayer = new AndroidSoundPlayer(assets);

        // The GameView constructor registers its lifecycle listener with this activity, so it is
        // in listeners before the onCreate loop below.
        glView = new GameView(MainActivity.this, soundPlayer, musicPlayer, getResources().getDisplayMetrics());

        // The NativeApp has use of preferences, sound and media hosts.
        NativeApp.init(MainActivity.this, preferences, soundPlayer, musicPlayer);

        // Show the GameView.
        FrameLayout layout = new FrameLayout(MainActivity.this);
        layout.addView(glView);
        setContentView(layout);

        // Initialize the email client.
        AndroidEmailApi.init();

        // Notify the listeners that the activity is created.
        try {
            // GameView's onCreate configures the GL surface and hides the system UI here, after
            // NativeApp.init has run.
            for (ActivityLifecycleListener listener : listeners) {
                listener.onCreate();
            }
        } catch (Throwable ex) {
            onCatch(ex);
        }
    }

    /**
     * Requires 100 MiB, 100 × 1024 × 1024 = 104,857,600 bytes. When space is low a dialog is
     * shown, and both OK and cancel run the check again, so the game starts only once the check
     * reports enough space.
     */
    private void checkFreeDiskSpace() {
        StorageChecker checker = new StorageChecker(MainActivity.this);
        StorageChecker.StorageCallback callback = new StorageChecker.StorageCallback() {
            @Override
            public void onSpaceAvailable() {
                setupGameView();
            }

            @Override
            public void onSpaceLow() {
                AlertDialog.Builder builder;
                // The Material alert theme needs API 21 (Lollipop); older devices get the default
                // dialog theme.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(MainActivity.this);
                }
                builder.setTitle(R.string.game_error_title)
                        .setMessage(R.string.game_error_no_free_disk_space)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkFreeDiskSpace();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                checkFreeDiskSpace();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        };
        checker.ensureFreeSpace(100 * 1024 * 1024L, callback);
    }
}
