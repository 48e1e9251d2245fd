/*
 * Builds a form POST to the log server's /warning path carrying project, uid, warning and message.
 */
package com.ellelin.mobile.android;

import com.ellelin.mobile.BuildConfig;

/**
 * Reports a warning to the log server.
 */
public class ServerLogWarningRequest extends ServerLogRequest {
    public ServerLogWarningRequest(String uid, String warning, String message) {
        super("/warning");
        setForm("project", BuildConfig.projectName, "uid", uid, "warning", warning, "message", message);
    }
}
