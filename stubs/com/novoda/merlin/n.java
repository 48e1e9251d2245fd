/*
 * Stand-in for Merlin's Disconnectable (com.novoda.merlin, obfuscated name n): told when the
 * connection goes.
 */
package com.novoda.merlin;

public interface n {
    void onDisconnect();
}
