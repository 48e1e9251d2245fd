package com.ellelin.mobile.api.billing;

/**
 * Forwards each callback to native code with the stored pointer. equals and hashCode rest on the
 * pointer alone; an object of another class is never equal.
 */
public final class NativeInAppDetailsListener implements InAppDetailsListener {

  private final long ptr;

  public NativeInAppDetailsListener(long pointer) {
    this.ptr = pointer;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NativeInAppDetailsListener)) {
      return false;
    }
    NativeInAppDetailsListener other = (NativeInAppDetailsListener) o;
    return ptr == other.ptr;
  }

  @Override
  public int hashCode() {
    return (int) (ptr ^ (ptr >>> 32));
  }

  @SuppressWarnings("unused")
  public static native void NativeonFailure(long pointer, String message, int errorCode);

  @SuppressWarnings("unused")
  public static native void NativeonSuccess(long pointer, String[] details,
          String[] signedDataAndSigns);

  public void onFailure(String message, int errorCode) {
    NativeonFailure(ptr, message, errorCode);
  }

  public void onSuccess(String[] details, String[] signedDataAndSigns) {
    NativeonSuccess(ptr, details, signedDataAndSigns);
  }
}
