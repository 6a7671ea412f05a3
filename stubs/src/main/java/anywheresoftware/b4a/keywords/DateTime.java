// Stand-in for the B4A runtime class anywheresoftware.b4a.keywords.DateTime, written from this
// project's callers: ticks (milliseconds since 1970 UTC), settable date/time formats and time zone,
// formatting and parsing with java.text.SimpleDateFormat.
package anywheresoftware.b4a.keywords;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import anywheresoftware.b4a.BA;

public class DateTime {
	public static final long TicksPerMinute = 60L * 1000L;
	public static final long TicksPerHour = 60L * 60L * 1000L;
	public static final long TicksPerDay = 24L * 60L * 60L * 1000L;

	private static String dateFormat = "MM/dd/yyyy";
	private static String timeFormat = "HH:mm:ss";
	private static TimeZone timeZone = null;
	private static BroadcastReceiver timeReceiver;

	private static TimeZone zone() {
		return timeZone != null ? timeZone : TimeZone.getDefault();
	}

	private static SimpleDateFormat fmt(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.getDefault());
		f.setTimeZone(zone());
		return f;
	}

	/** The current time in ticks. */
	public static long getNow() {
		return System.currentTimeMillis();
	}

	public static String getDateFormat() {
		return dateFormat;
	}

	public static void setDateFormat(String pattern) {
		fmt(pattern); // fails now on a bad pattern
		dateFormat = pattern;
	}

	public static void setTimeFormat(String pattern) {
		fmt(pattern);
		timeFormat = pattern;
	}

	/** Sets the time zone used by all DateTime methods: an offset in hours from UTC (0 = UTC). */
	public static void SetTimeZone(double offsetHours) {
		int ms = (int) Math.round(offsetHours * TicksPerHour);
		timeZone = new SimpleTimeZone(ms, ms == 0 ? "UTC" : "GMT" + (ms > 0 ? "+" : "") + offsetHours);
	}

	/** The date part of ticks, in DateFormat. */
	public static String Date(long ticks) {
		return fmt(dateFormat).format(new java.util.Date(ticks));
	}

	/** The time part of ticks, in TimeFormat. */
	public static String Time(long ticks) {
		return fmt(timeFormat).format(new java.util.Date(ticks));
	}

	private static long parse(String pattern, String text) {
		try {
			return fmt(pattern).parse(text).getTime();
		} catch (ParseException e) {
			throw new RuntimeException("Unparseable date: \"" + text + "\" (format: " + pattern + ")", e);
		}
	}

	/** Ticks of date, parsed with DateFormat: a time in the format is kept, a date alone gives 00:00. */
	public static long DateParse(String date) {
		return parse(dateFormat, date);
	}

	/** Ticks of the time in text (TimeFormat) on today's date. */
	public static long TimeParse(String time) {
		long t = parse(timeFormat, time);
		Calendar parsed = Calendar.getInstance(zone());
		parsed.setTimeInMillis(t);
		Calendar today = Calendar.getInstance(zone());
		today.setTimeInMillis(getNow());
		today.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
		today.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
		today.set(Calendar.SECOND, parsed.get(Calendar.SECOND));
		today.set(Calendar.MILLISECOND, parsed.get(Calendar.MILLISECOND));
		return today.getTimeInMillis();
	}

	/** Ticks of a date (DateFormat) and a time (TimeFormat). */
	public static long DateTimeParse(String date, String time) {
		return parse(dateFormat + " " + timeFormat, date + " " + time);
	}

	private static int get(long ticks, int field) {
		Calendar c = Calendar.getInstance(zone());
		c.setTimeInMillis(ticks);
		return c.get(field);
	}

	public static int GetHour(long ticks) {
		return get(ticks, Calendar.HOUR_OF_DAY);
	}

	public static int GetMinute(long ticks) {
		return get(ticks, Calendar.MINUTE);
	}

	public static int GetSecond(long ticks) {
		return get(ticks, Calendar.SECOND);
	}

	/**
	 * Listens to the device's time and time zone changes: each raises DateTime_TimeChanged on ba
	 * (a no-op when the module has no such sub).
	 */
	public static void ListenToExternalTimeChanges(final BA ba) {
		Context c = BA.applicationContext;
		if (c == null || ba == null)
			return;
		if (timeReceiver != null) {
			try {
				c.unregisterReceiver(timeReceiver);
			} catch (IllegalArgumentException e) {
				// registered on an earlier context
			}
		}
		timeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ba.raiseEvent(null, "datetime_timechanged");
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		c.registerReceiver(timeReceiver, filter);
	}
}
