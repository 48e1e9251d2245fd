/*
 * Passes sign-in status changes to native code with the native handle from construction,
 * flattening the user info into alternating keys and values.
 */
package com.ellelin.mobile.api.social;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class NativeStatusListener implements StatusListener {

    public NativeStatusListener(long ptr) {
        this.ptr = ptr;
    }

    @Override
    public void onChanged(final boolean isSignedIn, final String id, final Map<String, String> userInfo) {
        final String[] data = new String[userInfo.size() * 2];
        int i = 0;

        final Set<Entry<String, String>> entries = userInfo.entrySet();

        for (final Entry<String, String> entry : entries) {
            data[i++] = entry.getKey();
            data[i++] = entry.getValue();
        }
        // id may be null when the info has no id entry, as in a failure before any successful
        // sign-in.
        NativeonChanged(ptr, isSignedIn, id, data);
    }

    public static native void NativeonChanged(long ptr, boolean isSignedIn, String id, String[] info);

    private final long ptr;
}
