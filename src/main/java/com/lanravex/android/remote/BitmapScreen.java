package com.lanravex.android.remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;

/**
 * The remote screen's pixels on this side. RfbConnection writes decoded pixels into pixels at
 * pixelOffset and hands them on with flushPixels; the drawable shows them.
 */
abstract class BitmapScreen {
    RfbConnection protocol;
    RemoteCanvas remoteCanvas;
    Bitmap bitmap;
    Canvas canvas;
    int[] pixels;
    boolean synced;

    BitmapScreen(RfbConnection protocol, RemoteCanvas remoteCanvas) {
        this.protocol = protocol;
        this.remoteCanvas = remoteCanvas;
    }

    abstract CanvasDrawable createDrawable();

    abstract void drawRect(int x, int y, int w, int h, Paint paint);

    abstract void copyRect(Rect src, Rect dst, Paint paint);

    /** True when the rectangle (remote coordinates) lies inside the pixels kept here. */
    abstract boolean checkDrawRegion(int x, int y, int w, int h);

    /** Called with the top-left of the visible area, in remote coordinates. */
    abstract void ensureVisible(int x, int y);

    abstract void applyScroll();

    abstract int pixelOffset(int x, int y);

    abstract void flushPixels(int x, int y, int w, int h);

    abstract void requestFullUpdate(boolean incremental) throws IOException;
}
