/*
 * Reports a refused FTP connection as a non-fatal cloud exception; only the no-argument
 * constructor is public, so callers get the default message behind the
 * "[CloudException.FtpConnectRefuseExpt]" prefix.
 */
package com.ixdaria.afc.cloud;

/**
 * Represents exception of FTP connection refusal.
 */
public final class FtpConnectRefuseException extends NonFatalException
{
	public FtpConnectRefuseException() 
	{
		this("No exception messages defined");
	} 

	private FtpConnectRefuseException(String sErrorMsg) 
	{
		this(sErrorMsg, null);
	}

	private FtpConnectRefuseException(String sErrorMsg, Throwable a_expt) 
	{
		super("[CloudException.FtpConnectRefuseExpt] " + sErrorMsg, null);
	}
}
