package com.ellelin.mobile.android;

import com.ellelin.mobile.BuildConfig;

/**
 * Reports an error, with its stack trace when there is one, to the log server.
 */
public class ServerLogErrorRequest extends ServerLogRequest {
    public ServerLogErrorRequest(String uid, String error, String message, String stackTrace) {
        super("/error");
        setForm("project", BuildConfig.projectName, "uid", uid, "error", error,
                "message", message, "stacktrace", stackTrace);
    }

    /**
     * The text of a crash report, as the crash screen shows and mails it.
     */
    public static String getMessageBody(String uid, String error, String stackTrace, String message) {
        return "Project: " + BuildConfig.projectName + "\nUser: " + uid + "\nError: " + error
                + "\nMessage: " + message + "\n\n" + stackTrace;
    }
}
