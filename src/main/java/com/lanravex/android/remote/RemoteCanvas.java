package com.lanravex.android.remote;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.util.Messages;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The remote screen. start connects on a worker thread, picks the bitmap data and reads the
 * server's messages; the pointer and keys go out through inputHandlers.
 */
public class RemoteCanvas extends ImageView {
    private static final Logger logger = Logger.getLogger(RemoteCanvas.class);

    /** Listens for the end of the connection. */
    interface ConnectionListener {
        void onConnectionError(Exception e);
    }

    ControlBean controlBean;
    RfbConnection rfb;
    RfbConnection inputHandlers;
    BitmapScreen data;
    ScalingMode scaling;

    /** Top-left of the view, in remote coordinates. */
    int absoluteX;
    int absoluteY;
    int pointerX;
    int pointerY;
    boolean mouseDown;
    boolean secondaryButtonDown;

    private Thread thread;

    public RemoteCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void start(final RemoteSession app, final ControlBean bean, final ConnectionListener listener) {
        controlBean = bean;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connect(app.connect(bean));
                    // The loop ends only on interrupt or on an exception. processMessage blocks on
                    // the socket, so stop() closes the socket as well to wake this thread.
                    while (!Thread.interrupted()) {
                        if (rfb.processMessage(data)) {
                            postInvalidate();
                            // Runs after each whole FramebufferUpdate, before the next request
                            // goes out.
                            data.applyScroll();
                            // Passes false, as connect does for the first request, whenever a new
                            // pixel format has just been sent. Otherwise it passes true.
                            data.requestFullUpdate(!rfb.updatePixelFormat());
                        }
                    }
                } catch (Exception e) {
                    logger.error("remote screen closed", e);
                    // An error that follows stop() finds the interrupt flag set, so it is logged
                    // but not reported to the listener.
                    if (!Thread.interrupted()) {
                        listener.onConnectionError(e);
                    }
                }
            }
        }, "RemoteCanvas");
        thread.start();
    }

    void stop() {
        if (thread != null) {
            // Interrupt before closing the socket. The read that then fails is taken as a stop,
            // not a connection error.
            thread.interrupt();
        }
        try {
            if (controlBean != null && controlBean.getSocket() != null) {
                controlBean.getSocket().close();
            }
        } catch (IOException e) {
            logger.debug("close", e);
        }
    }

    /**
     * Takes the connection: the whole framebuffer when it fits in a quarter of the app's memory
     * class, else a window onto it (ScaledBitmapScreen, which cannot copy rectangles).
     */
    void connect(RfbConnection connection) throws IOException {
        rfb = connection;
        inputHandlers = connection;
        // A quarter of the memory class, at least 1 MB. Example: a 256 MB class gives 64 MB.
        int cacheMb = Math.max(1, Messages.getActivityManager(getContext()).getMemoryClass() / 4);
        // The long cast keeps the product from overflowing int. Example: 1920x1080x4 = 8,294,400
        // bytes, well under 64 MB (67,108,864 bytes), so PixelCanvas is used.
        if ((long) rfb.framebufferWidth * rfb.framebufferHeight * 4 <= cacheMb * 1048576L) {
            data = new PixelCanvas(rfb, this, 0);
        } else {
            data = new ScaledBitmapScreen(rfb, this, getWidth(), getHeight(), cacheMb);
        }
        // CopyRect is offered only to PixelCanvas, since a scaled window cannot copy rectangles.
        rfb.sendEncodings(data instanceof PixelCanvas);
        final CanvasDrawable drawable = data.createDrawable();
        // connect runs on the worker thread, so the drawable is set on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                setImageDrawable(drawable);
            }
        });
        data.requestFullUpdate(false);
    }

    /** Called on the first draw: the next frame shows the screen. */
    void onFirstDraw() {
        postInvalidate();
    }

    private float getScale() {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        // Falls back to 1 when the matrix has no positive x scale, so the divisions below never
        // divide by zero.
        return values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1;
    }

    int getVisibleWidth() {
        return (int) (getWidth() / getScale());
    }

    int getVisibleHeight() {
        return (int) (getHeight() / getScale());
    }

    /** Maps a point of the view to remote coordinates: {x, y}. */
    int[] toRemote(float x, float y) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        // The scroll offset is added before inverting, so the result covers the whole framebuffer,
        // not just the visible part.
        float[] point = {x + getScrollX(), y + getScrollY()};
        inverse.mapPoints(point);
        return new int[] {(int) point[0], (int) point[1]};
    }

    /** Scrolls by (dx, dy) remote pixels when the scaling mode allows it. */
    void panBy(int dx, int dy) {
        if (rfb == null || scaling == null || !scaling.isScrollable()) {
            return;
        }
        // Clamped so the view stays inside the framebuffer. When the framebuffer is narrower than
        // the view, the upper bound goes negative and the position stays 0.
        absoluteX = Math.max(0, Math.min(absoluteX + dx, rfb.framebufferWidth - getVisibleWidth()));
        absoluteY = Math.max(0, Math.min(absoluteY + dy, rfb.framebufferHeight - getVisibleHeight()));
        float scale = getScale();
        // scrollTo works in view pixels, so the remote offset is multiplied by the scale.
        scrollTo((int) (absoluteX * scale), (int) (absoluteY * scale));
        if (data instanceof ScaledBitmapScreen) {
            data.ensureVisible(absoluteX, absoluteY);
        }
    }

    /**
     * Sends the pointer at (x, y), kept inside the framebuffer. The mask has bit 0 for a primary
     * and bit 2 for a secondary button press. False when it could not be sent.
     */
    boolean processPointerEvent(int x, int y, int action, int metaState, boolean mouseDown, boolean secondaryButton) {
        if (rfb == null) {
            return false;
        }
        // Kept within 0..width-1 and 0..height-1, since out-of-range coordinates are not sent.
        pointerX = Math.max(0, Math.min(x, rfb.framebufferWidth - 1));
        pointerY = Math.max(0, Math.min(y, rfb.framebufferHeight - 1));
        this.mouseDown = mouseDown;
        try {
            // The mask is 4 for a secondary press, 1 for a primary press and 0 for release.
            rfb.writePointerEvent(pointerX, pointerY, mouseDown ? (secondaryButton ? 4 : 1) : 0);
        } catch (IOException e) {
            logger.error("pointer event", e);
            return false;
        }
        if (controlBean.isUseLocalCursor()) {
            postInvalidate();
        }
        return true;
    }
}
