package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

/**
 * Permission update that marks itself as an overwrite and restricts when it may be cancelled.
 */
public final class OverwritePermissionTask extends UpdatePermissionTask
{

	public OverwritePermissionTask(final RequestGenerator requestGenerator, final BackupFileLocal localFile, final CloudBackupFileOps cloudOps,
            final MAPIExMessageBackupManager mapiManager, final SequenceCounter sequenceCounter, VMHostBase vmHost)
	{
		super(requestGenerator, localFile, cloudOps, mapiManager, sequenceCounter, vmHost);

		// Runs after super so the OVERWRITE attribute is set once the base fields exist.
		setOverwrite();
	}
	
	/**
	 * For resumable and resource identified backup set the overwrite task should only be canceled when the thread does not yet acquire the resource
	 */
	public final void cancel()
	{
		// Cancels unless this is an overwrite on a ResumableFileBackupSet that has already
		// acquired its resource; that one case is left to finish.
		if (!overwrite || !(requestGenerator instanceof ResumableFileBackupSet) || !((ResumableFileBackupSet)requestGenerator).isResourceAcquired())
		{
			super.cancel();
		}
	}

}
