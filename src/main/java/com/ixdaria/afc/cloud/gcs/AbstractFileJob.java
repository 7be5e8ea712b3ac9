/*
 * Holds the state shared by the storage jobs: the manager used for logging, a service obtained
 * from it, the object key, and the success and completion flags that run fills in.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.cloud.CloudException;

abstract class AbstractFileJob implements Runnable {
    protected GCSManager manager;
    protected GCSService service;
    protected String objectKey;
    protected Thread thread;
    protected boolean succeeded;
    protected boolean finished;
    
    protected AbstractFileJob(GCSManager manager, String objectKey) throws CloudException {
        if (manager == null) {
            throw new CloudException("[GCSManager.AbstractFileJob] GCSManager cannot be null!");
        }
        
        this.manager = manager;
        // Each job asks the manager for its own service rather than sharing one.
        this.service = manager.createConcurrencyManager();
        this.objectKey = objectKey;
        this.thread = null;
        this.succeeded = false;
        this.finished = false;
    }
    
    public final boolean isFinished() {
        return finished;
    }
}
