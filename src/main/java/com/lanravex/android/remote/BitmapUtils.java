package com.lanravex.android.remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class BitmapUtils {
    /**
     * Copies src of bitmap to (dstX, dstY) through canvas, which draws into the same bitmap. The
     * areas may overlap, so the source is copied out first.
     */
    static void copyRegion(Bitmap bitmap, Canvas canvas, Paint paint, Rect src, int dstX, int dstY, RectPool pool) {
        if (src.isEmpty()) {
            return;
        }
        Bitmap copy = Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
        RectPool.Entry entry = pool.reserve();
        Rect dst = (Rect) entry.get();
        dst.set(dstX, dstY, dstX + src.width(), dstY + src.height());
        canvas.drawBitmap(copy, null, dst, paint);
        pool.release(entry);
        copy.recycle();
    }
}
