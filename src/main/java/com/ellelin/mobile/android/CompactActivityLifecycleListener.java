package com.ellelin.mobile.android;

import android.content.Intent;

/**
 * ActivityLifecycleListener whose callbacks do nothing, so a listener overrides only what it needs.
 */
public class CompactActivityLifecycleListener implements ActivityLifecycleListener {
    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
