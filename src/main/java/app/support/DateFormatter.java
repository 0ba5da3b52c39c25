/*
 * Formats a Date with java.text.DateFormat styles. The two short helpers use the default locale
 * with no zone override, and every path ends in formatDateZoned.
 */
package app.support;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateFormatter {
	public static String formatDate(final int dateStyle, final int timeStyle, final Date date) {
		return formatDateZoned(dateStyle, timeStyle, date, Locale.getDefault(), null);
	}

	public static String formatDateDefault(final int dateStyle, final Date date) {
		return formatDate(dateStyle, -1, date);
	}

	public static String formatDateZoned(final int dateStyle, final int timeStyle, final Date date, final Locale locale, final TimeZone timezone) {
		DateFormat dateFormat;
		// A time style of -1 selects a date-only formatter, so formatDateDefault prints no time.
		// Any other value formats both date and time with the given styles.
		if (timeStyle == -1) {
			dateFormat = DateFormat.getDateInstance(dateStyle, locale);
		} else {
			dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
		}
		// A null zone leaves the formatter on its default time zone.
		if (timezone != null) {
			dateFormat.setTimeZone(timezone);
		}

		return dateFormat.format(date);
	}
}
