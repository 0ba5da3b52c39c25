/*
 * Caches a movable window of a larger remote framebuffer in a local RGB_565 bitmap whose size
 * comes from a memory budget, and tracks which parts of that window still need data. Drawing
 * arrives in remote coordinates and is shifted into the bitmap by offsetX/offsetY. ensureVisible
 * picks a new origin in viewX/viewY, and applyScroll commits it, reusing overlapping pixels where
 * it can and otherwise erasing and asking for the whole window. checkDrawRegion and applyScroll
 * keep two region lists in step: changed (must be requested) and pending (requested, not yet
 * drawn).
 */
package com.lanravex.android.remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;

class ScaledBitmapScreen extends BitmapScreen {
	
	/**
	 * One pool shared by every instance; each reserved entry is handed back with release so its
	 * Rect can be reused.
	 */
	private static RectPool rectPool = new SynchronizedRectPool() {
		@Override
		protected Rect createObject () {
			return new Rect();
		}	
	};

	/**
	 * Areas already requested from the server; checkDrawRegion removes an area once data for it
	 * arrives, and applyScroll does not request them again.
	 */
	private RectRegionList pendingRegions;
	/**
	 * Areas, in remote coordinates, whose bitmap contents are stale and still have to be
	 * requested.
	 */
	private RectRegionList changedRegions;
	
	/**
	 * Wanted window origin set by ensureVisible; it takes effect only when applyScroll copies it
	 * into offsetX/offsetY.
	 */
	int viewX;
	int viewY;
	/**
	 * Window origin in effect now: remote pixel (offsetX, offsetY) is bitmap pixel (0, 0).
	 */
	int offsetX;
	int offsetY;

	private Rect visibleRect;
	
	private Paint paint;
	
	ScaledBitmapScreen (RfbConnection rfb, RemoteCanvas remoteCanvas, int minW, int minH, int cacheMb) {
		super (rfb, remoteCanvas);
		
		// Scale comes from cacheMb megabytes (1048576 bytes each) and is capped at 1. Example:
		// cacheMb 4 on a 1000x1000 remote gives sqrt(4194304 / 21000000) ≈ 0.447, so both sides
		// become 446.
		double screenScale = Math.sqrt ((double) (cacheMb * 1048576) / (protocol.fbWidth * 21 * protocol.fbHeight));
		if (screenScale > 1) screenScale = 1;
		protocol.fbWidth *= screenScale;
		// From here fbWidth and fbHeight hold the window size rather than the remote size; the
		// minimums can raise them above the scaled value.
		if (protocol.fbWidth < minW) protocol.fbWidth = minW;
		protocol.fbHeight *= screenScale;
		if (protocol.fbHeight < minH) protocol.fbHeight = minH;
		bitmap = Bitmap.createBitmap (protocol.fbWidth, protocol.fbHeight, Bitmap.Config.RGB_565);
		canvas = new Canvas (bitmap);

		// Staging buffer with the window width as row stride; pixelOffset indexes it and
		// flushPixels copies from it.
		pixels = new int[protocol.fbWidth * protocol.fbHeight];
		changedRegions = new RectRegionList (rectPool);
		pendingRegions = new RectRegionList (rectPool);
		visibleRect = new Rect (0, 0, protocol.fbWidth, protocol.fbHeight);
		paint = new Paint ();
	}
	
	@Override
		void drawRect (int x, int y, int w, int h, Paint paint) {
		// With offsetX 100, remote x 150 lands at bitmap x 50.
		int drawX = x - offsetX;
		int drawY = y - offsetY;
		canvas.drawRect (drawX, drawY, drawX + w, drawY + h, paint);
	}

	@Override
		void copyRect (Rect oldRect, Rect newRect, Paint paint) {
		throw new RuntimeException ("copyrect Not implemented");
	}

	@Override
		com.lanravex.android.remote.CanvasDrawable createDrawable() {
		return new ViewportDrawable ();
	}
	
	class ViewportDrawable extends com.lanravex.android.remote.CanvasDrawable {
	
		ViewportDrawable () {
			super (ScaledBitmapScreen.this, ScaledBitmapScreen.this.protocol.fbWidth, ScaledBitmapScreen.this.protocol.fbHeight);
		}
		
		@Override
			public void draw (Canvas canvas) {
			int x, y;
			// Reads both offsets under the screen's lock so a concurrent applyScroll cannot give a
			// mixed pair; the bitmap draw itself runs outside the lock.
			synchronized (ScaledBitmapScreen.this) {
				x = offsetX;
				y = offsetY;
			}
			drawBitmap (canvas, x, y);
		}
	}
	
	@Override
	synchronized boolean checkDrawRegion (int x, int y, int w, int h) {
		int dx = x - offsetX;
		int dy = y - offsetY;
		// True only when the whole rectangle falls inside the current window.
		boolean res = dx >= 0 && dx + w <= protocol.fbWidth &&
			dy >= 0 && dy + h <= protocol.fbHeight;
		RectPool.Entry rectH = rectPool.reserve ();
		Rect rect = (Rect) rectH.get ();
		rect.set (x, y, x + w, y + h);
		// Arriving data settles any request for this area; outside the window it is marked changed
		// for a later request, inside it is no longer stale.
		pendingRegions.subtract (rect);
		if (! res) {
			changedRegions.add (rect);
		} else {
			changedRegions.subtract (rect);
		}
		rectPool.release (rectH);
		return res;
	}
	
	@Override
	synchronized void ensureVisible (int x, int y) {
		int newX = viewX;
		int newY = viewY;
		int w = remoteCanvas.getVisibleWidth ();
		int h = remoteCanvas.getVisibleHeight ();
		if (x - offsetX < 0) {
			// Centres the window on the middle of the visible area that starts at x, clamped to
			// the remote edges. Example: x 500, visible width 300, window 446, remote 1000 gives
			// 500 + 150 - 223 = 427, and 427 + 446 stays within 1000.
			newX = x + (w / 2) - (protocol.fbWidth / 2);
			if (newX < 0) newX = 0;
		} else if (x - offsetX + w > protocol.fbWidth) {
			newX = x + (w / 2) - (protocol.fbWidth / 2);
			if (newX + protocol.fbWidth > protocol.framebufferWidth) newX = protocol.framebufferWidth - protocol.fbWidth;
		}
		if (y - offsetY < 0) {
			newY = y + (h / 2) - (protocol.fbHeight / 2);
			if (newY < 0) newY = 0;
		} else if (y - offsetY + h > protocol.fbHeight) {
			newY = y + (h / 2) - (protocol.fbHeight / 2);
			if (newY + protocol.fbHeight > protocol.framebufferHeight) newY = protocol.framebufferHeight - protocol.fbHeight;
		}
		if (newX != viewX || newY != viewY) {
			viewX = newX;
			viewY = newY;
			// While synced is false the new origin is only stored.
			if (synced) applyScroll ();
		}
	}
	
	@Override
	synchronized void applyScroll () {
		// Positive delta means the window moved left or up. Example: offsetX 0 and viewX 100 give
		// deltaX -100, so bitmap columns from 100 on move to column 0 and a 100-wide strip at the
		// right edge is marked changed.
		int deltaX = offsetX - viewX;
		int deltaY = offsetY - viewY;
		offsetX = viewX;
		offsetY = viewY;
		Rect rect = visibleRect;
		rect.top = viewY;
		rect.bottom = viewY + protocol.fbHeight;
		rect.left = viewX;
		rect.right = viewX + protocol.fbWidth;
		// Changes outside the new window are dropped, keeping requests to what the bitmap can
		// hold.
		changedRegions.clipTo (rect);
		boolean dataCopied = false;
		if (deltaX != 0 || deltaY != 0) {
			// Pixels are reused only when the shift leaves an overlap and no stale area touches
			// the kept part; otherwise the window is erased and fully re-requested.
			if (Math.abs (deltaX) < protocol.fbWidth &&
				Math.abs (deltaY) < protocol.fbHeight) {
				RectPool.Entry rectH = rectPool.reserve ();
				RectPool.Entry dstRectH = rectPool.reserve ();
				try {
					Rect dstRect = (Rect) dstRectH.get ();
					Rect oldRect = (Rect) rectH.get ();
					oldRect.set (deltaX < 0 ? - deltaX : 0,
						deltaY < 0 ? - deltaY : 0,
						deltaX < 0 ? protocol.fbWidth : protocol.fbWidth - deltaX,
						deltaY < 0 ? protocol.fbHeight : protocol.fbHeight - deltaY);
					if (! changedRegions.intersects (oldRect)) {
						BitmapUtils.copyRegion (bitmap, canvas, paint, oldRect,
							deltaX + oldRect.left,
							deltaY + oldRect.top,
							rectPool);
						if (deltaX != 0) {
							int x = deltaX < 0 ? visibleRect.right + deltaX : visibleRect.left;
							dstRect.left = x;
							dstRect.right = x + Math.abs (deltaX);
							dstRect.top = visibleRect.top;
							dstRect.bottom = visibleRect.bottom;
							changedRegions.add (dstRect);
						}
						if (deltaY != 0) {
							// The vertical strip skips the columns already covered by the
							// horizontal strip, so the two added rectangles do not overlap.
							int x = deltaX < 0 ? visibleRect.left : visibleRect.left + deltaX;
							dstRect.left = x;
							dstRect.top = deltaY < 0 ? visibleRect.bottom + deltaY : visibleRect.top;
							dstRect.right = x + protocol.fbWidth - Math.abs (deltaX);
							dstRect.bottom = dstRect.top + Math.abs (deltaY);
							changedRegions.add (dstRect);
						}
						dataCopied = true;
					}
				} finally {
					// Released in finally so an exception from the copy does not keep the pool
					// entries reserved.
					rectPool.release (dstRectH);
					rectPool.release (rectH);
				}
			}
			if (! dataCopied) {
				try {
					bitmap.eraseColor (Color.GREEN);
					requestFullUpdate (false);
				} catch (IOException exc) {
					// nothing to do
				}
			}
		}
		// Areas already pending are not requested twice; each remaining changed rectangle is
		// requested and, only if the request does not throw, recorded as pending.
		int n = pendingRegions.size ();
		for (int ii = 0; ii < n; ii++) {
			changedRegions.subtract (pendingRegions.get (ii));
		}
		n = changedRegions.size ();
		for (int ii = 0; ii < n; ii++) {
			Rect changedRect = changedRegions.get (ii);
			try {
				protocol.requestUpdate (changedRect.left, changedRect.top, changedRect.right - changedRect.left, changedRect.bottom - changedRect.top, false);
				pendingRegions.add (changedRect);
			} catch (IOException exc) {
				// do nothing
			}
		}
		synced = true;
	}

	@Override
		int pixelOffset (int x, int y) {
		// Row-major index with the window width as stride; remote (offsetX + 2, offsetY + 1) maps
		// to fbWidth + 2.
		return (y - offsetY) * protocol.fbWidth + x - offsetX;
	}
	
	@Override
		void flushPixels (int x, int y, int w, int h) {
		bitmap.setPixels (pixels, pixelOffset (x, y), protocol.fbWidth,
			x - offsetX, y - offsetY, w, h);
	}

	@Override
		synchronized void requestFullUpdate (boolean incremental) throws IOException {
		// A non-incremental request marks the whole window both changed and pending before asking
		// for it.
		if (! incremental) {
			RectPool.Entry rectH = rectPool.reserve ();
			Rect rect = (Rect) rectH.get ();
			rect.left = offsetX;
			rect.top = offsetY;
			rect.right = offsetX + protocol.fbWidth;
			rect.bottom = offsetY + protocol.fbHeight;
			pendingRegions.add (rect);
			changedRegions.add (rect);
			rectPool.release (rectH);
		}
		protocol.requestUpdate (offsetX, offsetY, protocol.fbWidth, protocol.fbHeight, incremental);
	}
}
