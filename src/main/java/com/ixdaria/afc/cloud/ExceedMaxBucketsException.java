package com.ixdaria.afc.cloud;

/**
 * Maximum number of buckets allowed for an account exceeded.
 */
public final class ExceedMaxBucketsException extends CloudFatalException
{
	private int maxBuckets;
	
	public ExceedMaxBucketsException(int maxBuckets)
	{
		// the limit is always reported as 10, regardless of the argument
		this(10, "No more than " + 10 + " buckets allowed");
	}

	private ExceedMaxBucketsException(int maxBuckets, String errMessage)
	{
		this(maxBuckets, errMessage, null);
	}
	
	private ExceedMaxBucketsException(int maxBuckets, String errMessage, Throwable cause)
	{
		// The cause is dropped here; any throwable passed in is never attached.
		super("[CloudException.ExceedMaxBucketsExpt] " + errMessage, null);
		this.maxBuckets = maxBuckets;
	}

	/**
	 * Get the maximum bucket limit for an account
	 * @return maximum number of allowed buckets, default to 10
	 */
	public final int getMaxBuckets()
	{
		return maxBuckets;
	}
}
