package com.alrero.backup;

/**
 * A weekly time window with a transfer rate limit. Days are Calendar days (Sunday = 1); the
 * window runs from its start up to, not including, its end and may wrap past Saturday. A window
 * whose end equals its start covers the whole week.
 */
public final class BandwidthSlot
{
	private final byte type;
	private final int start;
	private final int end;
	private final long rate;

	public BandwidthSlot(byte type, byte startDay, byte startHour, byte startMinute, byte endDay, byte endHour, byte endMinute, long rateInBps)
	{
		this.type = type;
		this.start = minuteOfWeek(startDay, startHour, startMinute);
		this.end = minuteOfWeek(endDay, endHour, endMinute);
		this.rate = rateInBps;
	}

	/** Minutes since Sunday 00:00. */
	static int minuteOfWeek(int day, int hour, int minute)
	{
		return (day - 1) * 1440 + hour * 60 + minute;
	}

	public final byte getType()
	{
		return type;
	}

	/** Rate limit in bits per second. */
	public final long getRate()
	{
		return rate;
	}

	/** True when the minute of the week falls in the window. */
	public final boolean covers(int minuteOfWeek)
	{
		if (start == end)
		{
			return true;
		}
		if (start < end)
		{
			return minuteOfWeek >= start && minuteOfWeek < end;
		}
		return minuteOfWeek >= start || minuteOfWeek < end;
	}
}
