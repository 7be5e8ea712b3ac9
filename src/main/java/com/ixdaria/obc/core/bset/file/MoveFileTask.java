/*
 * Reports a file move to the backup server: run adds one moved-file entry to the inherited backup
 * block, logs the move, sends the block and updates the stats. conflictsWith reports a clash with
 * a folder move or base file job on a directory whose path prefixes this file's path, and
 * matchesPath offers that rule to the package.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.event.ProgressLogInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.bset.rpc.FieldLengthParamList;
import com.ixdaria.obc.core.bset.rpc.RpcHelper;
import com.ixdaria.obc.core.bset.rpc.RpcOptions;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;

public final class MoveFileTask
        extends BackupFileTask
{

    /**
     * Instantiates move file task
     */
    public MoveFileTask(RequestGenerator requestGenerator, BackupFileLocal localFile, SequenceCounter sequenceCounter, BackupSrcFile srcFile, MAPIExMessageBackupManager em)
    {
        // The block is created here from the generator's moved-file class, so run only has to add
        // an entry and send it.
        super(requestGenerator, localFile, newBlock(requestGenerator, requestGenerator.getMovedFileClass()), sequenceCounter, null, em, null);
    }

    /**
     * Returns true if the specified job's local file is a folder containing this job's local file.
     */
    public final boolean conflictsWith(JobDescriptor job)
    {
        return isDirOf(this, job);
    }

    // return true if the other job works on a folder that contains the task's path
    private static boolean isDirOf(BackupFileTask task, JobDescriptor job)
    {
        // Only these two job types are checked; every other job, including another MoveFileTask,
        // never conflicts.
        if (job instanceof FolderMoveTask || job instanceof BaseFileTask)
        {
            BackupFileTask other = (BackupFileTask) job;
            BackupFileLocal localFile = task.getLocalFile();
            String path = localFile.getFullPath();
            String otherPath = other.localFile.getFullPath();
            // Example: this path "/d/a.txt" and another job on directory "/d" conflict, but the
            // same job on a plain file "/d" does not.
            if (other.localFile.isDir() && path.startsWith(otherPath))
                return true;
        }
        return false;
    }

    /**
     * Does the move.
     */
    public final void run()
    {
        // A cancelled task returns before logging or counting anything.
        if (cancelled)
        {
            return;
        }

        BackupFileLocal localfile = localFile;
        String filePath = localfile.getFilePath();
        String fullPath = localfile.getFullPath();
        String filePermission = localfile.getFilePermission();
        String extType = localfile.getExtType();
        String backupJob = localfile.getBackupJob();
        String version = "Current";
        String action = getEventName(8);
        action = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage(action));
        String srcPath = getFromDisplayPath(localfile);
        String tarPath = getToDisplayPath(localfile);
        // The arguments are positional, and the stats values are read at this moment, when the
        // entry is built.
        FieldLengthParamList lengthparamlist = new FieldLengthParamList(this.sourcePath, backupJob, filePath, version, fullPath, filePermission, extType, "400", stats.reset(), stats.getItemCountAll(), stats.getTotalBytes(false), stats.getTotalSize());
        // The message reads as the localized action followed by "source -> target" display paths.
        String message = resource.getMessage("BS_GENERAL_MSG", action, (new StringBuffer()).append(srcPath).append(" -> ").append(tarPath).toString());
        String title = "";
        RpcOptions rpcoptions = null;
        new RpcHelper();
        rpcoptions = new RpcOptions("info", message, "mov", false);
        String moveFile = resource.getMessage("MOVE");
        moveFile = resource.getMessage("BS_GENERAL_MSG", moveFile, resource.getMessage("FILE"));
        title = (new StringBuffer()).append("[").append(moveFile).append("]").toString();
        ProgressLogInfo eventTransfer = new ProgressLogInfo("mov", title, srcPath, tarPath);
        new EventMarker();
        // The entry must be in the block before sendBackupBlock runs.
        backupBlock.addFileBlock(lengthparamlist);
        // Both events fire before the send, so the move appears in the log even when the send then
        // fails.
        event.fireLogInfoEvent(message);
        event.fireLogUploadEvent(eventTransfer);
        try
        {
            // An InterruptedExpt from the send is caught and ignored, so the file is neither
            // counted nor logged.
            sendBackupBlock();
            stats.countProcessed(localfile);
        } catch (InterruptedExpt interrupted)
        {
        } catch (Throwable throwable)
        {
            // Any other failure counts the file as failed and logs the event-9 message with both
            // paths and a stack trace.
            stats.countFile(localfile, false);
            String trace = FileException.getTraceString(throwable);
            message = resource.getMessage(getEventName(9), (new StringBuffer()).append(srcPath).append(" -> ").append(tarPath).toString(), trace);
            event.fireLogErrorEvent(message);
        }
    }

    /**
     * Gives other classes in the package access to the private folder rule.
     */
    static boolean matchesPath(BackupFileTask backupfiletask, JobDescriptor jobdescriptor)
    {
        return isDirOf(backupfiletask, jobdescriptor);
    }
}
