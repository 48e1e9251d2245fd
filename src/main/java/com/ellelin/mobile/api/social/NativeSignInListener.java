/*
 * Passes sign-in callbacks to native code, tagging each call with the native handle given at
 * construction. Success info is flattened into one string array of keys and values, and equality
 * and hashing go by the handle alone.
 */
package com.ellelin.mobile.api.social;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class NativeSignInListener implements SignInListener {

    private final long ptr;

    public NativeSignInListener(long ptr) {
        this.ptr = ptr;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof NativeSignInListener && ptr == ((NativeSignInListener)o).ptr;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit handle into 32 bits; for example, 0x100000002 gives 1 ^ 2 = 3. Equal
        // handles therefore always hash alike.
        return (int) (ptr ^ (ptr >>> 32));
    }

    @Override
    public void onFail() {
        NativeonFail(ptr);
    }

    @Override
    public void onInteractionRequired() {
        NativeonInteractionRequired(ptr);
    }

    @Override
    public void onSuccess(final Map<String, String> info) {
        // Keys and values alternate; for example, {id=a} becomes [id, a]. The order follows the
        // map's iteration, and null values pass through unchanged.
        final String[] data = new String[info.size() * 2];
        int i = 0;

        final Set<Entry<String, String>> entries = info.entrySet();

        for (final Entry<String, String> entry : entries) {
            data[i++] = entry.getKey();
            data[i++] = entry.getValue();
        }
        NativeonSuccess(ptr, data);
    }

    public static native void NativeonFail (long ptr);
    public static native void NativeonInteractionRequired (long ptr);
    public static native void NativeonSuccess (long ptr, String[] info);
}
