package com.lanravex.android.remote;

import android.graphics.Paint;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * RFB (RFC 6143) client over the session's socket. The constructor runs the handshake up to
 * ServerInit and SetPixelFormat; RemoteCanvas then sends the encodings and reads the messages.
 * Writes come from several threads, so each message is written under the stream's lock.
 */
public class RfbConnection {
    private static final Logger logger = Logger.getLogger(RfbConnection.class);

    static final int SECURITY_NONE = 1;
    static final int SECURITY_VNC = 2;
    /** UltraVNC's MS-Logon II: a Diffie-Hellman key, then the user name and password under DES. */
    static final int SECURITY_MS_LOGON_II = 113;

    static final int ENCODING_RAW = 0;
    static final int ENCODING_COPY_RECT = 1;
    static final int ENCODING_ZRLE = 16;

    /** Size of the remote framebuffer. */
    int framebufferWidth;
    int framebufferHeight;
    /** Size of the bitmap window; ScaledBitmapScreen sets its own. */
    int fbWidth;
    int fbHeight;
    String desktopName;

    private final ControlBean bean;
    private final DataInputStream in;
    private final DataOutputStream out;
    private ColorMode colorMode;
    private final int[] colorMap = ColorPalette.argbColors.clone();
    private final Inflater inflater = new Inflater();
    private byte[] readBuffer = new byte[4096];
    private byte[] inflated = new byte[4096];
    private final int[] tile = new int[64 * 64];
    private final int[] tilePalette = new int[128];
    private final Paint paint = new Paint();

    public RfbConnection(ControlBean bean) throws IOException {
        this.bean = bean;
        in = new DataInputStream(new BufferedInputStream(bean.getSocket().getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(bean.getSocket().getOutputStream()));
        handshake();
    }

    private void handshake() throws IOException {
        byte[] version = new byte[12];
        in.readFully(version);
        String text = new String(version, StandardCharsets.US_ASCII);
        if (!text.startsWith("RFB ")) {
            throw new IOException("Not an RFB server");
        }
        int major = Integer.parseInt(text.substring(4, 7));
        int minor = Integer.parseInt(text.substring(8, 11));
        // Version choice: any major above 3, or a minor of 8 or more, gives 3.8. A minor of 7
        // gives 3.7, and anything else falls back to 3.3. Example: "RFB 003.889" gives 8 and "RFB
        // 003.005" gives 3.
        minor = major > 3 || minor >= 8 ? 8 : minor == 7 ? 7 : 3;
        write(String.format("RFB 003.%03d\n", minor).getBytes(StandardCharsets.US_ASCII));

        int type = 0;
        if (minor == 3) {
            // In 3.3 the server picks the type itself. Type 0 means failure, and a reason string
            // follows.
            type = in.readInt();
        } else {
            byte[] types = new byte[in.readUnsignedByte()];
            in.readFully(types);
            // Preference order is None, then VNC, then MS-Logon II. Only the first match is kept,
            // because type must still be 0 to be set.
            for (int wanted : new int[] {SECURITY_NONE, SECURITY_VNC, SECURITY_MS_LOGON_II}) {
                for (byte offered : types) {
                    if (type == 0 && (offered & 0xff) == wanted) {
                        type = wanted;
                    }
                }
            }
            // An empty list leaves type at 0, and the reason string is then read below.
            if (types.length > 0 && type == 0) {
                throw new IOException("No supported security type");
            }
            if (type != 0) {
                write(new byte[] {(byte) type});
            }
        }
        if (type == 0) {
            throw new IOException(readString());
        } else if (type == SECURITY_VNC) {
            vncAuthenticate();
        } else if (type == SECURITY_MS_LOGON_II) {
            msLogonAuthenticate();
        } else if (type != SECURITY_NONE) {
            throw new IOException("Unsupported security type " + type);
        }
        // SecurityResult always comes in 3.8, even with None. In earlier versions it comes only
        // after authentication. Only 3.8 sends a reason string on failure.
        if ((minor == 8 || type != SECURITY_NONE) && in.readInt() != 0) {
            throw new IOException(minor == 8 ? readString() : "Authentication failed");
        }

        // Shared-flag 1 lets other clients stay connected.
        write(new byte[] {1});  // ClientInit: share the desktop
        framebufferWidth = fbWidth = in.readUnsignedShort();
        framebufferHeight = fbHeight = in.readUnsignedShort();
        skip(16);  // the server's pixel format; the client sets its own
        desktopName = readString();
        colorMode = ColorMode.fromKey(bean.getColorModel());
        writePixelFormat();
        logger.debug("connected to " + desktopName + " " + framebufferWidth + "x" + framebufferHeight + " " + colorMode);
    }

    /** VNC authentication: the challenge under DES with the password, each key byte bit-reversed. */
    private void vncAuthenticate() throws IOException {
        byte[] challenge = new byte[16];
        in.readFully(challenge);
        byte[] password = bean.getPassword().getBytes(StandardCharsets.ISO_8859_1);
        // The password is cut or zero-padded to 8 bytes, one byte per character. The 16-byte
        // challenge is two DES blocks.
        write(des("DES/ECB/NoPadding", reverseBits(Arrays.copyOf(password, 8)), null, challenge));
    }

    /** The DES key of the RFB logons: each byte of the given one bit-reversed. */
    static byte[] reverseBits(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Example: 0x01 becomes 0x80, and 0x61 becomes 0x86.
            reversed[i] = (byte) (Integer.reverse(bytes[i] & 0xff) >>> 24);
        }
        return reversed;
    }

    /**
     * MS-Logon II: the server sends generator, modulus and its public value (8 bytes each), the
     * client answers with its public value; the shared key then encrypts the 256-byte user name
     * and the 64-byte password (DES-CBC, the key bit-reversed as for VNC authentication, and as
     * it is for the IV).
     */
    private void msLogonAuthenticate() throws IOException {
        long generator = in.readLong();
        long modulus = in.readLong();
        long serverKey = in.readLong();
        byte[] key;
        byte[] publicKey;
        try {
            DiffieHellman dh = new DiffieHellman(generator, modulus);
            publicKey = DiffieHellman.longToBytes(dh.generatePublicKey());
            key = DiffieHellman.longToBytes(dh.computeSharedKey(serverKey));
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        byte[] user = Arrays.copyOf(bean.getUserName().getBytes(StandardCharsets.UTF_8), 256);
        byte[] password = Arrays.copyOf(bean.getPassword().getBytes(StandardCharsets.UTF_8), 64);
        // The public value and both ciphertexts go out under one lock, so no other message lands
        // between them.
        synchronized (out) {
            out.write(publicKey);
            // 256 and 64 are multiples of the DES block size, as NoPadding requires. The IV is the
            // key before its bits are reversed. Each call starts a new cipher, so the password's
            // chain starts again from the IV.
            out.write(des("DES/CBC/NoPadding", reverseBits(key), key, user));
            out.write(des("DES/CBC/NoPadding", reverseBits(key), key, password));
            out.flush();
        }
    }

    /**
     * With NoPadding, data must be a multiple of 8 bytes, or doFinal fails and the error becomes
     * an IOException.
     */
    static byte[] des(String transformation, byte[] key, byte[] iv, byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(key, "DES");
            if (iv != null) {
                cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, spec);
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** SetPixelFormat: 32-bit true colour (depth 24, little-endian, shifts 16/8/0) or the 8-bit colour map. */
    private void writePixelFormat() throws IOException {
        boolean trueColor = colorMode.isTrueColor();
        synchronized (out) {
            out.writeByte(0);
            out.write(new byte[3]);
            out.writeByte(trueColor ? 32 : 8);
            out.writeByte(trueColor ? 24 : 8);
            // Big-endian flag 0. With shifts 16/8/0, each 32-bit pixel arrives as the bytes B, G,
            // R, unused, which is the order readRaw decodes.
            out.writeByte(0);
            out.writeByte(trueColor ? 1 : 0);
            out.writeShort(255);
            out.writeShort(255);
            out.writeShort(255);
            out.writeByte(16);
            out.writeByte(8);
            out.writeByte(0);
            out.write(new byte[3]);
            out.flush();
        }
    }

    /**
     * Sends SetPixelFormat when the session's colour mode has changed and returns true. Called
     * between updates, when no update is on its way in the old format.
     */
    boolean updatePixelFormat() throws IOException {
        ColorMode mode = ColorMode.fromKey(bean.getColorModel());
        if (mode == colorMode) {
            return false;
        }
        colorMode = mode;
        writePixelFormat();
        return true;
    }

    /** SetEncodings: ZRLE, CopyRect when the bitmap data can copy, and Raw. */
    void sendEncodings(boolean copyRect) throws IOException {
        synchronized (out) {
            out.writeByte(2);
            out.writeByte(0);
            // The count must match the number of encodings written below.
            out.writeShort(copyRect ? 3 : 2);
            out.writeInt(ENCODING_ZRLE);
            if (copyRect) {
                out.writeInt(ENCODING_COPY_RECT);
            }
            out.writeInt(ENCODING_RAW);
            out.flush();
        }
    }

    /** FramebufferUpdateRequest. */
    public void requestUpdate(int x, int y, int w, int h, boolean incremental) throws IOException {
        synchronized (out) {
            out.writeByte(3);
            out.writeByte(incremental ? 1 : 0);
            // writeShort keeps only the low 16 bits of each value.
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(w);
            out.writeShort(h);
            out.flush();
        }
    }

    /** KeyEvent with an X11 keysym. */
    public void sendKeyEvent(int keysym, int metaState, boolean down) throws IOException {
        synchronized (out) {
            out.writeByte(4);
            out.writeByte(down ? 1 : 0);
            out.writeShort(0);
            out.writeInt(keysym);
            out.flush();
        }
    }

    /** PointerEvent; bit 0 of the mask is the left button, bit 2 the right. */
    public void writePointerEvent(int x, int y, int buttonMask) throws IOException {
        synchronized (out) {
            out.writeByte(5);
            out.writeByte(buttonMask);
            out.writeShort(x);
            out.writeShort(y);
            out.flush();
        }
    }

    /** Hands a URL to the server as ClientCutText, the RFB message that carries text. */
    public void sendUrl(String url) {
        // ISO-8859-1 matches the RFB cut-text charset. Characters outside it are sent as '?'.
        byte[] text = url.getBytes(StandardCharsets.ISO_8859_1);
        try {
            synchronized (out) {
                out.writeByte(6);
                out.write(new byte[3]);
                out.writeInt(text.length);
                out.write(text);
                out.flush();
            }
        } catch (IOException e) {
            logger.error("sendUrl failed", e);
        }
    }

    /** Reads one server message into data; true when it was a whole FramebufferUpdate. */
    boolean processMessage(BitmapScreen data) throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case 0:
                readUpdate(data);
                return true;
            case 1:
                readColorMap();
                return false;
            case 2:  // Bell
                return false;
            case 3:  // ServerCutText
                skip(3);
                skip(in.readInt());
                return false;
            // The length of an unknown message cannot be known, so the stream could not be
            // realigned. The connection ends instead.
            default:
                throw new IOException("Unknown server message " + type);
        }
    }

    private void readUpdate(BitmapScreen data) throws IOException {
        // Padding byte.
        in.readUnsignedByte();
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            int x = in.readUnsignedShort();
            int y = in.readUnsignedShort();
            int w = in.readUnsignedShort();
            int h = in.readUnsignedShort();
            int encoding = in.readInt();
            if (encoding == ENCODING_RAW) {
                readRaw(data, x, y, w, h);
            } else if (encoding == ENCODING_COPY_RECT) {
                int srcX = in.readUnsignedShort();
                int srcY = in.readUnsignedShort();
                // The source is another area of the same framebuffer.
                data.copyRect(new Rect(srcX, srcY, srcX + w, srcY + h), new Rect(x, y, x + w, y + h), paint);
            } else if (encoding == ENCODING_ZRLE) {
                readZrle(data, x, y, w, h);
            } else {
                throw new IOException("Unsupported encoding " + encoding);
            }
        }
    }

    /** SetColourMapEntries: 16-bit channels into the ARGB colour map. */
    private void readColorMap() throws IOException {
        in.readUnsignedByte();
        int first = in.readUnsignedShort();
        int count = in.readUnsignedShort();
        for (int i = first; i < first + count; i++) {
            // Keeps the top byte of each 16-bit channel. Example: 0xffff becomes 0xff.
            int r = in.readUnsignedShort() >> 8;
            int g = in.readUnsignedShort() >> 8;
            int b = in.readUnsignedShort() >> 8;
            colorMap[i] = 0xff000000 | r << 16 | g << 8 | b;
        }
    }

    private void readRaw(BitmapScreen data, int x, int y, int w, int h) throws IOException {
        int size = colorMode.isTrueColor() ? 4 : 1;
        byte[] row = buffer(w * size);
        // Rows are read in full even when not drawn, so the stream stays aligned with the next
        // rectangle.
        boolean visible = data.checkDrawRegion(x, y, w, h);
        for (int j = 0; j < h; j++) {
            in.readFully(row, 0, w * size);
            if (visible) {
                int offset = data.pixelOffset(x, y + j);
                for (int i = 0; i < w; i++) {
                    data.pixels[offset + i] = size == 1 ? colorMap[row[i] & 0xff]
                            : 0xff000000 | (row[i * 4 + 2] & 0xff) << 16 | (row[i * 4 + 1] & 0xff) << 8 | row[i * 4] & 0xff;
                }
            }
        }
        if (visible) {
            data.flushPixels(x, y, w, h);
        }
    }

    /**
     * ZRLE: the rectangle's zlib data (one stream for the connection) is inflated whole, then read
     * as 64x64 tiles of CPIXELs (3 bytes in true colour, 1 with the colour map).
     */
    private void readZrle(BitmapScreen data, int x, int y, int w, int h) throws IOException {
        // The inflater is never reset, because ZRLE uses one zlib stream for the whole connection.
        int length = in.readInt();
        byte[] compressed = buffer(length);
        in.readFully(compressed, 0, length);
        inflater.setInput(compressed, 0, length);
        int n = 0;
        try {
            // The output buffer doubles whenever it fills (4096, then 8192, and so on). Inflating
            // goes on while input is left or the last pass filled the buffer.
            do {
                if (n == inflated.length) {
                    inflated = Arrays.copyOf(inflated, n * 2);
                }
                n += inflater.inflate(inflated, n, inflated.length - n);
            } while (!inflater.needsInput() || n == inflated.length);
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
        // The check comes after inflating, so a skipped rectangle still advances the shared zlib
        // stream.
        if (!data.checkDrawRegion(x, y, w, h)) {
            return;
        }
        ByteArrayInStream stream = new ByteArrayInStream(inflated, 0, n);
        int cpixel = colorMode.isTrueColor() ? 3 : 1;
        // Tiles go left to right, then top to bottom. Edge tiles are smaller: a width of 100 gives
        // tiles 64 and 36 wide.
        for (int ty = y; ty < y + h; ty += 64) {
            int th = Math.min(64, y + h - ty);
            for (int tx = x; tx < x + w; tx += 64) {
                int tw = Math.min(64, x + w - tx);
                int count = tw * th;
                int mode = stream.readUnsignedByte();
                // Solid tile: a single pixel fills the whole tile.
                if (mode == 1) {
                    paint.setColor(readPixel(stream, cpixel));
                    data.drawRect(tx, ty, tw, th, paint);
                    continue;
                }
                if (mode == 0) {
                    for (int i = 0; i < count; i++) {
                        tile[i] = readPixel(stream, cpixel);
                    }
                } else if (mode <= 16) {
                    readPalette(stream, mode, cpixel);
                    // Palettes of 2 colours use 1 bit per index, 3-4 colours use 2 bits, and 5-16
                    // use 4 bits. Each row starts on a new byte. Example: a 10-wide tile at 1 bit
                    // takes 2 bytes per row.
                    int bits = mode == 2 ? 1 : mode <= 4 ? 2 : 4;
                    for (int row = 0; row < th; row++) {
                        int value = 0;
                        int left = 0;
                        for (int col = 0; col < tw; col++) {
                            if (left == 0) {
                                value = stream.readUnsignedByte();
                                left = 8;
                            }
                            left -= bits;
                            tile[row * tw + col] = tilePalette[(value >> left) & ((1 << bits) - 1)];
                        }
                    }
                } else if (mode == 128 || mode >= 130) {
                    readPalette(stream, mode - 128, cpixel);
                    for (int i = 0; i < count; ) {
                        int color;
                        int run = 1;
                        if (mode == 128) {
                            color = readPixel(stream, cpixel);
                            run = readRunLength(stream);
                        } else {
                            int index = stream.readUnsignedByte();
                            color = tilePalette[index & 0x7f];
                            // With the top bit set, a run length follows. Otherwise the index
                            // covers a single pixel.
                            if ((index & 0x80) != 0) {
                                run = readRunLength(stream);
                            }
                        }
                        Arrays.fill(tile, i, i + run, color);
                        i += run;
                    }
                } else {
                    throw new IOException("Bad ZRLE subencoding " + mode);
                }
                for (int row = 0; row < th; row++) {
                    // The tile is packed with a row stride of tw, not 64.
                    System.arraycopy(tile, row * tw, data.pixels, data.pixelOffset(tx, ty + row), tw);
                }
                data.flushPixels(tx, ty, tw, th);
            }
        }
    }

    private void readPalette(ByteStreamBuffer stream, int size, int cpixel) {
        for (int i = 0; i < size; i++) {
            tilePalette[i] = readPixel(stream, cpixel);
        }
    }

    private int readPixel(ByteStreamBuffer stream, int cpixel) {
        if (cpixel == 1) {
            return colorMap[stream.readUnsignedByte()];
        }
        int b = stream.readUnsignedByte();
        int g = stream.readUnsignedByte();
        // A CPIXEL is the 32-bit pixel without its unused byte, arriving as B, G, R.
        return 0xff000000 | stream.readUnsignedByte() << 16 | g << 8 | b;
    }

    private static int readRunLength(ByteStreamBuffer stream) {
        // The run length is 1 plus every byte read, and reading continues while a byte is 255.
        // Example: 255, 255, 10 gives 521.
        int run = 1;
        int b;
        do {
            b = stream.readUnsignedByte();
            run += b;
        } while (b == 255);
        return run;
    }

    /**
     * A shared buffer that grows but never shrinks. skip also uses it, so callers must finish with
     * its contents before the next call.
     */
    private byte[] buffer(int size) {
        if (readBuffer.length < size) {
            readBuffer = new byte[size];
        }
        return readBuffer;
    }

    private void skip(int n) throws IOException {
        while (n > 0) {
            int chunk = Math.min(n, 4096);
            in.readFully(buffer(chunk), 0, chunk);
            n -= chunk;
        }
    }

    private String readString() throws IOException {
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    private void write(byte[] bytes) throws IOException {
        // One lock per message, because writes come from the worker thread and from input
        // handlers.
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }
}
