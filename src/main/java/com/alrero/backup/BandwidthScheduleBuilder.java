package com.alrero.backup;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Collects the bandwidth windows of a backup set and gives the rate that applies now.
 */
public final class BandwidthScheduleBuilder
{
	private final ArrayList<BandwidthSlot> slots = new ArrayList<BandwidthSlot>();

	public final void add(BandwidthSlot slot)
	{
		slots.add(slot);
	}

	/**
	 * The rate in bits per second of the first window of the given type that covers the current
	 * time, or -1 when none does.
	 */
	public final long encode(byte type)
	{
		return rateAt(type, Calendar.getInstance());
	}

	final long rateAt(byte type, Calendar time)
	{
		int minute = BandwidthSlot.minuteOfWeek(time.get(Calendar.DAY_OF_WEEK), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		for (BandwidthSlot slot : slots)
		{
			if (slot.getType() == type && slot.covers(minute))
			{
				return slot.getRate();
			}
		}
		return -1;
	}
}
