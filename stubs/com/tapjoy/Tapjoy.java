/*
 * Stand-in for the Tapjoy SDK's connect call: a connect with an SDK key succeeds, one without fails,
 * and the listener is told on the main thread. Only the members the app calls.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Hashtable;

public final class Tapjoy {
    private static boolean connected;

    private Tapjoy() {
    }

    public static boolean connect(Context context, final String sdkKey, Hashtable<String, ?> connectFlags,
                                  final TJConnectListener listener) {
        if (context == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = !TextUtils.isEmpty(sdkKey);
                if (listener == null) {
                    return;
                }
                if (connected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
        return true;
    }
}
