package com.ixdaria.afc.util;

/**
 * Use in conjunction with {@link ConcurrencyManager} for creation of compact logic for determining
 * which tasks to run in parallel and which task to put in queue to be run sequentially.
 */
public interface ConflictAwareTask extends JobDescriptor
{
	/**
	 * Must be symmetric in practice, because the manager asks both new and queued tasks.
	 */
	public boolean conflictsWith( JobDescriptor o );

	public String getKey2();
}
