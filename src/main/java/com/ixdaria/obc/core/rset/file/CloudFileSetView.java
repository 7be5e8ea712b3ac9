/*
 * Cloud file set that hands most restore steps to a mail restore set. Directory creation and
 * checks, the local path, restoring directories and post-restore work all run on the mail set,
 * while file data is restored by this set's own delta restore.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.alrero.backup.RestoreException;

public final class CloudFileSetView extends CloudFileSet
{
    private MailRestoreFileSet source;
    
    public CloudFileSetView(MailRestoreFileSet source)
    {
        super(source.option, source.fileSet, source.localFile, source.name);
        this.source = source;
    }

    protected final void createDir(RestoreFile dir)
    {
        this.source.createDir(dir);
    }
    
    protected final boolean dirExists(RestoreFile path)
    {
        return this.source.dirExists(path);
    }
    
    /**
     * Gives the mail set's local path, the same value that getLocalPath returns.
     */
    public final String getSourceName()
    {
        return source.getLocalPath();
    }
    
    public final String getLocalPath()
    {
        return source.getLocalPath();
    }

    protected final void postRestore()
    {
        source.postRestore();
    }

    protected final void restoreDirs() throws RestoreException
    {
        source.restoreDirs();
    }

    /**
     * Restores deltas only when the mail set's restoreByType returns true; otherwise no file data
     * is restored here.
     */
    protected final void restoreFile() throws RestoreException, InterruptedException
    {
        if (source.restoreByType()) 
        {
            restoreDeltas();
        }
    }
}
