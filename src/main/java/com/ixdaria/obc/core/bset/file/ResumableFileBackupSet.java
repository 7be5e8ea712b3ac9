/*
 * Cloud file backup set that registers the continuous upload type. When its file handler is a
 * VMHostVCenter, it builds its own task classes for new, update, delete and permission items and
 * records each item's full path as pending; other handlers get the inherited tasks. isFinished
 * sets a running flag, and while that flag is set, isPaused can drain the change table into
 * statistics and pause the task and delta queues. setResource clears the flag and resumes both
 * queues. A separate list tracks names marked as seen.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.FileUploadType;
import com.alrero.backup.Queue;
import com.alrero.backup.VMHostBase;
import com.alrero.backup.VMHostVCenter;

import java.util.ArrayList;

public final class ResumableFileBackupSet extends CloudFileBackupSet
{
	/**
	 * Set by setResource; isFinished consults the vCenter host only while this is non-null.
	 */
	private Object resource2 = null;
	
	private boolean resourceAcquired = false;
	
	private boolean running = false;
	
	private ArrayList<String> pendingPaths = new ArrayList<String>();
	
	private ArrayList<String> seenNames = new ArrayList<String>();
	
	public ResumableFileBackupSet(BackupSetEvent event, BackupSet backupSet, String destinationInfo, Queue queue, ProjectInfo projectInfo, 
			String backupSetId, CloudBackupFileOps cloudSession, VMHostBase fileHandler, String entryId)
	{
		super(event, backupSet, destinationInfo, queue, projectInfo, backupSetId, cloudSession, fileHandler, entryId);		
		changeTable.addUploadType(FileUploadType.CONTINUOUS);
	}

	protected final BackupFileTask newFileTask(BackupFileLocal currentItem)
	{
		if (fileHandler instanceof VMHostVCenter)
		{
			// The path is recorded before the task is built; recordPending ignores paths that are
			// already pending.
			recordPending(currentItem);
			return new LoggingFileTask(this, currentItem, cloudStorage, mapiManager, deltaContext, fileHandler);
		}
		return super.newFileTask(currentItem);
	}
	
	protected final BackupFileTask updateFileTask(BackupFileLocal currentItem, String previousVersionNo)
	{
		if (fileHandler instanceof VMHostVCenter)
		{
			recordPending(currentItem);
			return new CloudUpdateFileTaskWithState(this, currentItem, previousVersionNo, cloudStorage,
					mapiManager, deltaContext, fileHandler);
		}
		return super.updateFileTask(currentItem, previousVersionNo);
	}

	protected final BackupFileTask deleteFileTask(BackupFileLocal currentItem)
	{
		if (fileHandler instanceof VMHostVCenter)
		{
			recordPending(currentItem);
			return new MapiLocalTask(this, currentItem, cloudStorage, mapiManager, deltaContext, fileHandler);
		}
		return super.deleteFileTask(currentItem);
	}

	protected final BackupFileTask updatePermissionTask(BackupFileLocal currentItem) throws QuotaException
	{
		if (fileHandler instanceof VMHostVCenter)
		{
			recordPending(currentItem);
			return new OverwritePermissionTask(this, currentItem, cloudStorage, mapiManager, deltaContext, fileHandler);
		}
		return super.updatePermissionTask(currentItem);
	}
	
	/**
	 * Returns false whenever not running and true whenever running; only when finished is also
	 * true does it drain entries, counting each with countFile(item, false) and removing it, until
	 * the finished field is set or the table is empty, then pause both queues.
	 */
	protected final boolean isPaused(boolean finished)
	{
		if (!running)
		{
			return false;
		}
		
		if (finished)
		{
			try
			{
				// drain the remaining changes into the statistics
				while (this.finished == false) 
				{
					BackupFileLocal item = changeTable.nextEntry();
					if (item == null) 
					{
						break;
					}					
					statistics.countFile(item, false);
					changeTable.remove(item);
				}
				
				taskQueue.setPaused(true);
				deltaQueue.setPaused(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return true;
	}

	public final void onStart()
	{
		this.isFinished();
	}
	
	public final void onDeltaError()
	{
		this.isFinished();
	}
	
	public final synchronized boolean isFinished()
	{
		// While running this returns true at once; otherwise lock sets running before the
		// duplicate lookup, so running stays true even when no duplicate is found and false is
		// returned.
		if (fileHandler instanceof VMHostVCenter && resource2 != null)
		{
			if (running)
			{
				return true;
			} 

			lock();
			Object object = ((VMHostVCenter) fileHandler).findDuplicate(resource2);
			if (object != null)
			{
				resourceAcquired = true;
				return true;
			}
		}
		
		return false;
	}

	private synchronized void lock()
	{
		running = true;
	}

	private synchronized void unlock()
	{
		if (running)
		{
			running = false;
			taskQueue.setPaused(false);
			deltaQueue.setPaused(false);
		}
	}
	
	public final void setResource(Object res)
	{
		// Clears the acquired flag; unlock resumes the queues only if a lock was held.
		resource2 = res;
		resourceAcquired = false;
		unlock();
	}
	
	public final boolean isResourceAcquired()
	{
		return resourceAcquired;
	}
	
	private synchronized void recordPending(BackupFileLocal backupFileLocal)
	{
		if (!isPending(backupFileLocal))
		{
			pendingPaths.add(backupFileLocal.getFullPath());
		}
	}
	
	public final synchronized void clearPending()
	{
		pendingPaths.clear();
	}
	
	public final synchronized boolean isPending(BackupFileLocal backupFileLocal)
	{
		if (backupFileLocal != null && pendingPaths.contains(backupFileLocal.getFullPath()))
		{
			return true;
		}
		return false;
	}
	
	public final synchronized boolean loadClass(String name)
	{
		// Only tests membership in seenNames; markSeen calls it inside the same monitor, which is
		// allowed because synchronized methods are re-entrant.
		return seenNames.contains(name);
	}
	
	public final synchronized void markSeen(String name)
	{
		if (!loadClass(name))
		{
			seenNames.add(name);
		}
	}
	
}
