package com.lanravex.android.wizhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import app.logging.LogInitializer;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartUpActivityTest extends WebServiceTestBase {
	@Test
	public void initOpensLoginAskingForOtpWhenTheServerSaysSo() throws Exception {
		// With otpLogin on, init hands over to login and the login screen shows the OTP field.
		server.otpLogin = true;
		StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		assertEquals(View.VISIBLE, start.findViewById(R.id.main).getVisibility());
		Intent next = nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
		assertEquals(View.VISIBLE, openLogin(next).otpInput.getVisibility());
	}

	@Test
	public void failedInitOffersSettingsOrLeaves() throws Exception {
		// With the server stopped, init fails. The neutral button opens login settings, and the
		// positive one just finishes with nothing started.
		server.stop();
		StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		waitFor(WebServiceTestBase::showing);
		assertEquals(app.getString(R.string.initFailed), alertMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(LoginSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(start.isFinishing());

		StartUpActivity again = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		waitFor(WebServiceTestBase::showing);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void liveRemoteScreenStopsTheStart() throws Exception {
		// While a remote screen is alive, start-up shows the toast and finishes.
		app.remoteActivityAlive = true;
		StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		assertEquals("다른 세션에서 원격제어 중입니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(start.isFinishing());
		// The looper is idled so that any start posted during finish would appear before the null
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void applicationLogsThroughItsOwnConfig() throws Exception {
		// The default handler is restored in finally so whatever onCreate installs does not reach
		// later tests.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// logConfigurator is static and keeps its value across tests in one JVM. Clearing it makes
		// onCreate configure logging again.
		java.lang.reflect.Field configured = LogInitializer.class.getDeclaredField("logConfigurator");
		configured.setAccessible(true);
		configured.set(null, null);
		try {
			app.onCreate();
			Logger.getLogger(StartUpActivityTest.class).debug("debug line");
			String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir("logs"), "avc-asp.log").toPath()));
			assertTrue(log, log.contains("StartUpActivityTest(applicationLogsThroughItsOwnConfig) - debug line"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
