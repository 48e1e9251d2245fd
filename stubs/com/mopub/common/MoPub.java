/*
 * Stand-in for the MoPub SDK's entry point: initialization on the main thread, completion posted to
 * the main thread, and the privacy manager it creates. Only the members the app calls.
 */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public final class MoPub {
    private static Context sApplication;
    private static PersonalInfoManager sPersonalInfoManager;

    private MoPub() {
    }

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
                                     final SdkInitializationListener listener) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(sdkConfiguration);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The SDK refuses to initialize off the main thread and never calls the listener.
            return;
        }
        // Once per process, which is once per application object here.
        Context application = context.getApplicationContext();
        if (sApplication != application) {
            sApplication = application;
            sPersonalInfoManager = new PersonalInfoManager(application);
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationFinished();
                }
            });
        }
    }

    /** Null until the SDK has been initialized. */
    public static PersonalInfoManager getPersonalInformationManager() {
        return sPersonalInfoManager;
    }

    // No ad is ever shown, so the lifecycle has nothing to pause, resume or release.
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
