/*
 * Exercises NativeApp's keyboard dialog, device facts, URI opening and exit, and AndroidEmailApi's
 * mail composing, each called the way the engine calls them, with the engine's answers shadowed by
 * Engine. Engine queues each answer as text marked by thread. The tests take answers in order with
 * Engine.next, which waits, so answers posted to the rendering thread can be awaited. Each test
 * starts the game afresh and empties that queue.
 */
package com.ellelin.mobile.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.ellelin.mobile.api.email.AndroidEmailApi;
import com.ellelin.mobile.api.email.NativeComposeListener;
import com.ellelin.mobile.utils.StreamUtils;
import com.ellelin.mobile.utils.device.DeviceInfo;
import com.fenvavel.atlantis.GameStart;
import com.fenvavel.atlantis.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text input, device facts and e-mail, called as the engine calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.App.class, Engine.Mail.class})
public class DeviceServicesTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = GameStart.start();
        // Drops the answers recorded while the game started.
        Engine.clear();
    }

    @Test
    public void typedAndFinishedTextReachTheEngineOnTheRenderingThread() throws Exception {
        // Opens an AlertDialog titled with the prompt, around an EditText.
        NativeApp.keyboard(true, "Your name");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your name", shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText("Ann");
        // Each text change is passed on at once, on the GL thread.
        assertEquals("text Ann @gl", Engine.next());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The finish is posted to the main looper, so the looper is idled before the answer is
        // awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("finished Ann @gl", Engine.next());

        // Closing from the engine side dismisses the dialog.
        NativeApp.keyboard(false, null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesTheInputWithTheTypedText() throws Exception {
        NativeApp.keyboard(true, "Your name");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("xy");
        assertEquals("text xy @gl", Engine.next());
        // Back closes the dialog and reports the typed text as finished, just as the positive
        // button does.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("finished xy @gl", Engine.next());
        NativeApp.keyboard(false, null);
        // After the engine-side close, the main looper and GL thread are drained, and poll shows
        // that no second finished answer came.
        shadowOf(Looper.getMainLooper()).idle();
        GameStart.awaitGlThread();
        assertNull(Engine.poll());
    }

    @Test
    public void deviceFactsFollowTheDevice() throws Exception {
        // Default locale and time zone are JVM-wide, so they are restored in finally.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try {
            Locale.setDefault(new Locale("de", "AT"));
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
            Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
            // Sticky battery state: level 3 of scale 4 reads as 3 / 4 * 100 = 75.0, and USB power
            // counts as charging.
            main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
            String id = NativeApp.getDeviceId();
            // The id is stable across calls, and it changes with ANDROID_ID further down.
            assertEquals(id, NativeApp.getDeviceId());
            assertEquals("de_AT", NativeApp.getLocale());
            assertEquals("de", NativeApp.getDefaultLanguage());
            Locale current = Utils.Locale.getCurrentLocale();
            // Empty and null tags both fall back to the current locale.
            assertEquals(current, Utils.Locale.forLanguageTag(""));
            assertEquals(current, Utils.Locale.forLanguageTag(null));
            // GMT+03:00 is 3 * 3600 * 1000 = 10800000 ms.
            assertEquals(10800000, NativeApp.getTimeZoneRawOffset());
            assertEquals("1.0", NativeApp.getAppVersion());

            // getInfo is a flat array of key, value pairs, so each key's value follows it.
            List<String> info = Arrays.asList(NativeApp.getInfo());
            assertEquals(id, info.get(info.indexOf(DeviceInfo.DEVICE_ID) + 1));
            assertEquals("de_AT", NativeApp.getInfoByKey(DeviceInfo.LOCALE));
            assertEquals("GMT+03:00", NativeApp.getInfoByKey(DeviceInfo.TIMEZONE));
            assertEquals("1.0", NativeApp.getInfoByKey(DeviceInfo.ANDROID_VERSION_NAME));
            assertEquals("Android", NativeApp.getInfoByKey(DeviceInfo.OS_NAME));
            assertEquals("75.0", NativeApp.getInfoByKey(DeviceInfo.BATTERY_LEVEL));
            assertEquals("true", NativeApp.getInfoByKey(DeviceInfo.CHARGING));

            Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "b2");
            assertNotEquals(id, NativeApp.getDeviceId());
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void uriOpensOnlyWithAHandlerAndExitFinishes() throws Exception {
        // With no activity able to handle the view intent, nothing starts and false is returned.
        assertFalse(NativeApp.openURI("https://studio.example/news"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/news"));
        // Registering a handler for the same intent makes the next call start it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        assertTrue(NativeApp.openURI("https://studio.example/news"));
        assertEquals(view.getData(), shadowOf(main).getNextStartedActivity().getData());

        NativeApp.exit();
        assertTrue(main.isFinishing());
    }

    @Test
    public void mailIsComposedWithItsFieldsAndAttachmentsAndThenCleaned() throws Exception {
        // init keeps its first mail provider for the process; this test's activity gets a new one.
        Field instance = AndroidEmailApi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AndroidEmailApi.init();
        AndroidEmailApi.setRecipients(new String[]{"player@studio.example"});
        AndroidEmailApi.setSubject("Progress");
        AndroidEmailApi.setMessage("My save");
        byte[] save = "level 7".getBytes();
        AndroidEmailApi.addAttachment("save.bin", save);
        // 5 is the pointer that the sent answer echoes.
        AndroidEmailApi.compose(new NativeComposeListener(5));

        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{"player@studio.example"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Progress", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My save", mail.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Attachments are served through the app's file provider and read back as the bytes that
        // were added.
        assertEquals("com.fenvavel.atlantis.fileprovider", files.get(0).getAuthority());
        assertArrayEquals(save, StreamUtils.streamToByteArray(
                main.getContentResolver().openInputStream(files.get(0))));
        // The sent result reaches the engine on the GL thread.
        assertEquals("mail sent 5 @gl", Engine.next());

        // Clean resets recipients to an empty array, the subject to an empty string and
        // attachments to none, as the second compose shows.
        AndroidEmailApi.clean();
        AndroidEmailApi.compose(new NativeComposeListener(6));
        mail = shadowOf(main).getNextStartedActivity();
        assertEquals(0, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
    }
}
