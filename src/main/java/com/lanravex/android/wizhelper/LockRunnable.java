/*
 * Takes the session's shared lock on the handler thread, where UnlockRunnable later releases it.
 */
package com.lanravex.android.wizhelper;

class LockRunnable implements Runnable
{
    final RemoteControlFragment.RelayConnectCallback callback;

    LockRunnable(RemoteControlFragment.RelayConnectCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.lock.lock();
    }
}
