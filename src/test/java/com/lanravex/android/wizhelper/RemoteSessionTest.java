package com.lanravex.android.wizhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.lanravex.android.remote.RemoteActivity;
import com.lanravex.android.remote.RemoteActivityTest;
import com.lanravex.android.remote.Xvnc;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import relay.RelayServer;

/** Remote sessions from the main screen through the stand-in web service, the stand-in relay and the device behind it. */
public class RemoteSessionTest extends WebServiceTestBase {
	RelayServer relay;
	ServerSocket device;
	Xvnc xvnc;
	MainActivity main;
	RemoteControlFragment remote;

	/**
	 * Every test calls signIn, so relay is always set here; device exists only when signIn opened
	 * a listening socket, and xvnc only in the remote-screen test.
	 */
	@After
	public void stopRelay() throws Exception {
		relay.close();
		if (device != null) {
			device.close();
		}
		if (xvnc != null) {
			xvnc.close();
		}
	}

	/** The relay that main.do names, in front of the device at devicePort (a listening socket when 0); the user signs in. */
	void signIn(String cpCode, int devicePort, int deviceType) throws Exception {
		// A devicePort of 0 opens a loopback socket with a backlog of 1, and its free port becomes
		// the relay's target.
		if (devicePort == 0) {
			device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			devicePort = device.getLocalPort();
		}
		relay = new RelayServer("127.0.0.1", devicePort, deviceType);
		server.relay = relay;
		server.mainScreen.relayPort = relay.getPort();
		main = openMain(cpCode, "agent", "agent123");
		remote = main.remoteFragment;
	}

	/** The newest session once its toolbar shows the accept number. */
	RemoteControlFragment.ControlSession accepted(String acceptNum) throws Exception {
		// A one-element array lets the lambda keep the last session it looked at. anyMatch stops
		// at the first match, so that session is the one returned.
		RemoteControlFragment.ControlSession[] session = new RemoteControlFragment.ControlSession[1];
		waitFor(() -> remote.sessions.values().stream().anyMatch(s -> acceptNum.equals(String.valueOf(
				(session[0] = s).toolbar.getTitle()))));
		return session[0];
	}

	void closed(String id, int toastRes) throws Exception {
		// The server records ended sessions with the id wrapped in braces, the form the relay also
		// uses.
		waitFor(() -> !remote.sessions.containsKey(id) && server.mainScreen.ended.contains("{" + id + "}"));
		assertEquals(app.getString(toastRes), ShadowToast.getTextOfLatestToast());
	}

	/** Adds a session; its control system id. */
	String addRemote() {
		// This copies the key set because keySet is a live view. get() throws if the click added
		// no session.
		Set<String> before = new HashSet<>(remote.sessions.keySet());
		main.onAddRemoteClick();
		return remote.sessions.keySet().stream().filter(id -> !before.contains(id)).findFirst().get();
	}

	@Test
	public void deviceSessionShowsTheRemoteScreenUntilItCloses() throws Exception {
		// The 320x200 screen is filled red so that the pixel at 300,190 checked below must read
		// 0xffff0000.
		xvnc = new Xvnc("320x200");
		xvnc.run(false, "xsetroot", "-solid", "red");
		signIn("demo", xvnc.port, 0);
		// No active network is reported, and the session below still goes through.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		DeviceListFragmentTest.click(main.deviceListFragment, 0, 0);
		RemoteControlFragment.ControlSession session = accepted("1001");
		String id = session.systemId;

		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// getNextStartedActivityForResult consumes each start, so this skips any start whose
		// request code is not REQUEST_REMOTE.
		waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null
				&& started[0].requestCode == MainActivity.REQUEST_REMOTE);
		app.getPreferences().edit().putBoolean("preference_vnc_common_user_guide", false).commit();
		ActivityController<RemoteActivity> screen = Robolectric.buildActivity(RemoteActivity.class, started[0].intent).setup();
		waitFor(() -> RemoteActivityTest.shows(screen.get(), 300, 190, 0xffff0000));

		// The status file names the session's control system id and is written after the remote
		// screen opens.
		File status = remote.statusMonitor.statusFile;
		waitFor(status::exists);
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(status)) {
			properties.load(in);
		}
		assertEquals(id, properties.getProperty("controlSystemId"));

		// The received list is read live by waitFor, so it is fetched once before the query is
		// sent.
		List<Integer> received = relay.getSession("{" + id + "}").getReceived();
		relay.queryStatus("{" + id + "}");
		waitFor(() -> received.contains(0x95));
		relay.sendStatus("{" + id + "}", 1);
		waitFor(() -> app.getString(R.string.remoteScreenStatus, 1).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app.getString(R.string.client_action_1_status), session.statusText.getText().toString());

		// The first start is kept because started[0] is overwritten by the second session's start.
		ShadowActivity.IntentForResult first = started[0];
		String other = addRemote();
		waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		ActivityController<RemoteActivity> otherScreen = Robolectric.buildActivity(RemoteActivity.class, started[0].intent).setup();

		screen.get().finish();
		screen.pause().stop().destroy();
		// The result intent is taken from the destroyed screen and handed to main as the activity
		// result.
		shadowOf(main).receiveResult(first.intent, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());
		waitFor(() -> received.contains(0x0A) && server.mainScreen.ended.contains("{" + id + "}"));
		// After the first screen closes, the second session still keeps the status file and the
		// app's remote-activity flag.
		assertTrue(received.contains(0xF7));
		assertTrue(remote.sessions.containsKey(other) && status.exists() && app.isRemoteActivityAlive());

		otherScreen.get().finish();
		otherScreen.pause().stop().destroy();
		shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(otherScreen.get()).getResultIntent());
		waitFor(() -> server.mainScreen.ended.contains("{" + other + "}"));
		// Only when the last session ends is the status file deleted and the flag cleared.
		assertFalse(status.exists());
		assertFalse(app.isRemoteActivityAlive());

		// Without its file the monitor still sends the status requests.
		app.statusCode = 0;
		RemoteStatusMonitor unsaved = new RemoteStatusMonitor(main, false);
		unsaved.start();
		waitFor(() -> app.statusCode == 903);
		// Stopped so its requests do not outlive the test.
		unsaved.stop();
	}

	@Test
	public void addRemoteRequestOfTheLaunchOpensASession() throws Exception {
		// With the launch flag set, a session opens without any add click.
		Bundle launch = new Bundle();
		launch.putBoolean("addRemoteRequest", true);
		app.setApiInfo(launch);
		signIn("demo", 0, 0);
		accepted("1001");
	}

	@Test
	public void waitRefusalsCloseTheSession() throws Exception {
		signIn("demo", 0, 0);
		// A second relay aimed at port 1 stands in while one session is added. try-with-resources
		// closes it before the main relay is restored.
		try (RelayServer other = new RelayServer("127.0.0.1", 1, 0)) {
			server.relay = other;
			String id = addRemote();
			closed(id, R.string.wait_failed_message);
			assertEquals(352, app.statusCode);
		}
		server.relay = relay;
		// A stale login token ends the new session, sends the user back to login and finishes
		// main.
		app.setLoginToken("stale");
		String expired = addRemote();
		waitFor(() -> server.mainScreen.ended.contains("{" + expired + "}"));
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void companyWithoutRemoteLicenceIsRefused() throws Exception {
		signIn("noremote", 0, 0);
		closed(addRemote(), R.string.invalid_license_message);
	}

	@Test
	public void startRefusalsKeepOrCloseTheSession() throws Exception {
		// Device type 1 under "pconly" keeps the session open with a licence toast, code 412 and
		// the "Android" subtitle.
		signIn("pconly", 0, 1);
		addRemote();
		RemoteControlFragment.ControlSession session = accepted("1001");
		waitFor(() -> app.getString(R.string.invalid_license_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(412, app.statusCode);
		assertEquals("Android", session.toolbar.getSubtitle());
		assertTrue(remote.sessions.containsKey(session.systemId));

		// Device type 7 closes the next session instead.
		relay.setDeviceType(7);
		String id = addRemote();
		closed(id, R.string.start_failed_message);
		// An action for an id that is already closed must leave the other session alone and must
		// not mark the remote screen alive.
		remote.notifyAction(id, 1);
		assertTrue(remote.sessions.containsKey(session.systemId));
		assertFalse(main.remoteActivityAlive);
	}

	@Test
	public void droppedCommandSocketRestartsTheRequest() throws Exception {
		signIn("demo", 0, 0);
		String first = addRemote();
		accepted("1001");
		// Dropping the command socket ends the first request and opens a new one, which gets
		// accept number 1002.
		relay.dropCommandSocket("{" + first + "}");
		RemoteControlFragment.ControlSession again = accepted("1002");
		assertEquals(app.getString(R.string.connection_retry_message), ShadowToast.getTextOfLatestToast());
		assertTrue(server.mainScreen.ended.contains("{" + first + "}"));
		assertFalse(remote.sessions.containsKey(first));

		// The toolbar's close button sends 0x0A to the relay, and the server then records the end.
		again.toolbar.findViewById(R.id.close_image).performClick();
		List<Integer> received = relay.getSession("{" + again.systemId + "}").getReceived();
		waitFor(() -> received.contains(0x0A) && server.mainScreen.ended.contains("{" + again.systemId + "}"));
	}
}
