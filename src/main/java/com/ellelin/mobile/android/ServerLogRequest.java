package com.ellelin.mobile.android;

import com.ellelin.mobile.BuildConfig;
import com.ellelin.mobile.network.HttpRequest;

/**
 * A POST to the log server at BuildConfig.serverLogUrl, sent through NativeApp.
 */
abstract class ServerLogRequest extends HttpRequest {
    ServerLogRequest(String path) {
        super("POST");
        setUrl(BuildConfig.serverLogUrl + path);
    }

    /**
     * Sets a form body from key, value pairs; a null value is sent empty.
     */
    void setForm(String... pairs) {
        for (int i = 1; i < pairs.length; i += 2) {
            if (pairs[i] == null) {
                pairs[i] = "";
            }
        }
        setType("application/x-www-form-urlencoded");
        setContent(urlEncode(pairs));
    }

    public void send() {
        NativeApp.sendHttpRequest(this, null);
    }
}
