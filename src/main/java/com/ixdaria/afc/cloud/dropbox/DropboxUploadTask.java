/*
 * Runs one upload on its own thread: it reads what the caller writes into a BlockBuffer and sends
 * it with uploadFile in force write mode, which overwrites any file at the path. The task adds
 * itself to the manager's uploadTasks while it runs and removes itself in finally. Most failures
 * are logged, fired as events and set on the pipe as CloudFatalException; a quota failure sets
 * QuotaExceededException instead and fires no events. A retry after RetryLater or status 502 is
 * made only while no byte has been read from the stream, since bytes already consumed cannot be
 * sent again.
 */
package com.ixdaria.afc.cloud.dropbox;

import com.ixdaria.afc.cloud.CloudFatalException;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ProgressInputStream;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.io.BlockBuffer;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxWriteMode;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class DropboxUploadTask implements Runnable
{
	private InputStream inputStream;
	private String filePath;
	private DropboxManager dropbox;
	private BlockBuffer pipe;
	private String remotePath;
	private DropboxManager manager;
	/**
	 * Set by the stream wrapper once any byte is read or skipped, and checked before each retry;
	 * it is never reset.
	 */
	private boolean streamRead;

	DropboxUploadTask(DropboxManager dropbox, BlockBuffer pipe, String fullPath)
	{
		this.dropbox = dropbox;
		this.pipe = pipe;
		this.remotePath = fullPath;

		// Wraps the pipe's input side with progress events and marks streamRead whenever read or
		// skip moves past at least one byte.
		inputStream = new FilterInputStream(new ProgressInputStream(this.pipe.getInputStream(), this.dropbox.eventManager))
		{
			@Override
			public int read() throws IOException
			{
				int b = super.read();
				if (b >= 0)
					streamRead = true;
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				int n = super.read(b, off, len);
				if (n > 0)
					streamRead = true;
				return n;
			}

			@Override
			public long skip(long n) throws IOException
			{
				long s = super.skip(n);
				if (s > 0)
					streamRead = true;
				return s;
			}
		};

		filePath = remotePath;
		manager = this.dropbox;
	}

	public void run()
	{
		try
		{
			synchronized (manager.uploadTasks)
			{
				manager.uploadTasks.add(this);
			}

			int retry_max = 10;// only try 10 times, otherwise raise error
			// At most ten attempts; on the first, retry_max is already 9, so retry_max < 9 marks
			// every later attempt as a retry.
			while (retry_max-- > 0)
			{
				try
				{
					if (retry_max < 9)// Retry again
					{
						if (streamRead)
						{
							// Once the stream is partly consumed a retry would send an incomplete
							// file, so the task stops and this exception goes to the catch-all
							// below.
							throw new CloudException("[DropboxManager.getOutputStream] Upload stream already partly read, cannot retry: " + filePath);
						}
						dropbox.logDebug("DropboxManager.getOutputStream",
								new StringBuilder("Retry again: ").append(filePath).toString());
					}
					// -1 means the length is unknown, so the stream is read until it ends. A retry
					// is only made while nothing has been read from the stream.
					manager.client.uploadFile(filePath, DbxWriteMode.force(), -1L, inputStream);
					return;
				}
				catch (DbxException.ServerError e)
				{
					// A server error counts as exceeded quota only when isQuotaExceeded says so;
					// otherwise it is rethrown to the catch-all below.
					if (dropbox.isQuotaExceeded())
					{
						QuotaExceededException e1 = new QuotaExceededException(CloudType.Dropbox.name(),
								"Dropbox quota exceeded", e);
						pipe.setException(e1);
						return;
					}
					throw e;
				}
				catch (DbxException.BadResponseCode e)
				{
					// 507: insufficient storage
					if (e.statusCode == 507)
					{
						QuotaExceededException e1 = new QuotaExceededException(CloudType.Dropbox.name(),
								"Dropbox quota exceeded", e);
						pipe.setException(e1);
						return;
					}
					// handle service unavailable 502
					else if (e.statusCode == 502)
					{
						dropbox.logError("DropboxManager.getOutputStream", "uploadFile:", e,
								new StringBuilder("\"").append(filePath).append("\"").toString());
						dropbox.logDebug("DropboxManager.getOutputStream",
								new StringBuilder("To be retry shortly: ").append(filePath).toString());
						try
						{
							Thread.sleep(1000L);
						}
						catch (InterruptedException e1)
						{
							// ignore if waken up prematurely
						}
					}
					else
					{
						throw e;
					}
				}
				catch (DbxException.RetryLater e)
				{
					dropbox.logError("DropboxManager.getOutputStream", "uploadFile:", e,
							new StringBuilder("\"").append(filePath).append("\"").toString());
					dropbox.logDebug("DropboxManager.getOutputStream",
							new StringBuilder("To be retry shortly: ").append(filePath).toString());
					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e1)
					{
						// ignore if waken up prematurely
					}
				}
			}		
			// raise error after 10 failed upload attempts
			throw new CloudException("[DropboxManager.getOutputStream] Failed to obtain OutputStream from Dropbox after 10 retries");
		}
		catch (Throwable t)
		{
			// Everything else lands here, including the partly-read and ten-attempt
			// CloudExceptions: it is logged, fired as error and file events, and set on the pipe
			// wrapped in CloudFatalException.
			dropbox.logDebug("DropboxManager.getOutputStream",
					new StringBuilder("IOException: uploadFile() ").append(t.getMessage())
							.append(" \"").append(filePath).append("\"").toString());
			dropbox.eventManager.fireErrorEvent(t.getMessage());
			dropbox.eventManager.fireFileStart(t);

			CloudFatalException cfe = new CloudFatalException(
					new StringBuilder("Unknown exception: ").append(t.getMessage()).toString(), t);
			pipe.setException(cfe);
		}
		finally
		{
			try
			{
				// The input side is closed first; the nested finally removes the task from
				// uploadTasks even when close throws.
				inputStream.close();
			}
			catch (Exception e)
			{
				// ignore if close() failed
			}
			finally
			{
				synchronized (manager.uploadTasks)
				{
					manager.uploadTasks.remove(this);
				}
			}
		}
	}
}
