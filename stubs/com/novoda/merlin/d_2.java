/*
 * Stand-in for Merlin's Connectable (com.novoda.merlin, obfuscated name d_2): told when the
 * connection comes.
 */
package com.novoda.merlin;

public interface d_2 {
    void onConnect();
}
