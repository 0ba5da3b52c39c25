package com.lanravex.android.wizhelper;

import android.content.Context;

/**
 * The web service's addresses: the built-in server URL, the URL of every request, which the
 * application's UrlProvider builds, and the device-status websocket beside them; and whether the
 * service of the logged-in company controls devices through jobs.
 */
public class ServerInfo {
	private final WizHelperApplication app;

	ServerInfo(WizHelperApplication app) {
		this.app = app;
	}

	public String getWebServerUrl() {
		return app.getString(R.string.web_server_url);
	}

	public String getUrl(Context context, String path) {
		return app.getUrlProvider().buildUrl(context, path);
	}

	public String getWebSocketUrl(Context context) {
		return getUrl(context, "/websocket").replaceFirst("^http", "ws");
	}

	/** Service type 2 is the service whose device control needs an approved job. */
	public boolean usesJobPolicy() {
		MainBean session = app.getLoginSession();
		return session != null && session.getServiceInfo().getServiceType() == 2;
	}
}
