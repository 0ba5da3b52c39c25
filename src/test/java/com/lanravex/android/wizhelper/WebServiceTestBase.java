package com.lanravex.android.wizhelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.SupportWebServer;

/** Starts the stand-in web service and points the app at it through its server setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class WebServiceTestBase {
	SupportWebServer server;
	WizHelperApplication app;
	org.robolectric.android.controller.ActivityController<MainActivity> mainController;

	@Before
	public void startServer() throws Exception {
		server = new SupportWebServer(0).start();
		app = (WizHelperApplication) RuntimeEnvironment.getApplication();
		useServer(app, server);
	}

	/** Stores the stand-in's address as the login settings screen does. */
	public static void useServer(Context context, SupportWebServer server) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("webServerHostAndPort", server.getUrl()).putString("settingsWebServerInfo", server.getUrl())
				.putBoolean("settingsWebServerSsl", false).putString("settingsWebServerHost", "127.0.0.1")
				.putString("settingsWebServerPort", server.getUrl().replaceAll(".*:", "")).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, its clock moving on, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked once before any idling. After that come up to 400 rounds of 10
		// ms real sleep and 20 ms of looper clock, about 4 s real and 8 s simulated, before the
		// assertion fails.
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 400 && !met; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	Intent nextStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		// getNextStartedActivity consumes what it returns, so each call yields the next start.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	LoginActivity openLogin(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/** Logs in through the login screen and opens the main screen it starts, until its device list shows. */
	MainActivity openMain(String cpCode, String loginId, String password) throws InterruptedException {
		// the host's part: Robolectric hands the paho MqttService binder to the main screen's MQTT client
		shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, MqttService.class),
				Robolectric.setupService(MqttService.class).onBind(new Intent()));
		submit(openLogin(new Intent()), cpCode, loginId, password);
		mainController = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
		MainActivity main = mainController.get();
		// The device tab title gains "(" once the device list has loaded.
		waitFor(() -> tabTitle(main).contains("("));
		return main;
	}

	static String tabTitle(MainActivity main) {
		return main.deviceTab.getText().toString();
	}

	/** Fills the fields, presses login and waits for the answer. */
	static void submit(LoginActivity login, String cpCode, String loginId, String password) throws InterruptedException {
		login.cpCodeInput.setText(cpCode);
		login.loginIdInput.setText(loginId);
		login.passwordInput.setText(password);
		login.loginButton.performClick();
		// The login answer is in once the progress dialog hides.
		waitFor(() -> !login.progressDialog.isShowing());
	}

	static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void press(int which) {
		Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(which);
		button.performClick();
		// Idling runs whatever the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String error(EditText field) {
		// Null when the field shows no error.
		return field.getError() == null ? null : field.getError().toString();
	}

	static boolean showing() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing();
	}
}
