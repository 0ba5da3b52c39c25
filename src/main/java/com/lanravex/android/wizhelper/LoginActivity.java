/*
 * Collects login credentials, checks them locally and posts them to the server's login endpoint,
 * then acts on the JSON result: success stores the token and opens the main screen, while other
 * results show messages, ask for a captcha or offer a forced login. When the app has an auto-start
 * user id, the screen hides its action bar and checks the storage permission; in API mode it then
 * either returns to a live remote session or logs in by itself with a forced login. The launched
 * flag records a hand-off to another activity; if the activity is destroyed without one, onDestroy
 * sets a status code and terminates the app.
 */
package com.lanravex.android.wizhelper;

import support.BrowserUtils;
import app.support.DeviceInfoStore;
import app.support.DialogUtils;
import app.support.HttpUtils;
import app.support.HttpUtils.HttpRequest;
import app.support.PrefsUtils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanravex.android.remote.RemoteActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {
	
	private final static Logger logger = Logger.getLogger (LoginActivity.class);
	
	Context context;
	WizHelperApplication app;
	
	ProgressDialog progressDialog;
	
	TextInputLayout otpInputLayout;
	EditText cpCodeInput;
	EditText loginIdInput;
	EditText passwordInput;
	EditText captchaInput;
	EditText otpInput;
	Button loginButton;
	CheckBox autoLoginCheck;
	CheckBox saveInfoCheck;
	ImageView captchaImage;
	LinearLayout captchaLayout;
	Bitmap captchaBitmap;

	/**
	 * Set from the launching intent's requiredOtpLogin extra; shows the OTP field and makes it
	 * mandatory.
	 */
	boolean otpRequired;
	/**
	 * Makes the captcha field mandatory and adds captchaValue to the request; requestCaptcha sets
	 * it and every login response first clears it.
	 */
	boolean captchaRequired;
	
	/**
	 * Set just before handing off to MainActivity or RemoteActivity, so onDestroy can tell a
	 * hand-off from the user leaving.
	 */
	boolean launched;
	/**
	 * Set when the system says a rationale should be shown for a missing permission.
	 */
	boolean permissionRejected;

	private static final String[] requiredPermissions = new String[] {
		Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		// The cast needs the application object to be a WizHelperApplication.
		app = (WizHelperApplication) getApplicationContext ();
		context = this;

		setContentView (R.layout.activity_login);
		otpRequired = getIntent ().getBooleanExtra ("requiredOtpLogin", false);
		// Runs after setContentView because it looks up views from that layout.
		initViews ();
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater ().inflate (R.menu.login_menu, menu);
		return true;
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy ();
		// Leaving without a hand-off ends the whole app with status code 920.
		if (! launched) {
			app.setStatusCode (920);
			app.terminate ();
		}
		// Frees the pixel memory of the last captcha image.
		if (captchaBitmap != null) {
		        captchaBitmap.recycle ();
			captchaBitmap = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getItemId () == R.id.action_settings) {
			startActivity (new Intent (this, LoginSettingsActivity.class));
			return true;
		}
		
		return super.onOptionsItemSelected (item);
	}
	
	private void initViews () {
		progressDialog = new ProgressDialog (LoginActivity.this);
		// Not cancelable, so the dialog stays until a login callback dismisses it.
		progressDialog.setCancelable (false);

		getSupportActionBar ().setTitle (R.string.login_action_bar_title);
		getSupportActionBar ().setSubtitle (R.string.login_action_bar_subtitle);

		FrameLayout basicLayout = (FrameLayout) findViewById (R.id.basic_layout);
		LinearLayout embeddedLayout = (LinearLayout) findViewById (R.id.embedded_layout);
		// API mode shows the embedded layout and hides the basic one; otherwise the reverse.
		if (app.isApiMode ()) {
			embeddedLayout.setVisibility (View.VISIBLE);
			basicLayout.setVisibility (View.GONE);
		} else{
			basicLayout.setVisibility (View.VISIBLE);
			embeddedLayout.setVisibility (View.GONE);
		}

		captchaLayout = (LinearLayout) findViewById (R.id.captcha_layout);
		otpInputLayout = (TextInputLayout) findViewById (R.id.otp_input_layout);
		cpCodeInput = (EditText) findViewById (R.id.cp_code_input);
		cpCodeInput.setPrivateImeOptions ("defaultInputmode=english;");
		// A fixed CP code from the application fills the field and hides it, so the user cannot
		// change it.
		if (app.getFixedCpCode () != null) {
			cpCodeInput.setText (app.getFixedCpCode ());
			cpCodeInput.setVisibility (View.GONE);
		}
		loginIdInput = (EditText) findViewById (R.id.login_id_input);
		loginIdInput.setPrivateImeOptions ("defaultInputmode=english;");
		passwordInput = (EditText) findViewById (R.id.password_input);
		captchaInput = (EditText) findViewById (R.id.captcha_input);
		otpInput = (EditText) findViewById (R.id.otp_input);
		autoLoginCheck = (CheckBox) findViewById (R.id.auto_login_check);
		saveInfoCheck = (CheckBox) findViewById (R.id.save_info_check);
		loginButton =  (Button) findViewById (R.id.login_button);
		captchaImage = (ImageView) findViewById (R.id.captcha_image);

		ImageView wizLogo = (ImageView) findViewById (R.id.logo_image);
		wizLogo.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View view) {
				Intent webIntent = new Intent (Intent.ACTION_VIEW, 
					Uri.parse ("http://homepage.example"));
				startActivity (webIntent);
			}
		});       

		if (otpRequired) {
			otpInputLayout.setVisibility (View.VISIBLE);
		}

		String saveInfoCode = PrefsUtils.getPrefs (this).getString ("saveInfoCpCode", null);
		String saveInfoId = PrefsUtils.getPrefs (this).getString ("saveInfoLoginId", null);
		// Saved details exist only after a login with the save box checked, so the box starts
		// checked to keep them saved.
		if (saveInfoCode != null) {
			saveInfoCheck.setChecked (true);
			cpCodeInput.setText (saveInfoCode);
			loginIdInput.setText (saveInfoId);
		}
		
		loginButton.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View view) {
				onLoginClicked ();
			}
		});

		logger.debug ("app.getSimpleAutoStartUpControlUserId() = [" + app.getSimpleAutoStartUpControlUserId () + "] alive remove activity ? " + app.isRemoteActivityAlive () + " ");

		// An auto-start user id starts the permission check, which leads to autoLogin without a
		// tap.
		if (app.getSimpleAutoStartUpControlUserId () != null) {
			getSupportActionBar ().hide ();
			checkPermissions ();
		}
	}
	
	private void onLoginClicked () {
		login (false);
	}

	private void login (boolean force) {
		// All fields are trimmed, so input made only of spaces counts as empty.
		String cpCode = cpCodeInput.getText ().toString ().trim ();
		String loginId = loginIdInput.getText ().toString ().trim ();
		String password = passwordInput.getText ().toString ().trim ();
		String captcha = captchaInput.getText ().toString ().trim ();
		String otp = otpInput.getText ().toString ().trim ();

		// Checks run in order CP code, login id, password, OTP, captcha; the first empty one gets
		// focus and an error and stops the login.
		if (cpCode.length () == 0) {
			cpCodeInput.requestFocus ();
			DialogUtils.showFieldError (cpCodeInput, 
				R.string.cp_code_required);
			return;
		}
		if (loginId.length () == 0) {
			loginIdInput.requestFocus ();
			DialogUtils.showFieldError (loginIdInput, 
				R.string.login_id_required);
			return;
		}
		// The password may be empty when an auto-start user id is set; autoLogin fills in no
		// password.
		if (app.getSimpleAutoStartUpControlUserId () == null && password.length () == 0) {
			passwordInput.requestFocus ();
			DialogUtils.showFieldError (passwordInput, 
				R.string.password_required);
			return;
		}
		if (otpRequired && otp.length () == 0) {
			otpInput.requestFocus(); 
			DialogUtils.showFieldError(otpInput, 
				R.string.otp_required);
			return;	
		}
		if (captchaRequired && captcha.length () == 0) {
			captchaInput.requestFocus ();
			DialogUtils.showFieldError(captchaInput, 
				R.string.captcha_required);
			return;
		}

		// The save choice is applied before the request, so it holds even if the login then fails.
		if (saveInfoCheck.isChecked ()) {
			PrefsUtils.saveValue (this, "saveInfoCpCode", cpCode);
			PrefsUtils.saveValue (this, "saveInfoLoginId", loginId);
		} else {
			PrefsUtils.removeValue (this, "saveInfoCpCode");
			PrefsUtils.removeValue (this, "saveInfoLoginId");
		}

		progressDialog.setMessage (getString (R.string.login_progress));
		progressDialog.show ();

		logger.info ("request >> login");
		// The response is parsed as JSON, which is why onSuccess casts it to JsonObject.
		HttpRequest httpRequest = new HttpRequest ()
			.setUrl (app.getServerInfo ().getUrl (this, "/external/support/login.do"))
			.setMethod (HttpUtils.HttpMethod.POST)
			.setResponseType (HttpUtils.ResponseType.GSON)
			.setCallbacksEnabled (true)
			.addParam ("cpCode", cpCode)
			.addParam ("loginId", loginId)
			.addParam ("password", password)
			.addParam ("otpCode", otp)
			.addParam ("deviceType", String.valueOf (1))
			.addParam ("os", "android")
			.addParam ("deviceName", android.os.Build.MODEL)
			.addParam ("macAddr", PrefsUtils.getPrefs (this).getString ("macAddr", ""))
			.setCallback (new HttpUtils.HttpCallback () {
				@Override
				public void onError (HttpRequest httpRequest) {
					// A failed request closes the progress dialog and shows the generic login
					// error.
					logger.debug ("onFailure ");
					progressDialog.dismiss ();
					showMessage (getString (R.string.login_error));
				}

				@Override
				public void onSuccess (HttpRequest httpRequest, Object response) {
					handleLoginResult (httpRequest, (JsonObject) response);
				}
			});
		// These optional parameters are added after the builder chain but before execute, so they
		// still go out with the request.
		if (captchaRequired) {
			httpRequest.addParam ("captchaValue", captcha);
		}
		if (force) {
			httpRequest.addParam ("forceLogin", String.valueOf (true));
		}
		// API mode adds the API key and user details; 6 is passed to getInt as the default user
		// level.
		if (app.isApiMode ()) {
			httpRequest.addParam ("apiKey", app.getApiKey ())
				.addParam ("apiUserName", app.getApiInfo ().getString ("apiUserName"))
				.addParam ("apiUserLevel", String.valueOf (app.getApiInfo ().getInt ("apiUserLevel", 6)));
		}
		httpRequest.execute (this);
	}

	/**
	 * Call to request permissions at runtime for Marshmallow and above. 
	 */
	private void requestPermissions (final String [] permissions) {
		//get and request permissions
		androidx.core.app.ActivityCompat.requestPermissions (this, 
			permissions, 1); 
	}

	/**
	 * Called after permission request requestPermissions call.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
		// Only answers to the request made with code 1 in requestPermissions are handled.
		if (requestCode != 1) {
			return;
		}

		logger.debug ("req >> " + grantResults);
		// Counts granted results; autoLogin runs only when every requested permission was granted.
		// Empty arrays, as delivered for an interrupted request, give 0 == 0 and also lead to
		// autoLogin.
		int granted = 0;
		if (grantResults.length > 0) {
			for (int index = 0; index < grantResults.length; index++) {				
				if (grantResults [index] == PackageManager.PERMISSION_GRANTED) {
					granted++;
				}
			}
		}
				
		if (permissions.length == granted) {
			logger.debug ("all permission grated.");
			autoLogin ();
		} else if (permissions.length != granted) {
			// Otherwise a non-cancelable dialog offers the app's settings page, and either button
			// finishes this activity.
			Dialog dialog = new AlertDialog.Builder(this).setCancelable (false)
														.setTitle (R.string.permission_title)
														.setMessage (R.string.permission_message)
														.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
															@Override
															public void onClick (DialogInterface	dialog, int buttonIndex) {						
																Intent intent = new Intent();
																intent.setAction (Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
																intent.setData (Uri.fromParts ("package", getPackageName (), null));
 
																startActivity (intent);
																finish ();
															}
														})
														.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener () {
															@Override
															public void onClick (DialogInterface	dialog, int buttonIndex) {
																finish ();
															}		
														})
														.create ();

			// Skipped when the activity is already finishing.
			if (! isFinishing()){
				dialog.show();
			}
		}
	}

	/**
	 * Called when check permission.
	 */
	private void checkPermissions () {
		// Runtime permissions exist from Android 6.0 on; older versions go straight to autoLogin.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = requiredPermissions;
			List<String> permissionList = new ArrayList<String> ();

			for (String permission : permissions) {
				if (androidx.core.content.ContextCompat.checkSelfPermission (LoginActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
					// A missing permission is requested either way; the rationale case only also
					// sets permissionRejected.
					if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale (LoginActivity.this, permission)) {
						logger.debug ("reject permision >> " + permission);
						permissionRejected = true;
						permissionList.add (permission);
					} else {
						permissionList.add (permission);

						logger.debug ("not granted permission = " + permission);
					}
				} else {
					logger.debug ("granted permission >> " + permission);
				}
			}

			// With nothing missing no request is needed and autoLogin runs at once.
			if (permissionList.isEmpty ()) {
				autoLogin ();
				return;
			}

			String[] deniedPermission = permissionList.toArray (new String[permissionList.size ()]);
			// The request covers the whole requiredPermissions array; the answer arrives in
			// onRequestPermissionsResult.
			requestPermissions (permissions);
		} else {
			logger.debug ("Under Android 6.0 No required permission grant.");
			autoLogin ();
		}
	}

	private void autoLogin () {
		// Outside API mode the automatic path stops here and the form waits for the user.
		if (! app.isApiMode ()) {
			return;
		}

		// With a remote session still alive, the screen returns straight to it instead of logging
		// in again.
		if (app.isRemoteActivityAlive ()) {
			launched = true;
			startActivity (new Intent (this, RemoteActivity.class));
			finish ();
		} else{
			// Fills the form with the literal apiCpCode and the auto-start user id, then logs in
			// with forceLogin set, the same flag the duplicate dialog's force button sends.
			cpCodeInput.setText ("apiCpCode");
			loginIdInput.setText (app.getSimpleAutoStartUpControlUserId ());
			login (true);
		}
	}
	
	private void handleLoginResult (HttpRequest httpRequest, JsonObject json) {
		// Every response first closes the progress dialog and hides the captcha; only the
		// invalidCaptcha and showCaptcha paths bring it back.
		progressDialog.dismiss ();

		captchaRequired = false;
		captchaLayout.setVisibility (View.GONE);

		try {
			String result = json.get ("result").getAsString ();
			// Integer.MIN_VALUE marks count or maxCount as absent from the response.
			int count = Integer.MIN_VALUE;
			if (json.has ("count")) {
				count = json.get ("count").getAsInt ();
			}
			int maxCount = Integer.MIN_VALUE;
			if (json.has ("maxCount")) {
				maxCount = json.get ("maxCount").getAsInt ();
			}
			if (result.equals ("success")) {
				String loginToken = json.get ("loginToken").getAsString ();
				app.setAccessCode ("1234");
				// An apiKey parameter marks an API-mode login; the server's cpCode then replaces
				// the one sent, so that is the CP code stored next.
				if (httpRequest.getParams ().containsKey ("apiKey")) {
					String cpCode = json.get ("cpCode").getAsString ();
					logger.debug ("=> set apiKey cpCode = " + cpCode);
					httpRequest.getParams ().put ("cpCode", cpCode);
				}
				DeviceInfoStore.putValue (context, DeviceInfoStore.DeviceKey.CpCode, httpRequest.getParams ().get ("cpCode"));
				DeviceInfoStore.putValue (context, DeviceInfoStore.DeviceKey.LoginId, httpRequest.getParams ().get ("loginId"));
				app.setLoginToken (loginToken);
				// The auto-login choice is saved on each success, true or false.
				if (autoLoginCheck.isChecked ()) {
					PrefsUtils.saveValue (this, "autoLogin", true);
				} else{
					PrefsUtils.saveValue (this, "autoLogin", false);
				}
				openMainActivity ();
			} else if (result.equals ("duplicate")) {
				// Another session is active: the dialog shows its name, time and IP, the force
				// button repeats the login with force set, and cancel does nothing.
				AlertDialog alert = new AlertDialog.Builder (this).setCancelable (false)
					.setTitle (R.string.duplicate_login_title)
					.setMessage (Html.fromHtml (String.format (getString (R.string.duplicate_login_message),
						json.get ("name").getAsString (),
						json.get ("time").getAsString (),
						json.get ("ip").getAsString ())))
					.setPositiveButton (R.string.force_login, new DialogInterface.OnClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int which) {
							login (true);
						}
					})
					.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener () {
						@Override
						public void onClick (DialogInterface dialog,int which) {
						}
					}).create ();
				alert.show ();
			} else if (result.equals ("invalidCaptcha")) {
				DialogUtils.showAlertRes (context, R.string.alert_title, R.string.invalid_captcha);

				// Shows the captcha and fetches a new image, so the next attempt must include it.
				captchaRequired = true;
				requestCaptcha ();
			} else if (result.equals ("invalidPassword")) {
				logger.debug (">>>>>>>>>>>> result " + result + " , count :" + count + ", maxCount: " + maxCount);
				// Example: no count gives 0 and the plain invalid-password alert; count -2 gives
				// the limit alert with maxCount; count 3 gives the count alert with maxCount and
				// 3.
				if (count == Integer.MIN_VALUE) {
					count = 0;
				}
				if (count == -2) {
					DialogUtils.showAlert (context, getString (R.string.alert_title), 
						getString (R.string.invalid_password_limit, maxCount));
				} else if (count > 0) {
					DialogUtils.showAlert (context, getString (R.string.alert_title), 
						getString (R.string.invalid_password_count, maxCount, count));
				} else{
					DialogUtils.showAlertRes (context, R.string.alert_title, R.string.invalid_password);
				}

				// Only the presence of showCaptcha counts, not its value.
				if (json.has ("showCaptcha")) {
					requestCaptcha ();
				} else {
					captchaRequired = false;
					captchaLayout.setVisibility (View.GONE);
				}
			} else if (result.equals ("failed")) {
				String message = null;
				// count -1 picks the message without a count; any other value, absent included,
				// picks the plain failure message.
				if (count == -1) {
					message = getString (R.string.login_failed_no_count);
				} else {
					message = getString (R.string.login_failed);
				}
				showMessage (message);
			} else if (result.equals ("invalidAspSolutionLicense")) {
				showMessage (getString (R.string.invalid_asp_solution_license));
			} else if (result.equals ("userIpAddrNotMatched")) {
				showMessage (getString (R.string.user_ip_addr_not_matched));
			} else if (result.equals ("userMacAddrNotMatched")) {
				showMessage (getString (R.string.user_mac_addr_not_matched));
			} else if (result.equals ("userExpired")) {
				showMessage (getString (R.string.user_expired));
			} else if (result.equals ("concurrentCountExceeded")) {
				showMessage (getString (R.string.concurrent_count_exceeded));
			} else if (result.equals ("passwordExpired")) {
				String message = getString (R.string.password_expired);
				// Opens the server's /manager page in a browser alongside the message.
				BrowserUtils.openUrl (context, app.getServerInfo ().getUrl (context, "/manager"));
				showMessage (message);
			} else if (result.equals ("licenseExpired")) {
				showMessage (getString (R.string.license_expired));
			} else if (result.equals ("apiFailed")) {
				// The server's code value is appended to the generic error text.
				showMessage (getString (R.string.login_error) + " " + json.get ("code").getAsString ());
			} else {
				// An unknown result shows the alert with a null message.
				showMessage (null);
			}
		} catch (Exception exc) {
			// A missing or mistyped field, such as no result key, ends here and shows the generic
			// login error.
			logger.error ("", exc);
			showMessage (getString (R.string.login_error));
		}
	}
	
	private void showMessage (String message) {
		// Every message shown through here also sets status code 333 on the application; the
		// duplicate, captcha and password alerts bypass it.
		app.setStatusCode (333);
		DialogUtils.showAlert (context, getString (R.string.alert_title), message);
	}
	
	private void requestCaptcha () {
		// Makes the captcha mandatory and clears old input before the new image arrives.
		captchaRequired = true;
		captchaLayout.setVisibility (View.VISIBLE);
		captchaInput.setText (null);

		new HttpUtils.HttpRequest ()
			.setUrl (app.getServerInfo ().getUrl (this, "/captcha/img"))
			.setMethod (HttpUtils.HttpMethod.GET)
			.setResponseType (HttpUtils.ResponseType.BINARY)
			.setCallback (new HttpUtils.HttpCallback () {
				@Override
				public void onError (HttpRequest httpRequest) {
					// On error only a log line is written; the captcha field stays visible with
					// the previous image.
					logger.debug ("onFailure ");
				}

				@Override
				public void onSuccess (HttpRequest httpRequest, Object response) {
					logger.debug ("onSuccess");
					byte [] data = (byte []) response;
					// The previous image is recycled before the new one replaces it, so at most
					// one captcha bitmap is held.
					if (captchaBitmap != null) {
					        captchaBitmap.recycle ();
						captchaBitmap = null;
					}
					// decodeByteArray returns null for data it cannot decode, which leaves the
					// image view empty.
					captchaBitmap = BitmapFactory.decodeByteArray (data, 0, data.length);
					captchaImage.setImageBitmap (captchaBitmap);
				}
			})
			.execute (this);
	}

	private void openMainActivity () {
		// Set before finish so onDestroy does not terminate the app.
		launched = true;
		startActivity (new Intent (context, MainActivity.class));

		if (app.isApiMode ()) {
			// API mode swaps the default transition for a fade.
			overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
		}

		finish ();
	}
}
