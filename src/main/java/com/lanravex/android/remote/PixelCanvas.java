package com.lanravex.android.remote;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.util.Arrays;

class PixelCanvas extends AppSession {
    int offsetX;
    int offsetY;
    /** Set once the first draw has been handed on to the remote canvas. */
    boolean ready;


    public PixelCanvas(RfbConnection rfb, RemoteCanvas canvas, int index) {
        super(rfb, canvas);

        pixels = new int[this.rfb.framebufferWidth * this.rfb.framebufferHeight];
    }

    class BitmapLayer extends CanvasDrawable {
        public BitmapLayer(AppSession appSession) {
            super(appSession, PixelCanvas.this.rfb.framebufferWidth, PixelCanvas.this.rfb.framebufferHeight);
        }

        @Override
        public void draw(Canvas canvas) {
            if (!ready) {
                PixelCanvas.this.canvas.onFirstDraw();
                ready = true;
                return;
            }
            canvas.drawBitmap(data.pixels, 0, rfb.framebufferWidth, offsetX, offsetY, rfb.framebufferWidth, rfb.framebufferHeight, false, null);
            if (data.canvas.controlBean.isUseLocalCursor())
            {
                RemoteCanvas canvas1 = data.canvas;
                setCursorRect(canvas1.pointerX, canvas1.pointerY);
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
    void copyRegion(Rect src, Rect dest, Paint paint) {
        // Note that the source and destination may overlap, so we must copy rectangle in right order.
        int step;
        int y;
        int endY;
        if (src.top > dest.top) {
           y = src.top;
           step = 1;
           endY = y + dest.height();
        } else {
            y = src.top + dest.height() - 1;
            step = -1;
            endY = src.top - 1;
            int end = dest.height();
        }

        while (y != endY) {
            System.arraycopy(pixels, src.left + (y * rfb.framebufferWidth),
                    pixels,dest.left + ((dest.top + y - src.top) * rfb.framebufferWidth), dest.width());
            y+= step;
        }
    }


    @Override
    boolean isClipValid(int x, int y, int w, int h) {
        return true;
    }


    @Override
    void fillRect(int x, int y, int w, int h, Paint paint) {
        int pixel = paint.getColor();
        int off = pixelIndex(x, y);

        if (w > 10) {
            for (int i = 0; i < h; i++) {
                Arrays.fill(pixels, off, off + w, pixel);
                off += rfb.framebufferWidth;
            }
        } else {
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    pixels[off + j] = pixel;
                }
                off += rfb.framebufferWidth;
            }
        }

    }


    @Override
    int pixelIndex(int x, int y) {
        return x + y * rfb.framebufferWidth;
    }


    @Override
    void markDirty(int x, int y, int w, int h) {
    }


    @Override
    void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }


    @Override
    void sendFrame(boolean waiting) throws IOException {
        rfb.requestUpdate(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, waiting);
    }


    @Override
    void flush() {
        // no-op
    }
}
