/*
 * Restores one file from a full backup plus later delta backups, writing through a VMHostBase
 * stream factory rather than a local file. restoreDeltas splits the download list into one full
 * entry and the delta entries. When deltas exist, it restores the full entry into a temp file,
 * restores the deltas and queues a MergeDeltaTask to combine them; with no deltas it restores the
 * full entry straight to localFile. Either way, a successful run ends by queuing a
 * PostRestoreFileTask2 with the name, size and stream factory.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.obc.core.profile.ProfileHolder;
import com.alrero.backup.RestoreException;
import com.alrero.backup.VMHostBase;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public final class DeltaRestoreFileSet extends CloudFileSet
{
    private String fileName2;

    private long size;

    private String displayName;

    private VMHostBase streamFactory;

    public DeltaRestoreFileSet(RestoreOption context, DownloadFileSet fileSet, File localFile, String name, long size, VMHostBase streamFactory)
    {
        super(context, fileSet, localFile, name);
        this.fileName2 = name;
        this.streamFactory = streamFactory;
        this.displayName = name;
        this.size = size;
    }

    public OutputStream openOutputStream() throws IOException
    {
        // Opens the target named at construction, passing the file set's actual size.
        return streamFactory.openOutputStream(fileName2, fileSet.getActualSize());
    }

    protected void restoreFile() throws RestoreException, InterruptedException
    {
        restoreDeltas();
    }

    protected void restoreDeltas() throws RestoreException, InterruptedException
    {
        // Created lazily, keyed by the file set name.
        if(profileCache == null)
        {
            profileCache = new ProfileHolder(fileSet.getName());
        }
        RestoreFile fullFile = null;
        File fullTmp = null;
        ArrayList downloadList = fileSet.getDownloadList();

        option.statusListener.firePaused(new Long(fileSet.getTotalSize()));

        // fire delta file progress messages
        option.statusListener.fireFileStarted(option.resource.getMessage(option.downloadingKey, this.displayName, NumberUtil.formatSizeShort(fileSet.getTotalSize())));

        option.statusListener.fireMessage(
                option.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
                        option.resource.getMessage(option.restoreFileKey)),
        this.displayName,
        0);

        // An inconsistent download list is reported as corrupt, and the method returns without
        // restoring anything or queuing post-restore work.
        if(!isConsistent(downloadList))
        {
            String errMsg = this.option.resource.getMessage("DELTA_CORRUPT");
            this.option.statusListener.fireFileFailed(errMsg);
            this.option.statusListener.fireMessage(errMsg, this.displayName, -1);

            return;
        }

        for(Iterator i = downloadList.iterator(); i.hasNext();)
        {
            if(this.option.isStopRequested())
            {
                throw new RestoreException(option.resource.getMessage("USER_INTERRUPTED"));
            }

            RestoreFile rf = (RestoreFile)i.next();

            long backupJob = rf.getLongBackupJob();
            long fullBackupJob = 0;

            // An entry is a delta when its full backup job is not -1 and differs from its own job.
            // For example, job 5 with full job 3 is a delta, while job 3 with full job 3, or any
            // entry with full job -1, is taken as the full file; if several qualify, the last one
            // iterated wins.
            if(((fullBackupJob = rf.getLongFullBackupJob()) != -1) && (backupJob != fullBackupJob))
            {
                deltaFiles.add(rf);
            }
            else
            {
                fullFile = rf;
                fullTmp = this.getDeltaTmpFile(fullFile.getBackupJob());
            }
        }

        // A list with deltas but no full entry is also reported as corrupt.
        if(fullFile == null)
        {
            String errMsg = this.option.resource.getMessage("DELTA_CORRUPT");
            this.option.statusListener.fireFileFailed(errMsg);
            this.option.statusListener.fireMessage(errMsg, this.displayName, -1);

            return;
        }

        if(deltaFiles.size() != 0)
        {
            this.localFile.getParentFile().mkdirs();

            // The full file and the deltas go through a separate CloudFileSet over the same file
            // set and local file.
            CloudFileSet subFileSet = new CloudFileSet(this.option, this.fileSet, this.localFile, this.displayName);

            // Restores the full entry into fullTmp with no final local file; fullTmp is later
            // handed to MergeDeltaTask together with the restored deltas.
            FullRestoreTask deltaFullTask = new FullRestoreTask(option, subFileSet, fullFile, fullTmp, null, true);

            deltaFullTask.restore();

            RestoreDeltaTask deltaTask = new RestoreDeltaTask(this.option, subFileSet, deltaFiles);
            ArrayList deltas =  deltaTask.restoreDeltaFiles();

            // Sleeps 5 seconds at a time, at most five times (25 seconds in all), and stops as
            // soon as isDuplicateQueued() returns true.
            for(int i = 0; i < 5 && !isDuplicateQueued(); i++)
                Thread.sleep(5000); // 5 sec

            MergeDeltaTask mergeTask = new MergeDeltaTask(this.option, this, deltas, fullTmp, this.displayName);
            // The merge runs later on the task queue; this method does not wait for it.
            this.option.taskQueue.submit(mergeTask, "[MergeDeltaTask] " + this.displayName);

            // Checked after queuing, so a stop request still leaves the merge task queued.
            if(this.option.isStopRequested())
            {
                throw new RestoreException(this.option.resource.getMessage("USER_INTERRUPTED"));
            }
        }
        else
        {
            if(this.option.isStopRequested())
            {
                throw new RestoreException(this.option.resource.getMessage("USER_INTERRUPTED"));
            }

            // With no deltas, the full entry is restored directly into localFile through this set.
            FullRestoreTask deltaFullTask = new FullRestoreTask(option, this, fullFile, fullTmp, this.localFile, false);
            deltaFullTask.restore();
        }

        // Reached only on the success paths; the corrupt cases return earlier and stop requests
        // throw.
        postRestore();
    }

    public FileRestorer newRestoreJob(RestoreFile file, File destinationDir, File localFile, String msg, boolean closeOutputStream)
    {
        return new FileRestoreTask(option, file, this, destinationDir, localFile, msg, closeOutputStream);
    }

    protected void postRestore()
    {
        try
        {
            // Any failure while creating or queuing the task is wrapped in an IOException that
            // carries the original message, then rethrown unchecked.
            PostRestoreFileTask2 task = new PostRestoreFileTask2(fileName2, size, streamFactory);
            option.taskQueue.submit(task, "[PostSetVMwareFileTask] " + displayName);
        }
        catch(Throwable t)
        {
            IOException ioex;
            ioex = new IOException("[RestoreFileSet.postRestore] Unexpected error. " + t.getMessage());
            ioex.initCause(t);
            throw sneakyThrow(ioex);
        }
    }

    public String getLocalPath()
    {
        // Returns the display name given at construction, not a filesystem path.
        return displayName;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
