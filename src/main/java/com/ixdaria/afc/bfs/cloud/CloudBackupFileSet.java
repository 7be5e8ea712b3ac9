/*
 * Adapts a cloud pool to BackupSetContext. Each backup file given to processBackupFile is passed
 * to the CloudBackupFileOps pool, together with one FileSummaryCalculator kept for the life of the
 * set. The pool's name and description are read from the pool instance.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupSetContext;
import com.ixdaria.afc.event.GeneralEvent;

import java.util.Iterator;

/**
 * Backup file set backed by a cloud pool.
 */
public class CloudBackupFileSet extends BackupSetContext
{
	/**
	 * There is one calculator per set, so files processed across many calls accumulate in the same
	 * summary lists.
	 */
	private FileSummaryCalculator summary = new FileSummaryCalculator();

    private CloudBackupFileOps cloudPool;

	public CloudBackupFileSet(String backupSetName, String indexDir, String cacheDir, boolean isBackupSetAccessed, GeneralEvent parent, CloudBackupFileOps cloudPool, Iterator backupJobs, String rootDir, boolean zipFile)
	{
        super(backupSetName, indexDir, isBackupSetAccessed, parent, null, backupJobs, rootDir, true);

        this.cloudPool = cloudPool;
    }

    @Override
    public final boolean processBackupFile(String path, BackupFile backupFile)
    {
        return cloudPool.processBackupFile(backupFile, summary);
    }

    @Override
    public final String getPoolName()
    {
        return cloudPool.getPoolName();
    }

    @Override
    public final String getPoolType()
    {
        // The pool type comes from a static method, so it is the same for every pool.
        return CloudBackupFileOps.getPoolType();
    }

    @Override
    public String getPoolDescription()
    {
        return cloudPool.getPoolDescription();
    }
}
