package com.ixdaria.obx.cxp.cloud;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The days of one month, used to find a day by its occurrence and criteria, e.g. the "Last"
 * "Weekday" or the "Second" "Friday".
 */
final class MonthTable
{
	private static final String[] OCCURRENCES = {"First", "Second", "Third", "Fourth", "Last"};

	private final int month;
	private final int year;
	private final TimeZone timeZone;

	/**
	 * @param month 0 - 11
	 */
	MonthTable(int month, int year, TimeZone timeZone)
	{
		this.month = month;
		this.year = year;
		this.timeZone = timeZone;
	}

	/**
	 * Midnight of the day found, or -1 if criteria or occurrence is not known.
	 *
	 * @param criteria "Day", "Weekday", "Weekend" or a day of the week, "Sunday" to "Saturday"
	 * @param occurrence "First" to "Fourth", or "Last"
	 */
	long findDayTime(String criteria, String occurrence)
	{
		int nth = -1;
		for (int i = 0; i < OCCURRENCES.length; i++)
		{
			if (OCCURRENCES[i].equals(occurrence))
			{
				nth = i;
			}
		}
		if (nth < 0 || criteria == null)
		{
			return -1;
		}

		Calendar cal = Calendar.getInstance(timeZone);
		cal.clear();
		cal.set(year, month, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		long found = -1;
		int count = 0;
		for (int d = 1; d <= days; d++)
		{
			cal.set(Calendar.DAY_OF_MONTH, d);
			if (matches(criteria, cal.get(Calendar.DAY_OF_WEEK)))
			{
				found = cal.getTimeInMillis();
				// "Last" keeps going to the end of the month.
				if (nth < 4 && count++ == nth)
				{
					return found;
				}
			}
		}
		return nth == 4 ? found : -1;
	}

	private static boolean matches(String criteria, int dayOfWeek)
	{
		boolean weekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
		if ("Day".equals(criteria))
			return true;
		if ("Weekday".equals(criteria))
			return !weekend;
		if ("Weekend".equals(criteria))
			return weekend;
		String[] names = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
		return names[dayOfWeek - Calendar.SUNDAY].equals(criteria);
	}
}
