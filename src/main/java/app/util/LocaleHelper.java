/*
 * Applies a language override held by the RemoteSession application object to a Context. If the
 * session has no locale, the context is returned unchanged. Otherwise a language-only Locale is
 * built and applied: newer platforms get a new configuration context, and older ones have their
 * shared Resources configuration changed in place.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.lanravex.android.remote.RemoteSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public abstract class LocaleHelper {

    private static final Logger LOG = Logger.getLogger(LocaleHelper.class);

    private static List SUPPORTED_LOCALES = new ArrayList<>(Arrays.asList(Locale.ENGLISH, Locale.KOREAN));

    public static Context applyForcedLocale(final Context context) {
        // The cast requires the application object to be a RemoteSession; any other application
        // class throws ClassCastException.
        RemoteSession session = (RemoteSession) context.getApplicationContext();
        Locale forcedLocale = session.getLocale();
        if (forcedLocale == null) {
            return context;
        }

        LOG.debug("-----------------------------------------------------------");
        LOG.debug("set force locale >> " + forcedLocale);
        LOG.debug("-----------------------------------------------------------");

        // Only the language is kept, so country and variant are dropped; for example, ko_KR
        // becomes ko.
        Locale locale = new Locale(forcedLocale.getLanguage());
        // The test is strictly greater than N, so API level 24 itself takes the legacy path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return createLocaleContext(context, locale);
        }
        return updateLocaleLegacy(context, locale);
    }

    private static Context createLocaleContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Mutates the configuration object from getResources and pushes it back with
     * updateConfiguration, which affects every user of these Resources; the same context is
     * returned.
     */
    private static Context updateLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

}
