/*
 * Robolectric tests that drive the notifications API and SDK through a started MainActivity and
 * check what the system would see: alarms in the shadow AlarmManager, posted notifications in the
 * shadow NotificationManager, the stored handle string in preferences, and answers to registration
 * listeners. Two shadows replace the listeners' native success callbacks so that each answer
 * becomes a line in the shared answers list, which is emptied before every test. SDK background
 * work is awaited with drain before alarms or preferences are checked, and settle is used where
 * answers come back on the app's threads.
 */
package com.fenvavel.atlantis;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.ellelin.mobile.android.NativeApp;
import com.ellelin.mobile.api.notifications.AndroidNotificationsApi;
import com.ellelin.mobile.api.notifications.AndroidNotificationsSdk;
import com.ellelin.mobile.api.notifications.FirebaseRemoteMessagingService;
import com.ellelin.mobile.api.notifications.NativeLocalRegistrationListener;
import com.ellelin.mobile.api.notifications.NativeRemoteRegistrationListener;
import com.ellelin.mobile.api.notifications.NotificationReceiver;
import com.ellelin.mobile.utils.async.AsyncExecutor;
import com.ellelin.mobile.utils.async.AsyncTask;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local notifications (schedule, alarm, receiver, tap), their stored handles, and remote
 * registration and data messages, as the engine and the system drive them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NotificationsTest.LocalAnswer.class, NotificationsTest.RemoteAnswer.class})
public class NotificationsTest {
    // Static because the shadow methods are static; entries read "local <ptr>" or "remote <ptr>
    // <token>" in the order the callbacks ran.
    static final List<String> answers = new ArrayList<>();

    @Implements(NativeLocalRegistrationListener.class)
    public static class LocalAnswer {
        /**
         * Replaces the native method, so no native library has to load for the listener to be
         * answered.
         */
        @Implementation
        protected static void NativeonSuccess(long ptr) {
            answers.add("local " + ptr);
        }
    }

    @Implements(NativeRemoteRegistrationListener.class)
    public static class RemoteAnswer {
        @Implementation
        protected static void NativeonSuccess(long ptr, String tokenId) {
            answers.add("remote " + ptr + " " + tokenId);
        }
    }

    private ActivityController<MainActivity> controller;
    // The application, notification manager and alarm manager come from the Robolectric
    // environment, whose shadows reset between tests, so these fields start fresh for each test.
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager shown = shadowOf(
            (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // Epoch seconds one hour ahead, as the API takes them; alarms are in milliseconds, hence the
    // at * 1000 checks (now 1000 s gives at = 4600 and an alarm at 4600000 ms).
    private final long at = System.currentTimeMillis() / 1000 + 3600;

    @Before
    public void clear() {
        answers.clear();
    }

    private MainActivity start() throws Exception {
        // 512 MiB is well above the 100 MiB that StartTest shows to be enough, so the activity
        // starts the game rather than the low-space dialog.
        AppStart.setFreeStorage(512L * 1024 * 1024);
        controller = Robolectric.buildActivity(MainActivity.class);
        return controller.setup().get();
    }

    /** Waits until the SDK's executor has run the work submitted to it so far. */
    private static void drain(AndroidNotificationsSdk sdk) throws Exception {
        // Reads the private field by name, so renaming asyncExecutor in the SDK breaks every test
        // that drains.
        Field executor = AndroidNotificationsSdk.class.getDeclaredField("asyncExecutor");
        executor.setAccessible(true);
        ((AsyncExecutor) executor.get(sdk)).submit(new AsyncTask<Void>() {
            @Override
            public Void call() {
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
    }

    private static AndroidNotificationsSdk sdkOfTheApi() throws Exception {
        // The field is static, which is why get takes null.
        Field sdk = AndroidNotificationsApi.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        return (AndroidNotificationsSdk) sdk.get(null);
    }

    /** Lets the main thread, then the GL thread, run what was posted to them. */
    private static void settle() throws InterruptedException {
        GameStart.settle();
    }

    @Test
    public void scheduledNotificationFiresAndItsTapReachesTheGame() throws Exception {
        MainActivity activity = start();
        AndroidNotificationsApi.init("ic_launcher");
        // Lets the work started by init finish before the transaction begins.
        drain(sdkOfTheApi());
        AndroidNotificationsApi.beginTransaction();
        // The trailing array is read as key/value pairs; the tap carries only {"k":"v"}, so the
        // smallLayoutId pair is expected not to reach the game.
        AndroidNotificationsApi.scheduleLocalNotification(7, at, "Title", "Text", null,
                new String[] {"k", "v", "smallLayoutId", "none"});
        AndroidNotificationsApi.endTransaction();
        drain(sdkOfTheApi());
        assertArrayEquals(new int[] {7}, AndroidNotificationsApi.getLocalNotifications());
        assertEquals(at * 1000, AndroidNotificationsApi.getLocalNotificationTime(7));
        assertEquals("Title", AndroidNotificationsApi.getLocalNotificationTitle(7));
        assertEquals("Text", AndroidNotificationsApi.getLocalNotificationMessage(7));
        // No icon was passed when scheduling, so the icon given to init is the one expected.
        assertEquals("ic_launcher", AndroidNotificationsApi.getLocalNotificationIcon(7));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at * 1000, alarm.triggerAtTime);
        // Sends the alarm's PendingIntent as the alarm manager would at trigger time; idling the
        // main looper then lets the receiver run and post notification 7.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shown.getNotification(7);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));

        // Taps the notification; the activity it starts is read back as the next started activity.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("{\"k\":\"v\"}", tap.getStringExtra(NotificationReceiver.NOTIFICATION_INFO));
        // Delivers the tap as a new intent to the running activity after pausing and stopping it,
        // as the system does when it brings the game back.
        controller.pause().stop().newIntent(tap).restart();
        // GameView's start took it off the intent as it posted it to the notification center.
        assertFalse(activity.getIntent().hasExtra(NotificationReceiver.NOTIFICATION_INFO));

        AndroidNotificationsApi.registerLocalNotifications(new NativeLocalRegistrationListener(1));
        AndroidNotificationsApi.registerRemoteNotification(new NativeRemoteRegistrationListener(2));
        // Answers arrive through posted work, so both the main and GL threads must run before the
        // list is read.
        settle();
        assertEquals(2, answers.size());
        assertEquals("local 1", answers.get(0));
        // The token is not fixed in advance, so only its shape is checked: any run of non-space
        // characters.
        assertTrue(answers.get(1), answers.get(1).matches("remote 2 \\S+"));
    }

    @Test
    public void handlesAreStoredAndTheNextStartCancelsTheirAlarms() throws Exception {
        start();
        AndroidNotificationsSdk sdk = new AndroidNotificationsSdk("ic_launcher");
        sdk.beginTransaction();
        for (int uid = 1; uid <= 3; uid++) {
            sdk.scheduleLocalNotification(uid, at + uid, "t", "m", null);
        }
        assertTrue(sdk.cancelLocalNotification(3));
        assertFalse(sdk.cancelLocalNotification(3));
        sdk.endTransaction();
        drain(sdk);
        SharedPreferences prefs = NativeApp.getPreferences().getPreferences();
        assertEquals(2, prefs.getString(AndroidNotificationsSdk.HANDLES_KEY, "").split(";").length);
        assertEquals(2, alarms.getScheduledAlarms().size());

        AndroidNotificationsSdk next = new AndroidNotificationsSdk("ic_launcher");
        // A fresh SDK's onCreate stands for the next start of the app: it is expected to cancel
        // the alarms of the stored handles and remove the key.
        next.onCreate();
        drain(next);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(prefs.getString(AndroidNotificationsSdk.HANDLES_KEY, null));

        sdk.cancelAllLocalNotifications();
        assertEquals(0, sdk.getLocalNotifications().length);
    }

    @Test
    public void handlesScheduledAroundTheStartTaskAreAllStored() throws Exception {
        start();
        AndroidNotificationsSdk sdk = new AndroidNotificationsSdk("ic_launcher");
        sdk.beginTransaction();
        sdk.scheduleLocalNotification(1, at + 1, "t", "m", null);
        sdk.onCreate();
        drain(sdk);
        sdk.scheduleLocalNotification(2, at + 2, "t", "m", null);
        sdk.endTransaction();
        assertEquals(2, NativeApp.getPreferences().getPreferences()
                .getString(AndroidNotificationsSdk.HANDLES_KEY, "").split(";").length);
    }

    @Test
    public void alarmWorkRunsInTheOrderItWasAskedFor() throws Exception {
        start();
        AndroidNotificationsSdk sdk = new AndroidNotificationsSdk("ic_launcher");
        for (int uid = 1; uid <= 40; uid++) {
            sdk.scheduleLocalNotification(uid, at + uid, "t", "m", null);
            sdk.cancelLocalNotification(uid);
        }
        drain(sdk);
        assertEquals(0, alarms.getScheduledAlarms().size());

        // Exactly 60 alarms after two rounds holds only if each cancelAll runs between the rounds
        // as it was called.
        for (int round = 0; round < 2; round++) {
            sdk.cancelAllLocalNotifications();
            for (int uid = 1; uid <= 60; uid++) {
                sdk.scheduleLocalNotification(uid, at + uid, "t", "m", null);
            }
        }
        drain(sdk);
        assertEquals(60, alarms.getScheduledAlarms().size());
    }

    @Test
    public void receiverAlertsLoudlyOnlyByDayAndNeedsTheActivity() throws Exception {
        Calendar night = new GregorianCalendar(2030, 0, 1, 3, 0);
        receive(1, night.getTimeInMillis(), MainActivity.class.getName());
        receive(2, night.getTimeInMillis() + 9 * 3600 * 1000, MainActivity.class.getName());
        receive(3, night.getTimeInMillis(), "com.fenvavel.atlantis.Missing");
        shadowOf(Looper.getMainLooper()).idle();
        // Expects lights only for the night-time notification and the full defaults (sound,
        // vibration, lights) by day.
        assertEquals(Notification.DEFAULT_LIGHTS, shown.getNotification(1).defaults);
        assertEquals(Notification.DEFAULT_ALL, shown.getNotification(2).defaults);
        assertNull(shown.getNotification(3));
        // The missing activity class is expected to post nothing and log one entry with an
        // exception under the tag "ellelin".
        assertEquals(1, ShadowLog.getLogsForTag("ellelin").stream().filter(log -> log.throwable != null).count());
    }

    // Builds an explicit broadcast with the extras the receiver reads; the caller idles the main
    // looper once after all sends so the receiver runs for each.
    private void receive(int id, long time, String activityClass) {
        app.sendBroadcast(new Intent(app, NotificationReceiver.class)
                .putExtra(NotificationReceiver.NOTIFICATION_ID, id)
                .putExtra(NotificationReceiver.NOTIFICATION_TIME, time)
                .putExtra(NotificationReceiver.NOTIFICATION_ICON, "ic_launcher")
                .putExtra(NotificationReceiver.NOTIFICATION_TITLE, "t")
                .putExtra(NotificationReceiver.ACTIVITY_CLASS, activityClass));
    }

    @Test
    public void dataMessagesPostOnlyForThisUserWithAnIdAndUnmuted() throws Exception {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("USER", "u1").commit();
        FirebaseRemoteMessagingService service =
                Robolectric.setupService(FirebaseRemoteMessagingService.class);
        for (String[] idAndUser : Arrays.asList(new String[] {"n1", "u1"},
                new String[] {"n2", "u2"}, new String[] {"n3", null}, new String[] {null, null})) {
            service.onMessageReceived(message(idAndUser[0], idAndUser[1]));
        }
        FirebaseRemoteMessagingService.muteReceiver(true);
        service.onMessageReceived(message("n4", null));
        FirebaseRemoteMessagingService.muteReceiver(false);

        assertEquals(2, shown.size());
        // The notification id is the hashCode of the message's notificationId.
        Notification notification = shown.getNotification("n1".hashCode());
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(shown.getNotification("n3".hashCode()));
    }

    // Builds a data message from a bundle; a null argument stores the key with a null value, which
    // is how a missing id or user is sent.
    private static RemoteMessage message(String notificationId, String userId) {
        Bundle bundle = new Bundle();
        // The message id is set so the bundle is accepted as a message.
        bundle.putString("google.message_id", "m");
        bundle.putString("title", "Hi");
        bundle.putString("text", "There");
        bundle.putString("notificationId", notificationId);
        bundle.putString("userId", userId);
        return new RemoteMessage(bundle);
    }

    @Test
    public void offlineRegistrationWaitsForTheNewToken() throws Exception {
        start();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        new AndroidNotificationsSdk("ic_launcher")
                .getRegistrationId(new NativeRemoteRegistrationListener(5));
        settle();
        Robolectric.setupService(FirebaseRemoteMessagingService.class).onNewToken("fresh");
        settle();
        Robolectric.setupService(FirebaseRemoteMessagingService.class).onNewToken("later");
        settle();
        assertEquals(Arrays.asList("remote 5 fresh"), answers);
    }
}
