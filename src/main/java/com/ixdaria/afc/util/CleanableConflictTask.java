/*
 * Conflict-aware task whose cleanup() ConcurrencyManager calls after run() ends, even when run()
 * throws.
 */
package com.ixdaria.afc.util;

public interface CleanableConflictTask extends ConflictAwareTask
{
	public void cleanup();
}
