package com.lanravex.android.remote;

/**
 * One key of KeyMap: the X11 keysym sent to the server and the Android key code it comes from.
 */
class KeyInfo {
    final int code;
    final int keyCode;

    KeyInfo(int code, int keyCode) {
        this.code = code;
        this.keyCode = keyCode;
    }
}
