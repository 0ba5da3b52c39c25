package com.lanravex.android.remote;

/**
 * Hears the two-finger gesture of a TwoFingerGestureDetector.
 */
interface GestureListener {
    boolean onGestureBegin(TwoFingerGestureDetector detector);

    boolean onGesture(TwoFingerGestureDetector detector);

    void onGestureEnd(TwoFingerGestureDetector detector);
}
