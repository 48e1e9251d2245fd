package com.ellelin.mobile.api.billing;

/**
 * Forwards each callback to native code with the stored pointer. equals compares only the pointer
 * and casts the argument to this class.
 */
public final class NativeInAppDetailsListener implements InAppDetailsListener {

  private final long ptr;

  public NativeInAppDetailsListener(long pointer) {
    this.ptr = pointer;
  }

  @Override
  public boolean equals(Object o) {
    NativeInAppDetailsListener other = (NativeInAppDetailsListener) o;
    return ptr == other.ptr;
  }

  @SuppressWarnings("unused")
  public static native void NativeonFailure(long pointer, String arg0, int arg1);

  @SuppressWarnings("unused")
  public static native void NativeonSuccess(long pointer, String[] arg0,
          String[] arg1);

  public void onFailure(String arg0, int arg1) {
    NativeonFailure(ptr, arg0, arg1);
  }

  public void onSuccess(String[] arg0, String[] arg1) {
    NativeonSuccess(ptr, arg0, arg1);
  }
}
