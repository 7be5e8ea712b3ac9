/*
 * Wraps one file copy from a configuration's source to its destination manager as a cancellable
 * job. run() hands all stored settings to cloudManager.transfer; on any failure it removes the
 * destination entry and reports the error through cloudManager's event source, so nothing
 * propagates out of run(). cancel() sets that event source's shared interrupted flag.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.util.JobDescriptor;

/**
 * Class TransferFileTask
 * 
 */
final class TransferFileTask implements JobDescriptor
{
	private CloudManager cloudManager;	
	private MirrorConfig context;

	private String srcParent, destParent;
	private FileAttribute srcAttribute, destAttribute;
	private  boolean replaceExisting, preserveTimes, keepSource, verify;
	
	/**
	 * Constructor: TransferFileTask.
	 */
	TransferFileTask
	(
		CloudManager cloudManager,
		MirrorConfig context,

		String srcParent,
		FileAttribute srcAttribute,
		boolean replaceExisting,
		boolean preserveTimes,

		String destParent, 
		FileAttribute destAttribute,
		boolean keepSource,
		boolean verify
	)
	{
		this.cloudManager = cloudManager;
		this.context = context;

		this.srcParent = srcParent;
		this.srcAttribute = srcAttribute;

		this.destParent = destParent;
		this.destAttribute = destAttribute;

		this.replaceExisting = replaceExisting;
		this.preserveTimes = preserveTimes;
		
		this.keepSource = keepSource;
		this.verify = verify;
	}

	TransferFileTask(CloudManager cloudManager, MirrorConfig context, String srcParent, FileAttribute srcAttribute,
			boolean replaceExisting, boolean preserveTimes, String destParent, FileAttribute destAttribute,
			boolean keepSource, boolean verify, byte marker)
	{
		this(cloudManager, context, srcParent, srcAttribute, replaceExisting, preserveTimes, destParent,
				destAttribute, keepSource, verify);
	}

	/**
	 * Method: cancel
	 */
	public void cancel()
	{
		if (!cloudManager.eventManager.isInterrupted()) {
			cloudManager.eventManager.setInterrupted();
		}
	}

	/**
	 * Method: run
	 * 
	 */
	public void run()
	{
		// The destination manager is taken from the configuration when the job runs, not in the
		// constructor, and serves both the transfer and the removal after a failure.
		CloudManager cloudManager2 = context.getDestination();
		try {		
			cloudManager.transfer(context.getSource(), srcParent, srcAttribute, this.replaceExisting, this.preserveTimes, 
					cloudManager2, destParent, this.destAttribute, this.keepSource, this.verify);
 
		} catch (Throwable e) {
			// Removal passes the same keepSource and verify flags as the transfer; its own failure
			// is only printed, and finally still reports the original error.
			try {
				// delete the partially written file if the job doesn't finish
				cloudManager2.deleteAttribute(destParent, this.destAttribute, keepSource, verify);				
			} catch (Throwable e1) {
				e1.printStackTrace();
			} finally {
				cloudManager.eventManager.fireErrorEvent(e.getMessage());
				cloudManager.eventManager.fireFileStart(e);					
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
		// Reads the name of both attributes, so srcAttribute and destAttribute must be non-null
		// here.
		return	"TransferFileTask{" +
				"mircfg=" + context +
				", sSrcParent='" + srcParent + '\'' +
				", sSrcName='" + srcAttribute.getName() + '\'' +
				", sDestParent='" + destParent + '\'' +
				", sDestName='" + destAttribute.getName() + '\'' +
				'}';
	}
}
