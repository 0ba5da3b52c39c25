package com.lanravex.android.wizhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import app.support.DeviceInfoStore;
import app.support.DeviceInfoStore.DeviceKey;
import app.support.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends WebServiceTestBase {
	@Test
	public void loginStoresTokenAndEncryptedIdsThenOpensMain() throws Exception {
		LoginActivity login = openLogin(new Intent());
		// Both boxes set, so the CP code, login ID and auto-login flag are saved.
		login.saveInfoCheck.setChecked(true);
		login.autoLoginCheck.setChecked(true);
		submit(login, "demo", "agent", "agent123");

		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(server.tokenOf("demo", "agent"), app.getLoginToken());
		assertEquals("demo", DeviceInfoStore.getValue(app, DeviceKey.CpCode));
		assertEquals("agent", DeviceInfoStore.getValue(app, DeviceKey.LoginId));
		// The stored login ID must not be the plain text.
		assertNotEquals("agent", PrefsUtils.getPrefs(app).getString("loginId", null));
		assertTrue(PrefsUtils.getPrefs(app).getBoolean("autoLogin", false));
		assertEquals("demo", PrefsUtils.getPrefs(app).getString("saveInfoCpCode", null));
		// A fresh login screen is prefilled with the saved CP code.
		assertEquals("demo", openLogin(new Intent()).cpCodeInput.getText().toString());
	}

	@Test
	public void emptyFieldsAreNamedAndNothingIsSent() throws Exception {
		LoginActivity login = openLogin(new Intent().putExtra("requiredOtpLogin", true));
		assertEquals(View.VISIBLE, login.otpInputLayout.getVisibility());
		// Pass i fills only the fields before field i, so each pass expects the error on field i.
		// filled[0] is never read.
		String[] filled = {"", "demo", "agent", "agent123"};
		int[] messages = {R.string.cp_code_required, R.string.login_id_required, R.string.password_required, R.string.otp_required};
		android.widget.EditText[] fields = {login.cpCodeInput, login.loginIdInput, login.passwordInput, login.otpInput};
		for (int i = 0; i < messages.length; i++) {
			login.cpCodeInput.setText(i > 0 ? filled[1] : "");
			// A single space must count as an empty login ID.
			login.loginIdInput.setText(i > 1 ? filled[2] : " ");
			login.passwordInput.setText(i > 2 ? filled[3] : "");
			login.loginButton.performClick();
			assertEquals(app.getString(messages[i]), error(fields[i]));
			// No progress dialog means no request was sent.
			assertTrue(!login.progressDialog.isShowing());
		}
	}

	@Test
	public void duplicateSessionIsForcedAfterAsking() throws Exception {
		// The first login leaves admin signed in, so the second one gets the duplicate-session
		// question.
		submit(openLogin(new Intent()), "demo", "admin", "admin123");
		nextStarted();
		LoginActivity login = openLogin(new Intent());
		submit(login, "demo", "admin", "admin123");
		// The sign-in time varies, so only the start of the message is compared.
		assertTrue(alertMessage(), alertMessage().startsWith("Admin Lee is already signed in since 20"));
		assertTrue(alertMessage().contains("from 127.0.0.1"));

		// Confirming forces the login through.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !login.progressDialog.isShowing());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordsAreCountedUpToTheLimit() throws Exception {
		LoginActivity login = openLogin(new Intent());
		// Five wrong passwords: 1 to 4 show the count, 5 locks the account. From the third on a
		// captcha is required, so later tries answer it and each must load a new image.
		for (int count = 1; count <= 5; count++) {
			if (login.captchaRequired) {
				login.captchaInput.setText(server.lastCaptcha);
			}
			Bitmap shown = login.captchaBitmap;
			submit(login, "demo", "agent", "wrong");
			assertEquals(count < 5 ? "The password is wrong (" + count + " of 5 attempts)."
					: "The password was wrong 5 times; the account is locked.", alertMessage());
			assertEquals(count >= 3, login.captchaRequired);
			if (count >= 3) {
				waitFor(() -> login.captchaBitmap != null && login.captchaBitmap != shown);
			}
		}
		// A different company gets the plain invalid-password message without a counter.
		submit(openLogin(new Intent()), "open", "guest", "wrong");
		assertEquals(app.getString(R.string.invalid_password), alertMessage());
	}

	@Test
	public void captchaMustBeAnsweredAfterThreeWrongPasswords() throws Exception {
		LoginActivity login = openLogin(new Intent());
		for (int i = 0; i < 3; i++) {
			submit(login, "demo", "admin", "wrong");
		}
		assertEquals(View.VISIBLE, login.captchaLayout.getVisibility());
		// 148 is the width the test server's captcha image has.
		waitFor(() -> login.captchaBitmap != null && login.captchaBitmap.getWidth() == 148);

		// With the captcha empty, the field error appears and nothing is submitted.
		login.loginButton.performClick();
		assertEquals(app.getString(R.string.captcha_required), error(login.captchaInput));

		Bitmap first = login.captchaBitmap;
		// A wrong answer is refused and a new image replaces the old one.
		login.captchaInput.setText("0");
		submit(login, "demo", "admin", "admin123");
		assertEquals(app.getString(R.string.invalid_captcha), alertMessage());
		waitFor(() -> login.captchaBitmap != first);

		login.captchaInput.setText(server.lastCaptcha);
		submit(login, "demo", "admin", "admin123");
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void refusalsShowTheirMessageAndStayOnLogin() throws Exception {
		String[][] cases = {
			{"demo", "nobody", "x", "No such CP code or login ID."},
			{"lapsed", "agent", "agent123", "The licence has expired."},
			{"nolicense", "agent", "agent123", "The company has no valid licence."},
			{"demo", "retired", "retired123", "The account has expired."},
			{"demo", "office", "office123", "Sign-in is not allowed from this IP address."},
			{"demo", "laptop", "laptop123", "Sign-in is not allowed from this device."},
		};
		for (String[] c : cases) {
			// Each refusal sets status 333, so it is reset before every case.
			app.setStatusCode(0);
			LoginActivity login = openLogin(new Intent());
			submit(login, c[0], c[1], c[2]);
			assertEquals(c[3], alertMessage());
			assertEquals(333, app.statusCode);
			assertNull(shadowOf(app).getNextStartedActivity());
			assertTrue(!login.isFinishing());
		}

		// "solo" admits one signed-in user; the second gets refused.
		submit(openLogin(new Intent()), "solo", "first", "first123");
		nextStarted();
		submit(openLogin(new Intent()), "solo", "second", "second123");
		assertEquals("Too many users are signed in.", alertMessage());

		// With OTP required on the server, a wrong code gives only the generic failure.
		server.otpLogin = true;
		LoginActivity login = openLogin(new Intent().putExtra("requiredOtpLogin", true));
		login.otpInput.setText("000000");
		submit(login, "demo", "agent", "agent123");
		assertEquals("Sign-in failed.", alertMessage());
	}

	@Test
	public void expiredPasswordOpensTheManagerPage() throws Exception {
		submit(openLogin(new Intent()), "demo", "stale", "stale123");
		assertEquals(app.getString(R.string.password_expired), alertMessage());
		// Besides the alert, a browser is opened on the server's /manager page.
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.getUrl() + "/manager", browser.getDataString());
	}

	@Test
	public void unreachableServerGivesLoginError() throws Exception {
		server.stop();
		submit(openLogin(new Intent()), "demo", "agent", "agent123");
		assertEquals(app.getString(R.string.login_error), alertMessage());
	}

	@Test
	public void settingsMenuOpensLoginSettings() throws Exception {
		LoginActivity login = openLogin(new Intent());
		shadowOf(login).clickMenuItem(R.id.action_settings);
		Intent settings = nextStarted();
		assertEquals(LoginSettingsActivity.class.getName(), settings.getComponent().getClassName());
		// Setting the settings screen up must not change the URL requests go to.
		Robolectric.buildActivity(LoginSettingsActivity.class, settings).setup();
		assertEquals(server.getUrl() + "/x", app.getServerInfo().getUrl(app, "/x"));
	}
}
