package com.ellelin.mobile.api.billing;

/**
 * Forwards each callback to native code with the stored pointer. equals and hashCode rest on the
 * pointer alone; an object of another class is never equal.
 */
public final class NativeInAppRestoreListener implements InAppRestoreListener {
  
	private final long ptr;
	
	
	public NativeInAppRestoreListener(long pointer) {
		this.ptr = pointer;
	}

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NativeInAppRestoreListener)) {
      return false;
    }
    NativeInAppRestoreListener other = (NativeInAppRestoreListener) o;
    return ptr == other.ptr;
  }

  @Override
  public int hashCode() {
    return (int) (ptr ^ (ptr >>> 32));
  }
	
	@SuppressWarnings("unused")
  public static native void NativeonSuccess(long pointer);
	@SuppressWarnings("unused")
  public static native void NativeonFailure(long pointer, String message, int errorCode);

  @Override
  public void onSuccess() {
    NativeonSuccess(ptr);
  }

  @Override
  public void onFailure(String message, int errorCode) {
    NativeonFailure(ptr, message, errorCode);
  }

	
}
