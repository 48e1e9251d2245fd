/*
 * Callbacks for connectivity appearing and being lost.
 */
package com.ellelin.mobile.network;

public interface NetworkStateListener {
    void onConnectionEstablished();

    void onConnectionLost();
}
