package com.lanravex.android.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** RemoteActivity as the app starts it, against Xvnc and against a scripted server socket. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
    /**
     * Only the tests that need a real server start one; tearDown closes it after each test.
     */
    private Xvnc xvnc;

    @After
    public void tearDown() {
        if (xvnc != null) {
            xvnc.close();
        }
    }

    private static RemoteActivity start(ControlBean bean) {
        RemoteSession app = (RemoteSession) RuntimeEnvironment.getApplication();
        app.getPreferences().edit().putBoolean("preference_vnc_common_user_guide", false).commit();
        // The bean travels through the application's settings under the key the intent passes as
        // controlSystemId; the two must match.
        app.getSettings().put("{SESSION}", bean);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class).putExtra("controlSystemId", "{SESSION}");
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // canvas exists on return.
        return Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
    }

    /** Runs the main looper until condition holds (20 s at most). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each idle of the main looper, so posted UI work runs
        // between checks; the test fails once 20 s pass.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static boolean shows(RemoteActivity activity, int x, int y, int color) {
        BitmapScreen data = activity.canvas.data;
        // False while no screen data exists yet, so it can be polled from the start.
        return data != null && data.pixels[data.pixelOffset(x, y)] == color;
    }

    @Test
    public void firstFramebufferShowsTheServerScreen() throws Exception {
        xvnc = new Xvnc("320x200");
        xvnc.run(false, "xsetroot", "-solid", "red");
        ControlBean bean = new ControlBean();
        bean.setSocket(xvnc.connect());
        RemoteActivity activity = start(bean);
        // (300,190) lies near the far corner of the 320x200 screen. The drawable is awaited too so
        // the width check below has one.
        await(() -> shows(activity, 300, 190, RfbConnectionTest.RED) && activity.canvas.getDrawable() != null);
        assertEquals(320, activity.canvas.getDrawable().getIntrinsicWidth());
        assertTrue(shows(activity, 5, 5, RfbConnectionTest.RED));
    }

    /** The xterm reads a line and paints the root window with it; it has the keys only once the pointer is on it. */
    @Test
    public void pointerAndKeysReachTheServer() throws Exception {
        xvnc = new Xvnc("320x200");
        xvnc.run(false, "xsetroot", "-solid", "red");
        xvnc.run(true, "xterm", "-geometry", "20x5+0+0", "-e", "sh", "-c", "read colour; xsetroot -solid $colour");
        ControlBean bean = new ControlBean();
        bean.setSocket(xvnc.connect());
        RemoteActivity activity = start(bean);
        // Waits until the xterm placed at +0+0 is painted: the root is red at the corner but not
        // under (40,30).
        await(() -> shows(activity, 300, 190, RfbConnectionTest.RED) && !shows(activity, 40, 30, RfbConnectionTest.RED));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.canvas.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 40, 30, 0));
        }
        // At the starting scale, view and server coordinates agree, so the tap lands at x 40
        // inside the xterm.
        assertEquals(40, activity.canvas.pointerX);
        // Typing "green" and Enter feeds the shell's read, and xsetroot repaints the root green.
        for (int key : new int[] {KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_ENTER}) {
            assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        await(() -> shows(activity, 300, 190, RfbConnectionTest.GREEN));
    }

    /** The bean's socket to a scripted RFB 3.8 server, no security, of a w x h screen; the server's side. */
    private static Socket accept(ServerSocket server, ControlBean bean, int w, int h) throws IOException {
        // The client connects before accept is called; the backlog of 1 holds the connection until
        // then.
        bean.setSocket(new Socket(server.getInetAddress(), server.getLocalPort()));
        Socket socket = server.accept();
        // A client message that never comes fails the test after 20 s instead of hanging it.
        socket.setSoTimeout(20000);
        DataOutputStream toClient = new DataOutputStream(socket.getOutputStream());
        toClient.writeBytes("RFB 003.008\n");
        // One security type, then a SecurityResult of 0, written ahead; the socket buffers them
        // until the client reads.
        toClient.write(new byte[] {1, RfbConnection.SECURITY_NONE, 0, 0, 0, 0});
        toClient.writeShort(w);
        toClient.writeShort(h);
        // ServerInit's pixel format (16 bytes) and name length (4 bytes) are all zero, so the name
        // is empty.
        toClient.write(new byte[20]);
        return socket;
    }

    /** The client's messages after its handshake, read up to and with the type byte of the first of the given type. */
    private static DataInputStream skipTo(Socket socket, int wanted) throws IOException {
        DataInputStream fromClient = new DataInputStream(socket.getInputStream());
        // 14 bytes: the client's 12-byte version, its chosen security type and ClientInit's shared
        // flag.
        fromClient.readFully(new byte[14]);
        for (int type; (type = fromClient.readUnsignedByte()) != wanted; ) {
            // Lengths after the type byte: SetPixelFormat 19, FramebufferUpdateRequest 9,
            // otherwise 3 for SetEncodings' padding and count. Only these three types may come
            // before the wanted one.
            fromClient.readFully(new byte[type == 0 ? 19 : type == 3 ? 9 : 3]);
            if (type == 2) {
                fromClient.readFully(new byte[4 * fromClient.readUnsignedShort()]);
            }
        }
        return fromClient;
    }

    private static void touch(RemoteActivity activity, int action, float... xy) {
        // xy holds one x,y pair per pointer; each pointer's id is its index.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        activity.canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void orientationScalingTwoFingersAndTheServersEnd() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ControlBean bean = new ControlBean();
            Socket socket = accept(server, bean, 800, 600);
            ((RemoteSession) RuntimeEnvironment.getApplication()).getPreferences().edit()
                    .putString("preference_vnc_common_orientation", "landscape").commit();
            RemoteActivity activity = start(bean);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            await(() -> activity.canvas.getDrawable() != null);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.scaleFitCenter));
            // One-to-one is the last mode chosen, so view and framebuffer coordinates match and
            // the touch at 100,100 maps to 100,100.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.scaleOneToOne));
            touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
            assertEquals(100, activity.canvas.pointerX);
            assertEquals(100, activity.canvas.pointerY);
            assertTrue(activity.canvas.mouseDown);
            // The second finger's index 1 is packed into the action; a second finger releases the
            // button.
            touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
            assertFalse(activity.canvas.mouseDown);
            // Both fingers move up 40 (100 to 60), so the view scrolls absoluteY to 40 and x stays
            // 0.
            touch(activity, MotionEvent.ACTION_MOVE, 100, 60, 200, 60);
            assertEquals(0, activity.canvas.absoluteX);
            assertEquals(40, activity.canvas.absoluteY);
            touch(activity, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 60, 200, 60);
            // With the second finger gone, moving the remaining one neither moves the pointer from
            // 100 nor presses the button.
            touch(activity, MotionEvent.ACTION_MOVE, 110, 110);
            touch(activity, MotionEvent.ACTION_UP, 110, 110);
            assertFalse(activity.canvas.mouseDown);
            assertEquals(100, activity.canvas.pointerX);

            // Half-closing the server's side gives the client end of stream, which must end in the
            // connection-lost dialog.
            socket.shutdownOutput();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(activity.getString(R.string.remoteConnectionClosed, activity.getString(R.string.remoteConnectionLost)),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    /** A finished red pen stroke stays on the pen's bitmap, as wide as its dp on a 2x screen; composed Hangul is typed when committed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xhdpi")
    public void redPenStrokeStaysAndHangulIsTyped() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ControlBean bean = new ControlBean();
            Socket socket = accept(server, bean, 320, 200);
            RemoteActivity activity = start(bean);
            await(() -> activity.canvas.inputHandlers != null);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.remoteMenuRedPen));
            // Runs whatever the menu click posted before the touches arrive.
            shadowOf(Looper.getMainLooper()).idle();
            touch(activity, MotionEvent.ACTION_DOWN, 20, 100);
            touch(activity, MotionEvent.ACTION_MOVE, 100, 100);
            touch(activity, MotionEvent.ACTION_MOVE, 180, 100);
            touch(activity, MotionEvent.ACTION_UP, 180, 100);
            // xhdpi is a 2x density: (110,114) is 14 px off the stroke's line at y=100 and must
            // still lie inside the stroke.
            assertEquals(Color.RED, activity.redPenView.bitmap.getPixel(110, 114));

            EditorInfo info = new EditorInfo();
            InputConnection input = activity.findViewById(R.id.softKeyView).onCreateInputConnection(info);
            // A text input class lets the keyboard compose, as Hangul needs.
            assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType & InputType.TYPE_MASK_CLASS);
            // Composing text must not reach the server; only the commit does, so the first
            // KeyEvent is for 하.
            input.setComposingText("ㅎ", 1);
            input.setComposingText("하", 1);
            input.commitText("하", 1);
            DataInputStream fromClient = skipTo(socket, 4);
            // KeyEvent after its type: a down flag and 2 padding bytes, then the keysym,
            // 0x01000000 plus code point U+D558.
            fromClient.readFully(new byte[3]);
            assertEquals(0x0100D558, fromClient.readInt());
        }
    }

    @Test
    public void urlDialogSendsItsTextAndAnEmptyOneNothing() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ControlBean bean = new ControlBean();
            Socket socket = accept(server, bean, 320, 200);
            RemoteActivity activity = start(bean);
            await(() -> activity.canvas.inputHandlers != null);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.remoteMenuUrl));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // With empty input the click sends nothing and leaves the dialog open.
            dialog.findViewById(R.id.urlSendButton).performClick();
            assertTrue(dialog.isShowing());
            ((EditText) dialog.findViewById(R.id.urlInput)).setText("http://example.test/");
            dialog.findViewById(R.id.urlSendButton).performClick();
            assertFalse(dialog.isShowing());

            DataInputStream fromClient = skipTo(socket, 6);
            // ClientCutText after its type: 3 padding bytes, a 4-byte length, then Latin-1 text.
            fromClient.readFully(new byte[3]);
            byte[] text = new byte[fromClient.readInt()];
            fromClient.readFully(text);
            assertEquals("http://example.test/", new String(text, "ISO-8859-1"));

            RemoteSession.RemoteCommand finish = new RemoteSession.RemoteCommand();
            finish.setAction(ActivityAction.Finish);
            ((RemoteSession) RuntimeEnvironment.getApplication()).getQueue().put(finish);
            await(activity::isFinishing);
        }
    }
}
