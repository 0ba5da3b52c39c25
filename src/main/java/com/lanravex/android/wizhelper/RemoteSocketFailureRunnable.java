/*
 * Posted when the second relay socket fails; on the handler thread it closes the session and
 * requests it again through connectRemote.
 */
package com.lanravex.android.wizhelper;

class RemoteSocketFailureRunnable implements Runnable
{
    final RemoteControlFragment.RemoteSocketCallback socketCallback;

    RemoteSocketFailureRunnable(RemoteControlFragment.RemoteSocketCallback socketCallback)
    {
        this.socketCallback = socketCallback;
    }

    @Override
    public void run()
    {
        socketCallback.callback.fragment
                .connectRemote(socketCallback.callback.systemId);
    }
}
