package com.ixdaria.afc.bfs;

/**
 * Adds no checks of its own; all iteration behaviour comes from BackupFileIterator2.
 */
public final class MySqlFileSystem
extends BackupFileIterator2
{
    public MySqlFileSystem(BackupSetContext cxt)
    {
        super(cxt);
    }
}
