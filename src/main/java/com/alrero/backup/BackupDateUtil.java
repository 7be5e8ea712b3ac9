/*
 * Date helpers over LogUtil's format and parse, using two fixed patterns: "yyyy-MM-dd-HH-mm-ss"
 * for date-times and "yyyy-MM-dd" for dates. The formatters treat a null Date as the current time,
 * and several methods are thin wrappers that pass a string and a pattern straight through.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public final class BackupDateUtil extends LogUtil
{
	public BackupDateUtil()
	{
	}

	public static String currentDateTimeString()
	{
		return formatDateTime(null);
	}

	public static String formatDateTimeMillis(long pMillis)
	{
		return formatDateTime(new Date(pMillis));
	}

	public static String formatDateTime(Date pDate)
	{
		// A null date means now, which is how currentDateTimeString gets the current time.
		if(pDate == null)
		{
			pDate = new Date();
		}
		return LogUtil.format(pDate, "yyyy-MM-dd-HH-mm-ss");
	}

	public static String currentDateString()
	{
		return formatDate((Date) null);
	}

	public static String formatDate(Date pDate)
	{
		if(pDate == null)
		{
			pDate = new Date();
		}
		return LogUtil.format(pDate, "yyyy-MM-dd");
	}

	public static Date addOneDay(Date pDate, int pDayNum)
	{
		Calendar cal = LogUtil.getCalendar();
		cal.setTime(pDate);
		// Moves the date forward one calendar day; Calendar.add rolls the month and year over as
		// needed.
		cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}

	public static String extractDatePart(String s)
	{
		// Keeps the first 10 characters, the yyyy-MM-dd prefix of a date-time string; a shorter
		// string throws StringIndexOutOfBoundsException.
		return s.substring(0, 10);
	}

	public static String getLogFileBaseName(File pFile)
	{
		String s = FileUtil.getFileName(pFile.getAbsolutePath());
		int i = s.indexOf(".log");
		// Returns the text before the first ".log": "job.log" gives "job", while a name without
		// ".log", or one starting with it, gives "".
		return i > 0 ? s.substring(0, i) : "";
	}

	public static String nextDayString(String s, int days)
	{
		Calendar calendar = LogUtil.getCalendar();
		calendar.setTime(LogUtil.parse(s, "yyyy-MM-dd"));
		calendar.add(Calendar.DATE, 1);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		// Calendar.MONTH is zero-based, so month + 1 is printed, and the pad test month >= 9 means
		// a printed month of 10 or more; month index 8 prints "09". Days below 10 also get a
		// leading zero.
		return (new StringBuffer(String.valueOf(Integer.toString(year)))).append("-").append(month >= 9 ? "" : "0").append(Integer.toString(month + 1)).append("-").append(day >= 10 ? "" : "0").append(Integer.toString(day)).toString();
	}

	public static Date parseDateTime(String s)
	{
		return LogUtil.parse(s, "yyyy-MM-dd-HH-mm-ss");
	}

	public static Date parseDate(String pDate)
	{
		return LogUtil.parse(pDate, "yyyy-MM-dd");
	}

	public static String formatDateWithPattern(Date pDate, String pattern)
	{
		return LogUtil.format(pDate, pattern);
	}

	public static Date parseDateWithPattern(String s, String pattern)
	{
		return LogUtil.parse(s, pattern);
	}

	public static Date parseWithPattern(String s, String pattern)
	{
		return LogUtil.parse(s, pattern);
	}

	/** Today as yyyy-MM-dd. */
	public static String getDateString()
	{
		return currentDateString();
	}

	public static String formatYearMonth(long millis)
	{
		// First 7 characters of the date-time text, i.e. yyyy-MM.
		return formatDateTimeMillis(millis).substring(0, 7);
	}

	public static boolean isExpired(long pTime, long pLength)
	{
		// Expired only strictly after the end: with pTime 1000 and pLength 500, a current time of
		// 1500 is not expired but 1501 is.
		if(System.currentTimeMillis() > pTime + pLength)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void setTimeOfDay(Calendar cal, int hourOfDay, int minute, int seconds, int millis)
	{
		// Changes cal in place and leaves its date fields untouched.
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, seconds);
		cal.set(Calendar.MILLISECOND, millis);
	}
}
