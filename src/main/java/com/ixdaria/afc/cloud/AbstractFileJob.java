package com.ixdaria.afc.cloud;

import org.jets3t.service.impl.rest.httpclient.RestStorageService;

/**
 * Base class for upload file job and download file job.
 */
public abstract class AbstractFileJob
implements Runnable
{
	/**
	 * The manager is required and non-null; service is taken from it once, at construction.
	 */
	protected RestCloudManager cloudManager;
	protected RestStorageService service;
	protected String remotePath;

	/**
	 * Set by run() to the running thread; null until the job starts.
	 */
	protected Thread thread;
	protected boolean succeeded;
	/**
	 * Set at the end of run() whatever the outcome; succeeded tells success from failure.
	 */
	protected boolean finished;

	///////////////////////////////////////////

	private AbstractFileJob()
	{
		// empty constructor
	}

	protected AbstractFileJob(RestCloudManager cloudManager, String remotePath) throws CloudException
	{
		if (cloudManager == null)
			throw new CloudException("[RestCloudManager.AbstractFileJob]"
					+ " RestCloudManager cannot be null!");
		this.cloudManager = cloudManager;
		service = cloudManager.getStorageService();
		this.remotePath = remotePath;

		thread = null;
		succeeded = false;
		finished = false;
	}

	///////////////////////////////////////////
	//
	// concrete methods for thread management

	/**
	 * Indicate if the upload/download file job is ended or not.
	 * 
	 * @return boolean value of this check, true means the job has been ended.
	 */
	public final boolean isFinished()
	{
		// Not synchronized or volatile, so another thread may see this flag change late.
		return finished;
	}
}
