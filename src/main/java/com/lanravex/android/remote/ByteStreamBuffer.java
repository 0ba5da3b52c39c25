/*
 * Reads bytes from a window of buffer that ends at limit, with position marking the next unread
 * byte, and leaves refilling to subclasses through fillBuffer. Each read first checks room with
 * clampLength or ensureAvailable, then copies and advances position. readBytes repeats this until
 * the whole requested span has been copied, taking whatever each check allows.
 */
package com.lanravex.android.remote;

public abstract class ByteStreamBuffer {
    protected byte[] buffer;
    protected int position;
    protected int limit;


    /**
     * Makes more bytes available in the buffer and returns how many items of the
     * given size can be read.
     */
    protected abstract int fillBuffer(int itemSize, int maxItems);


    protected ByteStreamBuffer() {
    }


    /**
     * If all count items fit it returns count; if only some fit it returns those whole items, e.g.
     * position 0, limit 10, innerSize 4, count 5 gives 2; only when not even one item fits does it
     * call fillBuffer.
     */
    public final int clampLength(int innerSize, int count) {
        if (position + innerSize * count > limit) {
            if (position + innerSize > limit)
                return fillBuffer(innerSize, count);
            else
                return (limit - position) / innerSize;
        } else {
            return count;
        }
    }


    public final void ensureAvailable(int count) {
        if (position + count> limit) {
            fillBuffer(count, 1);
        }
    }


    public final byte[] getBuffer() {
        return buffer;
    }


    public final int getLimit() {
        return limit;
    }


    public final int getPosition() {
        return position;
    }


    public void readBytes(byte[] destination, int offset, int size) {
        int count,  target = offset + size;

        while (offset < target) {
            count = clampLength(1, target - offset);

            System.arraycopy(buffer, position, destination, offset, count);
            position += count;
            offset += count;
        }
    }


    public final int readByte() {
        ensureAvailable(1);
        return buffer[position++];
    }


    public final int readUnsignedByte() {
        return readByte() & 0xFF;
    }


    public final void setPosition(int position) {
        this.position = position;
    }
}
