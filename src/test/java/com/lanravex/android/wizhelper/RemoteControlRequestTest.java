package com.lanravex.android.wizhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class RemoteControlRequestTest extends WebServiceTestBase {
	/** Stands in for the relay wait: it answers with an accept number. */
	static class RelayWait extends DeviceListFragmentTest.RecordingRemote {
		int waits;

		@Override
		void connectRelayServer(ControlRequest request) {
			waits++;
			// Answers at once on the same thread; accept numbers and keys count up per wait:
			// "A-1"/"SYS-1", then "A-2"/"SYS-2".
			request.listener.onStateChanged(ControlState.ControlWaitSucces, "A-" + waits, "SYS-" + waits);
		}
	}

	MainActivity main;
	DeviceListFragment list;
	RelayWait relay = new RelayWait();

	void open() throws Exception {
		main = openMain("demo", "agent", "agent123");
		list = main.deviceListFragment;
		main.remoteFragment = relay;
	}

	/**
	 * The group is expanded first because flat positions count only expanded groups.
	 */
	void request(int group, int child) throws Exception {
		list.listView.expandGroup(group);
		DeviceListFragmentTest.click(list, group, child);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mobileDataConfirmationThenRequestThenTimeout() throws Exception {
		open();
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// A mobile network must bring up the confirmation before any relay wait starts.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		request(0, 0);
		assertEquals(app.getString(R.string.mobile_data_message), alertMessage());
		assertEquals(0, relay.waits);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> server.mainScreen.requests.size() == 1);
		// Fields sent: device ID, accept number, sender ID and an empty pledge.
		assertArrayEquals(new String[] {"pc-seoul", "A-1", app.getSenderId(), ""}, server.mainScreen.requests.get(0));
		waitFor(() -> app.getString(R.string.remote_control_requested).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("SYS-1", list.pendingKey);

		// Within 45 s of looper time the pending request times out and the key is cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertNull(list.pendingKey);
	}

	@Test
	public void pledgeOnceWithAgreement() throws Exception {
		open();
		// No active network, so no mobile-data question.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		request(1, 0);
		waitFor(() -> showing());
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.signatureLayout).getVisibility());
		// OK stays disabled until the agreement box is checked.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		((android.widget.CheckBox) dialog.findViewById(R.id.agreeCheckBox)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> server.mainScreen.requests.size() == 1);
		assertEquals("agree", server.mainScreen.requests.get(0)[3]);
		// Twenty seconds later the request is still pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals("SYS-1", list.pendingKey);

		// Code 17 clears the key without closing; the repeat request sends an empty pledge, so the
		// pledge is asked only once.
		list.sendStatusCode(17);
		shadowOf(Looper.getMainLooper()).idle();
		request(1, 0);
		waitFor(() -> server.mainScreen.requests.size() == 2);
		assertEquals("", server.mainScreen.requests.get(1)[3]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pledgeWithSignatureNeedsTwoStrokes() throws Exception {
		open();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		request(0, 1);
		waitFor(() -> showing());
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.signatureLayout).getVisibility());
		((android.widget.CheckBox) dialog.findViewById(R.id.agreeCheckBox)).setChecked(true);
		View pad = ((android.view.ViewGroup) dialog.findViewById(R.id.signatureContainer)).getChildAt(0);
		// Gives the pad a size so the touches land inside it.
		pad.layout(0, 0, 300, 120);
		stroke(pad, 10);
		stroke(pad, 40);
		// Clear resets the strokes, so one stroke afterwards counts as incomplete.
		dialog.findViewById(R.id.clearButton).performClick();
		stroke(pad, 10);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.signatureIncomplete), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		stroke(pad, 40);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.mainScreen.requests.size() == 1);
		assertFalse(dialog.isShowing());
		// The drawn signature is sent as data longer than 100 characters.
		assertTrue(server.mainScreen.requests.get(0)[3].length() > 100);
	}

	@Test
	public void otherResultsCloseTheSessionWithTheirMessage() throws Exception {
		open();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// An offline device gives remote_not_connected and closes the relay's session "SYS-1".
		server.mainScreen.setOnline("tab-busan", false);
		request(1, 1);
		waitFor(() -> showing());
		assertEquals(app.getString(R.string.remote_not_connected), alertMessage());
		assertEquals(List.of("SYS-1"), relay.closed);
		assertNull(list.pendingKey);

		// A stale token makes the request send the user back to login.
		app.setLoginToken("stale");
		request(0, 0);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	/**
	 * One gesture: down at (10, y), move and up at (60, y + 20), 10 ms apart.
	 */
	static void stroke(View pad, float y) {
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, y + 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 60, y + 20, 0));
	}
}
