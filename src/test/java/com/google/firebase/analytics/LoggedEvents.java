package com.google.firebase.analytics;

import android.os.Bundle;
import android.util.Pair;

import java.util.List;

/** Test code only: reads the events logged on the stand-in. */
public final class LoggedEvents {
    private LoggedEvents() {
    }

    public static List<Pair<String, Bundle>> all() {
        return FirebaseAnalytics.getInstance(null).events;
    }
}
