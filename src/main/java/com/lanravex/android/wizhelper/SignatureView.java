/*
 * Lets the user draw freehand strokes and keeps them in an off-screen bitmap sized to the view.
 * Each touch gesture builds a smoothed Path that onDraw shows live on top of the bitmap. On
 * release the path is painted into the bitmap and reset, and the stroke counter rises. clear()
 * wipes the bitmap and counter, and exportScaledPng() encodes the bitmap as PNG. onSizeChanged
 * must run before drawing, clearing, exporting or a finished stroke, since they all use the bitmap
 * or canvas it makes.
 */
package com.lanravex.android.wizhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Model of signature panel
 */
public class SignatureView extends View {

    /**
     * Draws into bitmap, and is recreated with it on every size change.
     */
    private Canvas canvas;
    /**
     * Holds only the stroke in progress; finished strokes live in bitmap.
     */
    private Path path;
    private Paint bitmapPaint;
    private Paint strokePaint;
    private Bitmap bitmap;

    private float lastX;
    private float lastY;

    /**
     * Counts finished strokes since creation or the last clear(); a tap with no move still counts
     * as one.
     */
    private int drawCount;

    private int width;
    private int height;

    public SignatureView(Context context) {
        super(context);
        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(12);
    }

    /**
     * clear bitmap
     */
    public void clear() {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR sets every pixel of the backing bitmap to transparent. Drawing the bitmap onto its
        // own canvas just covers the whole area, and the strokes are counted from 0 again.
        drawCount = 0;
        int count = canvas.save();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restoreToCount(count);
        // clear view
        invalidate();
    }

    /**
     *
     * @param width width of returning png
     * @param height height of returning png
     * @return scaled signature in png format
     */
    public byte[] exportScaledPng(int width, int height) {
        Bitmap scaledBitmap = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the encoder ignores the quality value 90.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while scaling or encoding gives null instead of throwing.
            return null;
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
        }
    }

    /**
     * get draw count
     * @return count
     */
    public int getDrawCount() {
        return drawCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, strokePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // measured size changes
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        width = w;
        height = h;
        canvas = new Canvas(bitmap);
    }

    /**
     * Moves smaller than 4 px on both axes are skipped to cut jitter.
     */
    private static final float TOUCH_TOLERANCE = 4;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    // Curves toward the midpoint, with the last point as control. For example,
                    // last (10,10) and touch (20,14) give dx 10, which passes the tolerance, so
                    // the path gets a quad to (15,12) with control (10,10).
                    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                // touch moving, to draw real-time
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Ends the stroke at the last accepted point, which may sit up to the tolerance
                // away from the release point.
                path.lineTo(lastX, lastY);
                // draw path on canvas
                canvas.drawPath(path, strokePaint);
                path.reset();
                drawCount++;
                // redraw self
                invalidate();
                break;
        }
        // Returning true claims the whole gesture, so later MOVE and UP events arrive here.
        return true;
    }

}
