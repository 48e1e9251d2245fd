/*
 * Forwards the outcome of local registration to native code identified by a pointer value, and
 * runs each native call through RenderingThreadRunner. Equality and hash depend only on the
 * pointer, so two wrappers of one native object compare equal.
 */
package com.ellelin.mobile.api.notifications;

import com.ellelin.mobile.utils.RenderingThreadRunner;

public final class NativeLocalRegistrationListener implements LocalRegistrationListener {

	private final long ptr;

	public NativeLocalRegistrationListener(long ptr) {
		this.ptr = ptr;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof NativeLocalRegistrationListener
				&& ptr == ((NativeLocalRegistrationListener) object).ptr;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit pointer into 32 bits by XOR-ing its high and low halves.
		return (int) (ptr ^ (ptr >>> 32));
	}

	@Override
	public void onFail() {
		new RenderingThreadRunner().run(new Runnable() {
			@Override
			public void run() {
				NativeonFail(ptr);
			}
		});
	}

	@Override
	public void onSuccess() {
		new RenderingThreadRunner().run(new Runnable() {
			@Override
			public void run() {
				NativeonSuccess(ptr);
			}
		});
	}

	public static native void NativeonFail(long ptr);

	public static native void NativeonSuccess(long ptr);
}
