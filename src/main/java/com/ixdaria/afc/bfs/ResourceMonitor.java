/*
 * Keeps a cache of opened backup sets keyed by user and set id, hands them to callers and closes
 * them when nothing needs them. getBFS creates or reuses an entry, counts references and jobs,
 * arbitrates thread ownership, and waits on this monitor when blocked. releaseBFS undoes that
 * count and closes the set once it is unused. The periodic doAction flushes queues, commits sets
 * idle for over 20 seconds and closes unused or failing ones. postStop commits and closes
 * everything, and afterwards getBFS and releaseBFS throw. closeKey is where sets are closed and
 * corrupted indexes deleted.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.event.CorruptedIndexEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.PeriodicAction;
import com.alrero.backup.DefaultCache;
import com.alrero.backup.LruCache;

import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

final public class ResourceMonitor extends PeriodicAction implements BfsConfig
{
	private final static String debugProperty = System.getProperty("com.ixdaria.afc.bfs.ResourceMonitor.debug");
	private final static boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);
	private final static String infoProperty = System.getProperty("com.ixdaria.afc.bfs.ResourceMonitor.info");
	private final static boolean infoEnabled = debugEnabled || "true".equalsIgnoreCase(infoProperty);

	/**
	 * Maps makeKey(user, set id) strings to OpenedBfs entries; every read or change of it happens
	 * while holding this object's monitor.
	 */
	private final LruCache lruOpenBfs = new DefaultCache(1024);
	private final String baseDir;
	private final GeneralEvent systemEvent;
	private final CorruptedIndexEvent indexDeleter;
	/**
	 * Set by postStop; afterwards getBFS and releaseBFS throw instead of touching the cache.
	 */
	private volatile boolean stopped = false;
	/**
	 * Creates the backup set whenever getBFS finds no cached entry; cleared at the end of
	 * postStop.
	 */
	private AccessManager bfsFactory;

	public ResourceMonitor(AccessManager bfsFactory, String baseDir, GeneralEvent event, CorruptedIndexEvent indexDeleter)
	{
		// Runs doAction every 10000 ms, so each open set is looked at about every 10 seconds and
		// committed once it has been idle for more than 20 seconds.
		super(10000L);
		this.bfsFactory = bfsFactory;
		this.baseDir = baseDir;
		this.systemEvent = event;
		// A null deleter is replaced by a new CorruptedIndexEvent, so closeKey can always fire it.
		if (indexDeleter == null)
		{
			this.indexDeleter = new CorruptedIndexEvent();
		}
		else
		{
			this.indexDeleter = indexDeleter;
		}
	}

	@Override
	final public void doAction()
	{
		LinkedHashSet lruOpenBfsCopy;

		// Only the snapshot is taken under the lock, so processing, committing and most of the
		// closing below run without holding the monitor, and getBFS and releaseBFS can proceed
		// meanwhile.
		synchronized (this)
		{
			lruOpenBfsCopy = lruOpenBfs.copyEntries(true);
		}

		Iterator iterator = lruOpenBfsCopy.iterator();

		for (Map.Entry entry; iterator.hasNext();)
		{
			entry = (Map.Entry)iterator.next();

			String key = (String)entry.getKey();
			OpenedBfs obs = (OpenedBfs)entry.getValue();

			boolean bCommitError = false;
			try
			{
				try
				{
					// Pending queue work is flushed on every pass, whether or not the set has
					// expired.
					obs.backupFs.processQueue();

					if (obs.isExpired())
					{
						if (debugEnabled)
						{
							String msg = "[ResourceMonitor.doAction] Committing " + obs.toString() + " ...";
							systemEvent.fireSystemInfoEvent(msg);
						}
						// lastAccess is reset before committing, so the next commit of this set
						// comes no earlier than 20 seconds later, even if this one fails.
						obs.lastAccess = System.currentTimeMillis();
						obs.backupFs.commit();
						obs.backupFs.updateLockFiles();
					}
				}
				catch (Throwable fe)
				{
					// if commit fails close it
					bCommitError = true;
					// Rethrown so the outer catch reports it, after the finally block has closed
					// the set.
					throw fe;
				}
				finally
				{
					if (obs == null)
					{
						if (infoEnabled)
						{
							systemEvent.fireSystemInfoEvent("[ResourceMonitor.doAction] obs is null. No further actions");
						}
					}
					else if (bCommitError == true || obs.isUnused())
					{
						if (debugEnabled)
						{
							String msg = "[ResourceMonitor.doAction] Closing " + obs.toString() + " ...";
							systemEvent.fireSystemInfoEvent(msg);
						}
						if (infoEnabled)
						{
							try
							{
								// The detailed state dump is written only for the set whose id
								// equals resourceMonitorBSetId. A failure while building it is
								// reported and does not stop the close.
								if (resourceMonitorBSetId.equals(obs.backupFs.getBackupSetId()))
								{
									String msg = "[ResourceMonitor.doAction] ";

									if (obs == null)
									{
										msg += "obs is null";
									}
									else if (obs.backupFs == null)
									{
										msg += "obs.bs is null";
									}
									else
									{
										msg += "Closing " + obs.toString() + " " + "open count: " + obs.openCount + ", " + "commit Error: " + bCommitError + ", " + " " + "is Unused OBS: " + obs.isUnused() + ", " + " " + "tight Ref: " + obs.getRefCount() + ", " + " " + "is active backup set: " + obs.isActive() + ", " + " " + "backup job count:" + obs.getJobCount() + " is index corrupted: " + obs.backupFs.isIndexCorrupted() + ", " + " " + "is index interrupted: " + obs.backupFs.isInterrupted();
									}

									systemEvent.fireSystemInfoEvent(msg);
								}
							}
							catch (Exception e)
							{
								systemEvent.fireSystemInfoEvent("[ResourceMonitor.doAction] " + "Closing exception " + e.getMessage());
							}
						}

						// Closing happens under the lock, and only if the cache still maps the key
						// to this same instance. A getBFS call in the meantime may have closed
						// this entry and cached a fresh one under the same key, which must not be
						// closed here.
						synchronized (this)
						{
							if (lruOpenBfs == null)
							{
								if (infoEnabled)
								{
									systemEvent.fireSystemInfoEvent("[ResourceMonitor.doAction] lruOpenBFS is null");
								}
								closeKey(obs.backupFs, key);
							}
							else
							{
								if (infoEnabled)
								{
									OpenedBfs anotherObs = (OpenedBfs)lruOpenBfs.get(key);
									String msg = "[ResourceMonitor.doAction] Before close key. Object in lruOpenBfsCopy ='" + (obs == null ? "null" : obs.toString()) + "'. Object in lruOpenBfs ='" + (anotherObs == null ? "null" : anotherObs.toString()) + "'";
									systemEvent.fireSystemInfoEvent(msg);
								}
								OpenedBfs anotherObs = (OpenedBfs)lruOpenBfs.get(key);
								if (anotherObs == obs)
								{
									closeKey(obs.backupFs, key);
								}
								else
								{
									if (infoEnabled)
									{
										systemEvent.fireSystemInfoEvent("[ResourceMonitor.doAction] Obs object not match. ");
									}
								}
							}
						}

					}
				}
			}
			catch (Throwable e)
			{
				String msg = "[ResourceMonitor.doAction] Failed to update BackupFileSystem for " + obs.backupFs.toString();
				BfsException fe = new BfsException(msg, e);
				systemEvent.fireSystemErrorEvent(fe);
				fe.printStackTrace();
			}

		}

		lruOpenBfsCopy.clear();
	}

	@Override
	final public synchronized void postStop()
	{
		if (concurrentAccessDebug)
		{
			systemEvent.fireSystemInfoEvent("[ResourceMonitor.postStop] Start postStop");
		}
		// Set before closing, so that once postStop gives up the monitor, getBFS and releaseBFS
		// refuse to work on the emptied cache.
		stopped = true;

		Iterator iterator = lruOpenBfs.orderedIterator(true);
		for (Map.Entry entry; iterator.hasNext();)
		{
			entry = (Map.Entry)iterator.next();
			OpenedBfs obs = (OpenedBfs)entry.getValue();
			try
			{
				if (debugEnabled)
				{
					String msg = "[ResourceMonitor.postStop] Closing " + obs.toString() + " ...";
					systemEvent.fireSystemInfoEvent(msg);
				}
				try
				{
					// Queued work and a final commit come before closing, and the finally block
					// closes the set even if they fail.
					obs.backupFs.processQueue();
					obs.backupFs.commit();
				}
				finally
				{
					if (infoEnabled)
					{
						try
						{
							if (resourceMonitorBSetId.equals(obs.backupFs.getBackupSetId()))
							{
								String msg = "[ResourceMonitor.postStop] ";

								if (obs == null)
								{
									msg += "obs is null";
								}
								else if (obs.backupFs == null)
								{
									msg += "obs.bs is null";
								}
								else
								{
									msg += "Closing " + obs.toString() + " " + "open count: " + obs.openCount + ", " + " " + "is unused OBS: " + obs.isUnused() + ", " + " " + "tight Ref: " + obs.getRefCount() + ", " + " " + "is active backup set: " + obs.isActive() + ", " + " " + "backup job count:" + obs.getJobCount() + " is index corrupted: " + obs.backupFs.isIndexCorrupted() + ", " + " " + "is index interrupted: " + obs.backupFs.isInterrupted();
								}

								systemEvent.fireSystemInfoEvent(msg);
							}
						}
						catch (Exception e)
						{
							systemEvent.fireSystemInfoEvent("[ResourceMonitor.postStop] " + "Closing exception " + e.getMessage());
						}
					}
					// A null key makes closeKey skip its own removal, and the entry is removed
					// through the iterator instead. That removal happens only when processing and
					// commit succeeded, because an exception skips iterator.remove and leaves the
					// entry cached.
					closeKey(obs.backupFs, null);
				}
				iterator.remove();
			}
			catch (Throwable e)
			{
				String msg = "[ResourceMonitor.postStop] Failed to close BackupFileSystem " + obs.backupFs.toString();
				BfsException fe = new BfsException(msg, e);
				systemEvent.fireSystemErrorEvent(fe);
				fe.printStackTrace();
			}
		}

		bfsFactory = null;

		if (concurrentAccessDebug)
		{
			systemEvent.fireSystemInfoEvent("[ResourceMonitor.postStop] End postStop");
		}
	}

	/**
	 * Returns a shared backup set for userName and backupSetId, creating and caching it on first
	 * use, and counts the caller as a reference (with sBackupJob added as an active job when it is
	 * non-null). The count stays until releaseBFS is called. With takeOwnership the caller becomes
	 * the owner and proceeds only once no references remain. Other threads wait while it is owned.
	 * A cached set with a corrupted or interrupted index is closed and recreated once
	 * unreferenced. Throws InterruptedException once stopped, or if interrupted while waiting.
	 */
	final public synchronized BackupSetBasic getBFS(String userName, String backupSetId, String maxVersion, String softDelete, String sBackupJob, boolean takeOwnership) throws
		BfsIndexException, InterruptedException
	{
		if (stopped)
		{
			throw new InterruptedException("[ResourceMonitor.getBFS] ResourceMonitor has been stopped already");
		}

		String resMonKey = makeKey(userName, backupSetId);

		// Each pass re-reads the cache, since a wait gives up the monitor and other threads may
		// have released, closed or replaced the entry.
		while (true)
		{
			OpenedBfs obsA = (OpenedBfs)lruOpenBfs.get(resMonKey);
			Thread thread = Thread.currentThread();

			if (obsA == null)
			{
				if (infoEnabled)
				{
					String msg = MessageFormat.format("[ResourceMonitor.getBFS][{3}] Creating new BackupFileSystem for sUserName={0} sBackupSetID={1} sBackupJob={2}", userName, backupSetId, sBackupJob, thread.getName());
					systemEvent.fireSystemInfoEvent(msg);
				}
				File userFolder = new File(baseDir, userName);
				BackupSetBasic backupFs = bfsFactory.createAccess(userFolder.getPath(), backupSetId, maxVersion, softDelete, systemEvent);
				// Only a caller taking ownership is recorded as owner. The new entry starts with
				// openCount 1, and with refCount 1 after the increment below.
				obsA = new OpenedBfs(backupFs, takeOwnership ? thread : null);
				lruOpenBfs.putEntry(resMonKey, obsA);
				obsA.refCount++;
				if (sBackupJob != null)
				{
					obsA.activeJobs.add(sBackupJob);
				}
				if (infoEnabled)
				{
					try
					{
						if (resourceMonitorBSetId.equals(backupSetId))
						{
							String msg = "[ResourceMonitor.getBFS] " + "Opening new key " + obsA.toString() + " " + "open count: " + obsA.openCount + ", " + "is unused OBS: " + obsA.isUnused() + ", " + " " + "tight ref: " + obsA.getRefCount() + ", " + " " + "is active backup set: " + obsA.isActive() + ", " + " " + "backup job count: " + obsA.getJobCount() + ", " + " " + "is index corrupted: " + obsA.backupFs.isIndexCorrupted() + ", " + " " + "is index interrupted: " + obsA.backupFs.isInterrupted();
							systemEvent.fireSystemInfoEvent(msg);
						}
					}
					catch (Exception e)
					{
						systemEvent.fireSystemInfoEvent("[ResourceMonitor.getBFS] " + "Opening new key exception " + e.getMessage());
					}
				}
				return obsA.backupFs;
			}
			// if asked to take ownership and no one has it, assume it
			if (takeOwnership && obsA.owner == null)
			{
				// Claiming ownership also calls interrupt on the backup set with this thread. The
				// checks below still make the new owner wait while references remain.
				obsA.owner = thread;
				// thread interruption
				obsA.backupFs.interrupt(Thread.currentThread(), "[ResourceMonitor.getBFS]");
			}

			// Only another thread's ownership blocks the caller; its own ownership never does.
			boolean hasOwner = obsA.owner != null && obsA.owner != Thread.currentThread();
			boolean hasCorruptedIndex = obsA.backupFs.isIndexCorrupted();
			boolean hasInterruptedIndex = obsA.backupFs.isInterrupted();
			boolean hasTightRef = obsA.refCount > 0;

			// Proceeds only when no other thread owns the set and the caller is not asking for
			// ownership while references remain. For example, takeOwnership with refCount 2 waits
			// until two releases bring the count to 0.
			if (!hasOwner && !(takeOwnership && hasTightRef))
			{
				if (!hasCorruptedIndex && !hasInterruptedIndex)
				{
					// Only a healthy index is reused. The reference count rises, and a job is
					// added only once, so repeated calls with the same job name do not duplicate
					// it.
					obsA.refCount++;
					obsA.backupFs.setLastActivity();
					// backup job will be null for non-backup usage (e.g. restore)
					if (sBackupJob != null && !obsA.activeJobs.contains(sBackupJob))
					{
						obsA.activeJobs.add(sBackupJob);
					}
					if (infoEnabled)
					{
						String msg = MessageFormat.format("[ResourceMonitor.getBFS][{1}] Returning {0}", obsA.toString(), Thread.currentThread().getName());
						systemEvent.fireSystemInfoEvent(msg);
					}

					if (infoEnabled)
					{
						try
						{
							if (resourceMonitorBSetId.equals(backupSetId))
							{
								String msg = "[ResourceMonitor.getBFS] " + "Opening existing key " + obsA.toString() + " " + "open count: " + obsA.openCount + ", " + "is unused OBS: " + obsA.isUnused() + ", " + " " + "tight ref: " + obsA.getRefCount() + ", " + " " + "is active backup set: " + obsA.isActive() + ", " + " " + "backup job count: " + obsA.getJobCount() + ", " + " " + "is index corrupted: " + obsA.backupFs.isIndexCorrupted() + ", " + " " + "is index interrupted: " + obsA.backupFs.isInterrupted();
								systemEvent.fireSystemInfoEvent(msg);
							}
						}
						catch (Exception e)
						{
							systemEvent.fireSystemInfoEvent("[ResourceMonitor.getBFS] " + "Opening existing key exception " + e.getMessage());
						}
					}

					return obsA.backupFs;
				}
				else
				{
					if (infoEnabled)
					{
						try
						{
							if (resourceMonitorBSetId.equals(backupSetId))
							{
								String msg = "[ResourceMonitor.getBFS] " + "Opening corrupted/interrupted index" + obsA.toString() + " " + "open count: " + obsA.openCount + ", " + "is unused OBS: " + obsA.isUnused() + ", " + " " + "tight ref: " + obsA.getRefCount() + ", " + " " + "is active backup set: " + obsA.isActive() + ", " + " " + "backup job count: " + obsA.getJobCount() + ", " + " " + "is index corrupted: " + obsA.backupFs.isIndexCorrupted() + ", " + " " + "is index interrupted: " + obsA.backupFs.isInterrupted();
								systemEvent.fireSystemInfoEvent(msg);
							}
						}
						catch (Exception e)
						{
							systemEvent.fireSystemInfoEvent("[ResourceMonitor.getBFS] " + "Opening corrupted/interrupted index exception " + e.getMessage());
						}
					}
				}

				// a corrupted or interrupted index is closed once no tight references remain
				if (!hasTightRef)
				{
					if (infoEnabled)
					{
						try
						{
							if (resourceMonitorBSetId.equals(backupSetId))
							{

								String msg = "[ResourceMonitor.getBFS] ";

								if (obsA == null)
								{
									msg += "obs is null";
								}
								else if (obsA.backupFs == null)
								{
									msg += "obs.bs is null";
								}
								else
								{
									msg += "Closing " + obsA.toString() + " " + "open count: " + obsA.openCount + ", " + "has tight ref: " + hasTightRef + ", " + " " + "is unused OBS: " + obsA.isUnused() + ", " + " " + "tight Ref: " + obsA.getRefCount() + ", " + " " + "is active backup set: " + obsA.isActive() + ", " + " " + "backup job count:" + obsA.getJobCount() + " is index corrupted: " + obsA.backupFs.isIndexCorrupted() + ", " + " " + "is index interrupted: " + obsA.backupFs.isInterrupted();
								}

								systemEvent.fireSystemInfoEvent(msg);
							}
						}
						catch (Exception e)
						{
							systemEvent.fireSystemInfoEvent("[ResourceMonitor.getBFS] " + "Close key exception" + e.getMessage());
						}
					}
					// closeKey removes the entry, so the next loop pass creates a fresh backup set
					// through bfsFactory.
					closeKey(obsA.backupFs, resMonKey);
				}
				else
				{
					// References still hold the broken set, so wait for them to be released and
					// check again.
					waitBeforeRetry(userName, backupSetId);
				}
			}
			else
			{
				// someone else owns it, or ownership is requested while tight references remain
				waitBeforeRetry(userName, backupSetId);
			}
		}
	}

	/**
	 * Undoes one getBFS for the set's key. It drops a reference, removes sBackupJob from the
	 * active jobs, and closes the set when it is unused or bForceClosing is set. A missing entry,
	 * for example one already closed by doAction, is only logged. Throws once the monitor has been
	 * stopped.
	 */
	final public synchronized void releaseBFS(BackupSetBasic backupfs, String sBackupJob, boolean bForceClosing) throws BfsException
	{
		if (stopped)
		{
			throw new BfsException("[ResourceMonitor.releaseBFS] ResourceMonitor has been stopped already");
		}

		// The key is rebuilt from the set's name and id, so it matches the getBFS key only when
		// that name equals the userName used there.
		String resMonKey = makeKey(backupfs.getBackupSetName(), backupfs.getBackupSetId());

		OpenedBfs obsA = (OpenedBfs)lruOpenBfs.get(resMonKey);

		if (obsA == null)
		{
			if (infoEnabled)
			{// this could happen
				String msg = MessageFormat.format("[ResourceMonitor.releaseBFS] Cannot find OpenBFS for bs={0}, sBackupJob={1}. It might have been removed by doAction() already.", backupfs.toString(), sBackupJob);
				systemEvent.fireSystemInfoEvent(msg);
			}
			return;
		}

		// openCount starts at 1 in the OpenedBfs constructor. While it stays above zero after the
		// decrement, nothing else is released.
		obsA.openCount--;
		if (obsA.openCount > 0)
		{
			// just printout message to console and return
			if (infoEnabled)
			{
				String msg = MessageFormat.format("[ResourceMonitor.releaseBFS][{4}] bs={0} sBackupJob={1} obs={2} openedCount={3}", backupfs.toString(), sBackupJob, obsA.toString(), Integer.valueOf(obsA.openCount), Thread.currentThread().getName());
				systemEvent.fireSystemInfoEvent(msg);
			}
			return;
		}

		if (infoEnabled)
		{
			String msg = MessageFormat.format("[ResourceMonitor.releaseBFS][{3}] bs={0} sBackupJob={1} obs={2}", backupfs.toString(), sBackupJob, obsA.toString(), Thread.currentThread().getName());
			systemEvent.fireSystemInfoEvent(msg);
		}

		obsA.refCount--;

		if (sBackupJob != null)
		{
			obsA.activeJobs.remove(sBackupJob);
		}

		boolean thisHadOwner = obsA.owner != null && obsA.owner != Thread.currentThread();
		if (thisHadOwner)
		{
			obsA.owner = null;
		}

		// bForceClosing closes the set even while other references or jobs remain.
		if (obsA.isUnused() || bForceClosing)
		{
			if (infoEnabled)
			{
				try
				{
					if (resourceMonitorBSetId.equals(obsA.backupFs.getBackupSetId()))
					{
						String msg = "[ResourceMonitor.releaseBFS] ";

						if (obsA == null)
						{
							msg += "obs is null";
						}
						else if (obsA.backupFs == null)
						{
							msg += "obs.bs is null";
						}
						else
						{
							msg += "Closing " + obsA.toString() + " " + "open count: " + obsA.openCount + ", " + "force close: " + bForceClosing + ", " + " " + "is unused OBS: " + obsA.isUnused() + ", " + " " + "tight ref: " + obsA.getRefCount() + ", " + " " + "is active backup set: " + obsA.isActive() + ", " + " " + "backup job count: " + obsA.getJobCount() + ", " + " " + "is index corrupted: " + obsA.backupFs.isIndexCorrupted() + ", " + " " + "is index interrupted: " + obsA.backupFs.isInterrupted();
						}

						systemEvent.fireSystemInfoEvent(msg);
					}
				}
				catch (Exception e)
				{
					systemEvent.fireSystemInfoEvent("[ResourceMonitor.releaseBFS] " + "Close key exception " + e.getMessage());
				}
			}
			closeKey(obsA.backupFs, resMonKey);
		}
	}

	final public synchronized int reset()
	{
		// Reports how many sets are cached; nothing is closed or removed.
		return lruOpenBfs.size();
	}

	// close bs and remove it from OpenBFS cache if exists
	private synchronized void closeKey(BackupSetBasic backupSet, String userName) throws BfsIndexException
	{
		// The second parameter is the cache key from makeKey, or null when the caller removes the
		// entry itself, as postStop does.
		if (infoEnabled)
		{
			String msg = MessageFormat.format("[ResourceMonitor.closeKey] Close bs and remove it from OpenBFS cache for sKey={0}", userName);
			systemEvent.fireSystemInfoEvent(msg);
		}
		try
		{
			// The index is closed before the entry is removed, so a failing closeIndex leaves the
			// entry cached. release in the finally block runs in every case.
			backupSet.closeIndex();
			if (userName != null)
			{
				lruOpenBfs.remove(userName);
			}
			// indexCorruptedDebug forces deletion of the index even for a healthy set. Listeners
			// get the root path before the index files are deleted.
			if (backupSet.isIndexCorrupted() || indexCorruptedDebug)
			{
				String msg = "[ResourceMonitor.getBFS] " + MessageFormat.format("Deleting index files for BackupSetHome=''{0}'' because it is corrupted.", backupSet.getRootPath());
				systemEvent.fireSystemInfoEvent(msg);

				indexDeleter.fireCorruptedIndexEvent(backupSet.getRootPath());
				backupSet.deleteIndex();
			}
		}
		finally
		{
			backupSet.release();
		}
	}

	private synchronized void waitBeforeRetry(String sUserName, String sBackupSetID) throws InterruptedException
	{
		if (infoEnabled)
		{
			String msg = MessageFormat.format("[ResourceMonitor.wait] Waiting {0}ms when requesting BackupSet for sUserName={1} sBackupSetID=''{2}''", new Long(5000L), sUserName, sBackupSetID);
			systemEvent.fireSystemInfoEvent(msg);
		}
		// wait gives up this monitor so releaseBFS and doAction's closing can run. It returns
		// after 5 seconds or earlier if notified, or throws InterruptedException if interrupted,
		// and getBFS then loops to re-check.
		this.wait(5000L);
	}

	// create key for Object cache
	private final static String makeKey(String userName, String backupId)
	{
		// For user u1 and id 42 the key is "u1+42".
		return userName + "+" + backupId;
	}
}
