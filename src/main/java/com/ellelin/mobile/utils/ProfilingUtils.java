package com.ellelin.mobile.utils;

public final class ProfilingUtils {
    private ProfilingUtils() {
    }

    /**
     * Marks the holders of the profiling (PROF_*) keys.
     */
    public interface ProfilingConstants {
    }
}
