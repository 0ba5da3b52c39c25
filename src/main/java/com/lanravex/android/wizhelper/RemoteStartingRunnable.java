/*
 * Posted when the command socket reads ReadCreateModuleData; it moves the session to
 * RemoteStarting on the handler thread, so its view updates there.
 */
package com.lanravex.android.wizhelper;

class RemoteStartingRunnable implements Runnable
{
    final RemoteControlFragment.RelayConnectCallback callback;

    RemoteStartingRunnable(RemoteControlFragment.RelayConnectCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.fragment.updateSessionState(callback.systemId,
                RemoteControlFragment.ControlState.RemoteStarting, callback.request);
    }
}
