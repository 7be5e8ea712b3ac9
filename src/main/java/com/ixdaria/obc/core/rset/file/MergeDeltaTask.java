/*
 * Runs as a conflict-aware task that rebuilds one restored file by merging delta files with a
 * target file and writing the result into a RestoreFileSet's output stream. conflictsWith decides
 * which restore or merge tasks it must not overlap, using the label and the backup start time. run
 * reports progress through the job's listener, performs the merge, then calls finishMerge, which
 * renames or deletes the target and delta files not recorded through addMergedFile.
 * setOriginalFile and setModifiedTime must be called before run for the target to be renamed and
 * re-timed instead of deleted.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.io.BlockBuffer;
import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.DeltaMerger;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Merges the delta files of a restored file into its output stream.
 */
public final
class MergeDeltaTask
implements ConflictAwareTask
{
    private static ObcRes resource = ProjectInfo.getResource();

    /**
     * Shared restore context supplying the stop flag, counter and status listener.
     */
    private final RestoreOption job;
    private RestoreFileSet source;
    /**
     * Used only to pause after output written into a BlockBuffer.
     */
    private SignalGate throttle = new SignalGate();
    
    private File targetFile;
    
    /**
     * When set, finishMerge renames targetFile to this file instead of deleting it.
     */
    private File originalFile;
    private long modifiedTime = 0;
    
    private ArrayList<File> sourceFiles;
    /**
     * Files recorded through addMergedFile, without duplicates; finishMerge leaves them alone.
     */
    private ArrayList<File> mergedFiles = new ArrayList<File>(64);
    
    private String label;
    private Throwable error;
    
    /**
     * startTime and dateStamp order merge tasks against each other in conflictsWith.
     */
    private long startTime;
    private String dateStamp;
    
    public MergeDeltaTask(RestoreOption job, RestoreFileSet source, ArrayList<File> sources, File target, String tag)
    {
        super();
        this.job = job;
        this.source = source;
        this.sourceFiles = sources;
        this.targetFile = target;
        this.label = tag;
        // The backup job name is read as a yyyy-MM-dd-HH-mm-ss date and kept in milliseconds.
        this.startTime = LogUtil.parseDate(source.getBackupJob(), "yyyy-MM-dd-HH-mm-ss").getTime();
        this.dateStamp = source.getDateStamp();
    }
    
    /**
     * A FileRestorer conflicts when its key2 equals this label; another MergeDeltaTask conflicts
     * only when both share a date stamp and this task's backup started strictly earlier. Example:
     * same stamp, this 1000 and other 2000 gives true here and false from the other side. Any
     * other job type never conflicts.
     */
    public final boolean conflictsWith(JobDescriptor job)
    {
        if (job instanceof FileRestorer)
        {
            FileRestorer task = (FileRestorer)job;
            String tag = task.getKey2();
            return label.equals(tag);
        }
        else if (job instanceof MergeDeltaTask)
        {
            MergeDeltaTask task = (MergeDeltaTask)job;
            
            MergeDeltaTask otherTask = task;
            
            String otherDateStamp = task.dateStamp;
            if (dateStamp.equals(otherDateStamp))
            {
                if (startTime < otherTask.startTime)
                {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    public final void clearStatus()
    {
        job.counter.setStatus("");
    }
    
    public final String getKey2()
    {
        return label;
    }
    
    public final File getTargetFile()
    {
        return targetFile;
    }
    
    public final ArrayList<File> getSourceFiles()
    {
        return sourceFiles;
    }
    
    public final void addMergedFile(File sourceFile)
    {
        if (!mergedFiles.contains(sourceFile))
        {
            mergedFiles.add(sourceFile);
        }
    }
    
    public final void setOriginalFile(File original)
    {
        originalFile = original;
    }
    
    public final void setModifiedTime(long time)
    {
        modifiedTime = time;
    }
    
    public final void run()
    {
        // Returns at once if a stop was requested, before any status is reported.
        if (job.isStopRequested()) return;
        try
        {
            MergeDeltaTask myTask = this;
            
            String s = new StringBuffer()
                            .append(resource.getMessage("MERGE_RESTORE_FILE"))
                            .append(" (").append(myTask.label).append(")")
                            .toString();
            
            job.statusListener.fireFileStarted(s);
            
            job.statusListener.fireMessage(
                resource.getMessage("MERGE_RESTORE_FILE"), label, -1
            );

            // The target file is opened read-only and passed to DeltaMerger together with the
            // source files.
            BufferedRandomAccessFile targetStream = new BufferedRandomAccessFile(targetFile, "r", 12, 33554432, 20, 0, true, 0);
            try
            {
                OutputStream fileStream = source.openOutputStream();
                try
                {
                    DeltaMerger merger = new DeltaMerger(targetStream, null, job.counter, sourceFiles, null);
                    merger.mergeTo(fileStream);
                }
                finally
                {
                    // These run even when the merge fails, so on a stop request tar-based sources
                    // are told to stop before the output stream is closed.
                    if (job.isStopRequested() && source instanceof TarRestoreFile)
                    {
                        ((TarRestoreFile)source).restoreByType();
                    }
                    if (job.isStopRequested() && source instanceof TarRestoreFileSet)
                    {
                        ((TarRestoreFileSet)source).stopExtraction();
                    }
                    fileStream.close();
                }
                
                // Output written into a BlockBuffer is followed by a throttle wait before the
                // target stream closes.
                if (fileStream instanceof BlockBuffer)
                {
                    throttle.await(2000);
                }
            }
            finally
            {
                targetStream.close();
            }
            // Success counts one processed item before cleanup; a failure skips both the count and
            // finishMerge.
            job.addProcessed(true, true, 0, 0);
            finishMerge(this);
            DownloadFileSet info = source.getFileSet();
            File file = source.getFile();
            if (file != null)
            {
                // The restored file takes the set's lastModified time; if that text is not
                // numeric, getLastModified throws and the catch below reports it.
                FileUtil.setLastModified(file, info.getLastModified().getTime());
            }
        }
        catch (Throwable t)
        {
            // Errors after a stop request are dropped without a report; others are reported as
            // DELTA_CORRUPT with the throwable's message.
            if (job.isStopRequested())
            {
                return;
            }
            if (error != null)
            {
                error = t;
            }
            String message = new StringBuffer()
                                .append(resource.getMessage("DELTA_CORRUPT"))
                                .append(" (").append(t.getMessage()).append(")")
                                .toString();
            
            job.statusListener.fireFileFailed(message);
            job.statusListener.fireMessage(message, "", -1);
            t.printStackTrace();
        }
    }
    
    /**
     * Synchronized on the class, so cleanup of different tasks never interleaves. Example: sources
     * [d1, d2] with only d1 merged leaves [target, d2]; the target is renamed to originalFile when
     * one is set, otherwise deleted like d2.
     */
    private static synchronized void finishMerge(MergeDeltaTask task)
    {
        ArrayList<File> remainingFiles = new ArrayList<File>(task.sourceFiles.size() + 1);
        
        if (!task.mergedFiles.contains(task.targetFile))
        {
            remainingFiles.add(task.targetFile);
        }
        for (Iterator<File> it = task.sourceFiles.iterator(); it.hasNext(); )
        {
            File file = it.next();
            if (!task.mergedFiles.contains(file))
            {
                remainingFiles.add(file);
            }
        }
        for (Iterator<File> it = remainingFiles.iterator(); it.hasNext(); )
        {
            File file = it.next();
            // Identity comparison works because targetFile itself was added to the list. An
            // existing original is deleted first so the rename can take its place.
            if (file == task.targetFile && task.originalFile != null)
            {
                if (FileUtil.exists(task.originalFile))
                {
                    FileUtil.delete(task.originalFile);
                }
                task.job.addProcessed(true, true, 0, 0);
                FileUtil.renameTo(file, task.originalFile);
                if (task.modifiedTime > 0)
                {
                    FileUtil.setLastModified(task.originalFile, task.modifiedTime);
                }
            }
            else
            {
                // Up to 10 delete attempts with a 500 wait between them; a file that still cannot
                // be deleted is left in place without an error.
                for (int i = 0; i < 10; i++)
                {
                    if (FileUtil.delete(file)) break;
                    new SignalGate().await(500);
                }
            }
        }
    }
}
