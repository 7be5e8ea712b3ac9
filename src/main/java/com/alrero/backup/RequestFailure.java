/*
 * License exception for a failed request, carrying a message and a license.
 */
package com.alrero.backup;

public final class RequestFailure extends LicenseException
{
	public RequestFailure(String pMessage, License pLicense)
	{
		super(pMessage, pLicense);
	}
}
