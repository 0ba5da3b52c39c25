/*
 * Holds a shared 256-entry ARGB table, filled once when the class loads, in which entry i always
 * equals entry i mod 8, so any index maps to one of the eight basic colors.
 */
package com.lanravex.android.remote;

import android.graphics.Color;

public abstract class ColorPalette {
    public static final int[] argbColors = new int[256];

    static {
        // Default palette for indexed color: the eight basic colors, repeated.
        argbColors[0] = Color.BLACK;
        argbColors[1] = Color.BLUE;
        argbColors[2] = Color.GREEN;
        argbColors[3] = Color.CYAN;
        argbColors[4] = Color.RED;
        argbColors[5] = Color.MAGENTA;
        argbColors[6] = Color.YELLOW;
        argbColors[7] = Color.WHITE;

        // replicate 0-7 to 8-15:
        for(int i = 8; i < 16; i++) {
            argbColors[i] = argbColors[i - 8];
        }

        // replicate 0-15 to 16-255:
        for(int i = 16; i < 256; i++) {
            // Copying from i - 16 reads entries already filled, so index 21 copies index 5 and is
            // magenta.
            argbColors[i] = argbColors[i - 16];
        }
    }
}
