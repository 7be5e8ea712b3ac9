package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.io.BlockBuffer;
import com.alrero.backup.SystemStateBackupHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class restore the system state backup files
 */
public final class TarRestoreFile extends RestoreFileSet implements RestoreFileConstants
{
    /**
     * Background untar task. It is kept so that restoreByType can cancel it.
     */
    private FileDownloadTask extractor;

    public TarRestoreFile(
            RestoreOption restoreOption,
            DownloadFileSet downloadFileSet,
            File localFile,
            String name)
    {
        super(restoreOption, downloadFileSet, localFile, name);
    }

    public final void restoreByType()
    {
        if (this.extractor != null)
        {
            this.extractor.cancel();
        }
    }

    // Opens a stream whose data is untarred into the target directory by a background thread
    public final OutputStream openOutputStream() throws IOException
    {
        // The stream returned to the caller is a block buffer. Its input side feeds the extractor
        // thread, so the caller's writes reach disk through the untar.
        BlockBuffer buffer = new BlockBuffer(65536, 2, true);
        // the untar target is the Windows image backup directory of the local file
        File targetDir = SystemStateBackupHandler.getWindowsImageBackupDir(localFile);
        // With no Windows image backup directory there is nowhere to extract to, so opening the
        // stream fails before any thread is started.
        if(targetDir==null)
        {
            String errmsg = option.resource.getMessage("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION")+'\n'+getSourceName();
            throw new IOException(errmsg);
        }        
        this.extractor = new FileDownloadTask(buffer.getInputStream(), targetDir, this.option);
        Thread t = new Thread(this.extractor, "[TarExtractor]" + this.name);
        t.start();

        return buffer;
    }
}
