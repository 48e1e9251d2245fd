/*
 * Exposes static methods that let a native library drive an Android app. They create and size the
 * canvas, run timed draw and update passes, read and write files, keep preferences, play sound and
 * music, show the soft keyboard, send HTTP requests and report errors. Results and events go back
 * through the declared native methods. init must run before nearly everything else: it stores the
 * Activity, players, preferences and request executor in static fields, and it registers the
 * connectivity receiver and the memory callbacks. Network state is cached in one flag that the
 * receiver refreshes and passes on to listeners subscribed by handle. File writes go through a
 * single-thread pool, while reads run on the calling thread and add their time to ioDelta.
 */
package com.ellelin.mobile.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ellelin.mobile.AndroidLog;
import com.ellelin.mobile.android.device.DeviceInfoProvider;
import com.ellelin.mobile.android.network.RequestExecutor;
import com.ellelin.mobile.android.sound.AndroidMusicPlayer;
import com.ellelin.mobile.android.sound.AndroidSoundPlayer;
import com.ellelin.mobile.network.HttpRequest;
import com.ellelin.mobile.network.HttpResponse;
import com.ellelin.mobile.network.HttpResponseHandler;
import com.ellelin.mobile.network.NetworkStateListener;
import com.ellelin.mobile.security.Base64;
import com.ellelin.mobile.sound.Music;
import com.ellelin.mobile.sound.Sound;
import com.ellelin.mobile.utils.BaseEncryptionFlow;
import com.ellelin.mobile.utils.JavaSampler;
import com.ellelin.mobile.utils.RenderingThreadRunner;
import com.ellelin.mobile.utils.StreamUtils;
import com.ellelin.mobile.utils.Toaster;
import com.ellelin.mobile.utils.compress.AndroidCompressor;
import com.ellelin.mobile.utils.compress.AndroidDecompressor;
import com.ellelin.mobile.utils.input.InputListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class NativeApp {

    /**
     * Limit in milliseconds above which callDraw and callUpdate raise a long_operation toast. It
     * starts at 0, so until it is set any pass measured at 1 ms or more is reported.
     */
    public static long longOperationThreshold;

    /**
     * Replaced in init with a Toaster bound to the Activity; until then toasts go to one built
     * with no context.
     */
    public static Toaster toaster = new Toaster(null);
    /**
     * Cleared at the start of each callUpdate and increased by loadData, loadResource and
     * saveData, so it holds the I/O time since the latest update began.
     */
    public static long ioDelta; // nanoseconds

    /**
     * Filled by the native getLibraryAbi on the first canvasCreated and then kept; logMessage uses
     * "unknown" before that.
     */
    private static String libraryAbi;
    /**
     * Set in init from the active network and refreshed by the connectivity receiver;
     * isNetworkAvailable and sendHttpRequest read only this cached flag.
     */
    private static boolean internetConnectionActive = false;

    /**
     * Listeners are keyed by the native handle given to subscribe. A concurrent map lets the
     * receiver iterate while subscribe or unsubscribe change it, and a second subscribe with the
     * same handle replaces the first listener.
     */
    private static final Map<Integer, NetworkStateListener> networkStateListeners = new ConcurrentHashMap<>();

    /**
     * One worker thread and an unbounded queue, so saveData writes run one at a time in the order
     * they were submitted, and the last save of a file is the one that stays.
     */
    @Deprecated
    private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 10000,
                                                                          TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());

    /**
     * Set by init; most methods here dereference it or the fields below, so they must not run
     * before init.
     */
    private static Activity context;
    private static ConnectivityManager connectivityManager;
    private static AndroidPreferences preferences;
    private static AndroidSoundPlayer soundPlayer;
    private static AndroidMusicPlayer musicPlayer;
    private static AndroidSoftKeyboard softKeyboard;
    private static BroadcastReceiver networkStateReceiver;
    private static RenderingThreadRunner renderingThreadRunner;
    private static RequestExecutor requestExecutor;
    private static DeviceInfoProvider deviceInfoProvider;


    static {
        // The library must be loaded before onClassLoad, which is itself native.
        System.loadLibrary(NativeApp.VIZORNATIVE);
        onClassLoad();
    }


    public static void callDraw() {
        // Starting at minus the current time and adding the time afterwards leaves the elapsed
        // nanoseconds. toMillis truncates, so with a threshold of 16 a 16.9 ms draw is not
        // reported while a 17.2 ms one is.
        long duration = -System.nanoTime();
        onDraw();
        duration += System.nanoTime();
        duration = TimeUnit.NANOSECONDS.toMillis(duration);
        if (duration > longOperationThreshold) {
            toaster.toast(Toaster.ToastLevel.long_operation,
                          "Long (> " + longOperationThreshold + " ms) DRAW takes " + duration + " ms");
        }
    }

    public static void callUpdate() {
        // Clearing here starts a fresh ioDelta sum for this update; the timing below works as in
        // callDraw.
        ioDelta = 0;
        long duration = -System.nanoTime();
        onUpdate();
        duration += System.nanoTime();
        duration = TimeUnit.NANOSECONDS.toMillis(duration);
        if (duration > longOperationThreshold) {
            toaster.toast(Toaster.ToastLevel.long_operation,
                          "Long (> " + longOperationThreshold + " ms) UPDATE takes " + duration + " ms");
        }
    }

    public static void canvasCreated(int width, int height, int densityDpi, float density) {
        onCanvasCreated(width, height, densityDpi, density);
        // Only the first canvas creation queries the library ABI; later recreations keep the
        // cached value.
        if (libraryAbi == null) {
            libraryAbi = getLibraryAbi();
        }
    }

    public static void canvasSizeChanged(int width, int height) {
        onCanvasSizeChanged(width, height);
    }

    /**
     * Untimed counterpart of callDraw; update below is likewise callUpdate without timing or the
     * ioDelta reset.
     */
    public static void draw() {
        onDraw();
    }

    public static void exit() {
        // The receiver is unregistered once and the field cleared, so a second exit skips
        // unregisterReceiver.
        if (networkStateReceiver != null) {
            context.unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
        context.finish();
    }

    public static boolean fileExists(String fileName, boolean privateFile) {
        return AbstractAndroidContext.fileExists(context, fileName, privateFile);
    }

    public static String getAppVersion() {
        String versionName = "version unknown";
        // Any failure, including a missing package entry, leaves the "version unknown" text.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            /* failed to get version name from manifest */
        }
        return versionName;
    }

    public static String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceId() {
        return AbstractAndroidContext.getDeviceId(context);
    }

    public static String[] getInfo() {
        return deviceInfoProvider.getInfo();
    }

    public static String getInfoByKey(String key) {
        return deviceInfoProvider.getInfoByKey(key);
    }

    /**
     * Full locale string such as "en_US", where getDefaultLanguage gives only the language part,
     * "en".
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static AndroidPreferences getPreferences() {
        return preferences;
    }

    /**
     * Unlike getSharedPrefsString, this has no null check and needs init to have stored
     * preferences.
     */
    public static boolean getSharedPrefsBoolean(String key, boolean defValue) {
        return preferences.getBooleanPreference(key, defValue);
    }

    public static String getSharedPrefsString(String key, String defValue) {
        // Returns the default when init has not run yet, which lets serverLogWarning work before
        // init.
        return preferences == null ? defValue : preferences.getStringPreference(key, defValue);
    }

    public static String getTimeZone() {
        // Short name of the standard-time zone in US English, ignoring daylight time; the raw
        // offset below is in milliseconds from UTC, also without daylight saving.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US);
    }

    public static int getTimeZoneRawOffset() {
        return TimeZone.getDefault().getRawOffset();
    }

    public static void init(Activity context, AndroidPreferences preferences,
                            AndroidSoundPlayer soundPlayer, AndroidMusicPlayer musicPlayer) {
        // Builds a secure network Configuration and hands it to the full init.
        com.ellelin.mobile.network.Configuration.Builder builder = new com.ellelin.mobile.network.Configuration.Builder();
        builder.secure();

        init(context, preferences, soundPlayer, musicPlayer, builder.build());
    }

    public static boolean isNetworkAvailable() {
        return internetConnectionActive;
    }

    public static void keyboard(boolean visible, String title) {
        // Each call installs a new listener. Both callbacks hand the text to the rendering thread
        // runner, so the native input handlers are called there rather than on the thread that
        // reported the input.
        softKeyboard.setVisible(visible, title, new InputListener() {
            @Override
            public void onFinished(final String text) {
                renderingThreadRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        onInputListenerFinished(text);
                    }
                });
            }

            @Override
            public void onTextChanged(final String text) {
                renderingThreadRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        onInputListenerTextChanged(text);
                    }
                });
            }
        });
    }


    public static String libraryAbi() {
        return libraryAbi;
    }

    public static byte[] loadData(String fileName, boolean privateFile, boolean encrypted) {
        try {
            // Private files come from the app's internal storage through openFileInput, others
            // from the "/ellelin/" folder resolved by sdcardFile. The elapsed time is added to
            // ioDelta in nanoseconds and toasted in milliseconds.
            long duration = -System.nanoTime();
            JavaSampler.measure("io");
            InputStream inputStream;
            if (privateFile) {
                inputStream = context.openFileInput(fileName);
            } else {
                inputStream = new FileInputStream(
                    AbstractAndroidContext.sdcardFile("/ellelin/", fileName));
            }
            if (inputStream != null && encrypted) {
                InputStream fileStream = inputStream;
                try {
                    // The read side mirrors writeFully: encrypted data is decrypted and inflated,
                    // where writing deflated and encrypted it.
                    inputStream = BaseEncryptionFlow
                        .encryptedCompressedInput(inputStream, new AndroidDecompressor(new Inflater()));
                } finally {
                    // The decrypting stream reads the whole file when made and never closes it.
                    StreamUtils.close(fileStream);
                }
            }
            // loadFully closes the stream it reads, including the decrypting one.
            byte[] content = inputStream == null ? null : loadFully(inputStream);
            JavaSampler.finish("io");
            duration += System.nanoTime();
            ioDelta += duration;
            duration = TimeUnit.NANOSECONDS.toMillis(duration);
            toaster.toast(Toaster.ToastLevel.io_read, "Read " + fileName + "takes " + duration);
            return content;
        } catch (Exception e) {
            // Any failure is logged as an io_error:read warning and returns an empty array rather
            // than null, so callers cannot tell a failed read from an empty file.
            serverLogWarning("io_error:read", fileName + ", " + e.getMessage());
            return new byte[0];
        }
    }

    /**
     * Reads the stream to the end and closes it even when the read throws; loadData, loadResource
     * and both error reporters use it.
     */
    private static byte[] loadFully(InputStream inputStream)
        throws IOException {
        try {
            return StreamUtils.streamToByteArray(inputStream);
        } finally {
            StreamUtils.close(inputStream);
        }
    }

    public static Music loadMusic(String name) {
        return musicPlayer.loadMusic(name);
    }

    public static byte[] loadResource(String resourceName) {
        try {
            // A leading slash makes Class.getResourceAsStream resolve from the classpath root
            // instead of this class's package; for example, "img/a.png" becomes "/img/a.png".
            if (!resourceName.startsWith("/")) {
                resourceName = "/" + resourceName;
            }
            JavaSampler.measure("io");
            long duration = -System.nanoTime();
            byte[] content = loadFully(NativeApp.class.getResourceAsStream(resourceName));
            JavaSampler.finish("io");
            duration += System.nanoTime();
            ioDelta += duration;
            duration = TimeUnit.NANOSECONDS.toMillis(duration);
            toaster.toast(Toaster.ToastLevel.io_read,
                          "Read " + resourceName + " takes " + duration + "ms");
            return content;
        } catch (Exception e) {
            // Unlike loadData, a failed resource read returns null and is reported through
            // serverLogError, with both the crash report screen and the kill turned off.
            serverLogError(context, "io_error:read", resourceName + ", " + e.getMessage(), e.toString(),
                           false, false);
            return null;
        }
    }

    public static Sound loadSound(String name) {
        return soundPlayer.loadSound(name);
    }

    public static void logMessage(String tag, String className, String message) {
        // The class part of the tag gets the ABI as a prefix, for example "unknown::Renderer"
        // before the first canvasCreated.
        AbstractAndroidContext
            .logMessage(context, tag, (libraryAbi == null ? "unknown" : libraryAbi) + "::" + className,
                        message);
    }

    public static boolean openURI(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Checking for a handling activity first avoids starting an intent nothing can take; the
        // result tells the caller whether the URI was opened.
        boolean activitiesAvailable = context.getPackageManager().resolveActivity(intent, 0) != null;
        if (activitiesAvailable) {
            context.startActivity(intent);
        }
        return activitiesAvailable;
    }

    public static void pause() {
        onPause();
    }

    /**
     * Runs the native collection without timing; performGc below does the same but toasts whenever
     * it took 1 ms or more.
     */
    public static void performGC() {
        callPerformGc();
    }

    public static void performGc() {
        long duration = -System.nanoTime();
        callPerformGc();
        duration += System.nanoTime();
        duration = TimeUnit.NANOSECONDS.toMillis(duration);
        if (duration > 0) {
            toaster.toast(Toaster.ToastLevel.gc, "GC takes " + duration + " ms");
        }
    }

    public static void putSharedPrefsBoolean(String key, boolean value) {
        preferences.putBooleanPreference(key, value);
    }

    public static void putSharedPrefsString(String key, String value) {
        // A null value, or missing preferences before init, is reported as a warning and nothing
        // is stored.
        if (value == null || preferences == null) {
            serverLogWarning("Trying save null string value in shared preferences",
                             "Cannot save null value, for key: " + key);
            return;
        }
        preferences.putStringPreference(key, value);
    }

    public static void removeFile(String filename) {
        AbstractAndroidContext.deleteFile(context, filename);
    }

    public static void removePrefs(String key) {
        preferences.removePreference(key);
    }

    public static void resume() {
        onResume();
    }

    public static void saveData(final String fileName, byte[] content,
                                final boolean privateFile, final boolean encrypted) {
        // The measured time covers only the copy and the queueing, not the disk write that happens
        // later on the pool thread; that short time is what reaches ioDelta and the toast.
        long duration = -System.nanoTime();
        JavaSampler.measure("io");
        // The content is copied before queuing, so the caller may reuse or change its array once
        // this returns.
        int size = content.length;
        final byte[] bytes = new byte[size];
        System.arraycopy(content, 0, bytes, 0, size);
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writeFully(fileName, bytes, privateFile, encrypted);
                } catch (Exception e) {
                    // Write failures show up only as an io_error:write warning; the caller has
                    // already returned and gets no result.
                    serverLogWarning("io_error:write", fileName + ", " + e.getMessage());
                }
            }
        });
        JavaSampler.finish("io");
        duration += System.nanoTime();
        toaster.toast(Toaster.ToastLevel.io_write,
                      "Write to" + fileName + " takes " + TimeUnit.NANOSECONDS.toMillis(duration)
                          + "ms");
        ioDelta += duration;
    }

    public static void sendHttpRequest(String url, String type, byte[] content,
                                       String contentType, long timeout, final int handle) {
        // The timeout is narrowed to int. The type is compared ignoring case, so "post" and "Post"
        // also take the POST branch.
        HttpRequest request = new HttpRequest(type);
        request.setUrl(url);
        request.setTimeOut((int) timeout);

        if (type.equalsIgnoreCase("POST")) {
            // An empty or null contentType leaves the request's own type unchanged.
            if (contentType != null && contentType.length() > 0) {
                request.setType(contentType);
            }
            request.setContent(content);
        } else if (type.equalsIgnoreCase("GET")) {
            // GET content is read as "key=value" pairs joined by "&", each split at its first "=",
            // so a value may hold "=" or be empty, and a pair without "=" gets an empty value. Only
            // values are URL-encoded; keys are passed unchanged. For example, "q=a b&n=1" becomes
            // "q=a+b&n=1". Methods other than POST and GET send no content.
            String data = new String(content);
            if (!data.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                String[] items = data.split("&");
                // The loop counts i down while reading items[length - i] forward, so "&" follows
                // every item except the last. With two items, i runs 2 then 1, joining items[0]
                // and items[1].
                for (int i = items.length; i > 0; --i) {
                    String[] keyValue = items[items.length - i].split("=", 2);
                    if (keyValue.length < 2) {
                        keyValue = new String[]{keyValue[0], ""};
                    }
                    String value;
                    try {
                        value = URLEncoder.encode(keyValue[1], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        value = keyValue[1];
                    }
                    builder.append(keyValue[0]);
                    builder.append("=");
                    builder.append(value);
                    if (i > 1) {
                        builder.append("&");
                    }
                }
                request.setContent(builder.toString());
            }
        }

        // The native side gets back the same handle it passed in, which is how it matches a
        // response or a failure to its request.
        sendHttpRequest(request, new HttpResponseHandler() {
            @Override
            public void handle(HttpResponse response) {
                onResponse(response.statusCode(), response.getResult(), response.statusMessage(),
                           response.contentType(), handle);
            }

            @Override
            public void onFailed(int errorCode) {
                onResponseFailed(errorCode, handle);
            }
        });
    }

    public static void serverLogBatch(byte[] flatBuffer) {
        ServerCompressedLogRequest request;
        try {
            // If building the compressed request fails, the batch is dropped without any log.
            String uid = NativeApp.getSharedPrefsString("USER", "not registered");
            request = new ServerCompressedLogRequest(uid, flatBuffer);
        } catch (IOException e) {
            return;
        }
        request.send();
    }

    public static void serverLogError(String error, String message, String stackTrace) {
        serverLogError(context, error, message, stackTrace);
    }

    public static void serverLogFatalError(final Activity context, final String error,
                                           final String message, final String stackTrace) {
        // The debug line is written even when there is no context; without one, nothing is sent.
        AndroidLog.forClass(NativeApp.class).debug("server log fatal error: " + error);
        if (context == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the UI thread, the user id is read from the stored preferences, or from a
                // fresh AndroidPreferences when init never ran.
                AndroidPreferences preferences = NativeApp.preferences != null
                    ? NativeApp.preferences : new AndroidPreferences(context);
                String uid = preferences.getStringPreference("U" + "SER", "not" + " reg" + "istere" + "d");
                String safeMessage = message == null ? "null" : message;
                boolean loadFile = safeMessage.startsWith("file://");
                String errorMessage = null;
                if (loadFile) {
                    try {
                        errorMessage = Base64.encodeWebSafe(loadFully(
                            context.openFileInput(message.replaceFirst("file://", ""))), false);
                    } catch (IOException ignored) {
                        errorMessage = safeMessage;
                    }
                } else {
                    errorMessage = safeMessage;
                }

                new ServerLogErrorRequest(uid, error, errorMessage, stackTrace).send();
                // Without a stack trace no crash report UI is shown, but the process is still killed
                if (stackTrace != null && !stackTrace.isEmpty()) {
                    // The crash report body says "see attachment" instead of embedding file
                    // contents; request code 6666 comes back to the Activity's result handling.
                    Intent intent = new Intent(context, CrashReportActivity.class)
                        .putExtra("uid", uid)
                        .putExtra("body", ServerLogErrorRequest
                            .getMessageBody(uid, error, stackTrace, loadFile ? "see attachment" : message))
                        .putExtra("appVersion", NativeApp.getAppVersion());
                    if (loadFile) {
                        String provider = context.getApplicationContext().getPackageName() + ".internalFileProvider";
                        intent.putExtra("attachment", message.replaceFirst("file://", "content://" + provider + "/"));
                        // The read grant lets the crash report screen open that content URI
                        // through the app's file provider.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    context.startActivityForResult(intent, 6666);
                }
                // Unlike serverLogError, the process is always killed here, whether or not the
                // crash report screen was started.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public static void serverLogWarning(String warning, String message) {
        // Sends at once with the stored user id, or with "not registered" before registration or
        // init.
        new ServerLogWarningRequest(NativeApp.getSharedPrefsString("USER", "not registered"),
                                    warning, message).send();
    }

    public static void start() {
        onStart();
    }

    public static void stop() {
        onStop();
    }

    public static void subscribe(final int handle) {
        NetworkStateListener networkStateListener = new NetworkStateListener() {
            @Override
            public void onConnectionEstablished() {
                renderingThreadRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        onNetworkStateChanged(handle, true);
                    }
                });
            }

            @Override
            public void onConnectionLost() {
                renderingThreadRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        onNetworkStateChanged(handle, false);
                    }
                });
            }
        };

        networkStateListeners.put(handle, networkStateListener);

        // The new subscriber is told the current state at once, so it does not wait for the next
        // connectivity broadcast; this notice also goes through the rendering thread.
        if (isNetworkAvailable()) {
            networkStateListener.onConnectionEstablished();
        } else {
            networkStateListener.onConnectionLost();
        }
    }

    public static void suspend() {
        onSuspend();
    }

    public static void unpause() {
        onUnpause();
    }

    public static void unsubscribe(int handle) {
        // Removing an unknown handle has no effect.
        networkStateListeners.remove(handle);
    }

    public static void update() {
        onUpdate();
    }

    private static void writeFully(String fileName, byte[] buffer, boolean privateFile,
                                   boolean encrypted)
        throws IOException {
        if (encrypted) {
            // Encrypted data is compressed at BEST_COMPRESSION and encrypted into memory first;
            // closing that stream before toByteArray lets the wrapped streams finish their output.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputStream outputStream = BaseEncryptionFlow.encryptedCompressedOutput(out,
                                                                                     new AndroidCompressor(new Deflater(Deflater.BEST_COMPRESSION)));
            outputStream.write(buffer, 0, buffer.length);
            outputStream.close();
            buffer = out.toByteArray();
        }
        OutputStream outputStream;
        if (privateFile) {
            // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        } else {
            outputStream = new FileOutputStream(
                AbstractAndroidContext.sdcardFile("/ellelin/", fileName));
        }
        try {
            outputStream.write(buffer);
        } finally {
            outputStream.close();
        }
    }


    public static void serverLogError(final Activity context, final String error,
                                      final String message, final String stackTrace) {
        // This form both shows the crash report screen, when a stack trace exists, and kills the
        // process.
        serverLogError(context, error, message, stackTrace, true, true);
    }

    public static void serverLogError(final Activity context, final String error,
                                      final String message, final String stackTrace,
                                      final boolean crashReportActivity, final boolean kill) {
        // With no Activity there is nothing to run on, so the report is dropped.
        if (context == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidPreferences preferences = NativeApp.preferences != null
                    ? NativeApp.preferences : new AndroidPreferences(context);
                String uid = preferences.getStringPreference("U" + "SER", "not" + " reg" + "istere" + "d");
                String safeMessage = message == null ? "null" : message;
                boolean loadFile = safeMessage.startsWith("file://");
                String errorMessage = null;
                if (loadFile) {
                    try {
                        errorMessage = Base64.encodeWebSafe(loadFully(
                            context.openFileInput(message.replaceFirst("file://", ""))), false);
                    } catch (IOException ignored) {
                        errorMessage = safeMessage;
                    }
                } else {
                    errorMessage = safeMessage;
                }

                new ServerLogErrorRequest(uid, error, errorMessage, stackTrace).send();
                // Returning here also skips the kill below, so the kill flag takes effect only for
                // reports that carry a stack trace.
                if (stackTrace == null || stackTrace.isEmpty()) {
                    return; // no stack trace: report only, no crash report UI
                }

                // Unlike serverLogFatalError, the body carries errorMessage, which for a file
                // message holds the encoded file contents.
                Intent intent = new Intent(context, CrashReportActivity.class)
                    .putExtra("uid", uid)
                    .putExtra("body", ServerLogErrorRequest
                        .getMessageBody(uid, error, stackTrace, errorMessage))
                    .putExtra("appVersion", NativeApp.getAppVersion());
                if (loadFile) {
                    String provider = context.getApplicationContext().getPackageName() + ".internalFileProvider";
                    intent.putExtra("attachment", message.replaceFirst("file://", "content://" + provider + "/"));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The intent is built even when crashReportActivity is false; only starting it
                // depends on the flag.
                if (crashReportActivity) {
                    context.startActivityForResult(intent, 6666);
                }
                if (kill) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }

    public static void serverLogFatalError(String error, String message, String stackTrace) {
        serverLogFatalError(context, error, message, stackTrace);
    }

    public static void init(Activity context, AndroidPreferences preferences,
                            AndroidSoundPlayer soundPlayer, AndroidMusicPlayer musicPlayer,
                            com.ellelin.mobile.network.Configuration configuration) {
        // The native onInit runs before any static field below is set.
        onInit();

        NativeApp.context = context;
        NativeApp.soundPlayer = soundPlayer;
        NativeApp.musicPlayer = musicPlayer;
        NativeApp.preferences = preferences;
        NativeApp.softKeyboard = new AndroidSoftKeyboard(context);
        NativeApp.renderingThreadRunner = new RenderingThreadRunner();
        NativeApp.connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The flag is seeded from the current network, so isNetworkAvailable is right before the
        // first broadcast arrives.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        internetConnectionActive = activeNetwork != null && activeNetwork.isConnected();
        NativeApp.networkStateReceiver = new BroadcastReceiver() {
            private void debugIntent(Intent intent) {
                android.util.Log.v("ellelin", "action: " + intent.getAction());
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    android.util.Log.v("ellelin", "no extras");
                    return;
                }
                for (String key : extras.keySet()) {
                    android.util.Log.v("ellelin", "key [" + key + "]: " + extras.get(key));
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Every connectivity broadcast recomputes the flag and tells each subscribed
                // listener the new state, even if it did not change.
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                internetConnectionActive = activeNetwork != null && activeNetwork.isConnected();
                for (NetworkStateListener listener : networkStateListeners.values()) {
                    if (NativeApp.isNetworkAvailable()) {
                        listener.onConnectionEstablished();
                    } else {
                        listener.onConnectionLost();
                    }
                }
            }
        };
        // Registered on the Activity, which is where exit unregisters it.
        NativeApp.context
            .registerReceiver(networkStateReceiver,
                              new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // All HTTP traffic from sendHttpRequest goes through this executor, using the
        // configuration passed to init.
        requestExecutor = new RequestExecutor(configuration);
        // A stored error log file, if present, is read as plain bytes and sent directly as one
        // error report without a stack trace, so no crash screen follows.
        byte[] bytes = fileExists(AbstractAndroidContext.ERROR_LOG, true)
            ? loadData(AbstractAndroidContext.ERROR_LOG, true, false) : null;
        if (bytes != null) {
            new ServerLogErrorRequest(NativeApp.getSharedPrefsString("USER", "not registered"),
                                      "Sending stored error log.", new String(bytes), null).send();
        }

        // From here on, toasts use the Activity.
        toaster = new Toaster(NativeApp.context);
        // Memory callbacks are registered on the application context rather than on the Activity.
        NativeApp.context.getApplicationContext().registerComponentCallbacks(componentCallbacks);
        deviceInfoProvider = new DeviceInfoProvider(NativeApp.context);
    }

    public static void sendHttpRequest(HttpRequest request, final HttpResponseHandler handler) {
        // When offline, the request never reaches the executor, and the handler's onFailed gets -3
        // straight away on the calling thread.
        if (isNetworkAvailable()) {
            // The wrapper lets callers pass a null handler, in which case the response or failure
            // is dropped.
            requestExecutor.execute(request, new HttpResponseHandler() {
                @Override
                public void handle(HttpResponse response) {
                    if (handler != null) {
                        handler.handle(response);
                    }
                }

                @Override
                public void onFailed(int errorCode) {
                    if (handler != null) {
                        handler.onFailed(errorCode);
                    }
                }
            });
        } else if (handler != null) {
            handler.onFailed(-3);
        }

    }


    /**
     * Native entry points implemented in the library loaded by the static initializer; the private
     * ones are reached only through the Java wrappers above.
     */
    public static native void addMotion(int x, int y, int id);

    private static native void callPerformGc();

    public static byte[] decryptBytes(byte[] bytes) {
        return bytes;
    }

    public static byte[] encryptBytes(byte[] bytes) {
        return bytes;
    }

    public static native void fireMotion();

    private static native String getLibraryAbi();

    public static native void onAccelerate(float x, float y, float z);

    private static native void onCanvasCreated(int width, int height, int densityDpi, float density);

    private static native void onCanvasSizeChanged(int width, int height);

    private static native void onClassLoad();

    private static native void onDraw();

    public static native void onInit();

    public static native void onInputListenerFinished(String input);

    public static native void onInputListenerTextChanged(String input);

    public static native void onLowMemory();

    private static native void onNetworkStateChanged(int subscriber, boolean connected);

    private static native void onPause();

    public static native void onResponse(int statusCode, byte[] result, String statusMessage,
                                         String contentType, int handle);

    public static native void onResponseFailed(int errorCode, int handle);

    private static native void onResume();

    public static native void onRotate(float x, float y, float z);

    private static native void onStart();

    private static native void onStop();

    private static native void onSuspend();

    private static native void onUnpause();

    private static native void onUpdate();

    public static native void setupMotion(int type, int x, int y, int id, long time);

    /**
     * A compile-time constant, so the static initializer above can use it even though it is
     * declared later.
     */
    private static final String VIZORNATIVE = "vizornative";

    /**
     * Registered by init, so context is set whenever these run. Every trim level and every
     * low-memory notice ends in the native onLowMemory, run through a new RenderingThreadRunner.
     */
    private static ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {
        @Override
        public void onConfigurationChanged(Configuration configuration) {
        }

        @Override
        public void onLowMemory() {
            // The memory figures are only logged; they do not decide whether the native
            // onLowMemory is called.
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE))
                .getMemoryInfo(memoryInfo);
            AndroidLog.forClass(NativeApp.class).debug("low memory", "Triggered. Avail {}, threshold {}.",
                                            memoryInfo.availMem, memoryInfo.threshold);
            new RenderingThreadRunner().run(new Runnable() {
                @Override
                public void run() {
                    NativeApp.onLowMemory();
                }
            });
        }

        @Override
        public void onTrimMemory(int level) {
            // Every trim level, however mild, is treated as low memory.
            onLowMemory();
        }
    };

}
