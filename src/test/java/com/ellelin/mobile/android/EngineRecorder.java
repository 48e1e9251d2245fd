/*
 * A Robolectric shadow of NativeApp that turns each engine entry point into a short text line in
 * one static list, kept in call order. All access is synchronized because the GL thread records
 * while the test thread reads, and calls() hands out a copy that later records do not change. The
 * canvasCreated and motion lines keep only part of their arguments.
 */
package com.ellelin.mobile.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Shadows the engine's native entry points on NativeApp and records, in order, what reached them.
 */
@Implements(NativeApp.class)
public class EngineRecorder {
    private static final List<String> calls = new ArrayList<>();

    static synchronized void record(String call) {
        calls.add(call);
    }

    public static synchronized List<String> calls() {
        // A copy, so a caller can compare it while recording goes on.
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }

    @Implementation
    protected static void onInit() {
        record("init");
    }

    @Implementation
    protected static void onCanvasCreated(int width, int height, int dpi, float density) {
        // Size, dpi and density are not recorded, only the fact that the canvas was made.
        record("canvasCreated");
    }

    @Implementation
    protected static void onCanvasSizeChanged(int width, int height) {
        record("canvasSizeChanged " + width + "x" + height);
    }

    @Implementation
    protected static void onStart() {
        record("start");
    }

    @Implementation
    protected static void onUpdate() {
        record("update");
    }

    @Implementation
    protected static void onDraw() {
        record("draw");
    }

    @Implementation
    protected static void callPerformGc() {
        record("gc");
    }

    @Implementation
    protected static void setupMotion(int type, int x, int y, int id, long time) {
        // Pointer id and time are dropped; type and position identify the motion.
        record("motion " + type + " at " + x + "," + y);
    }

    @Implementation
    protected static void onRotate(float x, float y, float z) {
        record("rotate " + x + "," + y + "," + z);
    }

    @Implementation
    protected static void fireMotion() {
        record("fireMotion");
    }

    @Implementation
    protected static void onPause() {
        record("pause");
    }

    @Implementation
    protected static void onUnpause() {
        record("unpause");
    }

    @Implementation
    protected static void onSuspend() {
        record("suspend");
    }

    @Implementation
    protected static void onResume() {
        record("resume");
    }

    @Implementation
    protected static void onStop() {
        record("stop");
    }
}
