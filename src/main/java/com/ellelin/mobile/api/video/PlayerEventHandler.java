/*
 * Handler that PlayerController hands to its media sources for event delivery; both overrides only
 * delegate, and the no-argument constructor binds it to the creating thread's Looper.
 */
package com.ellelin.mobile.api.video;

import android.os.Handler;
import android.os.Message;

/**
 * Handler on which media sources post player events
 */
public class PlayerEventHandler extends Handler {
    public PlayerEventHandler() {
        super();
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
