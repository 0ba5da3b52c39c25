/*
 * Supplies fixed application settings: DEBUG-level logging with debug output off, the default URL
 * provider, and null for both the fixed CP code and the default locale.
 */
package com.lanravex.android.wizhelper;

import app.logging.LogInitializer.LogConfig;

import java.util.Locale;

import org.apache.log4j.Level;

public class BaseApplication extends WizHelperApplication
{
	@Override
	public LogConfig createLogConfig() {
		return new LogConfig ("avc-asp")
			.withLevel (Level.toLevel ("DEBUG"))
			.withDebug (false);
	}

	@Override
	public String getFixedCpCode() {
		return null;
	}
	
	@Override
	public UrlProvider getUrlProvider() {
		return new DefaultUrlProvider ();
	}

	@Override
	public Locale getDefaultLocale() {
		return null;
	}
}
