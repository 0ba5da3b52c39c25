package com.lanravex.android.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import org.robolectric.shadows.ShadowDialog;

/** RemoteActivity as the app starts it, against Xvnc and against a scripted server socket. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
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
        app.getSettings().put("{SESSION}", bean);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class).putExtra("controlSystemId", "{SESSION}");
        return Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
    }

    /** Runs the main looper until condition holds (20 s at most). */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static boolean shows(RemoteActivity activity, int x, int y, int color) {
        BitmapScreen data = activity.canvas.data;
        return data != null && data.pixels[data.pixelOffset(x, y)] == color;
    }

    @Test
    public void firstFramebufferShowsTheServerScreen() throws Exception {
        xvnc = new Xvnc("320x200");
        xvnc.run(false, "xsetroot", "-solid", "red");
        ControlBean bean = new ControlBean();
        bean.setSocket(xvnc.connect());
        RemoteActivity activity = start(bean);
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
        await(() -> shows(activity, 300, 190, RfbConnectionTest.RED) && !shows(activity, 40, 30, RfbConnectionTest.RED));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.canvas.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 40, 30, 0));
        }
        assertEquals(40, activity.canvas.pointerX);
        for (int key : new int[] {KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_ENTER}) {
            assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        await(() -> shows(activity, 300, 190, RfbConnectionTest.GREEN));
    }

    @Test
    public void urlDialogSendsItsTextAndAnEmptyOneNothing() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ControlBean bean = new ControlBean();
            bean.setSocket(new Socket(server.getInetAddress(), server.getLocalPort()));
            Socket socket = server.accept();
            socket.setSoTimeout(20000);
            DataOutputStream toClient = new DataOutputStream(socket.getOutputStream());
            toClient.writeBytes("RFB 003.008\n");
            toClient.write(new byte[] {1, 1, 0, 0, 0, 0, 1, 64, 0, (byte) 200});
            toClient.write(new byte[20]);
            RemoteActivity activity = start(bean);
            await(() -> activity.canvas.inputHandlers != null);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.remoteMenuUrl));
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.urlSendButton).performClick();
            assertTrue(dialog.isShowing());
            ((EditText) dialog.findViewById(R.id.urlInput)).setText("http://example.test/");
            dialog.findViewById(R.id.urlSendButton).performClick();
            assertFalse(dialog.isShowing());

            DataInputStream fromClient = new DataInputStream(socket.getInputStream());
            fromClient.readFully(new byte[14]);
            for (int type; (type = fromClient.readUnsignedByte()) != 6; ) {
                fromClient.readFully(new byte[type == 0 ? 19 : type == 3 ? 9 : 3]);
                if (type == 2) {
                    fromClient.readFully(new byte[4 * fromClient.readUnsignedShort()]);
                }
            }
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
