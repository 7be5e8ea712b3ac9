/*
 * A value set, built on IBptree$AbstractValueSet, whose entries are BackupFileLocal objects:
 * newIValue hands out a fresh BackupFileLocal for each new value, and copy duplicates the set.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BfsConfig;
import com.ixdaria.afc.db.bdb.IBptree$AbstractValueSet;
import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.ixdaria.obc.core.profile.BackupFileLocal;

/**
 * Set of BackupFileLocal.
 */
public class BackupFileLocalsSet
        extends IBptree$AbstractValueSet
implements BfsConfig
{
    public BackupFileLocalsSet()
    {
    }

    public BackupFileLocalsSet(BackupFileLocalsSet backupfilelocalsset)
    {
        super(backupfilelocalsset);
    }

    public IValue newIValue()
    {
        return new BackupFileLocal();
    }
    /**
     * Copies by passing this set to the copy constructor, which hands it to the superclass.
     */
    public Object copy()
    {
        return new BackupFileLocalsSet(this);
    }
}
