/*
 * Immutable pair of native handles, a bridge pointer and a listener pointer, stored as longs.
 */
package com.ellelin.mobile;

public final class AdListener {
    public final long bridgePointer;
    public final long listenerPointer;

    public AdListener(long bridgePointer, long listenerPointer) {
        this.bridgePointer = bridgePointer;
        this.listenerPointer = listenerPointer;
    }
}
