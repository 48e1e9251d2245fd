/*
 * Checks that activity lifecycle steps reach the engine in order, and that activity results and a
 * launch notification reach the listeners on the activity and on the game view's notification
 * center. The shared recorder shadow captures engine calls, and an empty GL callback waits until
 * queued calls have run.
 */
package com.fenvavel.atlantis;

import android.app.Activity;
import android.content.Intent;

import com.ellelin.mobile.android.CompactActivityLifecycleListener;
import com.ellelin.mobile.android.EngineRecorder;
import com.fenvavel.atlantis.framework.notifications.Notification;
import com.fenvavel.atlantis.framework.notifications.NotificationCenter;
import com.fenvavel.atlantis.framework.notifications.NotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The lifecycle reaches the engine and the listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class LifecycleTest {
    @Test
    public void pauseResumeStopStartReachEngineInOrder() throws Exception {
        AppStart.setFreeStorage(512L * 1024 * 1024);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GameView view = AppStart.gameView(controller.get());
        // Drops the startup calls, so the list holds only what the steps below cause.
        EngineRecorder.clear();

        controller.pause().resume().pause().stop();
        AppStart.onGlThread(view, new Runnable() {
            @Override
            public void run() {
            }
        });
        // Stop gives "suspend" where the pauses give "pause"; the recorder is not cleared, so the
        // next check extends this list.
        assertEquals(Arrays.asList("pause", "unpause", "pause", "suspend"), EngineRecorder.calls());
        controller.restart().resume();
        AppStart.frame(view);
        // Restart gives "resume", resume gives "unpause", and the frame gives update, draw and gc.
        assertEquals(Arrays.asList("pause", "unpause", "pause", "suspend", "resume", "unpause",
                "update", "draw", "gc"), EngineRecorder.calls());
    }

    @Test
    public void activityResultReachesListenersAndLaunchNotificationIsPosted() throws Exception {
        AppStart.setFreeStorage(512L * 1024 * 1024);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        final List<String> seen = new ArrayList<>();
        activity.addListener(new CompactActivityLifecycleListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("result " + requestCode + " " + resultCode);
                return true;
            }
        });
        // The center is a private field of GameView, so it is reached by reflection; the listener
        // goes on its "app.notifications" channel.
        Field center = GameView.class.getDeclaredField("notificationCenter");
        center.setAccessible(true);
        ((NotificationCenter) center.get(AppStart.gameView(activity))).getChannel("app.notifications")
                .addListener(new NotificationListener() {
                    @Override
                    public boolean onNotification(Notification notification) {
                        seen.add("notification");
                        return true;
                    }
                });

        Intent picker = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(picker, 5);
        // A canceled result for request 5 reaches the listener as "result 5 0", RESULT_CANCELED
        // being 0.
        org.robolectric.Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // The new intent carries a JSON payload under "notification-user-info"; after the later
        // lifecycle steps, one notification has reached the channel and the extra is gone from the
        // activity's intent.
        controller.newIntent(new Intent().putExtra("notification-user-info", "{\"k\":\"v\"}"));
        controller.pause().stop().restart();

        assertEquals(Arrays.asList("result 5 0", "notification"), seen);
        assertFalse(activity.getIntent().hasExtra("notification-user-info"));
    }
}
