package com.ixdaria.afc.cloud.gcs;

import lombok.SneakyThrows;

import org.apache.http.client.CredentialsProvider;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.ProviderCredentials;

/**
 * Google Cloud Storage service of the jets3t library, with lookups that answer in this package's
 * GCSObject type.
 */
public final class GCSService extends GoogleStorageService
{
	public GCSService(ProviderCredentials credentials) throws ServiceException
	{
		super(credentials);
	}

	public GCSService(ProviderCredentials credentials, String invokingApplicationDescription,
			CredentialsProvider credentialsProvider, Jets3tProperties jets3tProperties) throws ServiceException
	{
		super(credentials, invokingApplicationDescription, credentialsProvider, jets3tProperties);
	}

	/**
	 * Details (no data) of an object, or null when the object does not exist.
	 */
	public GCSObject fetchObjectDetails(String bucketName, String objectKey) throws ServiceException
	{
		try
		{
			return toGCSObject(getObjectDetails(bucketName, objectKey));
		}
		catch (ServiceException e)
		{
			if (e.getResponseCode() == 404)
				return null;
			throw e;
		}
	}

	/**
	 * An object with its data stream open.
	 */
	public GCSObject getGCSObject(String bucketName, String objectKey) throws ServiceException
	{
		StorageObject object = getObject(bucketName, objectKey);
		GCSObject result = toGCSObject(object);
		result.setDataInputStream(object.getDataInputStream());
		return result;
	}

	@SneakyThrows
	public StorageBucket[] listBuckets()
	{
		return listAllBuckets();
	}

	private static GCSObject toGCSObject(StorageObject object)
	{
		GCSObject result = new GCSObject(object.getKey());
		result.setBucketName(object.getBucketName());
		result.replaceAllMetadata(object.getMetadataMap());
		return result;
	}
}
