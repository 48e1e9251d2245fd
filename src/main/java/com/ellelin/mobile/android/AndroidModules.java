package com.ellelin.mobile.android;

import android.content.Context;

/**
 * Holds the modules the Android layer shares.
 */
public final class AndroidModules {
    private AndroidModules() {
    }

    /**
     * The context of the running BaseActivity.
     */
    public static final class ContextProvider {
        private static Context context;

        private ContextProvider() {
        }

        public static Context getContext() {
            return context;
        }

        static void setContext(Context context) {
            ContextProvider.context = context;
        }
    }
}
