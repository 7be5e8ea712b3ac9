package com.alrero.backup;

/**
 * Exception to indicate exceeded the maximum retries.<br>
 * <br>
 */
public final class ExceedMaxRetriesException extends CmdException
{
	/**
	 * Raised for the ExceedMaxRetries error type in GetProfileCmd.
	 */
	public ExceedMaxRetriesException(String msg)
	{
		super(msg);
	}
}
