/*
 * Tree writer for CloudFileSetTree: it is a RestoreXmlWriter set up for one backup set, user home,
 * job and selection, and writes the set's restorable file tree as XML to the given writer.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.BackupFileStore;
import com.ixdaria.afc.bfs.BfsException;
import com.ixdaria.afc.bfs.RestoreXmlWriter;
import com.ixdaria.afc.bfs.UserRestoreSelection;
import com.ixdaria.afc.io.lfs.LfsException;

import java.io.File;
import java.io.Writer;

final class FileSetTreeWriter extends RestoreXmlWriter
{
    
    public FileSetTreeWriter(
        CloudFileSetTree tree,
        BackupFileStore bfs,
        String userHome,
        String backupSetID,
        String backupJobName,
        String backupSetType,
        Writer writer,
        boolean exchange2010orAboveType,
        File workingDir,
        UserRestoreSelection selection)
        throws BfsException, LfsException
    {
        // Each boolean option of RestoreXmlWriter is fixed to true here, except the exchange flag,
        // which is taken from the caller.
        super(bfs, userHome, backupSetID, backupJobName, backupSetType, writer, true, true, exchange2010orAboveType, workingDir, true, true, selection);
    }
     
}
