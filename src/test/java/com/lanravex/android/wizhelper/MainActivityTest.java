package com.lanravex.android.wizhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends WebServiceTestBase {
	@Test
	public void loginSessionDeviceListAndRemotePanelThenMenuAndEnd() throws Exception {
		MainActivity main = openMain("demo", "agent", "agent123");
		MainBean session = app.getLoginSession();
		// The session carries the MQTT URI the server returned.
		assertEquals(server.mainScreen.mqttUri, session.getServiceInfo().getMqttUri());
		assertEquals(6, session.getUserInfo().getLevel());
		assertEquals("Devices (5)", tabTitle(main));
		// The remote panel shows its empty view until a session exists.
		assertEquals(View.VISIBLE, main.remoteFragment.emptyView.getVisibility());

		ShadowActivity shadow = shadowOf(main);
		shadow.clickMenuItem(R.id.menu_notices);
		assertEquals(NoticeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.menu_settings);
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(MainActivity.REQUEST_SETTINGS, settings.requestCode);

		DeviceListFragment list = main.deviceListFragment;
		shadow.clickMenuItem(R.id.menu_collapse_all);
		assertFalse(list.listView.isGroupExpanded(0));
		shadow.clickMenuItem(R.id.menu_expand_all);
		assertTrue(list.listView.isGroupExpanded(1));

		// The alive flag reaches the app on pause, and a cancelled remote result clears it.
		main.remoteActivityAlive = true;
		main.onPause();
		assertTrue(app.isRemoteActivityAlive());
		main.onActivityResult(MainActivity.REQUEST_REMOTE, android.app.Activity.RESULT_CANCELED, null);
		assertFalse(app.isRemoteActivityAlive());

		mainController.pause().stop().destroy();
		// Destroying the activity must stop the device list.
		assertTrue(list.stopped);
	}

	@Test
	public void expiredSessionGoesBackToLogin() throws Exception {
		MainActivity main = openMain("demo", "agent", "agent123");
		// A stale token sends the reload back to login and clears the token.
		app.setLoginToken("stale");
		shadowOf(main).clickMenuItem(R.id.menu_reload);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertNull(app.getLoginToken());
	}
}
