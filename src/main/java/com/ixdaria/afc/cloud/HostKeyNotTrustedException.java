package com.ixdaria.afc.cloud;

/**
 * Host key of the cloud service is not trusted.
 */

public final class HostKeyNotTrustedException extends CloudFatalException
{
	private String key;
	private String fingerprint;

	public HostKeyNotTrustedException(String key, String fingerprint)
	{
		// The key is embedded in the message and also kept for getKey().
		super("[CloudException.HostKeyNotTrustedExpt] Host key '" + key + "' not trusted");
		this.key = key;
		this.fingerprint = fingerprint;
	}

	/**
	 * Get the SFTP server key
	 *
	 * @return SFTP server key
	 */
	public final String getKey()
	{
		return key;
	}

	/**
	 * Get fingerprint of the SFTP server key
	 *
	 * @return fingerprint of the SFTP server key
	 */
	public final String getFingerprint(){
		return fingerprint;
	}

}
