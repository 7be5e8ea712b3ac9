package com.ixdaria.afc.cloud;

import java.io.InputStream;

import org.jets3t.service.ServiceException;
import org.jets3t.service.StorageService;
import org.jets3t.service.model.StorageObject;

/**
 * An InputStream for retrieving a cloud object with remote retry capability when failure occur. The
 * retry resumes the download from the bytes already read.
 */
public final class RetryableCloudObjectInputStream
extends RetryableInputStream
{
	private StorageService storageService;
	private StorageObject storageObject;

	public RetryableCloudObjectInputStream(InputStream streamToRetry,
			StorageService storageService, // object invoked from
			StorageObject storageObject // object dealt with
	)
	{
		super(streamToRetry);

		// param check
		if (storageService == null) throw new NullPointerException("[RetryableCloudObjectInputStream()]"
				+ " null StorageService");
		if (storageObject == null) throw new NullPointerException("[RetryableCloudObjectInputStream()]"
				+ " null StorageObject");

		this.storageService = storageService;
		this.storageObject = storageObject;
	}

	@Override
	protected final InputStream rebuildStream()
	{
		// The bucket and key come from the originally fetched object, so the retried request
		// targets the same object.
		String name = storageObject.getBucketName();
		String key = storageObject.getKey();

		System.out
				.println("[RetryableCloudObjectInputStream.buildRecoveredInputStream] Download of "
						+ key + " broken at " + bytesRead);
		System.out
				.println("[RetryableCloudObjectInputStream.buildRecoveredInputStream] "
						+ "Try to rebuild a new cloud StorageObject InputStream");

		StorageObject objectReloaded = null;
		InputStream newStream = null;
		try
		{
			// request the object again starting from the bytes already read
			objectReloaded = storageService.getObject(name, key, null, null, null, null, bytesRead, null);
			newStream = objectReloaded.getDataInputStream();

			System.out
					.println("[RetryableCloudObjectInputStream.buildRecoveredInputStream] "
							+ "A new InputStream is successfully obtained for " + key);
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
		}

		if (newStream != null)
		{
			return newStream;
		}

		// A null return leaves the broken stream in place; the read loop then counts another
		// retry.
		return null; // let the previous stream exception handling deal with the situation
	}
}
