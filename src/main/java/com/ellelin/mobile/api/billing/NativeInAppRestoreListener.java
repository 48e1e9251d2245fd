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
  public static native void NativeonSuccess(long arg0);
	@SuppressWarnings("unused")
  public static native void NativeonFailure(long arg0, String arg1, int arg2);

  @Override
  public void onSuccess() {
    NativeonSuccess(ptr);
  }

  @Override
  public void onFailure(String arg0, int arg1) {
    NativeonFailure(ptr, arg0, arg1);
  }

	
}
