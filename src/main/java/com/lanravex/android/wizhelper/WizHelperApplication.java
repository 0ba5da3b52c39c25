package com.lanravex.android.wizhelper;

import android.app.Application;
import android.os.Bundle;
import android.os.Process;

import app.logging.LogInitializer;
import app.logging.LogInitializer.LogConfig;

import java.util.Locale;

/**
 * The application: it starts logging, gives the web service's addresses and keeps the login state,
 * the last status code and the values the app was started with in API mode (the extras of the
 * intent that starts StartUpActivity). BaseApplication supplies the hooks.
 */
public abstract class WizHelperApplication extends Application
{
	/** Key of the CP code and login id that DeviceInfoStore keeps encrypted. */
	private static final String KEY = "wizhelper.device";

	private final ServerInfo serverInfo = new ServerInfo (this);
	private Bundle apiInfo = new Bundle ();
	private String loginToken;
	String accessCode;
	/** The last status code the app reported (333 login message, 920 login left, ...). */
	int statusCode;
	/** Set while a remote screen is shown. */
	boolean remoteActivityAlive;

	public abstract LogConfig createLogConfig();

	public abstract String getFixedCpCode();

	public abstract UrlProvider getUrlProvider();

	public abstract Locale getDefaultLocale();

	@Override
	public void onCreate() {
		super.onCreate ();
		LogInitializer.initLogging (this, createLogConfig ());
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setApiInfo(Bundle extras) {
		apiInfo = extras != null ? extras : new Bundle ();
	}

	public Bundle getApiInfo() {
		return apiInfo;
	}

	public String getApiKey() {
		return apiInfo.getString ("apiKey");
	}

	public boolean isApiMode() {
		return getApiKey () != null;
	}

	public String getSimpleAutoStartUpControlUserId() {
		return apiInfo.getString ("simpleAutoStartUpControlUserId");
	}

	public boolean isRemoteActivityAlive() {
		return remoteActivityAlive;
	}

	public boolean isLoggedIn() {
		return loginToken != null;
	}

	public String getLoginToken() {
		return loginToken;
	}

	public void setLoginToken(String loginToken) {
		this.loginToken = loginToken;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	public String getKey() {
		return KEY;
	}

	public void setStatusCode(int code) {
		statusCode = code;
	}

	public void terminate() {
		Process.killProcess (Process.myPid ());
	}
}
