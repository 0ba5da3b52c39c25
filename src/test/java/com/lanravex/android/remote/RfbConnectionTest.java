package com.lanravex.android.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The RFB client's decoding and logons, against a scripted server socket and against Xvnc. */
@RunWith(RobolectricTestRunner.class)
public class RfbConnectionTest {
    /**
     * ARGB with full alpha, as the client stores pixels.
     */
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;
    static final int W = 320;

    private ServerSocket server;
    private DataInputStream fromClient;
    private DataOutputStream toClient;
    /**
     * ZRLE keeps one zlib stream per connection, so every rectangle must continue this one
     * Deflater.
     */
    private final Deflater deflater = new Deflater();
    private int width = W;
    private int height = 200;

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    static ControlBean bean(ColorMode mode) {
        ControlBean bean = new ControlBean();
        bean.setColorModel(mode.getValue());
        return bean;
    }

    /** Runs the server's side of the handshake (RFB 3.8, one security type); auth is its logon step. */
    private RfbConnection connect(final ControlBean bean, int type, Callable<Boolean> auth) throws Exception {
        FutureTask<RfbConnection> client = new FutureTask<>(() -> {
            bean.setSocket(new Socket(server.getInetAddress(), server.getLocalPort()));
            return new RfbConnection(bean);
        });
        new Thread(client).start();
        Socket socket = server.accept();
        // A client that stops mid-handshake fails the test after 10 s.
        socket.setSoTimeout(10000);
        fromClient = new DataInputStream(socket.getInputStream());
        toClient = new DataOutputStream(socket.getOutputStream());
        toClient.writeBytes("RFB 003.008\n");
        // The client's 12-byte version reply.
        fromClient.readFully(new byte[12]);
        toClient.write(new byte[] {1, (byte) type});
        assertEquals(type, fromClient.readUnsignedByte());
        // A null auth skips the logon step. A false one gets SecurityResult 1 and the reason
        // "denied", which the client must raise as its error message.
        if (auth != null && !auth.call()) {
            toClient.writeInt(1);
            writeString("denied");
        } else {
            toClient.writeInt(0);
            // ClientInit's shared flag must be 1.
            assertEquals(1, fromClient.readUnsignedByte());
            toClient.writeShort(width);
            toClient.writeShort(height);
            // The pixel format stays zero; the client sends its own with SetPixelFormat.
            toClient.write(new byte[16]);
            writeString("scripted");
        }
        // An error in the client's constructor comes out as an ExecutionException wrapping it.
        return client.get(10, TimeUnit.SECONDS);
    }

    private void writeString(String text) throws IOException {
        // writeBytes writes one byte per char, so the length matches only for single-byte text.
        toClient.writeInt(text.length());
        toClient.writeBytes(text);
    }

    /** Reads SetPixelFormat and returns its bits per pixel and true-colour flag. */
    private int[] readPixelFormat() throws IOException {
        byte[] message = new byte[20];
        fromClient.readFully(message);
        assertEquals(0, message[0]);
        // Byte 4 is bits per pixel and byte 7 the true-colour flag.
        return new int[] {message[4], message[7]};
    }

    private void rect(int x, int y, int w, int h, int encoding) throws IOException {
        toClient.writeShort(x);
        toClient.writeShort(y);
        toClient.writeShort(w);
        toClient.writeShort(h);
        toClient.writeInt(encoding);
    }

    private void zrle(int x, int y, int w, int h, byte[] tiles) throws IOException {
        rect(x, y, w, h, RfbConnection.ENCODING_ZRLE);
        deflater.setInput(tiles);
        byte[] compressed = new byte[tiles.length + 64];
        // SYNC_FLUSH emits all input so far without ending the stream, so the client can inflate
        // this rectangle now and the next one continues it.
        int n = deflater.deflate(compressed, 0, compressed.length, Deflater.SYNC_FLUSH);
        toClient.writeInt(n);
        toClient.write(compressed, 0, n);
    }

    private static void cpixel(ByteArrayOutputStream out, int argb) {
        // A 24-bit CPIXEL is three bytes, low first, alpha dropped: RED 0xffff0000 is written 00
        // 00 ff.
        out.write(argb);
        out.write(argb >> 8);
        out.write(argb >> 16);
    }

    @Test
    public void rawCopyRectBellAndCutText() throws Exception {
        RfbConnection rfb = connect(bean(ColorMode.C24bitLow), RfbConnection.SECURITY_NONE, null);
        assertEquals(32, readPixelFormat()[0]);
        PixelCanvas data = new PixelCanvas(rfb, null, 0);
        // Bell, then ServerCutText "abc" (type 3, 3 padding bytes, length 3). Each makes
        // processMessage return false; only the update returns true.
        toClient.write(new byte[] {2, 3, 0, 0, 0, 0, 0, 0, 3, 'a', 'b', 'c'});
        toClient.write(new byte[] {0, 0, 0, 2});
        rect(1, 1, 2, 1, RfbConnection.ENCODING_RAW);
        // Two little-endian 32-bit pixels: ff 00 00 00 is blue, 00 ff 00 00 green.
        toClient.write(new byte[] {(byte) 0xff, 0, 0, 0, 0, (byte) 0xff, 0, 0});
        // CopyRect copies the blue and green pair from (1,1) to (4,2).
        rect(4, 2, 2, 1, RfbConnection.ENCODING_COPY_RECT);
        toClient.writeShort(1);
        toClient.writeShort(1);
        assertFalse(rfb.processMessage(data));
        assertFalse(rfb.processMessage(data));
        assertTrue(rfb.processMessage(data));
        assertEquals(BLUE, data.pixels[1 + W]);
        assertEquals(GREEN, data.pixels[2 + W]);
        assertEquals(BLUE, data.pixels[4 + 2 * W]);
        assertEquals(GREEN, data.pixels[5 + 2 * W]);
    }

    @Test
    public void zrleSubencodingsInOneStream() throws Exception {
        RfbConnection rfb = connect(bean(ColorMode.C24bitHigh), RfbConnection.SECURITY_NONE, null);
        readPixelFormat();
        PixelCanvas data = new PixelCanvas(rfb, null, 0);
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        // Five 64x2 tiles of 128 pixels each. Tile 0 is all red; in tile 1, even pixels are red
        // and odd ones blue.
        tiles.write(1);                          // solid
        cpixel(tiles, RED);
        tiles.write(0);                          // raw
        for (int i = 0; i < 128; i++) {
            cpixel(tiles, i % 2 == 0 ? RED : BLUE);
        }
        // A two-colour palette packs 1 bit a pixel, each 64-pixel row in 8 bytes. 0xAA starts with
        // bit 1, so (128,0) is blue and (129,1) green.
        tiles.write(2);                          // packed palette, 1 bit a pixel
        cpixel(tiles, GREEN);
        cpixel(tiles, BLUE);
        for (int i = 0; i < 16; i++) {
            tiles.write(0xAA);
        }
        // Run lengths are stored minus one: 100 green fill row 0 and 36 pixels of row 1, so x
        // 192+36 on row 1 is red.
        tiles.write(128);                        // plain RLE: 100 green, 28 red
        cpixel(tiles, GREEN);
        tiles.write(99);
        cpixel(tiles, RED);
        tiles.write(27);
        // 128 plus palette size 2. 0x81 is a run of index 1 (blue) of 126+1 = 127, leaving the
        // last pixel red at 256+63 on row 1.
        tiles.write(130);                        // palette RLE: 127 blue, 1 red
        cpixel(tiles, RED);
        cpixel(tiles, BLUE);
        tiles.write(0x81);
        tiles.write(126);
        tiles.write(0);
        toClient.write(new byte[] {0, 0, 0, 2});
        zrle(0, 0, 5 * 64, 2, tiles.toByteArray());
        // A second rectangle in the same zlib stream: one solid green pixel at (0,2).
        zrle(0, 2, 1, 1, new byte[] {1, 0, (byte) 0xff, 0});
        assertTrue(rfb.processMessage(data));
        assertEquals(RED, data.pixels[63 + W]);
        assertEquals(RED, data.pixels[64]);
        assertEquals(BLUE, data.pixels[65 + W]);
        assertEquals(BLUE, data.pixels[128]);
        assertEquals(GREEN, data.pixels[129 + W]);
        assertEquals(GREEN, data.pixels[192 + 35 + W]);
        assertEquals(RED, data.pixels[192 + 36 + W]);
        assertEquals(BLUE, data.pixels[256 + 62 + W]);
        assertEquals(RED, data.pixels[256 + 63 + W]);
        assertEquals(GREEN, data.pixels[2 * W]);
    }

    @Test
    public void colourMapMode() throws Exception {
        RfbConnection rfb = connect(bean(ColorMode.C256), RfbConnection.SECURITY_NONE, null);
        int[] format = readPixelFormat();
        assertEquals(8, format[0]);
        assertEquals(0, format[1]);
        PixelCanvas data = new PixelCanvas(rfb, null, 0);
        // SetColourMapEntries sets index 5. Each 16-bit channel keeps its high byte, so 0x1200,
        // 0x3400, 0x5600 give 0xff123456.
        toClient.write(new byte[] {1, 0, 0, 5, 0, 1, 0x12, 0, 0x34, 0, 0x56, 0});
        toClient.write(new byte[] {0, 0, 0, 2});
        rect(0, 0, 2, 1, RfbConnection.ENCODING_RAW);
        // Raw 8-bit pixels are map indexes: 5 and 4.
        toClient.write(new byte[] {5, 4});
        zrle(2, 0, 1, 1, new byte[] {1, 3});
        // The colour map message returns false; the update then returns true.
        assertFalse(rfb.processMessage(data));
        assertTrue(rfb.processMessage(data));
        assertEquals(0xff123456, data.pixels[0]);
        assertEquals(RED, data.pixels[1]);
        assertEquals(0xff00ffff, data.pixels[2]);
    }

    /** DES-CBC as the MS-Logon II servers use it: the key's bits mirrored in each byte, the key as it is for the IV. */
    private static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        byte[] desKey = new byte[8];
        for (int i = 0; i < 8; i++) {
            for (int bit = 0; bit < 8; bit++) {
                desKey[i] |= ((key[i] >> bit) & 1) << (7 - bit);
            }
        }
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(desKey, "DES"), new IvParameterSpec(key));
        return cipher.doFinal(data);
    }

    /** The server's MS-Logon II step: true when the user name and password decrypt as expected. */
    private boolean msLogon() throws Exception {
        // Three longs go to the client: generator, modulus and the server's public value. The
        // client's public value comes back.
        BigInteger generator = BigInteger.valueOf(5), modulus = BigInteger.valueOf(1000000007), secret = BigInteger.valueOf(123456789);
        toClient.writeLong(5);
        toClient.writeLong(1000000007);
        toClient.writeLong(generator.modPow(secret, modulus).longValue());
        // The shared secret as 8 bytes is both the DES key and the IV.
        byte[] key = DiffieHellman.longToBytes(BigInteger.valueOf(fromClient.readLong()).modPow(secret, modulus).longValue());
        byte[] user = new byte[256];
        byte[] password = new byte[64];
        fromClient.readFully(user);
        fromClient.readFully(password);
        // User name and password arrive in fixed 256- and 64-byte fields, so padding is trimmed
        // before comparing.
        return new String(decrypt(key, user), StandardCharsets.UTF_8).trim().equals("agent")
                && new String(decrypt(key, password), StandardCharsets.UTF_8).trim().equals("pa55");
    }

    @Test
    public void msLogonTwoAcceptsOnlyTheRightPassword() throws Exception {
        ControlBean bean = bean(ColorMode.C24bitLow);
        bean.setUserName("agent");
        bean.setPassword("pa55");
        // The same bean connects twice, and only the password changes.
        assertEquals(W, connect(bean, RfbConnection.SECURITY_MS_LOGON_II, this::msLogon).framebufferWidth);
        bean.setPassword("wrong");
        try {
            connect(bean, RfbConnection.SECURITY_MS_LOGON_II, this::msLogon);
            fail();
        } catch (ExecutionException e) {
            assertEquals("denied", e.getCause().getMessage());
        }
    }

    @Test
    public void vncAuthenticationAgainstXvnc() throws Exception {
        File passwordFile = new File("target/vncpasswd-test");
        // Needs vncpasswd and Xvnc on the path; vncpasswd -f reads the password from stdin and
        // writes the password file to stdout.
        Process vncpasswd = new ProcessBuilder("vncpasswd", "-f").redirectOutput(passwordFile).start();
        vncpasswd.getOutputStream().write("secret\n".getBytes(StandardCharsets.US_ASCII));
        vncpasswd.getOutputStream().close();
        assertEquals(0, vncpasswd.waitFor());
        try (Xvnc xvnc = new Xvnc("320x200", "-SecurityTypes", "VncAuth", "-rfbauth", passwordFile.getPath())) {
            ControlBean bean = new ControlBean();
            bean.setPassword("secret");
            bean.setSocket(xvnc.connect());
            assertEquals(200, new RfbConnection(bean).framebufferHeight);
            bean.setPassword("wrong");
            bean.setSocket(xvnc.connect());
            // A refused password ends the constructor with an IOException.
            try {
                new RfbConnection(bean);
                fail();
            } catch (IOException expected) {
                // refused by the server
            }
        }
    }

    private int[] readRequest() throws IOException {
        // FramebufferUpdateRequest: type, incremental flag, then x, y, width and height as 16-bit
        // values.
        int[] request = {fromClient.readUnsignedByte(), fromClient.readUnsignedByte(), 0, 0, 0, 0};
        for (int i = 2; i < 6; i++) {
            request[i] = fromClient.readUnsignedShort();
        }
        return request;
    }

    @Test
    public void scaledBitmapScreenWindowOverALargerFramebuffer() throws Exception {
        width = 640;
        height = 480;
        ControlBean bean = bean(ColorMode.C24bitLow);
        RfbConnection rfb = connect(bean, RfbConnection.SECURITY_NONE, null);
        readPixelFormat();
        RemoteCanvas canvas = new RemoteCanvas(RuntimeEnvironment.getApplication(), null);
        canvas.controlBean = bean;
        ScaledBitmapScreen data = new ScaledBitmapScreen(rfb, canvas, 0, 0, 1);
        data.requestFullUpdate(false);
        // A non-incremental request for a 258x193 window at the origin of the 640x480 framebuffer.
        assertArrayEquals(new int[] {3, 0, 0, 0, 258, 193}, readRequest());
        data.applyScroll();
        data.ensureVisible(540, 440);
        // ensureVisible(540,440) moves the window to 382,287, flush with the far edges: 382+258 =
        // 640 and 287+193 = 480.
        assertArrayEquals(new int[] {3, 0, 382, 287, 258, 193}, readRequest());
        toClient.write(new byte[] {0, 0, 0, 2});
        rect(540, 440, 1, 1, RfbConnection.ENCODING_RAW);
        toClient.write(new byte[] {(byte) 0xff, 0, 0, 0});
        rect(0, 0, 1, 1, RfbConnection.ENCODING_RAW);
        toClient.write(new byte[] {0, (byte) 0xff, 0, 0});
        assertTrue(rfb.processMessage(data));
        // Framebuffer point (540,440) lands at bitmap (158,153), offset by the window's origin.
        assertEquals(BLUE, data.bitmap.getPixel(540 - 382, 440 - 287));
        assertEquals(640, rfb.framebufferWidth);
    }
}
