/*
 * Converts Android MotionEvents into a small immutable record for native code: a type code, the
 * coordinates and index of the pointer that caused the action, a millisecond timestamp, and the
 * position and id of every pointer on screen. create(int) builds synthetic events such as the back
 * button, with zero coordinates and no pointers. AndroidGlView queues these records and replays
 * them into NativeApp each frame.
 */
package com.ellelin.mobile.android;

import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;
import java.util.List;

public class AndroidMotionEvent {
    /**
     * Type codes passed to native as typeId.
     */
    public static final int POINTER_DOWN = 0;
    public static final int NEXT_POINTER_DOWN = 1;
    public static final int POINTER_MOVE = 2;
    public static final int NEXT_POINTER_UP = 3;
    public static final int CANCEL = 4;
    public static final int POINTER_UP = 5;
    public static final int BUTTON_BACK = 6;

    private static final long NANOS_IN_MILLI = 1000000;

    public final int typeId;
    public final int x;
    public final int y;
    public final int id;
    /**
     * Milliseconds from System.nanoTime, so monotonic and unrelated to wall-clock time.
     */
    public final long time;
    public final List<Pointer> pointers = new ArrayList<Pointer>();

    public AndroidMotionEvent(final int type, final int lastX, final int lastY, final int pointerId) {
        typeId = type;
        x = lastX;
        y = lastY;
        id = pointerId;
        time = System.nanoTime() / NANOS_IN_MILLI;
    }

    /**
     * Works on the masked action so multi-touch index bits are ignored; any action not listed,
     * such as hover, becomes CANCEL.
     */
    private static int convertType(final MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_MOVE:
                return POINTER_MOVE;
            case MotionEvent.ACTION_DOWN:
                return POINTER_DOWN;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                return CANCEL;
            case MotionEvent.ACTION_POINTER_UP:
                return NEXT_POINTER_UP;
            case MotionEvent.ACTION_UP:
                return POINTER_UP;
            case MotionEvent.ACTION_POINTER_DOWN:
                return NEXT_POINTER_DOWN;
            default:
                return CANCEL;
        }
    }

    public static AndroidMotionEvent create(final int type) {
        return new AndroidMotionEvent(type, 0, 0, 0);
    }

    public void addPointer(final int x, final int y, final int id) {
        pointers.add(new Pointer(x, y, id));
    }

    /**
     * x, y and id describe the pointer at the action index, and id stores that index rather than a
     * pointer id; pointers carries the real ids from getPointerId. Example: a second finger going
     * down gives NEXT_POINTER_DOWN with id 1 and two entries in pointers. The int casts truncate,
     * so 12.7 becomes 12.
     */
    public static AndroidMotionEvent create(final MotionEvent event) {
        int pointerIndex = MotionEventCompat.getActionIndex(event);
        int x = (int) MotionEventCompat.getX(event, pointerIndex);
        int y = (int) MotionEventCompat.getY(event, pointerIndex);

        AndroidMotionEvent pointerEvent = new AndroidMotionEvent(convertType(event), x, y, pointerIndex);

        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; ++i) {
            pointerEvent.addPointer((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
        }

        return pointerEvent;
    }

    public static class Pointer {
        public final int x;
        public final int y;
        public final int id;

        public Pointer(int x, int y, int id) {
            this.x = x;
            this.y = y;
            this.id = id;
        }
    }
}
