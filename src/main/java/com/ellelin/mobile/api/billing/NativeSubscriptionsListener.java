/*
 * Forwards subscription query results to native code: each callback passes the stored native
 * handle and the result to a static native method. On success the map is flattened into a
 * key/value string array before it crosses over. Equality and hashing use only the handle, so two
 * wrappers around one handle compare equal.
 */
package com.ellelin.mobile.api.billing;

import java.util.Map;

public final class NativeSubscriptionsListener implements SubscriptionsListener {
    private final long ptr;

    public NativeSubscriptionsListener(long ptr) {
        this.ptr = ptr;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the native handles; null or any other type is not equal.
        return obj instanceof NativeSubscriptionsListener && ptr == ((NativeSubscriptionsListener) obj).ptr;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit handle into 32 bits by XOR of its high and low halves, so equal handles
        // hash alike.
        return (int) (ptr ^ (ptr >>> 32));
    }

    @Override
    public void onFailure(String error, int code) {
        native_onSubscriptionsFailure(ptr, error, code);
    }

    @Override
    public void onSuccess(Map<String, String> subscriptionsMap) {
        // Keys sit at even indices with each value right after, e.g. {a=1, b=2} becomes [a, 1, b,
        // 2] in the map's iteration order.
        String[] subscriptions = new String[subscriptionsMap.size() * 2];
        int sz = 0;
        for (Map.Entry<String, String> entry : subscriptionsMap.entrySet()) {
            subscriptions[sz++] = entry.getKey();
            subscriptions[sz++] = entry.getValue();
        }
        native_onSubscriptionsSuccess(ptr, subscriptions);
    }

    public static native void native_onSubscriptionsFailure(long ptr, String error, int code);
    public static native void native_onSubscriptionsSuccess(long ptr, String[] subscriptions);
}
