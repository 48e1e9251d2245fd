/*
 * Stand-in for Merlin (com.novoda.merlin, obfuscated name s), a small working replacement: while
 * bound it watches the connectivity broadcasts and tells the registered callbacks when the
 * connection comes or goes.
 */
package com.novoda.merlin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

public class s {
    /** Merlin.Builder */
    public static class a_2 extends t {
    }

    private final Context context;
    private final List<d_2> connectables;
    private final List<n> disconnectables;
    private BroadcastReceiver receiver;
    private boolean connected;

    s(Context context, boolean withConnectables, boolean withDisconnectables) {
        this.context = context;
        connectables = withConnectables ? new ArrayList<d_2>() : null;
        disconnectables = withDisconnectables ? new ArrayList<n>() : null;
    }

    /** registerConnectable */
    public void a(d_2 connectable) {
        if (connectables == null) {
            throw new IllegalStateException("You must call withConnectableCallbacks() on the Merlin Builder");
        }
        if (!connectables.contains(connectable)) {
            connectables.add(connectable);
        }
    }

    /** registerDisconnectable */
    public void a(n disconnectable) {
        if (disconnectables == null) {
            throw new IllegalStateException("You must call withDisconnectableCallbacks() on the Merlin Builder");
        }
        if (!disconnectables.contains(disconnectable)) {
            disconnectables.add(disconnectable);
        }
    }

    /** bind: starts watching from the current state. */
    public synchronized void a() {
        if (receiver != null) {
            return;
        }
        connected = z.isConnected(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** unbind */
    public synchronized void b() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void onConnectivityChanged() {
        boolean now = z.isConnected(context);
        if (now == connected) {
            return;
        }
        connected = now;
        if (now && connectables != null) {
            for (d_2 connectable : new ArrayList<>(connectables)) {
                connectable.onConnect();
            }
        } else if (!now && disconnectables != null) {
            for (n disconnectable : new ArrayList<>(disconnectables)) {
                disconnectable.onDisconnect();
            }
        }
    }
}
