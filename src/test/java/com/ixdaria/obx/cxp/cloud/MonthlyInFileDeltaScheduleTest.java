package com.ixdaria.obx.cxp.cloud;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class MonthlyInFileDeltaScheduleTest
{
	private static final TimeZone TZ = TimeZone.getDefault();

	@Test
	public void fixedDateGivesTheMonthsDeltaTypeOnThatDayOnly()
	{
		Calendar now = Calendar.getInstance(TZ);
		MonthlyInFileDeltaSchedule schedule = new MonthlyInFileDeltaSchedule();
		schedule.setMonthValue(now.get(Calendar.MONTH), "F");
		schedule.setDate(now.get(Calendar.DAY_OF_MONTH));

		assertEquals("F", schedule.getDeltaTypeOfDate(now.get(Calendar.DAY_OF_MONTH), TZ));
		int otherDay = now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
		assertEquals("", schedule.getDeltaTypeOfDate(otherDay, TZ));
	}

	@Test
	public void lastDayOfMonthByOccurrence()
	{
		Calendar now = Calendar.getInstance(TZ);
		MonthlyInFileDeltaSchedule schedule = new MonthlyInFileDeltaSchedule();
		schedule.setMonthValue(now.get(Calendar.MONTH), "D");
		schedule.setDate(0);
		schedule.setOccurrence("Last");
		schedule.setCriteria("Day");

		assertEquals("D", schedule.getDeltaTypeOfDate(now.getActualMaximum(Calendar.DAY_OF_MONTH), TZ));
		assertEquals("", schedule.getDeltaTypeOfDate(1, TZ));
	}
}
