/*
 * Stand-in for Merlin's builder (com.novoda.merlin, obfuscated name t): keeps which callbacks the
 * Merlin it builds takes.
 */
package com.novoda.merlin;

import android.content.Context;

public class t {
    private boolean connectables;
    private boolean disconnectables;

    /** withConnectableCallbacks */
    public t a() {
        connectables = true;
        return this;
    }

    /** withDisconnectableCallbacks */
    public t b() {
        disconnectables = true;
        return this;
    }

    /** build */
    public s a(Context context) {
        return new s(context, connectables, disconnectables);
    }
}
