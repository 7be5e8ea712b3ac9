package com.ixdaria.afc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for log line prefixes and for formatting, parsing and building dates.
 */
public class LogUtil
{
	/** Format of the timestamp that starts a debug log line. */
	private static final String LOG_PREFIX_FORMAT = "[yyyy/MM/dd HH:mm:ss]";

	/** Format of backup and restore job ids. */
	private static final String JOB_TIME_FORMAT = "yyyy-MM-dd-HH-mm-ss";

	/** Day value meaning the last day of the month. */
	private static final int LAST_DAY_OF_MONTH = 32;

	/** Week value meaning the last such weekday of the month. */
	private static final int LAST_WEEK = 6;

	/** Day values meaning any weekday (Monday to Friday) and any weekend day. */
	private static final int ANY_WEEKDAY = 8;
	private static final int ANY_WEEKEND_DAY = 9;

	// ///////////////////////////////////////////////////
	// log prefixes

	/**
	 * The current time as a log line prefix, e.g. "[2024/01/31 13:05:09]".
	 */
	public static String getLogPrefix()
	{
		return format(new Date(), LOG_PREFIX_FORMAT);
	}

	public static String getLinePrefix()
	{
		return getLogPrefix();
	}

	public static String getPrefix()
	{
		return getLogPrefix();
	}

	public static String getTimestamp()
	{
		return getLogPrefix();
	}

	public static String getTimeStamp()
	{
		return getLogPrefix();
	}

	public static String timestamp()
	{
		return getLogPrefix();
	}

	/**
	 * The log prefix in the given locale, or an empty string when timestamps are off.
	 */
	public static String getTimestamp(Locale locale, boolean bEnabled)
	{
		return bEnabled ? format(new Date(), LOG_PREFIX_FORMAT, locale) : "";
	}

	public static String formatTimestamp(Locale locale, boolean bEnabled)
	{
		return getTimestamp(locale, bEnabled);
	}

	// ///////////////////////////////////////////////////
	// formatting

	public static String format(Date date, String sPattern)
	{
		return format(date, sPattern, Locale.getDefault());
	}

	public static String format(Date date, String sPattern, Locale locale)
	{
		return formatDate(date, sPattern, locale, TimeZone.getDefault());
	}

	public static String formatDate(Date date, String sPattern)
	{
		return format(date, sPattern);
	}

	public static String formatDate(Date date, String sPattern, Locale locale)
	{
		return format(date, sPattern, locale);
	}

	public static String formatDate(Date date, String sPattern, Locale locale, TimeZone tz)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(sPattern, locale == null ? Locale.getDefault() : locale);
		sdf.setTimeZone(tz == null ? TimeZone.getDefault() : tz);
		return sdf.format(date);
	}

	public static String formatDateDefaultZone(Date date, String sPattern, Locale locale)
	{
		return formatDate(date, sPattern, locale, TimeZone.getDefault());
	}

	/**
	 * Formats as a job id, e.g. "2024-01-31-13-05-09".
	 */
	public static String formatDate(Date date)
	{
		return format(date, JOB_TIME_FORMAT);
	}

	public static String formatDate(Calendar cal)
	{
		return formatDate(cal.getTime(), JOB_TIME_FORMAT, Locale.getDefault(), cal.getTimeZone());
	}

	public static String formatCalendar(Calendar cal)
	{
		return formatDate(cal);
	}

	public static String formatLogTime(long lTime)
	{
		return formatDate(new Date(lTime));
	}

	public static String formatStartTime(long lTime)
	{
		return formatDate(new Date(lTime));
	}

	public static String formatTime(long lTime, TimeZone tz)
	{
		return formatDate(new Date(lTime), JOB_TIME_FORMAT, Locale.getDefault(), tz);
	}

	/**
	 * Splits a duration in milliseconds into hours, minutes and seconds.
	 */
	public static int[] splitDuration(long lDuration)
	{
		long seconds = Math.max(0L, lDuration) / 1000L;
		return new int[] { (int) (seconds / 3600L), (int) ((seconds / 60L) % 60L), (int) (seconds % 60L) };
	}

	/**
	 * Drops the milliseconds of a time.
	 */
	public static long normalizeTime(long lTime)
	{
		return lTime - (lTime % 1000L);
	}

	// ///////////////////////////////////////////////////
	// parsing

	/**
	 * Parses sDate by sPattern in the default zone; returns null when it does not match.
	 */
	public static Date parseDate(String sDate, String sPattern)
	{
		return parseDate(sDate, sPattern, Locale.getDefault(), TimeZone.getDefault());
	}

	public static Date parseDate(String sDate, String sPattern, Locale locale, TimeZone tz)
	{
		if (sDate == null)
		{
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(sPattern, locale == null ? Locale.getDefault() : locale);
		sdf.setTimeZone(tz == null ? TimeZone.getDefault() : tz);
		sdf.setLenient(false);
		try
		{
			return sdf.parse(sDate);
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	public static Date parse(String sDate, String sPattern)
	{
		return parseDate(sDate, sPattern);
	}

	/**
	 * The zone of the given id, or the default zone when the id is null or empty.
	 */
	public static TimeZone getTimeZone(String sId)
	{
		return (sId == null || sId.length() == 0) ? TimeZone.getDefault() : TimeZone.getTimeZone(sId);
	}

	// ///////////////////////////////////////////////////
	// calendars

	public static Calendar getCalendar()
	{
		return Calendar.getInstance();
	}

	/**
	 * Days in a month; iMonth counts from 1, e.g. 2 of 2024 gives 29.
	 */
	public static int getDaysInMonth(int iMonth, int iYear)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(iYear, iMonth - 1, 1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static Calendar getCurrentCalendar()
	{
		return getCalendar();
	}

	public static Calendar currentCalendar()
	{
		return getCalendar();
	}

	/**
	 * Midnight of the given date; iMonth counts from 1 and iDay 32 means the month's last day.
	 * Returns null for a date that does not exist.
	 */
	public static Calendar toCalendar(int iYear, int iMonth, int iDay)
	{
		Calendar cal = startOfMonth(iYear, iMonth);
		int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (iDay == LAST_DAY_OF_MONTH)
		{
			iDay = max;
		}
		if (iDay < 1 || iDay > max)
		{
			return null;
		}
		cal.set(Calendar.DAY_OF_MONTH, iDay);
		return cal;
	}

	public static Calendar getCalendar(int iYear, int iMonth, int iDay)
	{
		return toCalendar(iYear, iMonth, iDay);
	}

	/**
	 * The iWeek-th (6 means last) day of the month matching iDay: Calendar.SUNDAY to SATURDAY, 8
	 * for any weekday or 9 for any weekend day. iMonth counts from 1; null if there is none.
	 */
	public static Calendar toWeekOfMonthCalendar(int iYear, int iMonth, int iWeek, int iDay)
	{
		Calendar cal = startOfMonth(iYear, iMonth);
		int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		Calendar found = null;
		int count = 0;
		for (int d = 1; d <= max; d++)
		{
			cal.set(Calendar.DAY_OF_MONTH, d);
			if (matchesDay(cal.get(Calendar.DAY_OF_WEEK), iDay))
			{
				count++;
				found = (Calendar) cal.clone();
				if (count == iWeek && iWeek != LAST_WEEK)
				{
					return found;
				}
			}
		}
		return (iWeek == LAST_WEEK) ? found : null;
	}

	public static Calendar getCalendar(int iYear, int iMonth, int iWeek, int iDay)
	{
		return toWeekOfMonthCalendar(iYear, iMonth, iWeek, iDay);
	}

	/**
	 * The day iDay (Calendar.SUNDAY to SATURDAY) in week iWeek of the year; null if it does not
	 * fall in that year.
	 */
	public static Calendar toWeekOfYearCalendar(int iYear, int iWeek, int iDay)
	{
		Calendar cal = startOfMonth(iYear, 1);
		cal.set(Calendar.WEEK_OF_YEAR, iWeek);
		cal.set(Calendar.DAY_OF_WEEK, (iDay >= Calendar.SUNDAY && iDay <= Calendar.SATURDAY) ? iDay : Calendar.SUNDAY);
		cal.getTimeInMillis();
		return (cal.get(Calendar.YEAR) == iYear) ? cal : null;
	}

	public static Calendar getWeekCalendar(int iYear, int iWeek, int iDay)
	{
		return toWeekOfYearCalendar(iYear, iWeek, iDay);
	}

	private static Calendar startOfMonth(int iYear, int iMonth)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(iYear, iMonth - 1, 1, 0, 0, 0);
		return cal;
	}

	private static boolean matchesDay(int iDayOfWeek, int iDay)
	{
		boolean weekend = (iDayOfWeek == Calendar.SATURDAY) || (iDayOfWeek == Calendar.SUNDAY);
		if (iDay == ANY_WEEKDAY)
		{
			return !weekend;
		}
		if (iDay == ANY_WEEKEND_DAY)
		{
			return weekend;
		}
		return iDayOfWeek == iDay;
	}
}
