package com.lanravex.android.remote;

import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Moves the remote pointer while a D-pad key is held: every tick the updater adjusts the velocity
 * (pixels per second) and the pointer moves by it.
 */
class Panner implements Runnable {
    interface VelocityUpdater {
        boolean updateVelocity(PointF panXY, long panDurationMs);
    }

    private static final long TICK_MS = 50;

    private final RemoteActivity activity;
    private final Handler handler;
    private final PointF velocity = new PointF();
    private VelocityUpdater updater;
    private long startTime;
    private long lastTime;

    Panner(RemoteActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    void start(float xv, float yv, VelocityUpdater updater) {
        velocity.set(xv, yv);
        this.updater = updater;
        startTime = lastTime = SystemClock.uptimeMillis();
        handler.removeCallbacks(this);
        handler.postDelayed(this, TICK_MS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        long now = SystemClock.uptimeMillis();
        if (!updater.updateVelocity(velocity, now - startTime)) {
            return;
        }
        float seconds = (now - lastTime) / 1000f;
        lastTime = now;
        RemoteCanvas canvas = activity.canvas;
        canvas.processPointerEvent(canvas.pointerX + (int) (velocity.x * seconds), canvas.pointerY + (int) (velocity.y * seconds),
                MotionEvent.ACTION_MOVE, 0, canvas.mouseDown, canvas.secondaryButtonDown);
        handler.postDelayed(this, TICK_MS);
    }
}
