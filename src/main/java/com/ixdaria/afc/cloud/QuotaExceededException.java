package com.ixdaria.afc.cloud;

/**
 * Quota limit has been exceeded on the cloud service
 */
public final class QuotaExceededException extends CloudFatalException
{
	public QuotaExceededException(String sVar, String sMsg, Throwable a_expt) 
	{
		// Only the message is used; the first argument is ignored.
		super("[CloudException.QuotaExceededExpt] " + sMsg, a_expt);
	}
}
