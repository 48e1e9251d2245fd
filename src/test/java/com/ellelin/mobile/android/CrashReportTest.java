/*
 * Checks crash reporting against a local MockWebServer. A native error posts a report to the
 * server's /error path. When the error carries a stack trace, the main activity also starts a
 * CrashReportActivity for result, whose send button hands the system a mail with the trace and the
 * log file attached. An error log stored before start-up is sent when the activity starts.
 */
package com.ellelin.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ellelin.mobile.BuildConfig;
import com.ellelin.mobile.R;
import com.ellelin.mobile.utils.StreamUtils;
import com.fenvavel.atlantis.AppStart;
import com.fenvavel.atlantis.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Two queued answers, so up to two reports in a test get a response.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // Points report uploads at the local server.
        BuildConfig.serverLogUrl = LocalServer.baseUrl(server);
        // 512 * 1024 * 1024 = 536870912 bytes of free storage for the app.
        AppStart.setFreeStorage(512L * 1024 * 1024);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void errorSendsReportAndOpensCrashScreenThatMailsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        byte[] log = "engine log".getBytes();
        FileOutputStream out = main.openFileOutput("crash.txt", Activity.MODE_PRIVATE);
        out.write(log);
        out.close();

        NativeApp.serverLogError("native crash", "file://crash.txt", "at engine.cpp:42");

        // Waits up to 10 s; a null result on timeout fails the next line.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/error", request.getPath());
        String body = request.getBody().readUtf8();
        // The body is form-encoded, so the space in "native crash" arrives as +.
        assertTrue(body, body.contains("error=native+crash"));
        assertTrue(body, body.contains("message=ZW5naW5lIGxvZw"));
        ShadowActivity.IntentForResult crash = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(6666, crash.requestCode);
        assertEquals(CrashReportActivity.class.getName(), crash.intent.getComponent().getClassName());

        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, crash.intent)
                .setup().get();
        // Send starts an intent that wraps the mail in EXTRA_INTENT, as a chooser does.
        screen.findViewById(R.id.crash_report_send).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{BuildConfig.crashReportEmail},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("at engine.cpp:42"));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment reads back the same bytes as the crash log written above.
        assertArrayEquals(log, StreamUtils.streamToByteArray(
                screen.getContentResolver().openInputStream(attachment)));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void errorWithoutStackTraceIsOnlyReported() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With an empty stack trace the report is still posted, but no crash screen starts.
        NativeApp.serverLogError("no trace", "message", "");

        assertEquals("/error", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void storedErrorLogIsSentAtInit() throws Exception {
        // Written before the activity exists, so start-up itself must find and send it.
        FileOutputStream out = org.robolectric.RuntimeEnvironment.getApplication()
                .openFileOutput("error_log", Activity.MODE_PRIVATE);
        out.write("previous run failed".getBytes());
        out.close();

        Robolectric.buildActivity(MainActivity.class).setup();

        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body, body.contains("message=previous+run+failed"));
    }
}
