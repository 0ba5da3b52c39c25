package com.lanravex.android.wizhelper;

import android.content.Context;

/**
 * The web service's addresses: the built-in server URL and the URL of every request, which the
 * application's UrlProvider builds.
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
}
