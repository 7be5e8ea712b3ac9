package com.ixdaria.afc.cloud.s3;

import org.jets3t.service.S3Service;

import com.ixdaria.afc.cloud.CloudException;

/**
 * This class extends Runnable to realize a thread that
 * doing file operations for S3Manager.
 *
 * @see Runnable
 */
abstract class AbstractFileJob implements Runnable
{
    /**
     * A null manager is rejected here, because the constructor uses it at once to obtain a
     * service.
     */
    protected S3Manager manager;        // the S3Manager parent
    protected S3Service service;
    protected String path;          // the path
    protected Thread thread;
    protected boolean aborted;
    protected boolean finished;

    protected AbstractFileJob( S3Manager manager, String path)
        throws CloudException
    {
        if( manager == null)
        {
            throw new CloudException("[S3Manager.AbstractFileJob] S3Manager cannot be null!");
        }
        this.manager= manager;
        // Each job gets its own service from the manager rather than sharing one.
        this.service= manager.getService();
        this.path= path;
        thread= null;
        aborted= false;
        finished= false;
    }

    /**
     * This only reports the flag; nothing shown here sets it.
     */
    public final boolean isFinished()
    {
        return finished;
    }
}
