/*
 * Reverses byte order in 16- and 32-bit values, e.g. 0x12345678 becomes 0x78563412 and 0x1234
 * becomes 0x3412.
 */
package app.util;

public abstract class ByteOrderUtils {
    public static int swapIntBytes(int value) {
        return (swapShortBytes((short) value) << 16) + (swapShortBytes((short) (value >> 16)) & '\uffff');
    }

    public static short swapShortBytes(short value) {
        return (short) (value >> 8 & 255 | value << 8);
    }
}
