/*
 * Cloud file set for Hyper-V backups. After the restore it does not do the follow-up work inline
 * but queues a PostRestoreHyperVTask on the restore options' task queue.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.db.bdb.BlockDB;

import java.io.File;
import java.io.IOException;

public final class CloudHyperVFileSet extends CloudFileSet
{

    public CloudHyperVFileSet(
            RestoreOption context, 
            DownloadFileSet fileSet, 
            File localFile, 
            String name,
            BlockDB pathDb, 
            BlockDB blockDb)
    {
        super(context, fileSet, localFile, name, pathDb, blockDb);
    }
    
    protected final void postRestore()
    {
        try
        {
            PostRestoreHyperVTask job = new PostRestoreHyperVTask(option, fileSet, name, localFile);
            // Task id for the queue; for name "vm1" it is "[PostRestoreHyperVTask] vm1".
            String id = new StringBuffer("[PostRestoreHyperVTask] ").append(name).toString();
            option.taskQueue.execute(job, id);
        }
        catch(Throwable t)
        {
            // Any failure in building or queueing the task is wrapped in an IOException that
            // carries the original message and cause. It is rethrown unchecked, because
            // postRestore declares no exceptions.
            IOException e;
            (e = new IOException(new StringBuffer("[CloudHyperVFileSet.postRestore] ").append("Unexpected error. ").append(t.getMessage()).toString())).initCause(t);
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
