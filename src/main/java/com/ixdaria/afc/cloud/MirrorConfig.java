/*
 * Pairs a source and a destination CloudManager for mirroring, decides which names take part, and
 * lets a caller block until a task pool is empty.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.util.ConcurrencyManager;

public final class MirrorConfig
{
	private volatile long version = 0l;
	
	private CloudManager source, destination;
	private String excludeRegex, includeRegex;
	
	public MirrorConfig(CloudManager cmSrc, CloudManager cmDest) throws InvalidParameterException2
	{
		this(cmSrc, cmDest, null, ".*"); // default: include everything, no exclusion filter
	}
	
	// Only includeRegex is used to filter files and directories.
	private MirrorConfig(CloudManager cmSrc, CloudManager cmDest, String excludeRegex, String includeRegex) throws InvalidParameterException2
	{
		if (cmSrc == null)
			throw new InvalidParameterException2("cmSrc");
		if (cmDest == null)
			throw new InvalidParameterException2("cmDest");
		this.source = cmSrc;
		this.destination = cmDest;
		this.excludeRegex = null; // exclusion filter disabled
		this.includeRegex = includeRegex;
	}
	
	public final CloudManager getSource()
	{
		return source;
	}
	
	public final CloudManager getDestination()
	{
		return destination;
	}

	/**
	 * Through the public constructor includeRegex is always the literal ".*", which is the same
	 * interned String, so every non-null name is accepted without running a regex. Any other
	 * pattern would have to match the whole name.
	 */
	public final boolean isIncluded(String s)
	{
		if (s == null)
			return false;
		else if (includeRegex == null)
			return false;
		else if ((excludeRegex != null) && s.matches(excludeRegex))
			return false;
		else if (".*" == includeRegex)
			return true;
		else if (!s.matches(includeRegex))
			return false;
		
		return true;
	}
	
	public final void waitForTasks(ConcurrencyManager taskPool) throws InterruptedException
	{
		// Holding the pool's monitor is required for wait. Each pass waits up to 5 seconds or
		// until the pool is notified, then rechecks getTaskCount, and sends a debug event when
		// debugging is on.
		synchronized (taskPool)
		{
			while (taskPool.getTaskCount() > 0)
			{
				// DEBUG
				if (CloudConstants.debugEnabled)
				{
					CloudEventSource md = source.getEventManager();
					md.fireDebugEvent("[MirrorConfig.waitForTasks2Complete] Waiting for file transfer to complete ...");
				}
				
				taskPool.wait(5000);
			}
		}
	}
}
