package com.lanravex.android.remote;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * A region kept as non-overlapping rectangles taken from a RectPool. add copies the rectangle.
 */
class RectRegionList {
    private final RectPool pool;
    private final ArrayList<RectPool.Entry> entries = new ArrayList<>();

    RectRegionList(RectPool pool) {
        this.pool = pool;
    }

    int size() {
        return entries.size();
    }

    Rect get(int i) {
        return (Rect) entries.get(i).get();
    }

    void add(Rect rect) {
        subtract(rect);
        append(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void append(int left, int top, int right, int bottom) {
        if (left >= right || top >= bottom) {
            return;
        }
        RectPool.Entry entry = pool.reserve();
        ((Rect) entry.get()).set(left, top, right, bottom);
        entries.add(entry);
    }

    /** Removes rect from the region, splitting each rectangle it cuts into up to four. */
    void subtract(Rect rect) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Rect existing = get(i);
            if (!Rect.intersects(existing, rect)) {
                continue;
            }
            RectPool.Entry entry = entries.remove(i);
            int top = Math.max(existing.top, rect.top);
            int bottom = Math.min(existing.bottom, rect.bottom);
            append(existing.left, existing.top, existing.right, top);
            append(existing.left, bottom, existing.right, existing.bottom);
            append(existing.left, top, rect.left, bottom);
            append(rect.right, top, existing.right, bottom);
            pool.release(entry);
        }
    }

    /** Keeps only the parts inside rect. */
    void clipTo(Rect rect) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (!get(i).intersect(rect)) {
                pool.release(entries.remove(i));
            }
        }
    }

    boolean intersects(Rect rect) {
        for (int i = 0; i < entries.size(); i++) {
            if (Rect.intersects(get(i), rect)) {
                return true;
            }
        }
        return false;
    }
}
