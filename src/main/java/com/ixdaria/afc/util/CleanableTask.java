package com.ixdaria.afc.util;

/**
 * Use in conjunction with {@link ConcurrencyManager} to clean up after the task has finished.
 */
public interface CleanableTask extends JobDescriptor
{
	/**
	 * Called once after run() returns or throws, on the worker thread.
	 */
	public void cleanup();
}
