package com.lanravex.android.remote;

import android.content.Context;

/**
 * Colour modes of the remote screen. The key stored in the preferences and the value kept in
 * ControlBean are the same string, so either can be read back with fromKey.
 */
public enum ColorMode {
    C24bitHigh(R.string.colorMode24bitHigh),
    C24bitMedium(R.string.colorMode24bitMedium),
    C24bitLow(R.string.colorMode24bitLow),
    C256(R.string.colorMode256);

    private final int labelResId;

    ColorMode(int labelResId) {
        this.labelResId = labelResId;
    }

    public String getLabel(Context context) {
        return context.getString(labelResId);
    }

    public String getKey() {
        return name();
    }

    public String getValue() {
        return name();
    }

    public static ColorMode fromKey(String key) {
        return valueOf(key);
    }

    /** 24-bit modes are true colour; C256 uses the 8-bit colour map. */
    boolean isTrueColor() {
        return this != C256;
    }
}
