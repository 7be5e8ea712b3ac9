package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.CdpFileBackupSet;
import com.ixdaria.obc.core.bset.file.CdpJob;
import com.ixdaria.obc.core.bset.file.CdpQueue;
import com.ixdaria.obc.core.bset.file.CdpRecord;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A CdpBackupJob is the controller for a CDP backup job which uploads the 
 * queued changes to one backup destination.
 */
public final class CdpBackupJob extends DestinationBackupJob implements CdpJob
{
	private CdpQueue requestQueue;
	private long sinceTime;
	
	/** 
	 * Create a CdpBackupJob object for the backup destination
	 * @param backupSet the BackupSet object to be backed up
	 * @param jobName a time stamp job name
	 * @param backupTypeCode determine how to send the backup stats to the control 
	 * 		server e.g., CDP, BACKUP. 
	 * @param event the BackupSetEvent object to be fired for events
	 * @param destination the AbstractDestination object to be backed up
	 * @param jobControl the CloudBackupSetCmd object which control the additional 
	 * 		backup destinations and the status monitor.
	 * @param sinceTime the time from which the queued records are read
	 */
	public CdpBackupJob(BackupSet backupSet, String jobName, String backupTypeCode, 
		BackupSetEvent event, String tempDirPath, CloudBackupSetCmd jobControl, 
		AbstractDestination destination, long sinceTime) throws IOException
	{
		super(backupSet, jobName, backupTypeCode, event, tempDirPath, 
				jobControl, destination);
		requestQueue = new CdpQueue(backupSet, destination);
		this.sinceTime = sinceTime;
	}
	
	/**
	 * get the CDP backup running status text.
	 */	
	protected final String getRunningStatusText()
	{
		return BackupIpcThread.formatBackupSetStatus(
					backupSet.getType(), backupSet.getName(), 
					"BACKUP_CDP_RUNNING_STATUS");
	}
	
	/**
	 * Allows this CDP backup job abort
	 */
	public final void abort()
	{
		super.abort();
		
		// wake up the thread waiting on the request queue
		synchronized (requestQueue) {
			requestQueue.notify();
		}
	}

	/**
	 * Overrides to handle the CDP temp queue.
	 */
	protected final void createRequestGenerator()
	{
		// Passes the CDP queue so the generator works from queued changes instead of scanning the
		// source.
		requestGenerator = new CdpFileBackupSet(event, backupSet, jobName, 
													resourceLock, info, "", 
													remoteStore, workingDirPath, remoteBackup, 1, requestQueue);
	}
	
	/**
	 * Start uploading the files recorded in the CDP queue. This is for CDP 
	 * backup set object.
	 * @param respPvd UploadListener listens to the feed back of the uploading
	 * @param updFileList not used by the CDP backup
	 * @throws InterruptedException 
	 */
	protected final void uploadFiles(UploadProvider respPvd, ArrayList updFileList) throws InterruptedException
	{	
		// A stopped job uploads nothing and skips retention.
		if (isStopState()) {
			return;
		}
		
		if (fileBackup == null) {
			return;
			// there is no files to be uploaded
		}

		Iterator it;
		Thread rgthread;
		try {
			requestGenerator.setCallback(respPvd);
			
			requestGenerator.handleEvent(fileBackup);
			
			/* generate request Queue */
			rgthread = new Thread(requestGenerator, new StringBuffer("RequestGenerator@").append(hashCode()).toString());
			rgthread.start();
			
			// wait until it is alive
			while (true) {
				if (rgthread.isAlive()) {
					break;
					// it is alive
				}
				Thread.sleep(100L);
			}
			
			/* upload request from Queue */
			CdpRecord r;
			String key;
			ArrayList fileList = new ArrayList(0);
			BackupFileLocal bfile;
			// Reads queued records from sinceTime onward; each record is handed to the request
			// generator one at a time, then this thread waits for the generator before taking the
			// next.
			it = requestQueue.recordIterator(sinceTime, true);
			while (it.hasNext())
			{
				if (isStopState()) {
					break;
				}
				
				r = (CdpRecord)it.next();
				key = r.getKey();
				// Lock order is requestQueue then requestGenerator; any other thread taking both
				// must use the same order to avoid deadlock.
				synchronized (requestQueue) {
					synchronized (requestGenerator) {
						// Types 1, 3 and 4 read through the shadow copy when there is one; type 2
						// always uses the live path.
						switch (r.getType()) {
							case 1 :
								// create a new BackupFileLocal object
								bfile = createBackupFile(((shadowCopy != null) 
										? new File(shadowCopy.VolumeToShadowPath(key))
										: new File(key)),
										key);
								requestGenerator.addNewFile(bfile, fileList);
								break;
							case 3 :
								// create a new BackupFileLocal object
								bfile = createBackupFile(((shadowCopy != null) 
										? new File(shadowCopy.VolumeToShadowPath(key))
										: new File(key)),
										key);
								requestGenerator.addUpdatedFile(bfile, fileList);
								break;
							// For type 4 the file path comes from the record value and the key
							// becomes the checksum path, unlike the other types where the key is
							// the path.
							case 4 :
								// create a new BackupFileLocal object
								bfile = createBackupFile(((shadowCopy != null) 
										? new File(shadowCopy.VolumeToShadowPath(r.getValue()))
										: new File(r.getValue())),
										r.getValue());
								
								/* set the checksum path */
								bfile.setChecksumPath(key);
								
								requestGenerator.addDeletedFile(bfile, fileList);
								break;
							case 2 :
								// create a new BackupFileLocal object
								bfile = createBackupFile(new File(key), key);
								requestGenerator.addFileSystemEntry(bfile, fileList);
								break;
							// Skipping with continue also skips the notify and the wait, so an
							// unknown record never blocks this loop.
							default :
								// skip records of any other type
								continue;
						}
						// Wakes the generator thread; the wait below releases requestQueue so the
						// generator, or abort(), can notify it back.
						requestGenerator.notify();
					}
					
					// wait until the "RequestGenerator" notify
					requestQueue.wait();
				}
			}
		} finally {
			// Closes fileBackup even when the loop is stopped or interrupted; the join and
			// statistics below run only on normal exit.
			fileBackup.onFinished();
		}
		
		// Waits for the generator to finish its pending work before statistics are reported and
		// retention runs.
		rgthread.join();
		requestGenerator.reportStatistics(reportManager);
		
		onUploadDone();
	}
	
	public final void execute()
	{
		super.execute();
	}
	
	public final void startSession()
	{
		super.startSession();
	}
	
}
