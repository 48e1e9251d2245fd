/*
 * Stand-in for MerlinsBeard (com.novoda.merlin, obfuscated name z): tells whether the device has a
 * connection now, from ConnectivityManager.
 */
package com.novoda.merlin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class z {
    /** MerlinsBeard.Builder */
    public static class a_2 {
        /** build */
        public z a(Context context) {
            return new z(context);
        }
    }

    private final Context context;

    z(Context context) {
        this.context = context;
    }

    /** isConnected */
    public boolean a() {
        return isConnected(context);
    }

    static boolean isConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
            .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
