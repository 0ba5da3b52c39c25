package com.lanravex.android.remote;

/**
 * Both accessors lock this instance, so reserving and releasing never interleave.
 */
public abstract class SynchronizedRectPool extends RectPool {
    @Override
    public synchronized void release(RectPool.Entry entry) {
        super.release(entry);
    }

    @Override
    public synchronized RectPool.Entry reserve() {
        return super.reserve();
    }
}
