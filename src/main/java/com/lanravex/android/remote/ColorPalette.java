package com.lanravex.android.remote;

public abstract class ColorPalette {
    public static final int[] argbColors = new int[256];

    static {
        // Default palette for indexed color: the eight basic colors, repeated.
        argbColors[0] = 0xff000000; // black
        argbColors[1] = 0xff0000ff; // blue
        argbColors[2] = 0xff00ff00; // green
        argbColors[3] = 0xff00ffff; // cyan
        argbColors[4] = 0xffff0000; // red
        argbColors[5] = 0xffff00ff; // magenta
        argbColors[6] = 0xffffff00; // yellow
        argbColors[7] = 0xffffffff; // white

        // replicate 0-7 to 8-15:
        for(int i = 8; i < 16; i++) {
            argbColors[i] = argbColors[i - 8];
        }

        // replicate 0-15 to 16-255:
        for(int i = 16; i < 256; i++) {
            argbColors[i] = argbColors[i - 16];
        }
    }
}
