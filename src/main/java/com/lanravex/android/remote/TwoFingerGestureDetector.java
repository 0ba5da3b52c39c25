/*
 * Tracks two-finger touch gestures and reports them to a GestureListener, exposing the current
 * focus point as scroll offsets. A second pointer going down snapshots the start event. If either
 * finger lies within the edge slop of the screen border, the gesture is held back as an edge
 * gesture until both fingers move inward; otherwise onGestureBegin is called at once. Once
 * started, moves refresh the span and pressure and call onGesture, and a pointer going up or a
 * cancel ends the gesture and releases the saved events.
 */
package com.lanravex.android.remote;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TwoFingerGestureDetector implements ScrollOffsets {
    /**
     * Edge width in pixels from ViewConfiguration, scaled for the display density.
     */
    private final float edgeSlop;
    /**
     * Far edge limits, recomputed at each pointer down as screen size minus edgeSlop.
     */
    private float maxX;
    private float maxY;
    /**
     * True while at least one finger is inside the edge slop; such gestures never get
     * onGestureEnd.
     */
    private boolean edgeGesture;
    /**
     * Set to the value returned by onGestureBegin, so a listener that returns false keeps the
     * detector waiting.
     */
    private boolean gestureStarted;

    /**
     * Summed pressure of both fingers in the start event, the baseline for the move filter.
     */
    private float startPressure;
    private long timeDelta;
    private float prevSpanX;
    private float prevSpanY;
    private float prevSecondSpan;

    private float focusX;
    private float focusY;
    private float spanX;
    private float spanY;
    private float secondDeltaX;
    private float secondDeltaY;
    private float pressure;

    /**
     * Private copies made with MotionEvent.obtain; they are recycled in reset or before being
     * replaced.
     */
    private MotionEvent startEvent;
    private MotionEvent lastEvent;
    private final Context context;
    private final GestureListener listener;

    @Override
    public float getOffsetX() {
        return focusX;
    }

    @Override
    public float getOffsetY() {
        return focusY;
    }

    public TwoFingerGestureDetector(Context context, GestureListener listener) {
        final ViewConfiguration config = ViewConfiguration.get(context);
        this.context = context;
        this.listener = listener;
        this.edgeSlop = config.getScaledEdgeSlop();
    }

    private boolean inEdgeSlop(float x, float y) {
        // With edgeSlop 24 on a 1080 x 1920 screen, maxX is 1056 and maxY 1896, so raw x of 10 or
        // 1070 counts as edge.
        return x < edgeSlop || y < edgeSlop || x > (maxX) || y > (maxY);
    }

    private static float getCorrectedX(MotionEvent e, int pointerIndex) {
        /* This accounts for the difference between getRawX/getRawY and getX/getY which is the position
         * relative to view, not raw screen coords. We need those in order to compare to the edge
         * which is calculated based on raw space.
         */
        float diff = e.getRawX() - e.getX();
        // With the view 100 px from the screen's left edge, getRawX 300 and getX 200 give diff
        // 100, so pointer x 50 maps to raw 150.
        return e.getX(pointerIndex) + diff;
    }

    private static float getCorrectedY(MotionEvent e, int pointerIndex) {
        float diff = e.getRawY() - e.getY();
        return e.getY(pointerIndex) + diff;
    }

    /**
     * Returns to the idle state that waits for the next pointer-down.
     */
    private void reset() {
        if (startEvent != null) {
            startEvent.recycle();
            startEvent = null;
        }
        if (lastEvent != null) {
            lastEvent.recycle();
            lastEvent = null;
        }
        edgeGesture = false;
        gestureStarted = false;
    }

    /**
     * Needs startEvent to be set and both events to carry two pointers, since pressure is read
     * from indexes 0 and 1.
     */
    private void updateSpan(MotionEvent event) {
        if (lastEvent != null) lastEvent.recycle();

        lastEvent = MotionEvent.obtain(event);

        prevSpanX = -1;
        prevSpanY = -1;
        prevSecondSpan = -1;

        final MotionEvent prev = startEvent;

        final float px0 = prev.getX(0);
        final float py0 = prev.getY(0);

        final float px1 = prev.getPointerCount() >= 2 ? prev.getX(1) : prev.getX(0);
        final float py1 = prev.getPointerCount() >= 2 ? prev.getY(1) : prev.getY(0);

        final float cx0 = event.getX(0);
        final float cy0 = event.getY(0);

        final float cx1 = event.getPointerCount() >= 2 ? event.getX(1) : event.getX(0);
        final float cy1 = event.getPointerCount() >= 2 ? event.getY(1) : event.getY(0);

        // The span is the finger spacing in the start event; the current spacing goes into
        // secondDelta.
        spanX = px1 - px0;
        spanY = py1 - py0;

        secondDeltaX = cx1 - cx0;
        secondDeltaY = cy1 - cy0;

        // Halfway between the current fingers, e.g. fingers at (100,200) and (300,400) give focus
        // (200,300).
        focusX = cx0 + secondDeltaX * 0.5f;
        focusY = cy0 + secondDeltaY * 0.5f;
        timeDelta = event.getEventTime() - prev.getEventTime();
        pressure = event.getPressure(0) + event.getPressure(1);
        startPressure = prev.getPressure(0) + prev.getPressure(1);
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (!gestureStarted) {
            // Touches before the gesture starts only decide between edge handling and beginning
            // the gesture.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    if (edgeGesture) {
                        // Whichever finger is outside the slop becomes the focus; once both are
                        // outside, the edge state ends and the gesture begins.
                        if (inEdgeSlop(event.getRawX(), event.getRawY()) && inEdgeSlop(getCorrectedX(event, 1), getCorrectedY(event, 1))) {
                            focusX = -1;
                            focusY = -1;
                        } else if (inEdgeSlop(event.getRawX(), event.getRawY())) {
                            focusX = event.getX(1);
                            focusY = event.getY(1);
                        } else if (inEdgeSlop(getCorrectedX(event, 1), getCorrectedY(event, 1))) {
                            focusX = event.getX(0);
                            focusY = event.getY(0);
                        } else {
                            edgeGesture = false;
                            gestureStarted = listener.onGestureBegin(this);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    maxX = displayMetrics.widthPixels - edgeSlop;
                    maxY = displayMetrics.heightPixels - edgeSlop;
                    reset();
                    startEvent = MotionEvent.obtain(event);
                    timeDelta = 0;
                    updateSpan(event);
                    // Both fingers at the edge, only the first, only the second, or neither: the
                    // focus goes to the finger away from the edge, and neither at the edge starts
                    // the gesture right away.
                    if (inEdgeSlop(event.getRawX(), event.getRawY()) && inEdgeSlop(getCorrectedX(event, 1), getCorrectedY(event, 1))) {
                        focusX = -1;
                        focusY = -1;
                        edgeGesture = true;
                    } else if (inEdgeSlop(event.getRawX(), event.getRawY())) {
                        focusX = event.getX(1);
                        focusY = event.getY(1);
                        edgeGesture = true;
                    } else if (inEdgeSlop(getCorrectedX(event, 1), getCorrectedY(event, 1))) {
                        focusX = event.getX(0);
                        focusY = event.getY(0);
                        edgeGesture = true;
                    } else {
                        gestureStarted = listener.onGestureBegin(this);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (edgeGesture) {
                        // focus follows the pointer that stays down
                        focusX = event.getX((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0 ? 1 : 0);
                        focusY = event.getY((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0 ? 1 : 0);
                    }
                    break;
            }
        } else {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    updateSpan(event);
                    // Moves are passed on only while the summed pressure stays above 0.67 of the
                    // start; 1.0 falling to 0.6 gives 0.6 and the move is skipped.
                    if ((pressure / startPressure) > 0.67f) {
                        if (listener.onGesture(this)) {
                            // When the listener reports it used the move, the current event
                            // becomes the new baseline for span, time and pressure.
                            startEvent.recycle();
                            startEvent = MotionEvent.obtain(event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    updateSpan(event);
                    // The pointer index is decoded from the action; if index 0 lifted the focus
                    // follows pointer 1, otherwise pointer 0.
                    focusX = event.getX((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0 ? 1 : 0);
                    focusY = event.getY((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0 ? 1 : 0);
                    if (!edgeGesture) {
                        listener.onGestureEnd(this);
                    }
                    reset();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (!edgeGesture) {
                        listener.onGestureEnd(this);
                    }
                    reset();
                    break;
            }
        }
        // Every event is reported as consumed, whatever the state.
        return true;
    }
}
