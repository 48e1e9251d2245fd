/*
 * Static section timers. measure stamps a start time, finish adds the elapsed nanoseconds to that
 * section's total, and flush logs every total and clears them. The maps are guarded by the class
 * lock; the volatile enabled flag is read without it.
 */
package com.ellelin.mobile.utils;

import com.ellelin.mobile.AndroidLog;
import com.ellelin.mobile.android.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Times named sections of a frame while enabled; flush logs the totals and starts over.
 */
public final class JavaSampler {
    private static final Log log = AndroidLog.forClass(JavaSampler.class);
    private static final Map<String, Long> started = new HashMap<>();
    private static final Map<String, Long> totals = new HashMap<>();
    private static volatile boolean enabled;

    private JavaSampler() {
    }

    public static void enabled(boolean enable) {
        enabled = enable;
    }

    public static synchronized void measure(String section) {
        if (enabled) {
            // Calling measure again before finish restarts the section's timer.
            started.put(section, System.nanoTime());
        }
    }

    public static synchronized void finish(String section) {
        // The start is removed even while disabled, so a section begun before disabling is dropped
        // rather than counted later.
        Long start = started.remove(section);
        if (enabled && start != null) {
            Long total = totals.get(section);
            // Repeated runs of a section accumulate: runs of 3000 ns and 5000 ns leave a total of
            // 8000 ns until the next flush.
            totals.put(section, (total == null ? 0 : total) + System.nanoTime() - start);
        }
    }

    public static synchronized void flush() {
        for (Map.Entry<String, Long> entry : totals.entrySet()) {
            log.debug("sample", "{}: {} ns", entry.getKey(), entry.getValue());
        }
        totals.clear();
    }
}
