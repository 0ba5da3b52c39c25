/*
 * Releases the session lock after the relay socket closes, on the handler thread, because a
 * ReentrantLock unlocks only from its holder.
 */
package com.lanravex.android.wizhelper;

class UnlockRunnable implements Runnable
{
    final RemoteControlFragment.RemoteSocketCallback socketCallback;

    UnlockRunnable(RemoteControlFragment.RemoteSocketCallback socketCallback)
    {
        this.socketCallback = socketCallback;
    }

    @Override
    public void run()
    {
        socketCallback.callback.lock.unlock();
    }
}
