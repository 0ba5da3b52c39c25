/*
 * Entry screen that starts the app. It stores API info from the launching intent and shows either
 * the splash or main layout, depending on login state. If a remote session is already alive, it
 * shows a message and leaves without contacting the server. Otherwise it posts init.do and, on
 * success, launches LoginActivity with the otpLoginPermission flag, no sooner than one second
 * after onCreate. On failure it shows a dialog that exits or opens the login settings. Back
 * cancels the pending request.
 */
package com.lanravex.android.wizhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import app.support.HttpUtils.HttpCallback;
import app.support.HttpUtils.HttpMethod;
import app.support.HttpUtils.HttpRequest;
import app.support.HttpUtils.ResponseType;
import app.util.Messages;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class StartUpActivity extends Activity {

	private static final Logger LOG = Logger.getLogger(StartUpActivity.class);
	HttpRequest request;
	Context context;
	long startTime;
	Handler handler = new Handler();
	WizHelperApplication app;

	// Keeps the start screen visible for at least one second before launching
	private void launchAfterSplash(final Class activityClass,
			final boolean requiredOtpLogin) {
		final Intent intent = new Intent(this, activityClass);

		intent.putExtra("requiredOtpLogin", requiredOtpLogin);
		// Example: a response 300 ms after startTime gives delta 300, so the launch is posted for
		// 700 ms later. A response at 1500 ms launches at once.
		long delta = System.currentTimeMillis() - startTime;

		if (delta < 1000) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startAndFinish(intent);
				}
			}, 1000 - delta);
		} else
			startAndFinish(intent);
	}

	/** The splash delay's launch is dropped when the user leaves first. */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void startAndFinish(Intent intent) {
		startActivity(intent);
		finish();
	}

	private void requestInit() {
		request = new HttpRequest()
				.setUrl(app.getServerInfo().getUrl(this, "/external/support/init.do"))
				.setMethod(HttpMethod.POST)
				.setResponseType(ResponseType.JSON)
				.addParam("deviceType", String.valueOf(1))
				.setCallback(new HttpCallback() {
					@Override
					public void onError(HttpRequest request) {
						LOG.debug("onFailure ");

						AlertDialog dialog = new AlertDialog.Builder(context)
								.setCancelable(false)
								.setMessage(R.string.initFailed)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int which) {
												finish();
											}
										})
								.setNeutralButton(
										R.string.settings,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int which) {
												Intent intent = new Intent(
														context,
														LoginSettingsActivity.class);
												startActivity(intent);
												finish();
											}
										}).create();
						// The dialog is skipped when the activity is already finishing, for
						// example after back was pressed.
						if (!isFinishing())
							dialog.show();
					}

					@Override
					public void onSuccess(HttpRequest request, Object result) {

						JSONObject object = (JSONObject) result;

						try {
							boolean requiredOtpLogin = false;

							// A response without the key leaves OTP login not required.
							if (object.has("otpLoginPermission")) {
								requiredOtpLogin = object
										.getBoolean("otpLoginPermission");
							}

							launchAfterSplash(LoginActivity.class,
									requiredOtpLogin);

						} catch (Exception e) {
							LOG.error("", e);
							// A malformed response takes the same dialog path as a network
							// failure.
							onError(request);
						}
					}
				}).execute(StartUpActivity.this);
	}

	private void start() {
		requestInit();
	}

	@Override
	public void onBackPressed() {
		// request stays null on the remote-session path, where no init request is made.
		if (request != null)
			request.cancel();

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.debug("onCreate >> false");

		app = (WizHelperApplication) getApplicationContext();
		app.setApiInfo(getIntent().getExtras());
		context = this;
		setContentView(R.layout.activity_main);

		startTime = System.currentTimeMillis();

		// Another live remote-control session ends startup here: the task goes to the background
		// and the activity finishes.
		if (app.isRemoteActivityAlive()) {

			LOG.debug("start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> alive remote control.");
			Messages.show(StartUpActivity.this, "다른 세션에서 원격제어 중입니다.");

			moveTaskToBack(true);
			finish();

		} else {

			LinearLayout main = (LinearLayout) findViewById(R.id.main);
			LinearLayout splash = (LinearLayout) findViewById(R.id.splash);

			if (app.isLoggedIn()) {
				splash.setVisibility(View.VISIBLE);
				main.setVisibility(View.GONE);
			} else {
				main.setVisibility(View.VISIBLE);
				splash.setVisibility(View.GONE);
			}

			start();
		}
	}

}
