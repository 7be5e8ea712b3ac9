package com.ixdaria.afc.cloud;

/**
 * Failed to create a bucket in the cloud service
 */
public final class CreateBucketFailedException extends CloudFatalException 
{
	public CreateBucketFailedException() 
	{
		this("No exception messages defined");
	}
	
	private CreateBucketFailedException(String sError) 
	{
		this(sError, null);
	}

	public CreateBucketFailedException(String sError, Throwable a_expt) 
	{
		// The tag prefix is prepended to every message, including the default one.
		super("[CloudException.CreateBucketFailedExpt] " + sError, a_expt);
	}

}
