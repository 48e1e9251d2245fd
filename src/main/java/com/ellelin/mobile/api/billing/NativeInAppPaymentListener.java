package com.ellelin.mobile.api.billing;

/**
 * Forwards each callback to native code with the stored pointer. equals and hashCode rest on the
 * pointer alone; an object of another class is never equal.
 */
public final class NativeInAppPaymentListener implements InAppPaymentListener {
	private final long ptr;

	public NativeInAppPaymentListener(long pointer) {
		this.ptr = pointer;
	}
	
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NativeInAppPaymentListener)) {
      return false;
    }
    NativeInAppPaymentListener other = (NativeInAppPaymentListener) o;
    return ptr == other.ptr;
  }

  @Override
  public int hashCode() {
    return (int) (ptr ^ (ptr >>> 32));
  }
  
	@SuppressWarnings("unused")
  public static native void NativeonFailure(long pointer, String message,
			int errorCode);

	@SuppressWarnings("unused")
  public static native void NativeonSuccess(long pointer, String sku, String signature, String signedData);

	@Override
	public void onFailure(String message, int errorCode) {
		NativeonFailure(ptr, message, errorCode);
	}

	@Override
	public void onSuccess(String sku, String signature, String signedData) {
		NativeonSuccess(ptr, sku, signature, signedData);
	}
}
