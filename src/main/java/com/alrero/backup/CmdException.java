package com.alrero.backup;

/**
 * Exception that is thrown by the command classes.<br>
 * <br>
 */
public class CmdException extends Exception
{
	/**
	 * Base of every error mapped from a server response.
	 */
	public CmdException(String msg)
	{
		super(msg);
	}
}
