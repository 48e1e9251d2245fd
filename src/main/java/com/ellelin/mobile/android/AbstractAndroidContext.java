/*
 * Static Android helpers: checks for files in app-private or external storage, a stable device
 * identifier derived from ANDROID_ID, and a logging facade. Every nested log method hands a level
 * string and message to logMessage, whose bodies are empty, so logging has no effect at present.
 * The external-storage check goes through sdcardFile, which creates its directory on the way.
 */
package com.ellelin.mobile.android;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.ellelin.mobile.utils.LogLevels;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class AbstractAndroidContext implements LogLevels {
    public final static String TAG = "ellelin";

    public static final String ERROR_LOG = "error_log";
    public static final String APP_LANGUAGE = "app_language_id";

    /**
     * Formats as year.month.day-hour.minute.second on a 24-hour clock; SimpleDateFormat is not
     * thread-safe, so concurrent use of this shared instance needs outside locking.
     */
    public final static SimpleDateFormat logDateFormat;

    private static File logFile;
    private static FileWriter logOutputStream;

    static {
        logDateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss");
    }

    public static void deleteFile(final Context context, final String path) {
        new Thread(new Runnable() {
            public void run() {
                context.deleteFile(path);
            }
        }).run();
    }

    /**
     * True only for an existing regular file; a directory with that name gives false. The external
     * branch creates "/ellelin/" as a side effect.
     */
    public static boolean fileExists(Context context, String fileName,
                                     boolean internal) {
        File f;
        if (internal) {
            f = context.getFileStreamPath(fileName);
        } else {
            f = sdcardFile("/ellelin/", fileName);
        }
        if (f.exists() && f.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * Maps ANDROID_ID to a UUID string. The String hash, a 32-bit int sign-extended to long, is
     * the high half, and the bitwise complement of that hash shifted left 16 bits is the low half.
     * Example: a hash of 1 gives high 0x1 and low ~0x10000 = 0xFFFFFFFFFFFEFFFF, printed as
     * "00000000-0000-0001-ffff-fffffffeffff". The same ANDROID_ID always yields the same string,
     * and distinct IDs with equal hashes give the same UUID.
     */
    public static String getDeviceId(Context context) {
        // A null result here makes the hashCode call below throw NullPointerException.
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        long hash = deviceId.hashCode();
        UUID uuid = new UUID(hash, ~(hash << 16));
        return uuid.toString();
    }

    // Logging is a no-op.
    public static void logMessage(Context context, String level,
                                  String tag, String message) {
    }

    public static void logMessage(String level,
                                  String tag, String message) {
    }

    /**
     * Resolves fileName under root on external storage. mkdirs creates any missing directories and
     * its result is ignored, so the returned File may point into a directory that does not exist;
     * the file itself is never created.
     */
    public static File sdcardFile(String root, String fileName) {
        File f = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath(), root);
        f.mkdirs();
        return new File(f, fileName);
    }

    /**
     * Level-named shortcuts over logMessage; the overloads without a tag pass null as the tag.
     */
    public static class log {
        public static void debug(String tag, String message) {
            logMessage("DEBUG", tag, message);
        }
        public static void error(String tag, String message) {
            logMessage("ERROR", tag, message);
        }
        public static void info(String tag, String message) {
            logMessage("INFO", tag, message);
        }
        public static void warn(String tag, String message) {
            logMessage("WARN", tag, message);
        }

        public static void debug(String message) {
            logMessage("DEBUG", null, message);
        }

        /**
         * Appends a second line of the form cause:message, so an exception with no cause and
         * message "timeout" turns "save failed" into "save failed\nnull:timeout".
         */
        public static void error(String tag, String message, Throwable e) {
            message += "\n" + e.getCause() + ":" + e.getMessage();
            logMessage("ERROR", tag, message);
        }

        public static void info(String message) {
            logMessage("INFO", null, message);
        }

        public static void warn(String message) {
            logMessage("WARN", null, message);
        }

        public static void error(String message, Throwable e) {
            message += "\n" + e.getCause() + ":" + e.getMessage();
            logMessage("ERROR", null, message);
        }

        public static void error(String message) {
            logMessage("ERROR", null, message);
        }
    }
}
