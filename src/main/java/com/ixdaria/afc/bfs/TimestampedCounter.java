package com.ixdaria.afc.bfs;

/**
 * <b>TimestampedCounter</b>
 * <p>
 * 
 * This class provides a timestamped integer counter.
 */
final public class TimestampedCounter
{

	long timestamp;

	int count;

	/**
	 * Constructor
	 * 
	 * @param lTimeMillis
	 *            any long time
	 * @param nCount
	 *            any int
	 */
	public TimestampedCounter(long lTimeMillis, int nCount)
	{
		// Both values are stored as given; no check is made on either.
		this.timestamp = lTimeMillis;
		this.count = nCount;
	}

	/**
	 * Get timestamp
	 * 
	 * @return timestamp
	 */
	public final long getTimestamp()
	{
		return this.timestamp;
	}

	/**
	 * Set timestamp
	 * 
	 * @param t
	 *            new timestamp
	 */
	public final void setTimestamp(long t)
	{
		this.timestamp = t;
	}

	/**
	 * Get object count
	 * 
	 * @return count
	 */
	public final int getCount()
	{
		return this.count;
	}
}
