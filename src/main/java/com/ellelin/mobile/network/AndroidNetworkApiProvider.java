/*
 * Watches network connectivity through Merlin and reports each change to native code along with
 * the pointer given at construction. The constructor binds Merlin at once, then hooks the activity
 * lifecycle so callbacks are unbound on pause and bound again on resume. isConnected holds the
 * last reported state, so a rebind reports only when the live state differs from it.
 */
package com.ellelin.mobile.network;

import android.content.Context;
import android.content.Intent;

import com.novoda.merlin.Connectable;
import com.novoda.merlin.Disconnectable;
import com.novoda.merlin.Merlin;
import com.novoda.merlin.MerlinBuilder;
import com.novoda.merlin.MerlinsBeard;
import com.ellelin.mobile.android.ActivityLifecycleListener;
import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.android.BaseActivity;

public class AndroidNetworkApiProvider implements Connectable, Disconnectable {
	/**
	 * Handle passed back unchanged with every state report and not otherwise used here.
	 */
	private final long pointer;
	private final Merlin merlin;
	private boolean isConnected = false;

	public AndroidNetworkApiProvider(long pointer) {
		this.pointer = pointer;
		// The context must be a BaseActivity, because the lifecycle listener is attached to it,
		// and any other context fails this cast.
		final BaseActivity context = (BaseActivity) getContext();
		final MerlinBuilder merlinBuilder = new Merlin.Builder();
		merlinBuilder.withConnectableCallbacks();
		merlinBuilder.withDisconnectableCallbacks();
		this.merlin = merlinBuilder.build(context);
		bindMerlin();

		context.addListener(new ActivityLifecycleListener() {
			@Override public void onCreate() {}
			@Override public void onStop() {}
			@Override public void onStart() {}
			@Override public void onDestroy() {}
			@Override public boolean onActivityResult(int requestCode, int resultCode, Intent intent) { return false; }

			@Override public void onPause() {
				unbindMerlin();
			}

			@Override public void onResume() {
				bindMerlin();
			}
		});
	}

	private void bindMerlin() {
		merlin.registerConnectable(this);
		merlin.registerDisconnectable(this);
		merlin.bind();

		// Checks the current state directly, because a change made while unbound never reached the
		// callbacks. Since isConnected starts false, an online device reports true on the first
		// bind, while an offline one reports nothing.
		boolean hasConnection = new MerlinsBeard.Builder().build(getContext()).isConnected();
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
		merlin.unbind();
	}

	@Override protected void finalize() {
		merlin.unbind();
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
