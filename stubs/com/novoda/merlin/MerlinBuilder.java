/*
 * Stand-in for Merlin's MerlinBuilder (com.novoda.merlin): keeps which callbacks the
 * Merlin it builds takes.
 */
package com.novoda.merlin;

import android.content.Context;

public class MerlinBuilder {
    private boolean connectables;
    private boolean disconnectables;

    public MerlinBuilder withConnectableCallbacks() {
        connectables = true;
        return this;
    }

    public MerlinBuilder withDisconnectableCallbacks() {
        disconnectables = true;
        return this;
    }

    public Merlin build(Context context) {
        return new Merlin(context, connectables, disconnectables);
    }
}
