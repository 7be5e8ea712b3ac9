package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.ProgressOutputStream;
import com.ixdaria.afc.io.BlockBuffer;
import com.dropbox.core.DbxException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads a Dropbox file into a BlockBuffer on its own thread. The task registers itself in
 * downloadTasks while it runs. Errors are reported through events; a download that fails every
 * attempt is also set on the pipe, so the reader does not take the file as complete.
 */
final class DropboxDownloadTask implements Runnable
{
	private OutputStream outputStream;
	private String filePath;
	private DropboxManager dropbox;
	private BlockBuffer pipe;
	private String remotePath;
	private DropboxManager manager;

	DropboxDownloadTask(DropboxManager dropbox, BlockBuffer pipe, String fullPath)
	{
		this.dropbox = dropbox;
		this.pipe = pipe;
		this.remotePath = fullPath;

		// Closing this stream in the finally block closes the pipe, which ends the reader's stream
		// even after an error.
		outputStream = new ProgressOutputStream(this.pipe, this.dropbox.eventManager);

		filePath = remotePath;
		manager = this.dropbox;// Store a reference for deleting itself from the global pool when it is running.
	}

	public void run()
	{
		try
		{
			synchronized (manager.downloadTasks)
			{
				manager.downloadTasks.add(this);
			}

			boolean retry = true;
			int retry_max = 10;// only try 10 times
			while ((retry_max-- > 0) && retry)
			{
				try
				{
					// retry_max has already been decremented, so it is 9 on the first try. Values
					// below 9 mean this is a retry.
					if (retry_max < 9)// Retry again
					{
						dropbox.logDebug("DropboxManager.getInputStream",
								new StringBuilder("Retry again: ").append(filePath).toString());
					}
					// A retry writes into the same stream again, so bytes from a partly failed
					// attempt may already have been passed to the reader.
					manager.client.getFile(filePath, null, outputStream);
					retry = false;
				}
				catch (DbxException.RetryLater e)
				{
					dropbox.logError("DropboxManager.getInputStream", "getFile:", e,
							new StringBuilder("\"").append(filePath).append("\"").toString());
					dropbox.logDebug("DropboxManager.getInputStream",
							new StringBuilder("To be retry shortly: ").append(filePath).toString());
					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e1)
					{
						// ignore if waken up prematurely
					}
					retry = true;
				}
				catch (DbxException.BadResponseCode e)
				{
					// handle service unavailable 502
					if (e.statusCode == 502)
					{
						dropbox.logError("DropboxManager.getInputStream", "getFile:", e,
								new StringBuilder("\"").append(filePath).append("\"").toString());
						dropbox.logDebug("DropboxManager.getInputStream",
								new StringBuilder("To be retry shortly: ").append(filePath).toString());
						try
						{
							Thread.sleep(1000L);
						}
						catch (InterruptedException e1)
						{
							// ignore if waken up prematurely
						}
						retry = true;
					}
					else
					{
						throw e;
					}
				}
			}
			if (retry)
			{
				IOException e = new IOException("getFile failed after all attempts");
				pipe.setException(e);
				throw e;
			}
		}
		catch (DbxException e)
		{
			dropbox.logError("DropboxManager.getInputStream", "getFile:", e,
					new StringBuilder("\"").append(filePath).append("\"").toString());
			dropbox.eventManager.fireErrorEvent(e.getMessage());
			dropbox.eventManager.fireFileStart(e);
		}
		catch (IOException e)
		{
			dropbox.logDebug("DropboxManager.getInputStream",
					new StringBuilder("IOException: getFile() ").append(e.getMessage()).append(" \"")
							.append(filePath).append("\"").toString());
			dropbox.eventManager.fireErrorEvent(e.getMessage());
			dropbox.eventManager.fireFileStart(e);
		}
		finally
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (Exception e1)
				{
					// ignore if close() failed
				}
			}

			synchronized (manager.downloadTasks)
			{
				manager.downloadTasks.remove(this);
			}
		}
	}
}
