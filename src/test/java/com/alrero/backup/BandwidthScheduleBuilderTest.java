package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import org.junit.Test;

public class BandwidthScheduleBuilderTest
{
	private static Calendar at(int day, int hour)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_WEEK, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c;
	}

	@Test
	public void rateOfWindowCoveringTheTime()
	{
		BandwidthScheduleBuilder b = new BandwidthScheduleBuilder();
		// Monday 09:00 to Monday 17:00 at 1 Mbit/s
		b.add(new BandwidthSlot((byte) 0, (byte) Calendar.MONDAY, (byte) 9, (byte) 0, (byte) Calendar.MONDAY, (byte) 17, (byte) 0, 1000000L));
		assertEquals(1000000L, b.rateAt((byte) 0, at(Calendar.MONDAY, 10)));
		assertEquals(-1L, b.rateAt((byte) 0, at(Calendar.MONDAY, 18)));
		assertEquals(-1L, b.rateAt((byte) 0, at(Calendar.TUESDAY, 10)));
	}

	@Test
	public void windowMayWrapPastSaturday()
	{
		BandwidthScheduleBuilder b = new BandwidthScheduleBuilder();
		b.add(new BandwidthSlot((byte) 0, (byte) Calendar.SATURDAY, (byte) 20, (byte) 0, (byte) Calendar.SUNDAY, (byte) 6, (byte) 0, 500L));
		assertEquals(500L, b.rateAt((byte) 0, at(Calendar.SUNDAY, 2)));
		assertEquals(500L, b.rateAt((byte) 0, at(Calendar.SATURDAY, 23)));
		assertEquals(-1L, b.rateAt((byte) 0, at(Calendar.SUNDAY, 7)));
	}
}
