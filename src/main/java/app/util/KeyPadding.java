/*
 * Byte-array helpers for fixed-size copies and string padding, big-endian reads of shorts and
 * ints, and hex conversion in both directions. fromHex and toHex round-trip even-length lowercase
 * hex; fromHex also accepts odd lengths by giving the first digit a byte of its own.
 */
package app.util;

public abstract class KeyPadding {

    /**
     * Truncates when size is smaller than src and zero-fills the tail when it is larger; for
     * example, {1,2,3} with size 5 gives {1,2,3,0,0}.
     */
    public static byte[] copyOf(byte[] src, int size) {
        byte[] dst = new byte[size];
	    System.arraycopy(src,0,dst,0, size>src.length ? src.length:size);
        return dst;
    }

    /**
     * Accepts either case; any other character throws IllegalArgumentException, which fromHex lets
     * propagate.
     */
    public static int hexDigitValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        throw new IllegalArgumentException("invalid hex digit '" + c + "'");
    }

    public static final byte getByte(byte[] buffer, int index) {
        return buffer[index];
    }

    /**
     * A negative length fails at array creation, and a range running past the end of buffer makes
     * System.arraycopy throw.
     */
    public static final byte[] copyRange(byte[] buffer, int offset, int length) {
        byte[] ret = new byte[length];
        System.arraycopy(buffer, offset, ret, 0, length);

        return ret;
    }

    /**
     * Big-endian, with buffer[i] as the most significant byte; masking with 0xff stops sign
     * extension, so bytes FF 00 00 01 give 0xFF000001 (-16777215).
     */
    public static final int readInt(byte[] buffer, int i) {
        return ((buffer[i] & 0xff) << 24)
                | ((buffer[i + 1] & 0xff) << 16)
                | ((buffer[i + 2] & 0xff) << 8)
                | (buffer[i + 3] & 0xff);
    }

    /**
     * Same big-endian order over two bytes; bytes 80 00 give (short) 0x8000 = -32768.
     */
    public static final short readShort(byte[] buffer, int i) {
        return (short) (((buffer[i] & 0xff) << 8) |
                (buffer[i + 1] & 0xff));
    }

    public static byte[] fromHex(String string) {
        // (length + 1) / 2 rounds up, so an odd digit count still gets a byte for its lone leading
        // digit.
        byte[] bytes = new byte[(string.length() + 1) / 2];
        int len = string.length();
        int i = 0;
        int j = 0;
        // With an odd length the first digit forms the first byte by itself, so "abc" becomes
        // {0x0a, 0xbc}.
        if (len % 2 == 1) {
            bytes[j++] = (byte) hexDigitValue(string.charAt(i++));
        }
        while (i < len) {
            int high = hexDigitValue(string.charAt(i++));
            int low = hexDigitValue(string.charAt(i++));
            bytes[j++] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static byte[] toFixedBytes(String value, int size) {
        return toFixedBytesAligned(value, size, true);
    }

    /**
     * getBytes() uses the platform default charset, so size counts encoded bytes, not characters.
     * Longer values are cut to their first size bytes. Shorter ones are left-aligned when fromLeft
     * is true, or otherwise right-aligned with zero padding, so "ab" in 4 bytes right-aligned
     * gives {0,0,'a','b'}.
     */
    public static byte[] toFixedBytesAligned(String value, int size, boolean fromLeft) {
        if (value == null) {
            return new byte[size]; //size에 따라 0 으로 초기화 됨
        }
        byte[] ret;
        byte[] origin = value.getBytes();
        if (origin.length == size) {
            ret = origin;
        } else {
            ret = new byte[size];
            if (origin.length > size) {
                System.arraycopy(origin, 0, ret, 0, size);
            } else {
                if (fromLeft) {
                    System.arraycopy(origin, 0, ret, 0, origin.length);
                } else {
                    System.arraycopy(origin, 0, ret, size - origin.length, origin.length);
                }
            }
        }

        return ret;
    }

    /**
     * Values below 0x10 get a leading "0", so each byte yields exactly two lowercase digits; for
     * example, 0x0A gives "0a".
     */
    public static String toHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 0xff) < 0x10)
                hex.append("0");
            hex.append(Long.toString(bytes[i] & 0xff, 16));
        }
        return hex.toString();
    }
}
