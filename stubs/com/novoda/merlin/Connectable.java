/*
 * Stand-in for Merlin's Connectable (com.novoda.merlin): told when the connection comes.
 */
package com.novoda.merlin;

public interface Connectable {
    void onConnect();
}
