package com.lanravex.android.wizhelper;

import android.content.Context;

/**
 * Builds the address of a web-service path. The application supplies it through getUrlProvider().
 */
public interface UrlProvider {
	String buildUrl(Context context, String path);
}
