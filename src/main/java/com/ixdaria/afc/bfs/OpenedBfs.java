/*
 * Holds one opened backup set together with the bookkeeping ResourceMonitor uses to share it: a
 * reference count, the job names using it, an owning thread and the last commit time. From these
 * it decides whether the set is expired or unused.
 */
package com.ixdaria.afc.bfs;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

final class OpenedBfs
{
	volatile int refCount = 0;// to keep track how many references are still alive
	final BackupSetBasic backupFs;
	final ArrayList activeJobs = new ArrayList(4);
	volatile Thread owner;
	volatile long lastAccess = System.currentTimeMillis();
	volatile int openCount = 0;// keep track of the nested open opertaion.

	public OpenedBfs(BackupSetBasic backupfs, Thread owner)
	{
		this.backupFs = backupfs;
		this.owner = owner;
		openCount++;
	}

	// expired when the last commit was more than 20 seconds ago
	public final boolean isExpired()
	{
		// With lastAccess at 100000 and now at 125000, 100000 < 105000, so the set counts as
		// expired.
		if (lastAccess < (System.currentTimeMillis() - 20000L))
		{
			return true;
		}
		return false;
	}

	public final boolean isUnused()
	{
		// The set is unused once no references remain and no job is still running on an active
		// set. With refCount 0, one job and an active set, it stays in use.
		boolean backupJobDone = refCount <= 0;
		boolean hasActiveJob = (activeJobs.size() > 0 && backupFs.isActive());
		boolean isUnused = backupJobDone && !hasActiveJob;

		return isUnused;
	}

	@Override
	public String toString()
	{
		String myBackupJobs = "";
		for (Iterator i = activeJobs.iterator(); i.hasNext();)
		{
			if (!"".equals(myBackupJobs))
			{
				myBackupJobs += ",";
			}
			myBackupJobs += (String)i.next();
		}
		String msg = MessageFormat.format("(OpenedBFS@{0} BackupSetHome=''{1}'' iTightRef={2} sActiveBackupJobs={3} isActive={4})", Integer.toHexString(this.hashCode()), backupFs.getRootPath(), new Integer(refCount), myBackupJobs, new Boolean(backupFs.isActive()));
		return msg;
	}

	public final int getRefCount()
	{
		return refCount;
	}

	public final boolean isActive()
	{
		return backupFs.isActive();
	}

	public final int getJobCount()
	{
		return activeJobs.size();
	}
}
