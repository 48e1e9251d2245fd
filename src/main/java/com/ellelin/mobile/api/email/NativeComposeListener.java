/*
 * Passes each of the four mail compose outcomes to native code by calling the matching static
 * native method with the stored handle. Equality and hashing depend only on the handle, so
 * listeners that wrap one handle act as the same key.
 */
package com.ellelin.mobile.api.email;

public final class NativeComposeListener implements ComposeListener {
    private final long ptr;

    public NativeComposeListener(long ptr) {
        this.ptr = ptr;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by native handle only; null or another type is not equal.
        return obj instanceof NativeComposeListener && ptr == ((NativeComposeListener) obj).ptr;
    }

    @Override
    public int hashCode() {
        // XOR of the handle's upper and lower 32 bits, which keeps equal handles hashing equally.
        return (int) (ptr ^ (ptr >>> 32));
    }

    @Override
    public void onMailComposeResultCancelled() {
        NativeonMailComposeResultCancelled(ptr);
    }

    @Override
    public void onMailComposeResultFailed() {
        NativeonMailComposeResultFailed(ptr);
    }

    @Override
    public void onMailComposeResultSaved() {
        NativeonMailComposeResultSaved(ptr);
    }

    @Override
    public void onMailComposeResultSent() {
        NativeonMailComposeResultSent(ptr);
    }

    public static native void NativeonMailComposeResultCancelled(long ptr);
    public static native void NativeonMailComposeResultFailed(long ptr);
    public static native void NativeonMailComposeResultSaved(long ptr);
    public static native void NativeonMailComposeResultSent(long ptr);
}
