/*
 * Names the actions a RemoteSession.RemoteCommand carries through setAction and getAction.
 */
package com.lanravex.android.remote;

public enum ActivityAction  {
    ChangeScreenStatus(),
    Finish(),
    ;
}
