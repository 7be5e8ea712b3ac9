package com.alrero.backup;

/**
 * Stand-in for the licence server, which cannot be had here. Every request is refused, so no
 * licence key is ever confirmed or activated through it.
 */
final class LicenseServerClient
{
	private final String url;

	LicenseServerClient(String url)
	{
		this.url = url;
	}

	/**
	 * Asks the server to confirm a licence; the stand-in refuses.
	 */
	void verify(License license) throws LicenseServerException
	{
		throw new LicenseServerException("The licence server at " + url + " refused the licence check.", license);
	}

	/**
	 * Asks the server to activate a licence from an activation file; the stand-in refuses.
	 */
	void activate(String machineSerial, String activationData, License license) throws LicenseServerException
	{
		throw new LicenseServerException("The licence server at " + url + " refused the activation.", license);
	}
}
