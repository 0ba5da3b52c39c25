package com.lanravex.android.remote;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys that have no character, keyed by X11 keysym.
 */
class KeyMap {
    static final Map<Integer, KeyInfo> keys = new HashMap<>();

    static {
        put(0xFF08, KeyEvent.KEYCODE_DEL);          // BackSpace
        put(0xFF09, KeyEvent.KEYCODE_TAB);
        put(0xFF0D, KeyEvent.KEYCODE_ENTER);        // Return
        put(0xFF1B, KeyEvent.KEYCODE_ESCAPE);
        put(0xFFFF, KeyEvent.KEYCODE_FORWARD_DEL);  // Delete
        put(0xFF50, KeyEvent.KEYCODE_MOVE_HOME);
        put(0xFF57, KeyEvent.KEYCODE_MOVE_END);
        put(0xFF55, KeyEvent.KEYCODE_PAGE_UP);
        put(0xFF56, KeyEvent.KEYCODE_PAGE_DOWN);
        put(0xFF63, KeyEvent.KEYCODE_INSERT);
        put(0xFFE1, KeyEvent.KEYCODE_SHIFT_LEFT);
        put(0xFFE2, KeyEvent.KEYCODE_SHIFT_RIGHT);
        put(0xFFE3, KeyEvent.KEYCODE_CTRL_LEFT);
        put(0xFFE4, KeyEvent.KEYCODE_CTRL_RIGHT);
        put(0xFFE9, KeyEvent.KEYCODE_ALT_LEFT);
        put(0xFFEA, KeyEvent.KEYCODE_ALT_RIGHT);
        for (int i = 0; i < 12; i++) {
            put(0xFFBE + i, KeyEvent.KEYCODE_F1 + i);
        }
    }

    private static void put(int keysym, int keyCode) {
        keys.put(keysym, new KeyInfo(keysym, keyCode));
    }

    /**
     * The keysym of an Android key: a key of the map, else the key's character (Latin-1 as it is,
     * other Unicode as 0x01000000 + code point), else 0.
     */
    static int toKeysym(int keyCode, KeyEvent event) {
        for (KeyInfo info : keys.values()) {
            if (info.keyCode == keyCode) {
                return info.keysym;
            }
        }
        return charToKeysym(event.getUnicodeChar());
    }

    static int charToKeysym(int c) {
        return c < 0x100 ? c : 0x01000000 | c;
    }
}
