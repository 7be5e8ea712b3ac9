/*
 * Uploads one S3 object under the remote path on whatever thread calls run, handing the object to
 * MultipartUploader with a part size taken from the manager's block size. Success sets succeeded;
 * any failure is logged and passed to the BlockBuffer callback as an IOException. In every case
 * finished is set last, so a caller polling isFinished sees the end whether the upload worked or
 * not.
 */
package com.ixdaria.afc.cloud;

import java.io.IOException;

import com.ixdaria.afc.io.BlockBuffer;
import com.ixdaria.afc.cloud.s3.MultipartUploader;
import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.S3Object;

/**
 * Upload file job that puts an S3 object, as multipart upload where needed, and reports failures
 * to its callback.
 */
public final class S3UploadFileJob
extends AbstractFileJob
{
	private S3Object s3Object;
	private S3Service s3Service;
	private BlockBuffer callback;
	private int partSize;

	public S3UploadFileJob(RestCloudManager cloudManager, String remotePath, S3Object s3Object,
			BlockBuffer callback) throws CloudException
	{
		super(cloudManager, remotePath);

		// The constructor rejects any storage service that is not an S3Service, since the uploader
		// needs S3Service.
		if (service instanceof S3Service)
			s3Service = (S3Service) service;
		else
		{
			RestCloudManager.logDebug("S3UploadFileJob", "Not instance of S3Service");

			throw new CloudException("S3UploadFileJob(): Not instance of S3Service");
		}
		this.s3Object = s3Object;
		this.callback = callback;
		// Copied at construction, so later changes to the manager's blockSize do not reach this
		// job.
		partSize = cloudManager.blockSize;
	}

	@Override
	public final void run()
	{
		thread = Thread.currentThread();

		RestCloudManager.logDebug("S3UploadFileJob",
				"Thread [" + thread.getName() + "] " + "started.");

		MultipartUploader uploader = new MultipartUploader(partSize);

		try
		{

			uploader.putObjectMaybeAsMultipart(remotePath, s3Object, s3Service);

			succeeded = true;
		}
		catch (ServiceException e)
		{
			cloudManager.logServiceErrorWithCause("S3UploadFileJob",
					"putObjectInputStreamMaybeAsMultipart", e,
					"Thread [" + thread.getName() + "]");
			e.printStackTrace();

			// Uses the service's own error message and falls back to the exception message when
			// that is null.
			callback.setException(new IOException(
					"[S3UploadFileJob.run] ServiceException caught: " + (e.getErrorMessage() == null ? e.getMessage() : e.getErrorMessage()),
					e));
		}
		catch (Exception e)
		{
			RestCloudManager.logDebug("S3UploadFileJob",
					"Thread [" + thread.getName() + "] "
							+ "Exception:" + e.getMessage());
			e.printStackTrace();

			callback.setException(new IOException(
					"[S3UploadFileJob.run] Exception caught: " + e.getMessage(), e));
		}
		finally
		{
			RestCloudManager.logDebug("S3UploadFileJob",
					"Thread [" + thread.getName() + "] " + "finished " + (succeeded ? "successfully." : "with error."));

			finished = true;
		}
	}
}
