package com.lanravex.android.wizhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import app.support.DeviceInfoStore;
import app.support.DeviceInfoStore.DeviceKey;

import com.lanravex.android.remote.RemoteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

public class ApiLoginTest extends WebServiceTestBase {
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** Starts the app the way an embedding program does and returns the login screen it reaches. */
	private ActivityController<LoginActivity> startInApiMode(String apiKey) throws Exception {
		// These extras put the app in API mode, where StartUpActivity forwards to the login screen
		// without a form.
		Intent launch = new Intent().putExtra("apiKey", apiKey).putExtra("apiUserName", "Helper")
				.putExtra("simpleAutoStartUpControlUserId", "admin");
		Robolectric.buildActivity(StartUpActivity.class, launch).setup();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup();
		// API mode hides the action bar and asks for storage with request code 1, the code every
		// test answers with.
		assertFalse(login.get().getActionBar().isShowing());
		assertEquals(1, shadowOf(login.get()).getLastRequestedPermission().requestCode);
		return login;
	}

	@Test
	public void grantedPermissionLogsInPastAnEarlierSession() throws Exception {
		// An earlier form login leaves a session for admin; its MainActivity intent is consumed so
		// the next one comes from the API login.
		submit(openLogin(new Intent()), "demo", "admin", "admin123");
		nextStarted();
		LoginActivity login = startInApiMode("demo-api-key").get();
		login.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		waitFor(() -> !login.progressDialog.isShowing());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(server.tokenOf("demo", "admin"), app.getLoginToken());
		assertEquals("demo", DeviceInfoStore.getValue(app, DeviceKey.CpCode));
	}

	@Test
	public void liveRemoteScreenIsReopenedInsteadOfLoggingIn() throws Exception {
		LoginActivity login = startInApiMode("demo-api-key").get();
		// With a remote screen alive, granting permission goes to RemoteActivity and never logs
		// in.
		app.remoteActivityAlive = true;
		login.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(RemoteActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void unknownApiKeyShowsTheServerCode() throws Exception {
		LoginActivity login = startInApiMode("other-key").get();
		login.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		waitFor(() -> !login.progressDialog.isShowing());
		// The server's HTTP status is appended to the generic login error.
		assertEquals(app.getString(R.string.login_error) + " 401", alertMessage());
	}

	@Test
	public void refusedPermissionLeavesAndEndsTheApp() throws Exception {
		ActivityController<LoginActivity> login = startInApiMode("demo-api-key");
		login.get().onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(app.getString(R.string.permission_message), alertMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(login.get().isFinishing());
		// The status code and the process kill are checked only after the activity has been fully
		// torn down.
		login.pause().stop().destroy();
		assertEquals(920, app.statusCode);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
