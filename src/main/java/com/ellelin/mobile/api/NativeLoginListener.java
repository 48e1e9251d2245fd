/*
 * Sends login outcomes to native code by passing the stored pointer to static native methods; two
 * instances holding the same pointer are equal.
 */
package com.ellelin.mobile.api;

public final class NativeLoginListener implements LoginListener {
	public NativeLoginListener(final long ptr) {
		this.ptr = ptr;
	}
	@Override
	public boolean equals(final Object o) {
		return o instanceof NativeLoginListener && ptr == ((NativeLoginListener) o).ptr;
	}
	@Override
	public int hashCode() {
		return (int) (ptr ^ (ptr >>> 32));
	}
	@Override
	public void onFail() {
		NativeonFail(ptr);
	}
	@Override
	public void onSuccess() {
		NativeonSuccess(ptr);
	}
	private final long ptr;
	public native static void NativeonFail(long ptr);
	public native static void NativeonSuccess(long ptr);
}
