package com.lanravex.android.wizhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import app.support.DeviceInfoStore;
import app.support.DeviceInfoStore.DeviceKey;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceListFragmentTest extends WebServiceTestBase {
	/** Stands in for the relay wait (the remote fragment's part): records the sessions it is asked to close. */
	static class RecordingRemote extends RemoteControlFragment {
		final List<String> closed = new ArrayList<>();

		@Override
		void closeSession(String id) {
			closed.add(id);
		}
	}

	/**
	 * Renders group row as "name count", e.g. "HQ / Seoul (3)".
	 */
	static String header(DeviceListFragment list, int group) {
		View view = list.listView.getExpandableListAdapter().getGroupView(group, true, null, list.listView);
		return ((android.widget.TextView) view.findViewById(R.id.group_name)).getText() + " "
				+ ((android.widget.TextView) view.findViewById(R.id.group_count)).getText();
	}

	/**
	 * Flat positions count only children of expanded groups, so the group must be expanded before
	 * clicking one of its children.
	 */
	static void click(DeviceListFragment list, int group, int child) {
		int position = list.listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.listView.performItemClick(new View(list.getActivity()), position, 0);
	}

	@Test
	public void groupsCountsNullsAndRefusedDevices() throws Exception {
		DeviceListFragment list = openMain("demo", "agent", "agent123").deviceListFragment;
		// Two groups holding 3 + 2 = 5 devices.
		assertEquals(2, list.groups.size());
		assertEquals(5, list.deviceCount);
		assertEquals("HQ / Seoul (3)", header(list, 0));
		assertEquals("HQ / Busan (2)", header(list, 1));
		assertTrue(list.listView.isGroupExpanded(0));
		// Only the first group starts expanded.
		assertFalse(list.listView.isGroupExpanded(1));
		assertEquals(View.GONE, list.emptyView.getVisibility());

		// The third Seoul device is offline, so clicking it only shows a toast.
		click(list, 0, 2);
		assertEquals(app.getString(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
		// While any other request is pending, a new one is refused.
		list.pendingKey = "other";
		click(list, 0, 0);
		assertEquals(app.getString(R.string.request_pending), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyListAndFailedList() throws Exception {
		MainActivity main = openMain("open", "guest", "guest123");
		assertEquals("Devices (0)", tabTitle(main));
		assertEquals(View.VISIBLE, main.deviceListFragment.emptyView.getVisibility());

		// A stored login ID that does not match the session makes the reload fail.
		DeviceInfoStore.putValue(app, DeviceKey.LoginId, "someone");
		main.deviceListFragment.reload();
		waitFor(() -> showing());
		assertEquals(app.getString(R.string.request_failed), alertMessage());
	}

	@Test
	public void failedReloadLeavesNoOldRows() throws Exception {
		MainActivity main = openMain("demo", "agent", "agent123");
		server.stop();
		shadowOf(main).clickMenuItem(R.id.menu_reload);
		waitFor(() -> showing());
		// A failed reload empties the list instead of leaving the previous rows.
		assertEquals(0, main.deviceListFragment.listView.getCount());
	}

	@Test
	public void jobPolicyLabelsAndDialogs() throws Exception {
		DeviceListFragment list = openMain("jobs", "agent", "agent123").deviceListFragment;
		assertEquals("Plant (job approved) (1)", header(list, 0));

		list = openMain("jobs", "idle", "idle123").deviceListFragment;
		assertEquals("Plant (no job) (1)", header(list, 0));
		click(list, 0, 0);
		assertEquals(app.getString(R.string.no_job_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		DeviceListFragment limited = openMain("jobs", "limited", "limited123").deviceListFragment;
		click(limited, 0, 0);
		assertEquals(app.getString(R.string.job_restricted_message, "Inventory"), alertMessage());
		// The groups are emptied first so the wait below can only pass once the negative button
		// has reloaded the list.
		limited.groups.clear();
		press(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> limited.groups.size() == 1);
	}

	@Test
	public void filterByNameAndReset() throws Exception {
		// This Busan device's name becomes null; the filter must cope with it and not match it,
		// leaving 1 of the 2 Busan rows.
		server.mainScreen.rename("demo", "tab-busan", null);
		MainActivity main = openMain("demo", "agent", "agent123");
		DeviceListFragment list = main.deviceListFragment;
		shadowOf(main).clickMenuItem(R.id.menu_filter);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("BUSAN");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.groups.size());
		assertEquals("HQ / Busan (1)", header(list, 0));
		assertTrue(list.listView.isGroupExpanded(0));

		// A new filter replaces the previous one rather than narrowing its result.
		list.filterDevices("pc");
		assertEquals(1, list.groups.size());
		assertEquals("HQ / Seoul (2)", header(list, 0));

		shadowOf(main).clickMenuItem(R.id.menu_filter);
		// The neutral button resets the filter: all groups return and filterText becomes null.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(2, list.groups.size());
		assertEquals("HQ / Seoul (3)", header(list, 0));
		assertNull(list.filterText);
	}

	@Test
	public void websocketJoinsAnswersPingsAndReconnects() throws Exception {
		MainActivity main = openMain("demo", "agent", "agent123");
		DeviceListFragment list = main.deviceListFragment;
		// Waits for the app side to be connected and the server to count exactly one join.
		waitFor(() -> list.connected && server.mainScreen.joinedCount() == 1);
		server.mainScreen.ping();
		waitFor(() -> server.mainScreen.pongs.get() == 1);

		RecordingRemote remote = new RecordingRemote();
		main.remoteFragment = remote;
		// Status 1 for the pending key closes that session through the remote fragment and clears
		// the key.
		list.pendingKey = "SYS-1";
		server.mainScreen.deviceStatus(1);
		waitFor(() -> remote.closed.contains("SYS-1"));
		assertEquals(app.getString(R.string.status_message_1), ShadowToast.getTextOfLatestToast());
		assertNull(list.pendingKey);

		// First the drop must be seen, then one reconnect; a join count of 1 means no duplicate
		// join.
		server.mainScreen.dropSockets();
		waitFor(() -> !list.connected);
		waitFor(() -> list.connected && server.mainScreen.joinedCount() == 1);

		// Destroying the activity must leave the room on the server.
		mainController.pause().stop().destroy();
		waitFor(() -> server.mainScreen.joinedCount() == 0);
	}

	@Test
	public void statusCodeTable() throws Exception {
		MainActivity main = openMain("demo", "agent", "agent123");
		DeviceListFragment list = main.deviceListFragment;
		RecordingRemote remote = new RecordingRemote();
		main.remoteFragment = remote;
		list.pendingKey = "key1";
		list.sendStatusCode(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(remote.closed.contains("key1"));
		assertNull(list.pendingKey);
		list.pendingKey = "key10";
		list.sendStatusCode(10);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("key10", list.pendingKey);
		assertEquals(app.getString(R.string.status_message_10), ShadowToast.getTextOfLatestToast());
		list.pendingKey = "key17";
		int toasts = ShadowToast.shownToastCount();
		list.sendStatusCode(17);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(list.pendingKey);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(1, remote.closed.size());
	}
}
