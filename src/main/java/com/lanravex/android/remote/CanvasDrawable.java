package com.lanravex.android.remote;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable of a BitmapScreen, in remote coordinates, with the local pointer drawn over it.
 */
abstract class CanvasDrawable extends Drawable {
    BitmapScreen data;
    Rect cursorRect = new Rect();
    Rect lastCursorRect = new Rect();
    private final int width;
    private final int height;
    private final Paint cursorPaint = new Paint();

    CanvasDrawable(BitmapScreen data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /** The local pointer: a 9x9 square centred on the remote pointer. */
    void setCursorRect(int x, int y) {
        cursorRect.set(x - 4, y - 4, x + 5, y + 5);
    }

    void drawCursor(Canvas c) {
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setColor(Color.WHITE);
        c.drawRect(cursorRect, cursorPaint);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(Color.BLACK);
        c.drawRect(cursorRect, cursorPaint);
    }

    /** Draws the bitmap at (xoff, yoff), its place on the remote screen, then the local pointer. */
    void drawBitmap(Canvas c, int xoff, int yoff) {
        c.drawBitmap(data.bitmap, xoff, yoff, null);
        RemoteCanvas view = data.remoteCanvas;
        if (view.controlBean.isUseLocalCursor()) {
            setCursorRect(view.pointerX, view.pointerY);
            lastCursorRect.set(cursorRect);
            drawCursor(c);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
