/*
 * Posted from the command socket's onReady, it calls startRemoteRequest on the handler thread for
 * that session and its request.
 */
package com.lanravex.android.wizhelper;

class StartRemoteRunnable implements Runnable
{
    final RemoteControlFragment.RelayConnectCallback callback;

    StartRemoteRunnable(RemoteControlFragment.RelayConnectCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
       callback.fragment.startRemoteRequest(callback.systemId, callback.request);
    }
}
