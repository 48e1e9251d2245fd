/*
 * Forwards the outcome of remote registration, together with the token on success, to native code
 * identified by a pointer value, and runs each call through RenderingThreadRunner. Equality and
 * hash depend only on that pointer, as they do in the local listener.
 */
package com.ellelin.mobile.api.notifications;

import com.ellelin.mobile.utils.RenderingThreadRunner;

public final class NativeRemoteRegistrationListener implements RemoteRegistrationListener {

	private final long ptr;

	public NativeRemoteRegistrationListener(long ptr) {
		this.ptr = ptr;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof NativeRemoteRegistrationListener
				&& ptr == ((NativeRemoteRegistrationListener) object).ptr;
	}

	@Override
	public int hashCode() {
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
	public void onSuccess(final String tokenId) {
		new RenderingThreadRunner().run(new Runnable() {
			@Override
			public void run() {
				NativeonSuccess(ptr, tokenId);
			}
		});
	}

	public static native void NativeonFail(long ptr);

	public static native void NativeonSuccess(long ptr, String tokenId);
}
