package com.ixdaria.afc.event;

/**
 * The fields are public and mutable. The getters add nothing beyond reading them.
 */
public final class TimeSpan
{
	/**
	 * Both times default to 0 until they are assigned.
	 */
	public long startTime = 0L;
	public long endTime = 0L;

	/**
	 * Bytes still to send and the estimated time left for them (seconds), 0 until assigned.
	 */
	public long bytesLeft = 0L;
	public long timeLeft = 0L;

	public TimeSpan()
	{
	}

	/**
	 * Get the start time of the time span.
	 */
	public final long getStartTime()
	{
		return this.startTime;
	}

	/**
	 * Get the end time of the time span.
	 */
	public final long getEndTime()
	{
		return this.endTime;
	}
}
