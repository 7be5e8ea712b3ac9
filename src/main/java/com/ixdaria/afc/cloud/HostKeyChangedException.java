package com.ixdaria.afc.cloud;

/**
 * Host key for SFTP server has changed, user needs to accept the new host key to continue
 */
public final class HostKeyChangedException extends CloudFatalException
{
	private String newKey;
	private String fingerprint;
	
	/**
	 * The algorithm argument is not stored or shown in the message.
	 */
	public HostKeyChangedException(String old, String newKey, String algorithm, String fingerprint)
	{
		// The old key appears only in the message; only the new key and fingerprint are kept for
		// the caller.
		super("[CloudException.HostKeyChangedExpt] Host key has changed from '" + old + "' to '" + newKey + "'");
		this.newKey = newKey;
		this.fingerprint = fingerprint;
	}
	
	/**
	 * Get the new SFTP server key
	 * 
	 * @return new SFTP server key
	 */
	public final String getNewKey()
	{
		return newKey;
	}

	/**
	 * Get fingerprint of the new SFTP server key
	 *
	 * @return fingerprint of the new SFTP server key
	 */
	public final String getFingerprint(){
		return fingerprint;
	}
	
}
