package com.ellelin.mobile.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity that keeps the lifecycle listeners its subclass forwards to, and that makes itself the
 * context AndroidModules.ContextProvider hands out.
 */
public class BaseActivity extends Activity {
    protected final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidModules.ContextProvider.setContext(this);
        super.onCreate(savedInstanceState);
    }
}
