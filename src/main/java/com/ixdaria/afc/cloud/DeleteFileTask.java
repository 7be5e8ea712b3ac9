/*
 * Deletes one named entry under a parent path as a cancellable job that declares conflicts with
 * other deletes. run() calls deleteFile on the second manager and reports any failure through that
 * manager's event source instead of throwing it; cancel() sets the same source's interrupted flag.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.JobDescriptor;

/**
 * Class DeleteFileTask
 * 
 */
final class DeleteFileTask implements ConflictAwareTask
{
	private volatile Throwable error;
	/**
	 * cloudManager is used only in getKey2, for the trailing-separator test.
	 */
	private CloudManager cloudManager, cloudManager2;	
	private CloudEventSource monitor;

	private String parent, name;
	
	/**
	 * Constructor: DeleteFileTask
	 * 
	 */
	public DeleteFileTask
	(
		CloudManager cloudManager,
		CloudManager cloudManager2,

		String parent, 
		String name
	)
	{
		this.cloudManager = cloudManager;
		this.error = null;
		
		this.parent = parent;
		this.name = name;
		
		this.cloudManager2 = cloudManager2;
		monitor = cloudManager2.getEventManager();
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
	 * Method: conflictsWith
	 * 
	 * @param jd JobDescriptor
	 * @return boolean
	 */
	public boolean conflictsWith(JobDescriptor jd)
	{
		// True when the other task's full path starts with this one's, e.g. this "docs" against
		// other "docs/a.txt" gives true, while the reverse gives false.
		return 
		(
			jd instanceof DeleteFileTask && 
			((DeleteFileTask)jd).getKey2().startsWith(getKey2())
		);
	}

	/**
	 * Method: getKey2
	 * 
	 * @return String
	 */
	public String getKey2()
	{
		// Adds a separator only when parent does not already end with one: with separator "/",
		// "docs" and "a.txt" give "docs/a.txt", "docs/" gives the same, and a null parent gives
		// just "a.txt".
		return parent == null? name : (
			parent.endsWith(cloudManager.getPathSeparator())?
				parent + name : parent + cloudManager2.getPathSeparator() + name
		);
	}

	/**
	 * Method: run
	 * 
	 */
	public void run()
	{
		try {
			cloudManager2.deleteFile(parent, name);
			
		} catch (Throwable e) {
			error = e; 
			String sMsg =
				"[CloudManager.DeleteFileTask] Failed to delete sParent='" + parent + "', " +
				"sName='" + name + "'. Error='" + e.getMessage() + "'";
				
			monitor.fireErrorEvent(sMsg);
			monitor.fireFileSkip(e);					
			if (CloudConstants.debugEnabled) {
				System.out.print(sMsg); 
				e.printStackTrace(); 
			}
		}
	}
	
	/**
	 * Method: toString
	 * 
	 * @return String
	 */
	public String toString()
	{
		return	"DeleteFileTask{, " +
				"cldmgr='" + cloudManager2 + '\'' +
				", sParent='" + parent + '\'' +
				", sName='" + name + '\'' +
				'}';
	}
}
