package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.PT_BINARY;

import java.io.File;
import java.nio.file.Files;

/**
 * Puts a restored mail message back into its mailbox folder, once the message file has been
 * restored.
 */
public final class PostRestoreMailTask extends PostRestoreFileTask
{
	private final MAPIExMessageBackupManager mapiManager;

	/** The mailbox folder path of the message. */
	private final String mailPath;

	public PostRestoreMailTask(RestoreOption context, DownloadFileSet fileSet, String restorePath, File localFile,
	                           MAPIExMessageBackupManager mapiManager, String mailPath)
	{
		super(context, fileSet, restorePath, localFile, null);
		this.mapiManager = mapiManager;
		this.mailPath = mailPath;
	}

	public final void run()
	{
		// folders and raw restores have no message to put back
		if (context.isStopRequested() || fileSet.isDirectory() || context.getRestoreLocation().isRaw())
		{
			return;
		}
		try
		{
			byte[] data = Files.readAllBytes(destDir.toPath());
			// the mail properties are kept in the permission field of the set
			mapiManager.restoreMessage(mailPath, fileSet.getExtType(), "", fileSet.getMailTo(), fileSet.getFilePermission(),
					new PT_BINARY(data.length, data).toString());
		}
		catch (Throwable t)
		{
			context.statusListener.logError("[PostRestoreMailTask.run] Path=" + mailPath + " Throwable= " + t.getMessage());
		}
	}
}
