package util;

import java.util.zip.CRC32;

public abstract class Crc32 {

    /**
     * The IEEE CRC-32 (as zlib) of all the bytes, as a signed int.
     */
    public static int compute(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }
}
