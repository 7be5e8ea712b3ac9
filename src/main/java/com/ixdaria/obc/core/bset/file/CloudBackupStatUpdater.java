/*
 * Reports the progress of one upload from its checked input stream at a fixed period. On each tick
 * it passes UploadStatistics only the compressed and read byte counts added since the previous
 * tick. postStop counts the file as processed.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.io.CheckedReader;
import com.ixdaria.afc.util.PeriodicAction;
import com.ixdaria.obc.core.profile.BackupFileLocal;

/**
 * Cloud backup statistic updater
 */
final class CloudBackupStatUpdater extends PeriodicAction
{
	/**
	 * Holds the bytesRead value from the previous tick; lastBytes holds the compressedBytes value.
	 */
	private long lastElapsed = 0L;
	private long lastBytes = 0L;
	private CheckedReader inputStream;
	private UploadStatistics statListener;
	private BackupFileLocal localFile;

	public CloudBackupStatUpdater(CheckedReader inputStream, UploadStatistics statListener, BackupFileLocal localFile)
	{
		// Runs doAction every 500, in the unit that PeriodicAction uses.
		super(500);
		this.inputStream = inputStream;
		this.statListener = statListener;
		this.localFile = localFile;
	}

	protected final void doAction()
	{
		// Example: at the first tick, 1000 bytes read and 400 compressed add 400 and 1000; at the
		// next tick, 2500 and 900 add 500 and 1500.
		long y = inputStream.compressedBytes();
		long x = inputStream.bytesRead();
		long dx = x - lastElapsed;
		long dy = y - lastBytes;
		this.statListener.addSourceTargetBytes(localFile, dy, dx);
		lastElapsed = x;
		lastBytes = y;
	}

	protected final void postStop()
	{
		statListener.countProcessed(localFile);
	}
}
