package com.lanravex.android.remote;

/**
 * One key of KeyMap: the X11 keysym sent to the server and the Android key code it comes from.
 */
class KeyInfo {
    final int keysym;
    final int keyCode;

    KeyInfo(int keysym, int keyCode) {
        this.keysym = keysym;
        this.keyCode = keyCode;
    }
}
