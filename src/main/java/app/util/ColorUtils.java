package app.util;

import android.graphics.Color;

public abstract class ColorUtils {

    /**
     * Any alpha already in rgb is replaced. alpha is expected in 0..255.
     */
    public static int withAlpha(int alpha, int rgb) {
        int red = Color.red(rgb);
        int green = Color.green(rgb);
        int blue = Color.blue(rgb);

        return argb(alpha, red, green, blue);
    }

    public static int argb(int alpha, int red, int green, int blue) {
        return Color.argb(alpha, red, green, blue);
    }

}
