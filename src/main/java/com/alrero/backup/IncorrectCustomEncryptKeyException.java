package com.alrero.backup;

/**
 * Exception to indicate the custom encrypt key is incorrect.<br>
 * <br>
 */
public final class IncorrectCustomEncryptKeyException extends CmdException
{
	/**
	 * Raised for the IncorrectCustomEncryptKey error type in GetProfileCmd.
	 */
	public IncorrectCustomEncryptKeyException(String msg)
	{
		super(msg);
	}
}
