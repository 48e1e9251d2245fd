/*
 * Stand-in for Merlin's Disconnectable (com.novoda.merlin): told when the connection goes.
 */
package com.novoda.merlin;

public interface Disconnectable {
    void onDisconnect();
}
