/*
 * Stand-in for Merlin (com.novoda.merlin), a small working replacement: while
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

public class Merlin {
    public static class Builder extends MerlinBuilder {
    }

    private final Context context;
    private final List<Connectable> connectables;
    private final List<Disconnectable> disconnectables;
    private BroadcastReceiver receiver;
    private boolean connected;

    Merlin(Context context, boolean withConnectables, boolean withDisconnectables) {
        this.context = context;
        connectables = withConnectables ? new ArrayList<Connectable>() : null;
        disconnectables = withDisconnectables ? new ArrayList<Disconnectable>() : null;
    }

    public void registerConnectable(Connectable connectable) {
        if (connectables == null) {
            throw new IllegalStateException("You must call withConnectableCallbacks() on the Merlin Builder");
        }
        if (!connectables.contains(connectable)) {
            connectables.add(connectable);
        }
    }

    public void registerDisconnectable(Disconnectable disconnectable) {
        if (disconnectables == null) {
            throw new IllegalStateException("You must call withDisconnectableCallbacks() on the Merlin Builder");
        }
        if (!disconnectables.contains(disconnectable)) {
            disconnectables.add(disconnectable);
        }
    }

    /** Starts watching from the current state. */
    public synchronized void bind() {
        if (receiver != null) {
            return;
        }
        connected = MerlinsBeard.isConnected(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void unbind() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void onConnectivityChanged() {
        // Connected here means only that ConnectivityManager reports a connected active network;
        // Merlin itself also pings an endpoint to confirm internet access before it calls
        // onConnect.
        boolean now = MerlinsBeard.isConnected(context);
        if (now == connected) {
            return;
        }
        connected = now;
        if (now && connectables != null) {
            for (Connectable connectable : new ArrayList<>(connectables)) {
                connectable.onConnect();
            }
        } else if (!now && disconnectables != null) {
            for (Disconnectable disconnectable : new ArrayList<>(disconnectables)) {
                disconnectable.onDisconnect();
            }
        }
    }
}
