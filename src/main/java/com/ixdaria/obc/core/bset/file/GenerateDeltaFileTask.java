/*
 * Refreshes one changed file's stored info and asks the request generator to build a delta for it.
 * If any step throws, the file is counted as failed in stats. conflictsWith always returns false,
 * and cancel forwards an interruption to the delta listener.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.FileUploadType;
import com.alrero.backup.DeltaEventSource;

public final class GenerateDeltaFileTask
        extends BackupFileTask
{
    private DeltaEventSource listener;

    protected GenerateDeltaFileTask(RequestGenerator requestgenerator, BackupFileLocal backupfilelocal, DeltaEventSource deltaListener)
    {
        super(requestgenerator, backupfilelocal, null, null);
        listener = deltaListener;
    }

    public final boolean conflictsWith(JobDescriptor jobdescriptor)
    {
        return false;
    }

    public final void cancel()
    {
        listener.fireInterrupted("");
    }

    public final String getKey2()
    {
        return localFile.getFullPath();
    }

    public final void run()
    {
        boolean success = false;
        try
        {
            localFile.setUploadType(FileUploadType.UPDATE_FILE);

            // The size is read before updateFileInfo, so a change from, say, 100 to 150 bytes
            // reaches countFileChange with both values.
            long previousFileSize = localFile.getFileSize();
            // record the size change when the file info was updated
            if (requestGenerator.updateFileInfo(localFile))
                stats.countFileChange(localFile, false, previousFileSize, localFile.getFileSize());

            // The key must be a BackupFileChangeKey; any other key throws ClassCastException,
            // which the generic handler logs.
            BackupFileChangeTable.BackupFileChangeKey key = (BackupFileChangeTable.BackupFileChangeKey) localFile.getKey();
            requestGenerator.generateDelta(localFile, key.getDirIdx());
            success = true;
        } catch (FileIndexException fde)
        {
            // Index failures produce a localized error on both the local log and the server log;
            // other exceptions are logged locally only.
            String message = resource.getMessage("BACKUP_FILE_ERROR", new Object[] { localFile.getFilePath(), localFile.getFullPath(), localFile.getType() });
            event.fireLogErrorEvent(message);
            event.fireLogServerErrorEvent(message);
        } catch (Exception e)
        {
            StringBuffer strbuf = new StringBuffer();
            strbuf.append("[GenerateDeltaFileTask.run][");
            strbuf.append(Thread.currentThread().getName());
            strbuf.append("] Unknown error ");
            strbuf.append(e.getMessage());
            event.fireLogErrorEvent(strbuf.toString());
        } finally
        {
            // Counting failures in finally covers both handlers; a run that gets past
            // generateDelta is not counted here.
            if (!success)
                stats.countFile(localFile, false);
        }
    }

}
