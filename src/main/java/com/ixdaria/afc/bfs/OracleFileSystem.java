package com.ixdaria.afc.bfs;

/**
 * Adds no checks of its own; all iteration behaviour comes from BackupFileIterator2.
 */
public final class OracleFileSystem
extends BackupFileIterator2
{
    public OracleFileSystem(BackupSetContext cxt)
    {
        super(cxt);
    }
}
