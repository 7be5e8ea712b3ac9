/*
 * Backup set context that removes single files from the server. deleteFile announces the deletion
 * through the event and sends a SetInvalidFileBlock request through a retrying sender. It then
 * reads the first reply line, and a recognized error reply or any other exception is rethrown as
 * an IOException that names the file and its backup job.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupSetContext;
import com.ixdaria.afc.bfs.BackupSetFileSystem;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FormattedMessage;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.rpc.SetInvalidFileBlock;
import com.alrero.backup.BackupSetHandler;
import com.alrero.backup.RetryingRequestSender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

public final class RemoteFileDeleter extends BackupSetContext
{
	private ProjectInfo projectInfo;
	private String path;
	private String sourceName, targetName;

	public RemoteFileDeleter(
		String dir,
		String path,
		String eol,
		boolean caseSensitive,
		GeneralEvent event,
		BackupSetFileSystem fs,
		Iterator filterIt,
		String setId,
		ProjectInfo projectInfo,
		String sourceName,
		String targetName,
		BackupSetEvent bsEvent)
	{
		// caseSensitive is not forwarded; the superclass always receives false.
		super(dir, path, eol, false, event, fs, filterIt, setId);
		this.path = path;
		this.sourceName = sourceName;
		this.targetName = targetName;
		this.projectInfo = projectInfo;
	}

	public String getPath()
	{
		return this.path;
	}

	public void deleteFile(BackupFile bf, String backupSetId) throws IOException
	{
		String bkJob;
		try
		{
			bkJob = bf.getInBackupJob();
			String path = bf.getFullPath();
			String fileType = bf.getType();
			String backupJob = bf.getBackupJob();

			// These arguments are passed by position together with the DELETING_FILE_TPLATE key,
			// and the second one is left empty.
			Object[] args =
			{
				backupSetId,
				"",
				getBackupSetName(),
				bkJob,
				path,
				fileType,
				backupJob
			};
			FormattedMessage msg = new FormattedMessage(
				"DELETING_FILE_TPLATE",
				args);

			getEvent().fireInfoEvent(msg);

			// this.path is the deleter's own path, while the local path is the file's full path,
			// and both go into the request.
			SetInvalidFileBlock request = new SetInvalidFileBlock(
				sourceName,
				targetName,
				this.path,
				backupJob,
				bkJob,
				fileType,
				projectInfo,
				path);
			RetryingRequestSender sender = new RetryingRequestSender(request);
			InputStream is = sender.sendRequest();

			try
			{
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				try
				{
					String aline = r.readLine();
					// An exact OK reply returns. A line that starts with <Reply> or contains
					// <ROOT> becomes an IOException with the parsed reason, or the raw line if the
					// reason is empty. Any other line is treated as success.
					if (!"<Reply><OK/></Reply>".equals(aline))
					{
						// If the stream is empty, aline is null and this call throws, and the
						// catch below wraps that throw.
						if (aline.startsWith("<Reply>")
								|| aline.indexOf("<ROOT>") >= 0)
						{

							String reason = BackupSetHandler.getErrorReason(aline);

							if ("".equals(reason))
							{
								reason = aline;
							}
							throw new IOException(reason);
						}
					}
					return;
				}
				finally
				{
					r.close();
				}
			}
			finally
			{
				is.close();
			}
		}
		catch (Exception e)
		{
			// Every failure, including the reply IOException above, is rewrapped here; only the
			// original message is kept, not its cause.
			throw new IOException("Fail to delete " + bf.getFullPath() + " BackupJob=" + bf.getBackupJob()
					+ " during validation, reason =" + e.getMessage());
		}
	}

}
