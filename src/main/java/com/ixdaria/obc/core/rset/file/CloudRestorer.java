/*
 * Restores a single file from a cloud backup: it opens the file's data from the cloud store and
 * wraps it in a checksum stream, and it reports whether any storage destination is not a local
 * disk.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.Dest2Cloud;
import com.alrero.backup.LocalDiskManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CloudRestorer extends FileRestorer
{

    private static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.file.CloudRestorer.debug"));
    
    public CloudRestorer(RestoreOption context, RestoreFile bfile, RestoreFileSet fileSet, File localFile, File workingDir, String name, boolean merge)
    {
        super(context, bfile, fileSet, localFile, workingDir, name, merge);
    }
    
    /**
     * The stream is looked up by the file's in-backup job, full path, type and backup job. The
     * host, archive flag and password arguments are not used to open it.
     */
    protected final ChecksumInputStream openDownloadStream(String clientHost, RestoreFile bfile, boolean createArchiveFile, String wrappedUserPwd) throws IOException
    {
        InputStream streamInput = context.restoreSet.getCloudRemoteBDB().getCloudDb().openInputStream(
                bfile.getInBackupJob(), 
                bfile.getFullPath(), 
                bfile.getType(), 
                bfile.getBackupJob());
        
        try
        {
            ChecksumInputStream cis = new ChecksumInputStream(streamInput);
            return cis;
        }
        catch(Exception e)
        {
            // Closes the raw cloud stream when wrapping fails, so it is not left open once the
            // error is thrown.
            streamInput.close();
            throw e;
        }
    }
    
    protected final boolean createHttpClient()
    {
        // Gives false at once when the base client setup fails, without looking at the
        // destinations.
        boolean failed = !super.createHttpClient();
        if(failed)
            return false;
        
        Dest2Cloud cloudSet = context.restoreSet.getCloudRemoteBDB().getCloudSet();
        
        // true only when some destination is not a local disk
        boolean hasRemote = false;
        // Walks destination managers by index until getCldMgr throws IndexOutOfBoundsException
        // past the last one. With managers [local disk, cloud], index 1 breaks out and gives true;
        // with [local disk] alone, index 1 throws and gives false.
        for (int i = 0; true; i++)
        {
            try
            {
                if ( !(cloudSet.getCldMgr(i) instanceof LocalDiskManager))
                {
                    break;
                }
            }
            catch (IndexOutOfBoundsException e)
            {
                // Reached only when every destination is a local disk, or there are none, so
                // hasRemote is still false.
                return hasRemote;
            }
        }
        
        // Reached only through the break, meaning at least one destination is not a
        // LocalDiskManager.
        hasRemote = true;
        return hasRemote;
        
    }

}
