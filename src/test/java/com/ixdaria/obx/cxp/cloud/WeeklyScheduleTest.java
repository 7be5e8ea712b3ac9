package com.ixdaria.obx.cxp.cloud;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class WeeklyScheduleTest
{
	private static long utc(int year, int month, int day, int hour)
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month, day, hour, 0, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void nextRunIsTheNextSelectedDayAtTheSetTime()
	{
		// Mondays only, 08:00 for 2 hours; asked on Tuesday 8 December 2026 at 10:00
		WeeklySchedule schedule = new WeeklySchedule("1", "Weekly", false, true, false, false, false, false, false, 8, 0, 2, "FILE", false);
		AbstractSchedule.StartStop next = schedule.getStartStop(TimeZone.getTimeZone("UTC"), utc(2026, Calendar.DECEMBER, 8, 10), false);

		assertEquals(utc(2026, Calendar.DECEMBER, 14, 8), next.start);
		assertEquals(utc(2026, Calendar.DECEMBER, 14, 10), next.stop);
	}
}
