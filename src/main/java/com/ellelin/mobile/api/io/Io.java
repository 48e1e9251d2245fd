/*
 * File access for native code. The constructor opens the app's APK as a zip, and bundled files are
 * read straight out of it. Other files are read and deleted by absolute path. Writes go either
 * synchronously through a temporary ".lock" file or, on the deprecated path, to an AsyncExecutor
 * that reports completion back to native code on the rendering thread. If the APK can't be opened,
 * the failure is only logged, and every later application resource load returns an empty array.
 */
package com.ellelin.mobile.api.io;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.utils.RenderingThreadRunner;
import com.ellelin.mobile.utils.StreamUtils;
import com.ellelin.mobile.utils.async.AsyncExecutor;
import com.ellelin.mobile.utils.async.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Io {
    /**
     * Shared zero-length result for every read failure, so a caller can't tell a missing file from
     * an empty one.
     */
    private static final byte[] EMPTY_ARRAY = new byte[0];

    private ZipFile apkFile = null;

    private final Context context;

    @Deprecated
    private final RenderingThreadRunner glThread;

    @Deprecated
    private final AsyncExecutor asyncExecutor;

    public Io() {
        glThread = new RenderingThreadRunner();
        asyncExecutor = new AsyncExecutor();
        context = AndroidModules.ContextProvider.getContext();
        try {
            String packageName = context.getPackageName();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // publicSourceDir is the installed APK's path, opened read-only.
            apkFile = new ZipFile(new File(info.publicSourceDir), ZipFile.OPEN_READ);
        } catch (Exception e) {
            Log.e("ellelin", "Can't open app's apk. Reason: ", e);
        }
    }

    /**
     * Posts the failure to the rendering thread, so the native callback runs there like the
     * completion callback.
     */
    private void invokeNativeAsyncSaveFailed(final long listenerPtr, final long callId) {
        glThread.run(new Runnable() {
            @Override
            public void run() {
                native_async_save_failed(listenerPtr, callId);
            }
        });
    }

    @Deprecated
    public void asyncWrite(final long listenerPtr, final long callId, final String fullFilePath, final byte[] data) {
        asyncExecutor.submit(new AsyncTask<Void>() {
            @Override
            public Void call() {
                try {
                    File file = new File(fullFilePath);
                    File parentDir = file.getParentFile();
                    // Missing directories are created; if that fails, the listener is told and
                    // nothing is written.
                    if (!parentDir.exists() && !parentDir.mkdirs()) {
                        invokeNativeAsyncSaveFailed(listenerPtr, callId);
                        return null;
                    }
                    if (!file.exists() && !file.createNewFile()) {
                        invokeNativeAsyncSaveFailed(listenerPtr, callId);
                        return null;
                    }

                    // FileOutputStream truncates an existing file, so the data replaces the old
                    // contents rather than being appended.
                    OutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        StreamUtils.close(out);
                    }

                    // Completion is reported only after the write returns and the finally block
                    // has closed the stream.
                    glThread.run(new Runnable() {
                        @Override
                        public void run() {
                            native_async_save_completed(listenerPtr, callId);
                        }
                    });

                } catch (IOException e) {
                    // Any I/O error while creating or writing the file is reported as a failure.
                    invokeNativeAsyncSaveFailed(listenerPtr, callId);
                }
                return null;
            }
        });
    }

    public boolean fileExists(final String fullPath) {
        return new File(fullPath).exists();
    }

    public byte[] loadApplicationResource(String relativePath) {
        InputStream is = null;
        try {
            // Zip entry names have no leading slash, so "/data/a.png" is looked up as
            // "data/a.png".
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }

            ZipFile apk = apkFile;
            // A missing entry comes back as null, and getInputStream then throws; the catch turns
            // that into the empty result.
            ZipEntry entry = apk.getEntry(relativePath);
            is = apk.getInputStream(entry);
            byte[] result = StreamUtils.streamToByteArray(is);
            StreamUtils.close(is);
            return result;
        } catch (Exception e) {
            StreamUtils.close(is);
            return EMPTY_ARRAY;
        }
    }


    /**
     * Reads the whole file at an absolute path; any failure, a missing file included, returns the
     * empty array, and the finally closes whatever stream was opened.
     */
    public byte[] loadExternalResource(String fullPath) {
        InputStream is = null;
        try {
            is = new FileInputStream(new File(fullPath));
            return StreamUtils.streamToByteArray(is);
        } catch (Exception e) {
            return EMPTY_ARRAY;
        } finally {
            StreamUtils.close(is);
        }
    }

    /**
     * A failed delete is ignored.
     */
    public void removeFile(final String fullFilePath) {
        File f = new File(fullFilePath);
        if (f.exists()) {
            f.delete();
        }
    }

    @Deprecated
    private native void native_async_save_completed(long listenerPtr, long callId);

    @Deprecated
    private native void native_async_save_failed(long listenerPtr, long callId);

    // Writes into a ".lock" file first and only replaces the target once the write succeeded.
    public void syncWrite(final String fullFilePath, final byte[] data) {
        boolean hasErrors = false;
        final String lockPath = fullFilePath + ".lock";
        File lockFile = null;
        OutputStream out = null;
        try {
            // Clears any lock file left by an earlier write.
            removeFile(lockPath);
            lockFile = new File(lockPath);

            File parentDir = lockFile.getParentFile();
            // The early return happens before any stream is opened, so the target file is left as
            // it was.
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                Log.e("ellelin", "IOError save data: Can't create directories." + fullFilePath);
                hasErrors = true;
                return;
            }

            out = new FileOutputStream(lockFile);
            out.write(data);
        } catch (Exception e) {
            Log.e("ellelin", "IOError save data: " + fullFilePath, e);
            hasErrors = true;
        } finally {
            StreamUtils.close(out);
        }

        // The target is replaced only after the whole write succeeded, so a failed write leaves
        // the old file in place.
        if (!hasErrors && lockFile != null) {
            // File.renameTo replaces an existing target, so the old data stays if the rename fails.
            lockFile.renameTo(new File(fullFilePath));
            // After a successful rename the lock path no longer exists; if the rename failed, this
            // deletes the written lock file instead.
            removeFile(lockPath);
        }
    }
}
