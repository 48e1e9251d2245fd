/*
 * Stand-in for the obfuscated MotionEvent helper class the app was built against (its MotionEvent
 * compatibility helper). Only the members the app calls.
 */
package b.g.l;

import android.view.MotionEvent;

public final class i {
    private i() {
    }

    /** The action, without the pointer index bits. */
    public static int b(MotionEvent e) {
        return e.getActionMasked();
    }

    /** The index of the pointer the action is about. */
    public static int a(MotionEvent e) {
        return e.getActionIndex();
    }

    /** The x of the pointer at that index. */
    public static float a(MotionEvent e, int pointerIndex) {
        return e.getX(pointerIndex);
    }

    /** The y of the pointer at that index. */
    public static float b(MotionEvent e, int pointerIndex) {
        return e.getY(pointerIndex);
    }
}
