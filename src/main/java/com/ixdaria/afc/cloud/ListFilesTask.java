/*
 * Lists a cloud folder on one thread and lets another read the result as an iterator. run() fills
 * a temporary BlockDB table keyed by file name from the manager's listing; hasNext() blocks until
 * run() has finished, then walks that table and deletes it once the walk ends. The volatile
 * finished and failed flags plus this object's wait/notify link the two sides, and cancellation
 * goes through the manager's event source.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.Environment;

import java.util.Iterator;

/**
 * Class ListFilesTask
 * 
 */
final class ListFilesTask extends FolderIterator implements JobDescriptor
{
	private boolean includeFolders, recursive;
	private volatile boolean finished = false, failed = false;
	private CloudManager cloudManager;	
	private CloudEventSource monitor;

	private String path;
	private int fileCount = 0;
	
	private BlockDB tempDb;
	private Iterator iterator;	

	/**
	 * Constructor: ListFilesTask
	 * 
	 */
	ListFilesTask
	(
		CloudManager cloudManager, 
		String path,
		String sTempDbName,
		boolean includeFolders,
		boolean recursive
	) throws CloudFatalException
	{
		this.cloudManager = cloudManager;
		this.path = path;
		monitor = cloudManager.getEventManager();
		
		this.includeFolders = includeFolders;
		this.recursive = recursive;
		
		// The table name joins the given prefix, the CRC32 of the path's bytes and this object's
		// hash code, so two tasks listing the same path normally get separate tables.
		java.util.zip.CRC32 crc;
		(crc = new java.util.zip.CRC32()).update(path.getBytes());		
		String sTempDb = sTempDbName
				+ crc.getValue()
				+ hashCode();
		
		try {
			// If opening fails, the error is wrapped with the path in a CloudFatalException and
			// thrown, so no task is built without its table.
			tempDb = BlockDB.getDefaultBDB(cloudManager.rootDir, sTempDb, IBptree$SimpleKey.class, 
					FileAttribute.class, true, true, 5000, 500);
			
		} catch(BdbException e) {
			CloudFatalException cfe;
			
			String msg = "[CloudManager.ListFilesTask.init] Failed to initialize BlockDB temporary files " + path;
			(cfe = new CloudFatalException(msg, e)).printStackTrace();
			
			throw cfe;
		}
	} 

	ListFilesTask(CloudManager cloudManager, String path, String sTempDbName, boolean includeFolders,
			boolean recursive, byte marker) throws CloudFatalException
	{
		this(cloudManager, path, sTempDbName, includeFolders, recursive);
	}

	/**
	 * Method: cancel()
	 * 
	 * @see com.ixdaria.afc.util.JobDescriptor
	 */
	public final void cancel()
	{
		if (!monitor.isInterrupted()) {
			monitor.setInterrupted();
		}
	}

	/**
	 * Method: run
	 * 
	 */
	public synchronized void run()
	{
		try {
			if (CloudConstants.debugEnabled) {
				String msg = "[CloudManager.ListFilesTask.run] Listing " + path;
				monitor.fireDebugEvent(msg);
			}
			
			// A missing path leaves the table empty; finished is still set in finally, so readers
			// see an empty listing, not a failure.
			if(!cloudManager.exists2(path)) {
				// invalid path, skip
				return;
			}
			
			FolderIterator fi = cloudManager.listFolder(path, includeFolders, recursive);
			try {
				while (fi.hasNext() && !monitor.isInterrupted()) {
					// Commits after every 1024th entry counted: the mask is zero when fileCount
					// reaches 1024, 2048 and so on; skipped .DS_Store entries are counted too.
					if(((++fileCount) & 1023) == 0) {
						// periodic commit
						tempDb.commit();
					}
					
					FileAttribute fa = (FileAttribute)fi.next();
					String name = fa.getName();

					if (Environment.IS_MAC && ".DS_Store".equals(name)) {
						// don't process this file
						continue;
					}
					fa.setName(name);
					tempDb.insert(new IBptree$SimpleKey(name), fa);
				}
			} finally {
				fi.cleanup();
			}
			tempDb.commit();
			
		} catch (Throwable e) {
			failed = true;
			
			Throwable cause = e;
			// Reports the message of the error and of each cause in its chain, outermost first,
			// then sets the shared interrupted flag that cancel() also sets.
			do {
				monitor.fireErrorEvent(cause.getMessage());
				
			} while ((cause = cause.getCause()) != null);
			
			monitor.setInterrupted();
			monitor.fireFileEnd(e);
		} finally {
			// Set and notified in finally so a reader blocked in hasNext() wakes on success,
			// failure or early return alike.
			finished = true;
			notify();
		}
	}

	/**
	 * Method: remove
	 */
	public void remove()
	{
		// Acts only once hasNext() or nextAttribute() has created the table iterator; before that
		// it does nothing.
		if(iterator!=null)
				iterator.remove();
	}
	
	/**
	 * Method: cleanup
	 */
	@Override
	public void cleanup()
	{
		try {
			tempDb.deleteTable();
			
		} catch(Throwable e) {
			monitor.fireFileEnd(e);
		}
	}
	
	/**
	 * Method: hasNext
	 * 
	 * @return boolean
	 */
	public synchronized boolean hasNext()
	{
		// Waits in one-second slices until run() finishes; an interrupt of the waiting thread
		// surfaces as an unchecked RuntimeException.
		while (!finished) {
			try {
				wait(1000);
			} catch (InterruptedException ie) {
				throw new RuntimeException();
			}
		}
		
		if (failed) {
			return false;
		}
		
		if(iterator==null)
			iterator = tempDb.iterator();
		
		boolean result = iterator.hasNext();
		// When iteration ends the temporary table is deleted, and later calls see an empty
		// iterator in its place.
		if(!result) {
			// automatic cleanup
			try {
				tempDb.deleteTable();
				
			} catch(Throwable e) {
				monitor.fireFileEnd(e);
			}
			iterator = java.util.Collections.emptyIterator();
		}
		return result;
	}
	
	/**
	 * Method: next.
	 * 
	 * @return Object
	 */
   	public Object next()
   	{
   		return nextAttribute();
   	} 
   	
   	/**
   	 * Get the next FileAttribute metadata object
   	 * 
   	 * @return the next FileAttribute metadata object
   	 */
   	public FileAttribute nextAttribute()
   	{
   		// Calling next first still blocks for run() and creates the table iterator through
   		// hasNext().
   		if(iterator==null) {
   			hasNext();
   		}
   		
   		FileAttribute fa = (FileAttribute) iterator.next();
   		return fa;
   	}
	
	/**
	 * Method: toString
	 * 
	 * @return String
	 */
	public String toString()
	{
		return	"ListFilesTask{" +
				"bCompleted=" + finished +
				", bError=" + failed +
				", cldmgr=" + cloudManager +
				", sPath='" + path + '\'' +
				", bdbFiles=" + tempDb +
				 '}';
	}
	
}
