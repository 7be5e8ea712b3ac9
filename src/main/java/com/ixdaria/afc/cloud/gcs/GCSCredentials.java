/*
 * Credentials for jets3t that report the "gs" type name and a fixed version prefix, passing both
 * keys to the base class.
 */
package com.ixdaria.afc.cloud.gcs;

import org.jets3t.service.security.ProviderCredentials;

public final class GCSCredentials extends ProviderCredentials
{
	/**
	 * @param accessKey
	 * @param secretKey
	 */
	public GCSCredentials( String accessKey, String secretKey )
	{
		super( accessKey, secretKey );
	}

	/**
	 * @return "gs"
	 *
	 * @see ProviderCredentials#getTypeName()
	 */
	protected final String getTypeName()
	{
		return "gs";
	}

	/* (non-Javadoc)
	 * @see org.jets3t.service.security.ProviderCredentials#getVersionPrefix()
	 */
	public final String getVersionPrefix()
	{
		// Returns a constant that does not depend on the keys.
		return "GCSCredentials";
	}

}
