/*
 * Mutable holder for one recognized gesture. The code starts at GESTURE_DEFAULT, and both events
 * stay null until a setter fills them.
 */
package io.draveza.model;

import android.view.MotionEvent;

/**
 * A gesture code plus two motion events. Swipe codes 1 to 4 match the directions that
 * DravezaActionFlowItem accepts.
 */
public class DravezaGesture {
    public static final int GESTURE_DEFAULT = 0;
    public static final int GESTURE_SWIPE_UP = 1;
    public static final int GESTURE_SWIPE_DOWN = 2;
    public static final int GESTURE_SWIPE_RIGHT = 3;
    public static final int GESTURE_SWIPE_LEFT = 4;
    public static final int GESTURE_LONG_PRESS = 5;
    public static final int GESTURE_DOUBLE_TAP = 6;
    private Integer mGesture = GESTURE_DEFAULT;
    /**
     * The setters keep the caller's MotionEvent references, not copies, so recycling those events
     * elsewhere affects this holder.
     */
    private MotionEvent mE1 = null;
    private MotionEvent mE2 = null;

    public Integer getGesture() {
        return mGesture;
    }

    public void setGesture(int gesture) {
        mGesture = gesture;
    }

    public MotionEvent getMotionEvent1() {
        return mE1;
    }

    public void setMotionEvent1(MotionEvent e1) {
        mE1 = e1;
    }

    public MotionEvent getMotionEvent2() {
        return mE2;
    }

    public void setMotionEvent2(MotionEvent e2) {
        mE2 = e2;
    }
}
