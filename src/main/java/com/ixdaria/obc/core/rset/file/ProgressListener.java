/*
 * Turns tar extraction events from FileDownloadTask into log and progress messages on the owning
 * RestoreOption's status listener. onFileStart stores the entry's path and size. onFileProgress
 * uses them for its percentage, and onFileEnd reports that path as restored, so each entry's start
 * event has to come before its progress and end events.
 */
package com.ixdaria.obc.core.rset.file;

import com.alrero.backup.TarEventAdapter;
import com.alrero.backup.TarEventObject;

final class ProgressListener extends TarEventAdapter
{
    private String fileName = "";
    private long totalBytes = 0;
    private final FileDownloadTask task;

    ProgressListener(FileDownloadTask task)
    {
        this.task = task;
    }

    public final void onFileStart(TarEventObject e)
    {
        fileName = e.getExtractPath();
        // totalBytes keeps the size from the start event and is the divisor for every progress
        // event of that entry.
        totalBytes = e.getExtractSize();
        FileDownloadTask.getOwner(task).statusListener.logInfo(FileDownloadTask.getOwner(task).resource.getMessage(FileDownloadTask.getOwner(task).downloadingKey, fileName, new Long(totalBytes)));
        FileDownloadTask.getOwner(task).statusListener.updateProgress(FileDownloadTask.getOwner(task).resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
                                                       FileDownloadTask.getOwner(task).resource.getMessage(FileDownloadTask.getOwner(task).restoreFileKey)), fileName, 0);
    }

    public final void onFileProgress(TarEventObject e)
    {
        // The extracted size is set against the stored total: 512 of 2048 bytes gives 25 percent.
        long nBytes = e.getExtractSize();
        FileDownloadTask.getOwner(task).statusListener.updateProgress(FileDownloadTask.getOwner(task).resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
                                   FileDownloadTask.getOwner(task).resource.getMessage(FileDownloadTask.getOwner(task).restoreFileKey)), fileName, (int)((nBytes * 100L) / totalBytes));
    }

    public final void onFileEnd()
    {
       FileDownloadTask.getOwner(task).statusListener.onFileRestored(fileName);
    }
}
