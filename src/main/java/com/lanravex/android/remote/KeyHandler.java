/*
 * Turns D-pad keys into pointer actions on the RemoteCanvas. Direction keys start a Panner whose
 * step grows with how long the pan has run, and the center key sends a pointer press on down and a
 * release on up. centerDown and panning keep held state between down and up events, so key repeats
 * send one press and start one pan. Any other key goes to the activity's default handlers.
 */
package com.lanravex.android.remote;

import android.graphics.PointF;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

class KeyHandler {
    private RemoteActivity activity;
    private RemoteCanvas canvas;
    private Panner panner;
    private boolean centerDown = false;
    private boolean panning = false;


    KeyHandler(RemoteActivity activity, Handler handler) {
        this.activity = activity;
        this.canvas = activity.canvas;
        this.panner = new Panner(activity, handler);
    }


    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // D-pad keys pan the pointer; the center key presses the mouse button.

        int panDx = 0, panDy = 0;
        boolean sendDown = true;

        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                panDx = -1;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                panDx = 1;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                panDy = -1;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                panDy = 1;
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Key repeats arrive as further down events; this flag lets only the first one
                // send ACTION_DOWN.
                if (!centerDown) {
                    centerDown = true;
                    sendDown = canvas.processPointerEvent(canvas.pointerX, canvas.pointerY, MotionEvent.ACTION_DOWN, event.getMetaState(), centerDown, canvas.secondaryButtonDown);
                }
                break;

            default:
                return activity.handleDefaultKeyDown(keyCode, event);
        }

        // Only the first direction pressed starts a pan; other direction keys change nothing until
        // a direction key is released.
        if ((panDx != 0 || panDy != 0) && !panning) {
            panning = true;
            final int pdx = panDx;
            final int pdy = panDy;
            panner.start(pdx, pdy, new Panner.VelocityUpdater() {
                @Override
                public boolean updateVelocity(PointF panXY, long panDuration) {
                    // A panDuration of 1000 gives 1000 * 1.2 / 50 = 24 per update; below about 42
                    // the cast truncates to 0, and growth on an axis stops once that component
                    // reaches 500 in size.
                    double speedScale = panDuration * 1.2;
                    double fudge = 50.0;
                    final int panSpeedScale = (int)(speedScale / fudge);

                    if (Math.abs(panXY.x) < 500) {
                        panXY.x += pdx * panSpeedScale;
                    }
                    if (Math.abs(panXY.y) < 500) {
                        panXY.y += pdy * panSpeedScale;
                    }
                    return true;
                }
            });
            // Sends a one-unit move at once, with the current button states, so a held center key
            // drags.
            canvas.processPointerEvent(canvas.pointerX + panDx, canvas.pointerY + panDy, MotionEvent.ACTION_MOVE, event.getMetaState(), centerDown, canvas.secondaryButtonDown);
        }

        return sendDown;
    }


    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        boolean sendUp = true;

        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Releasing any direction key stops the pan even if another is still held, and
                // clears panning so the next press starts a new one.
                panner.stop();
                panning = false;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // An up with no recorded down sends nothing.
                if (centerDown) {
                    centerDown = false;
                    sendUp = canvas.processPointerEvent(canvas.pointerX, canvas.pointerY, MotionEvent.ACTION_UP, event.getMetaState(), centerDown, canvas.secondaryButtonDown);
                }
                break;
            default:
                return activity.handleDefaultKeyUp(keyCode, event);
        }

        return sendUp;
    }
}
