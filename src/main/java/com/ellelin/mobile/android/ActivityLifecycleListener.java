package com.ellelin.mobile.android;

import android.content.Intent;

/**
 * Receives the lifecycle callbacks of the BaseActivity it is added to.
 */
public interface ActivityLifecycleListener {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    /**
     * @return true when the listener handled the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
