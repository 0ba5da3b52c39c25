/*
 * Runs on the fragment's handler after a session's command socket fails, and retries that session
 * through connectRemote.
 */
package com.lanravex.android.wizhelper;

class CommandSocketFailureRunnable implements Runnable
{
    final RemoteControlFragment.RelayConnectCallback callback;

    CommandSocketFailureRunnable(RemoteControlFragment.RelayConnectCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.fragment.connectRemote(callback.systemId);
    }
}
