/*
 * Computes the midpoint of the first two pointers of a MotionEvent, and the distance between them,
 * for pinch gestures. Callers must make sure the event has at least two pointers.
 */
package app.util;

import android.graphics.PointF;
import android.view.MotionEvent;

public abstract class PinchGeometry {

    public static void midpoint(PointF outPoint, MotionEvent event) {
        final float midX = (event.getX(0) + event.getX(1)) / 2;
        final float midY = (event.getY(0) + event.getY(1)) / 2;
        outPoint.set(midX, midY);
    }

    /**
     * Euclidean distance between the two pointers; for example, pointers at (0,0) and (3,4) give
     * 5.
     */
    public static float spanDistance(MotionEvent event) {
        final float spanX = event.getX(0) - event.getX(1);
        final float spanY = event.getY(0) - event.getY(1);
        return floatSqrt(spanX * spanX + spanY * spanY);
    }

    public static float floatSqrt(float x) {
        return (float) Math.sqrt(x);
    }
}
