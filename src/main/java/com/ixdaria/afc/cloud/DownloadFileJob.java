package com.ixdaria.afc.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;

/**
 * Download file job that copies a cloud object to an OutputStream.
 */
public final class DownloadFileJob
extends AbstractFileJob
{
	private String objectKey;
	private OutputStream output;

	public DownloadFileJob(RestCloudManager cloudManager, String remotePath, String objectKey,
			OutputStream output) throws CloudException
	{
		super(cloudManager, remotePath);
		this.objectKey = objectKey;
		this.output = output;
	}

	@Override
	public final void run()
	{
		thread = Thread.currentThread();

		// init
		byte[] buffer = new byte[1024 * 256]; // 256KB

		RestCloudManager.logDebug("DownloadFileJob",
				"Thread [" + thread.getName() + "] " + "started.");

		try
		{
			// remotePath is passed as the bucket name to getObject.
			StorageObject object = service.getObject(remotePath, objectKey);
			// read through a stream that can resume a broken download
			InputStream input =
					new RetryableCloudObjectInputStream(object.getDataInputStream(), service, object);

			try
			{
				// loop copying the object out until the end of stream, which returns -1
				int readCount = 0; // size of bytes read in one go
				do
				{

					try
					{
						// A broken connection is retried inside the retryable stream; an
						// IOException reaching here means retries ran out.
						readCount = input.read(buffer, 0, buffer.length); // read from InputStream to buffer

						if (readCount < 0)
							break; // end of input stream

						if (readCount > 0)
						{
							output.write(buffer, 0, readCount); // write from buffer to OutputStream
						}
					}
					catch (IOException e)
					{
						RestCloudManager.logDebug("DownloadFileJob",
								"IOException:" + e.getMessage());
						e.printStackTrace();

						throw e;
					}
				}
				while (readCount >= 0);

				// Set only after reading to end of stream with no exception.
				succeeded = true;
			}
			finally
			{
				try
				{
					// Close errors are ignored so they cannot hide the copy result or stop output
					// from being closed.
					input.close();
				}
				catch (Exception e)
				{
					// empty
				}
			}
		}
		catch (ServiceException e)
		{
			// The operation is logged as "putObject" although this job downloads.
			cloudManager.logServiceErrorWithCause("DownloadFileJob", "putObject", e, objectKey);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			RestCloudManager.logDebug("DownloadFileJob",
					"IOException:" + e.getMessage());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			RestCloudManager.logDebug("DownloadFileJob",
					"Exception:" + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			// closing down
			if (output != null)
			{
				try
				{
					// The output is closed here even on failure, so callers must not write to it
					// after run().
					output.close();
				}
				catch (Exception e)
				{
					// empty
				}
			}

			RestCloudManager.logDebug("DownloadFileJob",
					"Thread [" + thread.getName() + "] " + "finished " + (succeeded ? "successfully." : "with error."));

			// Set last, after both streams are closed, so a waiter that sees finished can rely on
			// the cleanup being done.
			finished = true;
		}
	}
}
