/*
 * Restores a tar stream by extracting it while it is written. openOutputStream returns a
 * BlockBuffer whose input side feeds a FileDownloadTask on its own thread, which extracts into a
 * directory derived from localFile. stopExtraction cancels the latest extractor, if any.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.io.BlockBuffer;
import com.alrero.backup.SystemStateBackupHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public final class TarRestoreFileSet extends FileRestoreSet implements RestoreFileConstants
{
    private FileDownloadTask extractor;

    public TarRestoreFileSet(RestoreOption context, DownloadFileSet fileSet, File localFile, String name)
    {
        super(context, fileSet, localFile, name);
    }

    public void stopExtraction()
    {
        if (extractor != null)
            extractor.cancel();
    }

    public OutputStream openOutputStream() throws IOException
    {
        BlockBuffer buffer = new BlockBuffer(65536, 2, true);
        File localFile = SystemStateBackupHandler.getWindowsImageBackupDir(this.localFile);

        // Fails before any thread starts when no destination directory can be derived; the message
        // includes the source name.
        if (localFile == null)
        {
            throw new IOException(option.resource.getMessage("BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION") + "\n" + getSourceName());
        }

        extractor = new FileDownloadTask(buffer.getInputStream(), localFile, option);
        // Each call replaces the extractor, so stopExtraction reaches only the latest one.
        new Thread(extractor, "[TarExtractor]" + name).start();

        return buffer;
    }
}
