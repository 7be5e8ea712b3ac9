package com.ixdaria.afc.bfs;

/**
 * Adds no checks of its own; all iteration behaviour comes from BackupFileIterator2.
 */
public final class PlainBackupSetValidator
extends BackupFileIterator2
{
    public PlainBackupSetValidator(BackupSetContext cxt)
    {
        super(cxt);
    }
}
