package com.lanravex.android.wizhelper;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Puts the path on the server URL that the login settings stored ("webServerHostAndPort"), or on
 * the built-in one when none is stored.
 */
public class DefaultUrlProvider implements UrlProvider {
	@Override
	public String buildUrl(Context context, String path) {
		WizHelperApplication app = (WizHelperApplication) context.getApplicationContext();
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("webServerHostAndPort", app.getServerInfo().getWebServerUrl()) + path;
	}
}
