package com.ellelin.mobile.network;

import android.content.Context;
import android.content.Intent;

import com.novoda.merlin.d_2;
import com.novoda.merlin.n;
import com.novoda.merlin.s;
import com.novoda.merlin.t;
import com.novoda.merlin.z;
import com.ellelin.mobile.android.ActivityLifecycleListener;
import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.android.BaseActivity;

public class AndroidNetworkApiProvider implements d_2, n {
	private final long pointer;
	private final s merlin;
	private boolean isConnected = false;

	public AndroidNetworkApiProvider(long pointer) {
		this.pointer = pointer;
		final BaseActivity context = (BaseActivity) getContext();
		final t merlinBuilder = new s.a_2();
		merlinBuilder.a();
		merlinBuilder.b();
		this.merlin = merlinBuilder.a(context);
		bindMerlin();

		context.addListener(new ActivityLifecycleListener() {
			@Override public void onCreate() {}
			@Override public void onStop() {}
			@Override public void onStart() {}
			@Override public void onDestroy() {}
			@Override public boolean onActivityResult(int i, int i1, Intent intent) { return false; }

			@Override public void onPause() {
				unbindMerlin();
			}

			@Override public void onResume() {
				bindMerlin();
			}
		});
	}

	private void bindMerlin() {
		merlin.a((d_2) this);
		merlin.a((n) this);
		merlin.a();

		boolean hasConnection = new z.a_2().a(getContext()).a();
		if (hasConnection) {
			if (!isConnected) {
				onConnect();
			}
		} else {
			if (isConnected) {
				onDisconnect();
			}
		}
	}

	private static Context getContext() {
		return AndroidModules.ContextProvider.getContext();
	}

	private void unbindMerlin() {
		merlin.b();
	}

	@Override protected void finalize() {
		merlin.b();
	}

	@Override
	public void onConnect() {
		isConnected = true;
		native_networkStateChanged(pointer, true);
	}

	@Override
	public void onDisconnect() {
		isConnected = false;
		native_networkStateChanged(pointer, false);
	}

	private native void native_networkStateChanged(long pointer, boolean isConnected);
}
