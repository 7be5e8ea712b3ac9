package com.ixdaria.afc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class LogUtilTest
{
	@Test
	public void jobTimeRoundTripsThroughFormatAndParse()
	{
		Date d = LogUtil.parseDate("2024-01-31-13-05-09", "yyyy-MM-dd-HH-mm-ss");
		assertEquals("2024-01-31-13-05-09", LogUtil.formatDate(d));
		assertNull(LogUtil.parseDate("not a date", "yyyy-MM-dd"));
	}

	@Test
	public void weekOfMonthSixMeansTheLastSuchDay()
	{
		// the last Friday of March 2024 is the 29th, the second Monday the 11th
		assertEquals(29, LogUtil.toWeekOfMonthCalendar(2024, 3, 6, Calendar.FRIDAY).get(Calendar.DAY_OF_MONTH));
		assertEquals(11, LogUtil.toWeekOfMonthCalendar(2024, 3, 2, Calendar.MONDAY).get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void weekOfMonthSixWithAnyWeekdayIsTheLastWeekday()
	{
		// March 2024 has 21 weekdays; the last one is Friday the 29th, not the sixth (the 8th)
		assertEquals(29, LogUtil.toWeekOfMonthCalendar(2024, 3, 6, 8).get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void dayThirtyTwoIsTheLastDayOfTheMonth()
	{
		assertEquals(29, LogUtil.toCalendar(2024, 2, 32).get(Calendar.DAY_OF_MONTH));
		assertNull(LogUtil.toCalendar(2023, 2, 29));
	}

	@Test
	public void durationSplitsIntoHoursMinutesSeconds()
	{
		int[] t = LogUtil.splitDuration(3723000L);
		assertEquals(1, t[0]);
		assertEquals(2, t[1]);
		assertEquals(3, t[2]);
	}

	@Test
	public void daysInMonthFollowLeapYears()
	{
		assertEquals(29, LogUtil.getDaysInMonth(2, 2024));
		assertEquals(28, LogUtil.getDaysInMonth(2, 2023));
		assertEquals(31, LogUtil.getDaysInMonth(12, 2023));
	}
}
