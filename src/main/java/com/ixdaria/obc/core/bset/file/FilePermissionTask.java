/*
 * Rebuilds a moved item inside a local backup. The checksum path is taken as the old location, and
 * its last backed-up entry is found in the remote database. processTree walks that entry
 * depth-first: it deletes anything already current at the new path and creates directory entries
 * with NewFileTask. Files are moved by pointing the shared localFile field at the entry and
 * running the inherited move with local-only set. Each directory's old entry is deleted only after
 * its children. cleanup wakes one thread waiting on the CDP queue.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.util.CleanableTask;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.FileUploadType;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.UploadProvider;

import java.io.FileNotFoundException;

public final class FilePermissionTask extends CloudPermissionTask implements CleanableTask
{
	/**
	 * Source of the last backed-up entry, also handed to every delete and new-entry subtask.
	 */
	private RemoteBDB remoteBdb;
	/**
	 * Used only as a monitor that cleanup notifies.
	 */
	private CdpQueue cdpQueue;
	
	/**
	 * Set in run from the original path; processTree uses it to join child names.
	 */
	private String separator ;

	public FilePermissionTask(RequestGenerator request, BackupFileLocal localFile, CloudBackupFileOps cloudOps, SequenceCounter counter, RemoteBDB remoteBdb, CdpQueue cdpQueue)
	{
		super(request, localFile, cloudOps, null, counter, null); // no exchange manager and no VM host

		this.remoteBdb = remoteBdb;
		this.cdpQueue = cdpQueue;
	}
	
	protected final boolean isLocalOnly() 
	{
		return true;
	}
	
	public final void cleanup()
	{
		// Wakes a single thread waiting on the queue's monitor; with no queue nothing happens.
		if (cdpQueue != null)
		{
			synchronized (cdpQueue)
			{
				cdpQueue.notify();
			}
		}
	}

	public final void run()
	{
		String fullPath = localFile.getFullPath();
		String filePath = localFile.getFilePath();

		String checksumpath = localFile.getChecksumPath();
		// When the old location equals the new full path nothing moved, so the task does nothing.
		if (checksumpath.equals(fullPath))
			return;
			
			try
			{
				separator = String.valueOf(FileUtil.getSeparator(filePath)) ;
				// No backed-up entry at the old location means nothing to move, and the task ends
				// quietly.
				BackupFile asit = remoteBdb.findLastFile(checksumpath);
				
				if (asit == null)
					return;
				
				// For a moved file, the parent directory entry at the new location is created
				// first, from the parent of the on-disk path.
				if (!asit.isDir())
				{
					String origname = FileUtil.getParentPath(filePath);
					String fullname = FileUtil.getParentPath(fullPath);
					createNewEntry( origname, fullname);
				}
				
					processTree(asit, fullPath, filePath);
			}
			catch (Exception e)
			{
				String oldname = checksumpath;
				String newname = fullPath;
				String errMsg = resource.getMessage("BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR", new StringBuffer().append(oldname).append(" -> ").append(newname).toString(), FileException.getTraceString(e));
				event.fireLogErrorEvent(errMsg);
			}
	}
	
	
	private void processTree(BackupFile asit, String fullPath, String filePath)
	{
		// Checked at every node, so a cancel stops the walk before the next child.
		if (cancelled)
			return;

		if (asit == null)
			return;

		try 
		{
			// check current, and see if you see anything
			BackupFileIterator it = cloudFileOps.listChildren("Current", fullPath) ;
			if (it.hasNext())
			{
				// found in current, send for delete
				BackupFile curr = it.nextFile() ;
				BackupFileLocal blocal = new BackupFileLocal(curr) ;
				
				LocalDeleteTask localDelete = new LocalDeleteTask(requestGenerator, blocal, cloudFileOps, sequenceCounter, remoteBdb, null) ;
				localDelete.run() ;
			}
			
			if (asit.isDir())
			{
				createNewEntry(filePath, fullPath) ;
			}
			else
			{
				String aggPath = asit.getFullPath() ;

				// Overwrites the shared localFile field. The file path becomes the backed-up path
				// and the full path the new one, with checksum path cleared and type MOVE_FILE, so
				// super.run moves this entry.
				localFile = new BackupFileLocal(asit);
				localFile.setFilePath(aggPath);
				localFile.setFullPath(fullPath);
				localFile.setChecksumPath(null);
				localFile.setUploadType(FileUploadType.MOVE_FILE);
				
				// Counted as a file before the move; super.run then counts it processed or failed.
				stats.countFile(localFile, true) ;

				super.run() ;
			}

		}
		catch (FileNotFoundException ok)  
		{
			// while this should not be the case, its ok if it is not found
		}
		
		// Files end here; only directories walk their children and are deleted afterwards.
		if (!asit.isDir())
			return ;
		
		String currentFullPath = asit.getFullPath() ;
		BackupFileIterator myit = cloudFileOps.listDirectory("Current", currentFullPath) ;
		while (myit.hasNext())
		{
			BackupFile sub = myit.nextFile() ;
			String name = sub.getName() ;
			
			// A separator is added only when the path lacks one, so "/a" or "/a/" plus "b" both
			// give "/a/b".
			String newFullPath = new StringBuffer().append(fullPath).append(fullPath.endsWith(separator)?"":separator).append(name).toString() ;
			String newFilePath = new StringBuffer().append(filePath).append(filePath.endsWith(separator)?"":separator).append(name).toString() ;

			processTree(sub, newFullPath, newFilePath);
		}

		// after everything is done, delete oneself
		BackupFileLocal blocal = new BackupFileLocal(asit) ;
		String bpath = asit.getFullPath() ;
		blocal.setFilePath(bpath) ;
		blocal.setFullPath(bpath) ;
		blocal.setCanonicalPath(bpath) ;
		blocal.setUploadType(FileUploadType.DELETE_DIRECTORY) ;
		
		LocalDeleteTask localDelete = new LocalDeleteTask(requestGenerator, blocal, cloudFileOps, sequenceCounter, remoteBdb, null) ;
		localDelete.run() ;
	}
	
	private void createNewEntry(String origname, String fullname)
	{
		// Stats the on-disk path, lets the upload callback turn it into a record for the new path,
		// and runs NewFileTask synchronously as a new directory.
		FileEntry fe = FileUtil.getFileStat(origname, true);
		UploadProvider up = requestGenerator.getCallback() ;

		BackupFileLocal blocal = up.toLocalFile(fe, fullname);
		blocal.setUploadType(FileUploadType.NEW_DIRECTORY);
		
		NewFileTask newFile = new NewFileTask(requestGenerator, blocal, cloudFileOps, sequenceCounter, remoteBdb, null) ;
		newFile.run() ;
	}
}
