package com.ixdaria.afc.bfs;

/**
 * Adds no checks of its own; all iteration behaviour comes from BackupFileIterator2.
 */
public final class GenericBackupSetValidator
extends BackupFileIterator2
{
    public GenericBackupSetValidator(BackupSetContext cxt)
    {
        super(cxt);
    }
}
