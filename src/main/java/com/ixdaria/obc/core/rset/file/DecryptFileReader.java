/*
 * Restores a file by reading it straight from the local backup set folder rather than over HTTP,
 * which is why createHttpClient returns false. openDownloadStream points the item at that folder,
 * opens the stored file, skips its first 1536 bytes and returns the rest wrapped in a
 * ChecksumInputStream. init sets the decrypt status and error keys on the shared context.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.io.BackupInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class DecryptFileReader extends FileRestorer
{
    /**
     * Field initializers run after the superclass constructor returns, so context is read as that
     * constructor left it; the result is userHome/files/backupSetID.
     */
    private String backupSetPath = (context.restoreSet.getUserHome() + File.separator + "files" + File.separator + context.restoreSet.getBackupSetID());

    public DecryptFileReader(RestoreOption context, RestoreFile currentFileItem, RestoreFileSet currentFileSet, File decryptOutputFile, File tempRestoreFile, String virtualPath, boolean mergeDelta)     
    {
        super(context, currentFileItem, currentFileSet, decryptOutputFile, tempRestoreFile, virtualPath, mergeDelta);
    }
    
    /**
     * @see FileRestorer#createHttpClient()
     */
    protected final boolean createHttpClient() { return false;  }

	/**
	 * Open a download stream
	 * 
	 *
	 * @return a decrypting stream for the backup file
	 */
    protected final ChecksumInputStream openDownloadStream(String key, RestoreFile currentFileItem,
            boolean restoreRealData, String guidKey) throws IOException
    {
        // exclude the first block of the file

        currentFileItem.setBSetPath(backupSetPath);
        
        File f = currentFileItem.getFile();

        boolean bAllowCache = true;

        if (windowsUtil != null)
        {
            // With a sector size of 512, 1536 % 512 == 0 and caching is turned off; with 4096 the
            // remainder is 1536, so caching stays on. When windowsUtil is null no sector size is
            // queried and caching stays allowed.
            int iSectorSize;

            // no caching when the skipped block is a multiple of the sector size
            if ((iSectorSize = windowsUtil.getSectorSize(f.getAbsolutePath())) > 0 && (1536 % iSectorSize) == 0)
            {
                bAllowCache = false;
            }

            if (debugEnabled5)
            {
                System.out.println("[Decryptor.getDownloadInputStream] Path: " + f.getAbsolutePath() + ", iSectorSize: " + iSectorSize + ", bAllowCache: " + bAllowCache);
            }
        }
        
        InputStream in  = BackupInputStream.open(f.getAbsolutePath(), true, bAllowCache); 

        try
        {
            // skip first block
            in.skip(1536);

            ChecksumInputStream cis = new ChecksumInputStream(in);
            return cis;
        }
        catch (Exception e)
        {
            // Closes the opened file when skipping or wrapping fails, so the handle is not held,
            // then rethrows the same exception.
            in.close();
            throw e;
        }
    }

	private static boolean debugEnabled5 = new String("true").equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.file.Decryptor.debug"));

    /**
     * Sets the type and error message keys used when decrypting files.
     */
    protected final void init()
    {
        context.restoreFileKey = "DECRYPT_FILE";
        context.errorKey = "DECRYPT_MGR_ERROR";
    }
}
