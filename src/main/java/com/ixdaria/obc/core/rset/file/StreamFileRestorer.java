/*
 * Restores a file by writing into the source's own output stream instead of a temp file, while
 * reusing the download and key handling of restoreWithRetry. No post-restore steps run, reaching
 * the end of the stream always counts the file as processed, and failures are logged without the
 * path and are not kept in lastError.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.bset.file.FileException;
import com.alrero.backup.RestoreException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public final class StreamFileRestorer extends FileRestorer
{
    public StreamFileRestorer(RestoreOption context, 
            RestoreFile restoreFile, 
            RestoreFileSet source, 
            File tempFile, 
            File targetFile, 
            String name, 
            boolean keepTimestamp) {
        super(context, restoreFile, source, tempFile, targetFile, name, keepTimestamp);
    }

    /**
     * Any FileRestorer job, including another StreamFileRestorer, counts as a conflict; other job
     * types never do.
     */
    public final boolean conflictsWith(JobDescriptor job)
    {
       if (job instanceof FileRestorer)
       {
          FileRestorer other = (FileRestorer) job;
          String path2 = other.getKey2();
          if (other.getKey2().equals(path2)) {
              return true;
          }
       }
       return false;
    }
    
    /**
     * Empty, so no checksum check, rename, timestamp or SQL Server handling takes place.
     */
    protected void postRestore()
    {
    }
    
    /**
     * Create output stream of the restoring file.
     * @return Returns the output stream.
     * @throws IOException
     */
    public OutputStream createOutputStream() throws IOException
    {
       return this.source.openOutputStream();
    }
    
    /**
     * Unlike the parent version, this counts the file as processed whether or not a target file is
     * set.
     */
    protected void markFailed()
    {
       context.addProcessed(true, true, 0, 0);
    }
    
    /**
     * Only restoreWithRetry runs; a RestoreException ends the task quietly and anything else is
     * logged as a trace without the path.
     */
    public void run()
    {
       try
       {
           restoreWithRetry();
       }
       catch (RestoreException e)
       {
          return;
       }
       catch (Throwable t)
       {
          String s = FileException.getTraceString(t);
          context.statusListener.logError(s);
          return;
       }
    }
    
}
