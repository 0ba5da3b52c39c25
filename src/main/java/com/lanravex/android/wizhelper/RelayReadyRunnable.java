package com.lanravex.android.wizhelper;

/**
 * Restarts the session after the command socket reports failure.
 */
class RelayReadyRunnable implements Runnable
{
    final RemoteControlFragment.RelayConnectCallback callback;

    RelayReadyRunnable(RemoteControlFragment.RelayConnectCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.fragment.connectRemote(callback.systemId);
    }
}
