/*
 * Stand-in for Merlin's MerlinsBeard (com.novoda.merlin): tells whether the device has a
 * connection now, from ConnectivityManager.
 */
package com.novoda.merlin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MerlinsBeard {
    public static class Builder {
        public MerlinsBeard build(Context context) {
            return new MerlinsBeard(context);
        }
    }

    private final Context context;

    MerlinsBeard(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return isConnected(context);
    }

    static boolean isConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
            .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
