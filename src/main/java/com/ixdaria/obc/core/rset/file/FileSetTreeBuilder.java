/*
 * A RestoreXmlWriter subclass that DecryptFileSetTreeWorker uses to write a backup set's tree as
 * XML to the given writer. Its constructor forwards its arguments, adds two fixed true flags and
 * can fail with BfsException or LfsException.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.BackupFileStore;
import com.ixdaria.afc.bfs.BfsException;
import com.ixdaria.afc.bfs.RestoreXmlWriter;
import com.ixdaria.afc.bfs.UserRestoreSelection;
import com.ixdaria.afc.io.lfs.LfsException;

import java.io.File;
import java.io.Writer;

/**
 * Writes the file tree of a backup set to the given writer.
 */
final class FileSetTreeBuilder extends RestoreXmlWriter
{
    public FileSetTreeBuilder(DecryptFileSetTree owner, BackupFileStore store,
            String userHome, String backupSetId, String backupJob, String type, Writer writer,
            boolean includeAttributes, boolean includeLinks, boolean dirPass, File tempDir,
            UserRestoreSelection selection) throws BfsException, LfsException
    {
        super(store, userHome, backupSetId, backupJob, type, writer, includeAttributes, includeLinks,
                dirPass, tempDir, true, true, selection);
    }
}
