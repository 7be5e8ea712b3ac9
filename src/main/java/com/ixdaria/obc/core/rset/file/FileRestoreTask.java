/*
 * Restore job for a single RestoreFile that writes through its file set's output stream and does
 * no post-restore work.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.bset.file.FileException;
import com.alrero.backup.RestoreException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public final class FileRestoreTask extends CloudRestorer
{

    public FileRestoreTask(RestoreOption context, RestoreFile restoreFile, RestoreFileSet parent, File tmpDir, File localFile, String msg, boolean closeOutputStream)
    {
        super(context, restoreFile, parent, tmpDir, localFile, msg, closeOutputStream);
    }

    public boolean conflictsWith(JobDescriptor d)
    {
        // A descriptor that is not a FileRestorer never conflicts.
        if(!(d instanceof FileRestorer))
        {
            return false;
        }

        String key2 = ((FileRestorer) d).getKey2();

        return ((FileRestorer) d).getKey2().equals(key2);
    }

    protected void postRestore()
    {}

    public void run()
    {
        try
        {
            // A RestoreException ends the run silently; any other Throwable becomes a trace string
            // that is reported as a failed file.
            this.restoreWithRetry();
        }
        catch(RestoreException ex) {}
        catch(Throwable t)
        {
            String errMsg = FileException.getTraceString(t);

            this.context.statusListener.fireFileFailed(errMsg);
        }
    }

    public OutputStream createOutputStream() throws IOException
    {
        return this.source.openOutputStream();
    }

    protected void markFailed()
    {
        // Counts the file as processed, with zero for both sizes.
        this.context.addProcessed(true, true, 0L, 0L);
    }
}
