package com.lanravex.android.remote;

/**
 * Both accessors lock this instance, so reserving and releasing never interleave.
 */
public abstract class SynchronizedRemoteClient extends RectPool {
    @Override
    public synchronized void release(RectPool.Entry appSession) {
        super.release(appSession);
    }

    @Override
    public synchronized RectPool.Entry reserve() {
        return super.reserve();
    }
}
