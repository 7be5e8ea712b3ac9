/*
 * A task that marks one file as finished by writing "[FIN] "name"" to the hidden log and the
 * server log. Its main logic is the conflict rule: conflictsWith reports a clash with any of the
 * listed kinds of file task whose path lies under this task's full path. checkUnderPath makes the
 * same rule available to FinishFileTaskWithCompletion.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;

public final class FinishFileTask
        extends BackupFileTask
{

    protected FinishFileTask(RequestGenerator requestgenerator, BackupFileLocal backupfilelocal)
    {
        // Only the request generator and local file are supplied; the other two arguments are
        // null.
        super(requestgenerator, backupfilelocal, null, null);
    }

    public final boolean conflictsWith(JobDescriptor jobdescriptor)
    {
        // The check is one-way: it asks whether the other job's path starts with this task's path,
        // so a job on a parent folder does not conflict.
        return FinishFileTask.isUnderPath(this, jobdescriptor);
    }

    /**
     * Cancelling does nothing, because run only writes two log entries.
     */
    public final void cancel()
    {
    }

    /**
     * The key is the file's full path, the same value the conflict check uses as its prefix.
     */
    public final String getKey2()
    {
        return localFile.getFullPath();
    }

    public final void run()
    {
        // The display name, not the full path, goes in quotes: a file shown as report.doc logs
        // [FIN] "report.doc".
        StringBuffer stringbuffer = new StringBuffer("[FIN] \"");
        stringbuffer.append(localFile.getDisplayName()).append("\"");
        String s = stringbuffer.toString();
        event.fireLogHideInfoEvent(s);
        event.fireLogServerInfoEvent(s);
    }

    // true if the given job works on a file at or below this task's path
    private static boolean isUnderPath(BackupFileTask backupFileTask, JobDescriptor jobDescriptor)
    {
        // Types are tested in order and the first match decides; a job of any other type never
        // conflicts.
        BackupFileLocal backupfilelocal = backupFileTask.getLocalFile();
        if (jobDescriptor instanceof CopyFileUploadTask)
        {
            BackupFileTask backupfiletask = (BackupFileTask) jobDescriptor;
            String path = backupfilelocal.getFullPath();
            String otherPath = backupfiletask.getLocalFile().getFullPath();
            // The test is a plain string prefix: with path "/data/a", "/data/a/x.txt" matches, and
            // so does "/data/ab.txt".
            if (otherPath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof CopyFileLocalTask)
        {
            BackupFileTask backupfiletask = (BackupFileTask) jobDescriptor;
            String path = backupfilelocal.getFullPath();
            String otherPath = backupfiletask.getLocalFile().getFullPath();
            if (otherPath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof DeleteFileTask)
        {
            BackupFileTask backupfiletask = (BackupFileTask) jobDescriptor;
            String path = backupfilelocal.getFullPath();
            String otherPath = backupfiletask.getLocalFile().getFullPath();
            if (otherPath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof DeleteLocalFileTask)
        {
            BackupFileTask backupfiletask = (BackupFileTask) jobDescriptor;
            String path = backupfilelocal.getFullPath();
            String otherPath = backupfiletask.getLocalFile().getFullPath();
            if (otherPath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof MoveFileTask)
        {
            String path = backupfilelocal.getFullPath();
            // Move and permission jobs are compared by their getFilePath value instead of
            // getFullPath, against this task's full path.
            String otherFilePath = ((BackupFileTask) jobDescriptor).getLocalFile().getFilePath();
            if (otherFilePath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof CloudPermissionTask)
        {
            String path = backupfilelocal.getFullPath();
            String otherFilePath = ((BackupFileTask) jobDescriptor).getLocalFile().getFilePath();
            if (otherFilePath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof FolderMoveTask)
        {
            BackupFileTask backupfiletask = (BackupFileTask) jobDescriptor;
            String path = backupfilelocal.getFullPath();
            String otherPath = backupfiletask.getLocalFile().getFullPath();
            if (otherPath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof BaseFileTask)
        {
            BackupFileTask backupfiletask = (BackupFileTask) jobDescriptor;
            String path = backupfilelocal.getFullPath();
            String otherPath = backupfiletask.getLocalFile().getFullPath();
            if (otherPath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof UpdateLocalFileTask)
        {
            BackupFileTask backupfiletask = (BackupFileTask) jobDescriptor;
            String path = backupfilelocal.getFullPath();
            String otherPath = backupfiletask.getLocalFile().getFullPath();
            if (otherPath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof UpdateCloudFileTask)
        {
            BackupFileTask backupfiletask = (BackupFileTask) jobDescriptor;
            String path = backupfilelocal.getFullPath();
            String otherPath = backupfiletask.getLocalFile().getFullPath();
            if (otherPath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof LocalAttributeUpdateTask)
        {
            BackupFileTask backupfiletask = (BackupFileTask) jobDescriptor;
            String path = backupfilelocal.getFullPath();
            String otherPath = backupfiletask.getLocalFile().getFullPath();
            if (otherPath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof UpdatePermissionTask)
        {
            BackupFileTask backupfiletask = (BackupFileTask) jobDescriptor;
            String path = backupfilelocal.getFullPath();
            String otherPath = backupfiletask.getLocalFile().getFullPath();
            if (otherPath.startsWith(path))
            {
                return true;
            }
        }
        else if (jobDescriptor instanceof GenerateDeltaFileTask)
        {
            // Delta generation for a file under this path conflicts here, even though
            // GenerateDeltaFileTask's own conflictsWith always returns false.
            BackupFileTask backupfiletask = (BackupFileTask) jobDescriptor;
            String path = backupfilelocal.getFullPath();
            String otherPath = backupfiletask.getLocalFile().getFullPath();
            if (otherPath.startsWith(path))
            {
                return true;
            }
        }
        // A job of no listed type, a null job, or a listed job whose path does not match, returns
        // false.
        return false;
    }

    /**
     * Gives other classes in the package access to the private path rule;
     * FinishFileTaskWithCompletion uses it.
     */
    static boolean checkUnderPath(BackupFileTask backupFileTask, JobDescriptor jobDescriptor)
    {
        return isUnderPath(backupFileTask, jobDescriptor);
    }

    static
    {
        // Runs once when the class is initialised; the returned resource is not kept.
        ProjectInfo.getResource();
    }
}
