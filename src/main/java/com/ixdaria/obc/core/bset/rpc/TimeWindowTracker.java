package com.ixdaria.obc.core.bset.rpc;

/**
 * A singleton class used to track the sliding time window of a group of activities.
 * 
 * This class allows the caller to record the start time and end time of each activity.
 * 
 * Records that fall outside a sliding window of 2.1 seconds are dropped in bulk.
 * 
 */

public final class TimeWindowTracker
{
	private static final Object lock = new Object();
	
	private static TimeWindowTracker instance = null;
	
	/**
	 * Lazy creation under a static lock, so concurrent first callers still share one instance.
	 */
	public static TimeWindowTracker getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
			{
				instance = new TimeWindowTracker();
			}
			return instance;
		}
	}	
	
	private final Object listLock = new Object();
	

	/**
	 * Three parallel arrays of 1024 slots kept sorted by start; entry i is valid only while i is
	 * less than count.
	 */
	private long[] keys = null;
	private long[] starts = null;
	private long[] ends = null;
	private int count = 0;
	
	private TimeWindowTracker() 
	{
		keys = new long[1024];
		starts = new long[1024];
		ends = new long[1024];
		count = 0;
	}
    
    /**
     * Records the start time and end time of an activity.
     * 
     * If exactly one of the two times is negative, all recorded activities are discarded.
     * 
     * @param key the key of the activity.
     * @param start start time of the activity.
     * @param end end time of the activity; start + 1 is used if it is not after start.
     */
    public final void record(long key, long start, long end)
    {
    	try
    	{
			if (start < 0)
			{
				if (end < 0)
				{
					// recording a pending state event
					if (end <= start)
					{
						// assume start means end
						end = start + 1;
					}
					// trace pending moment
					synchronized (listLock)
					{
						insertSorted(key, start, end);
					}
				}
				else
				{
					// Resetting count drops every record at once; this write happens outside
					// listLock.
					count = 0; // invalid
				}
			}
			else
			{
				// recording a new activity within a sliding time window of 2.1 second
				
				if (end < 0)
				{
					count = 0; // invalid
				}
				else
				{
					if (end <= start)
					{
						// assume start means end
						end = start + 1;
					}
					// trace completed moment
					synchronized (listLock)
					{
						insertSorted(key, start, end);
					}
				}
			}
    	}
    	catch (Exception e) {}
    }

	private void insertSorted(long key, long start, long end)
	{
		// saving memory by deleting outdated records in bulk
		if (count > 10)
		{
			// The dropped block is the entries before index count/4 plus that entry, so with count
			// 12 the first 4 go.
			int oneQuarterLen = (count >> 2);
	        // drop the oldest quarter once it falls outside the 2.1 seconds sliding window
			boolean outsideWindow = (end - starts[oneQuarterLen]) > 2100L;
			if (outsideWindow)
			{
	            count -= (oneQuarterLen + 1);
	            System.arraycopy(keys, oneQuarterLen+1, keys, 0, count);
	            System.arraycopy(starts, oneQuarterLen+1, starts, 0, count);
	            System.arraycopy(ends, oneQuarterLen+1, ends, 0, count);					            
			}            
			
			// When full, the oldest single entry is shifted out so the insert below has room.
			if (count == 1024)
			{
				count--;
	            System.arraycopy(keys, 1, keys, 0, count);
	            System.arraycopy(starts, 1, starts, 0, count);
	            System.arraycopy(ends, 1, ends, 0, count);
			}
		}
		
		// insert to trace
		int len = count - 1;
		if ( len < 0 )
		{
			len = 0;
		}
		if (count == 0)
		{
			keys[0] = key;
			starts[0] = start;
			ends[0] = end;
		}
		else
		{
			// Fast path: appending when the new start is not earlier than the last one keeps the
			// arrays sorted without shifting.
			if (starts[len] <= start)
			{
				keys[count] = key;
				starts[count] = start;
				ends[count] = end;
			}
			else // find spot to insert
			{
				int k = len;
		
				// Scans back while starts are at least the new start; it stops at index 1, so
				// index 0 is never compared.
				while ( --k > 0 && starts[k] >= start )
				{
					// no need to compare keys as comparing for start is enough
				}
				
				k++;
				
				// Shifts the tail right by one to open slot k; requires count below 1024, which
				// the trim above ensures only once count exceeds 10.
				System.arraycopy(keys, k, keys, k+1, count-k);
				System.arraycopy(starts, k, starts, k+1, count-k);
				System.arraycopy(ends, k, ends, k+1, count-k);
				keys[k] = key;
				starts[k] = start;
				ends[k] = end;
			}
		}
		count++;
	}

}
