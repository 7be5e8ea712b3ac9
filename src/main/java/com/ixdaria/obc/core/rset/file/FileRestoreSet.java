/*
 * A restore file set whose restore jobs are DecryptFileReader instances; the second constructor
 * also passes two BlockDB caches to the parent.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;

import java.io.File;

public class FileRestoreSet extends RestoreFileSet
{
    public FileRestoreSet(RestoreOption context, DownloadFileSet fileSet, File localFile, String name)
    {
        super(context, fileSet, localFile, name);
    }

    public FileRestoreSet(RestoreOption context, DownloadFileSet fileSet, File localFile, String name, BlockDB fileNameCache, BlockDB pathCache)
    {
        super(context, fileSet, localFile, name, fileNameCache, pathCache);
    }

    public void releaseProfile()
    {
        // Does nothing when no profile cache was ever created.
        if (profileCache != null)
            clearProfileCache();
    }

    public FileRestorer newRestoreJob(RestoreFile file, File destinationDir, File localFile, String msg, boolean closeOutputStream)
    {
        return new DecryptFileReader(option, file, this, destinationDir, localFile, msg, closeOutputStream);
    }

}
