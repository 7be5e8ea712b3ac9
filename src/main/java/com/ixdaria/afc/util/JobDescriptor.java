package com.ixdaria.afc.util;

/**
 * A unit of work that {@link ConcurrencyManager} runs on a worker thread and can cancel.
 */
public interface JobDescriptor
{
	public void run();

	/**
	 * Asks a queued or running job to stop; called by the manager on shutdown. Jobs that cannot
	 * be stopped keep this no-op.
	 */
	public default void cancel()
	{
	}
}
