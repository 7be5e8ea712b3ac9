package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

/**
 * LoggingFileTask is a basic file task whose info logging goes straight to the event listeners
 * once the resumable backup set reports that it has finished.
 */

public final class LoggingFileTask extends BaseFileTask {

	/**
	 * Create an instance of LoggingFileTask.
	 *
	 * @param aGenerator      Request generator that generates this request
	 * @param backupFile          The file to be processed
	 * @param cloud           The backup database
	 * @param im              MAPI Integration Manager for backing up Microsoft Exchange
	 * @param sequenceCounter The sequence control data
	 * @param pc              passed on to the base task
	 */
	public LoggingFileTask(RequestGenerator aGenerator, BackupFileLocal localFile, CloudBackupFileOps cloud, MAPIExMessageBackupManager im, SequenceCounter sequenceCounter, VMHostBase pc) {
		super(aGenerator, localFile, cloud, im, sequenceCounter, pc);
		// Called only after the base constructor has stored all fields.
		setOverwrite();
	}

	// once the backup set has finished, log directly through the event
	protected final void reportError(Object localFile, Object remote) {
		// The instanceof check guards the cast, so other generators always use the base logging.
		if (requestGenerator instanceof ResumableFileBackupSet && ((ResumableFileBackupSet) this.requestGenerator).isFinished()) {
			// After the set finishes, local and remote messages go straight to the event listeners
			// instead of the base path.
			this.event.fireLogLocalInfoEvent(localFile);
			this.event.fireLogInfoEvent(remote);
		} else {
			super.reportError(localFile, remote);
		}


	}
}
