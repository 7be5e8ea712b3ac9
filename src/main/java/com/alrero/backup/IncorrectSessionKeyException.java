package com.alrero.backup;

/**
 * Exception to indicate the session key is incorrect.<br>
 * <br>
 */
public final class IncorrectSessionKeyException extends CmdException
{
	/**
	 * Raised for the IncorrectSessionKey error type in AbstractCmd.
	 */
	public IncorrectSessionKeyException(String msg)
	{
		super(msg);
	}
}
