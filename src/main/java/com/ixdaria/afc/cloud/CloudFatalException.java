package com.ixdaria.afc.cloud;

/**
 * Sub-class of CloudException for fatal cloud service exceptions.
 */
public class CloudFatalException extends CloudException
{
	/**
	 * Default constructor
	 */
	public CloudFatalException()
	{
		// The default message already carries the FatalExpt tag because this constructor adds no
		// prefix itself.
		this("[CloudException.FatalExpt] No exception messages defined");
	}
	
	/**
	 * Construct a general cloud storage exception
	 * 
	 * @param errMsg 	error message to be included in this exception
	 */
	public CloudFatalException(String errMsg)
	{
		this(errMsg, null);
	}
	
	/**
	 * Construct a general cloud storage exception
	 * @param errMsg error message to be included in this exception
	 * @param cause detail cause for this exception
	 */
	public CloudFatalException(String errMsg, Throwable cause)
	{
		// Callers supply any tag prefix; this class passes the message through unchanged.
		super(errMsg, cause);
	}
}
