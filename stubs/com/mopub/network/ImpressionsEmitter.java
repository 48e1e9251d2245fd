/*
 * Stand-in for the MoPub SDK's impression emitter: it keeps the registered listeners, which the SDK
 * tells of each shown ad's impression (none is shown here). Only the members the app calls.
 */
package com.mopub.network;

import com.mopub.common.Preconditions;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ImpressionsEmitter {
    private static final Set<ImpressionListener> listeners = new CopyOnWriteArraySet<>();

    private ImpressionsEmitter() {
    }

    public static void addListener(ImpressionListener listener) {
        Preconditions.checkNotNull(listener);
        listeners.add(listener);
    }
}
