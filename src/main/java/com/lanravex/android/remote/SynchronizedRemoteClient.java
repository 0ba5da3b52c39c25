package com.lanravex.android.remote;

/**
 * Both accessors lock this instance, so settings reads and writes never interleave.
 */
public abstract class SynchronizedRemoteClient extends RectPool {
    @Override
    public synchronized void setSettings(RectPool.AppSession appSession) {
        super.setSettings(appSession);
    }

    @Override
    public synchronized RectPool.AppSession getSettings() {
        return super.getSettings();
    }
}
