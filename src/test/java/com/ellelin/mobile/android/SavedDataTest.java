/*
 * Checks NativeApp's saved data, resource loading and preferences, with the app started through
 * GameStart and a local HTTPS server acting as the log endpoint. saveData writes on NativeApp's
 * private pool, so the cases call awaitWrites before reading back. Problems the app reports, such
 * as a damaged encrypted file, a missing resource or a null preference string, are read from that
 * server's request path or body.
 */
package com.ellelin.mobile.android;

import android.app.Activity;

import com.ellelin.mobile.BuildConfig;
import com.ellelin.mobile.utils.StreamUtils;
import com.fenvavel.atlantis.GameStart;
import com.fenvavel.atlantis.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saved data and preferences, as the engine calls them through NativeApp.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedDataTest {
    private MockWebServer logs;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        logs = LocalServer.start();
        BuildConfig.serverLogUrl = LocalServer.baseUrl(logs);
        main = GameStart.start();
    }

    @After
    public void tearDown() throws Exception {
        logs.shutdown();
    }

    /** Waits until the writes queued by saveData so far are done. */
    private static void awaitWrites() throws Exception {
        // Reads the private static pool by reflection. Waiting on an empty task submitted after
        // the writes only works if the pool runs its tasks one at a time in order.
        Field pool = NativeApp.class.getDeclaredField("pool");
        pool.setAccessible(true);
        ((ExecutorService) pool.get(null)).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void savedDataReadsBackPlainAndEncryptedInPrivateAndExternalFiles() throws Exception {
        // 5000 identical bytes, so a compressed or encrypted form shows in both its size and its
        // content.
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 'a');
        // Covers all four pairs of private or external and plain or encrypted.
        for (boolean privateFile : new boolean[]{true, false}) {
            for (boolean encrypted : new boolean[]{false, true}) {
                String name = "save-" + privateFile + "-" + encrypted;
                NativeApp.saveData(name, data, privateFile, encrypted);
                awaitWrites();
                assertTrue(name, NativeApp.fileExists(name, privateFile));
                assertArrayEquals(name, data, NativeApp.loadData(name, privateFile, encrypted));
            }
        }
        // Reading the encrypted file with encrypted false returns the stored bytes. They are
        // shorter than 5000 and contain no aaaa run.
        byte[] onDisk = NativeApp.loadData("save-true-true", true, false);
        assertTrue(onDisk.length > 0 && onDisk.length < data.length);
        assertEquals(-1, new String(onDisk, "ISO-8859-1").indexOf("aaaa"));

        NativeApp.removeFile("save-true-true");
        assertFalse(NativeApp.fileExists("save-true-true", true));
        // None of these calls may report anything to the log server.
        assertEquals(0, logs.getRequestCount());
    }

    @Test
    public void damagedEncryptedFileIsReportedAndReadsEmpty() throws Exception {
        logs.enqueue(new MockResponse());
        NativeApp.saveData("damaged", "gold 1200".getBytes(), true, true);
        awaitWrites();
        byte[] bytes = NativeApp.loadData("damaged", true, false);
        // Flips the lowest bit of the last stored byte, then writes the result back over the
        // private file.
        bytes[bytes.length - 1] ^= 1;
        FileOutputStream out = main.openFileOutput("damaged", Activity.MODE_PRIVATE);
        out.write(bytes);
        out.close();

        // The damaged file loads as an empty array, and a read warning naming the file reaches the
        // log server.
        assertArrayEquals(new byte[0], NativeApp.loadData("damaged", true, true));
        String body = logs.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body, body.contains("warning=io_error%3Aread") && body.contains("message=damaged"));
    }

    @Test
    public void resourceIsReadFromClassPathAndMissingOneGivesNull() throws Exception {
        logs.enqueue(new MockResponse());
        // The expected bytes come from the class path copy of robolectric.properties.
        byte[] expected = StreamUtils.streamToByteArray(
                getClass().getResourceAsStream("/robolectric.properties"));
        assertArrayEquals(expected, NativeApp.loadResource("robolectric.properties"));
        assertNull(NativeApp.loadResource("missing.bin"));
        // The missing resource is reported on /error, and no activity is started for it.
        assertEquals("/error", logs.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void preferencesPersistExceptProfilingKeysAndNullStringsAreRefused() throws Exception {
        logs.enqueue(new MockResponse());
        NativeApp.putSharedPrefsString("name", "Ann");
        NativeApp.putSharedPrefsBoolean("music", true);
        // PROF_FPS must be readable through NativeApp but never reach the stored preferences.
        NativeApp.putSharedPrefsBoolean("PROF_FPS", true);
        // A null value is refused, which leaves Ann stored, and the refusal is reported to the log
        // server with the key's name.
        NativeApp.putSharedPrefsString("name", null);

        AndroidPreferences stored = new AndroidPreferences(main);
        assertEquals("Ann", stored.getStringPreference("name", null));
        assertTrue(stored.getBooleanPreference("music", false));
        assertTrue(NativeApp.getSharedPrefsBoolean("PROF_FPS", false));
        assertFalse(stored.getBooleanPreference("PROF_FPS", false));
        assertFalse(stored.getPreferences().contains("PROF_FPS"));
        String body = logs.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body, body.contains("for+key%3A+name"));

        NativeApp.removePrefs("name");
        // After removal, the default is returned.
        assertEquals("none", NativeApp.getSharedPrefsString("name", "none"));
    }
}
