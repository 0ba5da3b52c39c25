/*
 * Exposes a horizontal and a vertical scroll offset as floats.
 */
package com.lanravex.android.remote;

public interface ScrollOffsets {
    float getOffsetX();
    float getOffsetY();
}
