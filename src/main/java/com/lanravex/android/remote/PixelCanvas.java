/*
 * Keeps the remote framebuffer as one int ARGB array, row-major with framebufferWidth pixels per
 * row, and draws it straight onto an Android Canvas. Fills and copies write into that array;
 * flushPixels and applyScroll do nothing and ensureVisible only records the draw offset. The first
 * draw only notifies the remote canvas and sets ready, so pixels are drawn from the next call on.
 */
package com.lanravex.android.remote;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.util.Arrays;

class PixelCanvas extends BitmapScreen {
    int offsetX;
    int offsetY;
    /** Set once the first draw has been handed on to the remote canvas. */
    boolean ready;


    public PixelCanvas(RfbConnection rfb, RemoteCanvas canvas, int index) {
        super(rfb, canvas);

        pixels = new int[this.protocol.framebufferWidth * this.protocol.framebufferHeight];
    }

    class BitmapLayer extends CanvasDrawable {
        public BitmapLayer(BitmapScreen data) {
            super(data, PixelCanvas.this.protocol.framebufferWidth, PixelCanvas.this.protocol.framebufferHeight);
        }

        @Override
        public void draw(Canvas canvas) {
            if (!ready) {
                PixelCanvas.this.remoteCanvas.onFirstDraw();
                ready = true;
                return;
            }
            // hasAlpha false makes drawBitmap ignore alpha bytes; the image lands at the offsets
            // stored by ensureVisible.
            canvas.drawBitmap(data.pixels, 0, protocol.framebufferWidth, offsetX, offsetY, protocol.framebufferWidth, protocol.framebufferHeight, false, null);
            if (data.remoteCanvas.controlBean.isUseLocalCursor())
            {
                RemoteCanvas view = data.remoteCanvas;
                // The cursor follows the remote pointer and is drawn only when clipping to its
                // rectangle leaves a non-empty area.
                setCursorRect(view.pointerX, view.pointerY);
                lastCursorRect.set(cursorRect);
                if (canvas.clipRect(cursorRect))
                    drawCursor(canvas);
            }
        }
    }


    @Override
    CanvasDrawable createDrawable() {
        return new BitmapLayer(this);
    }


    @Override
    void copyRect(Rect src, Rect dest, Paint paint) {
        // Note that the source and destination may overlap, so we must copy rectangle in right order.
        int step;
        int y;
        int endY;
        // When the source lies below the destination, rows go top to bottom; otherwise bottom to
        // top, so no source row is overwritten before it is read. E.g. src.top 5 and height 3 copy
        // rows 7, 6, 5 to dest.top + 2, + 1, + 0.
        if (src.top > dest.top) {
           y = src.top;
           step = 1;
           endY = y + dest.height();
        } else {
            y = src.top + dest.height() - 1;
            step = -1;
            endY = src.top - 1;
        }

        while (y != endY) {
            System.arraycopy(pixels, src.left + (y * protocol.framebufferWidth),
                    pixels,dest.left + ((dest.top + y - src.top) * protocol.framebufferWidth), dest.width());
            y+= step;
        }
    }


    @Override
    boolean checkDrawRegion(int x, int y, int w, int h) {
        return true;
    }


    @Override
    void drawRect(int x, int y, int w, int h, Paint paint) {
        int pixel = paint.getColor();
        int off = pixelOffset(x, y);

        // Rows wider than ten pixels use Arrays.fill, narrower ones a plain loop; off moves down
        // one framebuffer row each time.
        if (w > 10) {
            for (int i = 0; i < h; i++) {
                Arrays.fill(pixels, off, off + w, pixel);
                off += protocol.framebufferWidth;
            }
        } else {
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    pixels[off + j] = pixel;
                }
                off += protocol.framebufferWidth;
            }
        }

    }


    @Override
    int pixelOffset(int x, int y) {
        // With width 800, x 3 and y 2 give 3 + 2 * 800 = 1603.
        return x + y * protocol.framebufferWidth;
    }


    @Override
    void flushPixels(int x, int y, int w, int h) {
    }


    @Override
    void ensureVisible(int x, int y) {
        offsetX = x;
        offsetY = y;
    }


    @Override
    void requestFullUpdate(boolean incremental) throws IOException {
        protocol.requestUpdate(0, 0, protocol.framebufferWidth, protocol.framebufferHeight, incremental);
    }


    @Override
    void applyScroll() {
        // no-op
    }
}
