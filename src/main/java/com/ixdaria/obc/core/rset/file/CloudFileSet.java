/*
 * Restore file set for cloud backups: each file it restores is handled by a CloudRestorer that
 * reads data from the cloud store, and it can drop its cached profile.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;

import java.io.File;

public class CloudFileSet extends RestoreFileSet
{
    public CloudFileSet(RestoreOption context, DownloadFileSet fileSet, File localFile, String name, BlockDB pathDb, BlockDB blockDb)
    {
        super(context, fileSet, localFile, name, pathDb, blockDb);
    }

    public CloudFileSet(RestoreOption context, DownloadFileSet fileSet, File localFile, String name)
    {
        super(context, fileSet, localFile, name);
    }
    
    /**
     * Clears the profile cache only when one is loaded, so repeated calls, or a call on a set that
     * never built a cache, do nothing.
     */
    public final void releaseProfile()
    {
        if (profileCache != null)
        {
            clearProfileCache();
        }
    }
    
    /**
     * Binds each new restore job to this set and to the shared restore options held in option.
     */
    public FileRestorer newRestoreJob(RestoreFile bfile, File lfile, File tfile, String tmpid, boolean merge)
    {
        return new CloudRestorer(option, bfile, this, lfile, tfile, tmpid, merge);
    }
}
