/*
 * Sends profile changes to native code through the stored pointer; equality by pointer lets
 * removeListener drop a new wrapper made for the same pointer.
 */
package com.ellelin.mobile.api;

public final class NativeProfileListener implements ProfileListener {
	public NativeProfileListener(final long ptr) {
		this.ptr = ptr;
	}
	@Override
	public boolean equals(final Object o) {
		return o instanceof NativeProfileListener && ptr == ((NativeProfileListener) o).ptr;
	}
	@Override
	public int hashCode() {
		return (int) (ptr ^ (ptr >>> 32));
	}
	@Override
	public void onChanged() {
		NativeonChanged(ptr);
	}
	private final long ptr;
	public native static void NativeonChanged(long ptr);
}
