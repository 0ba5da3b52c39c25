package com.lanravex.android.wizhelper;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;

import app.logging.LogInitializer;
import app.logging.LogInitializer.LogConfig;

import com.lanravex.android.remote.ControlBean;
import com.lanravex.android.remote.ProductType;
import com.lanravex.android.remote.RemoteActivity;
import com.lanravex.android.remote.RemoteSession;
import com.lanravex.android.remote.RfbConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import util.IdEncoder;

/**
 * The application: it starts logging, gives the web service's addresses and keeps the login state,
 * the last status code and the values the app was started with in API mode (the extras of the
 * intent that starts StartUpActivity). As the remote session it keeps each control system's
 * ControlBean and the queue of commands for the remote screen. BaseApplication supplies the hooks.
 */
public abstract class WizHelperApplication extends Application implements RemoteSession
{
	/** Key of the CP code and login id that DeviceInfoStore keeps encrypted. */
	private static final String KEY = "wizhelper.device";

	private final ServerInfo serverInfo = new ServerInfo (this);
	private Bundle apiInfo = new Bundle ();
	private String loginToken;
	/** What main.do answered after login: company, relay and broker addresses, user level. */
	private MainBean loginSession;
	/** The last status code the app reported (333 login message, 920 login left, ...). */
	int statusCode;
	/** Set while a remote screen is shown. */
	boolean remoteActivityAlive;
	String accessCode;
	long frameInterval;
	/** The ControlBean of each control system, by its id. */
	private final Map<String, ControlBean> remoteSettings = new HashMap<String, ControlBean> ();
	private final BlockingQueue<RemoteCommand> commands = new LinkedBlockingQueue<RemoteCommand> ();
	private final PageInfo pageInfo = new PageInfo ();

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

	public MainBean getLoginSession() {
		return loginSession;
	}

	void setLoginSession(MainBean loginSession) {
		this.loginSession = loginSession;
	}

	/** The launch asked for a new remote session (API mode's add-remote request). */
	public boolean isAddRemoteRequested() {
		return apiInfo.getBoolean ("addRemoteRequest");
	}

	public boolean isDeviceListDisabled() {
		return getSimpleAutoStartUpControlUserId () != null;
	}

	/** This installation's id, made once: the sender of device requests and the MQTT client. */
	public String getSenderId() {
		SharedPreferences prefs = getPreferences ();
		if (!prefs.contains ("senderId")) {
			prefs.edit ().putString ("senderId", UUID.randomUUID ().toString ()).commit ();
		}
		return prefs.getString ("senderId", null);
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

	/** Reports a status code with its values; the agent's transport is not in the app, so the app keeps the last code. */
	public void sendAgentRequest(int code, Map<String, String> params) {
		setStatusCode (code);
	}

	/** Records a status code of a remote session (352 wait failed, 412 start failed, 902 started, ...). */
	public void reportStatus(int code) {
		sendAgentRequest (code, null);
	}

	public void reportStatusWithData(int code, Map<String, String> params) {
		sendAgentRequest (code, params);
	}

	public void terminate() {
		Process.killProcess (Process.myPid ());
	}

	public Map<String, ControlBean> getRemoteSettingsMap() {
		return remoteSettings;
	}

	public ControlBean getRemoteSettings(String controlSystemId) {
		return remoteSettings.get (controlSystemId);
	}

	public void putRemoteSettings(String controlSystemId, ControlBean bean) {
		remoteSettings.put (controlSystemId, bean);
	}

	@Override
	public Class getActivityClass() {
		return RemoteActivity.class;
	}

	@Override
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences (this);
	}

	@Override
	public Map<String, ControlBean> getSettings() {
		return remoteSettings;
	}

	@Override
	public ControlBean createControlBean(String controlSystemId) {
		ControlBean bean = new ControlBean ();
		bean.setControlSystemId (controlSystemId);
		remoteSettings.put (controlSystemId, bean);
		return bean;
	}

	@Override
	public RfbConnection connect(ControlBean controlBean) throws IOException {
		return new RfbConnection (controlBean);
	}

	@Override
	public void setFrameInterval(long interval) {
		frameInterval = interval;
	}

	@Override
	public ProductType getProductType() {
		return ProductType.AsDoctor;
	}

	@Override
	public void sendCommand(RemoteCommand command) {
		commands.add (command);
	}

	@Override
	public BlockingQueue<RemoteCommand> getQueue() {
		return commands;
	}

	@Override
	public PageInfo getPageInfo() {
		return pageInfo;
	}

	@Override
	public LogConfig getLogConfig() {
		return createLogConfig ();
	}

	@Override
	public Locale getLocale() {
		return getDefaultLocale ();
	}

	/** The ControlBean of the session whose relay guid is given. */
	@Override
	public ControlBean getSession(String guid) {
		for (Map.Entry<String, ControlBean> entry : remoteSettings.entrySet ()) {
			if (IdEncoder.encode (entry.getKey ()).equals (guid)) {
				return entry.getValue ();
			}
		}
		return null;
	}
}
