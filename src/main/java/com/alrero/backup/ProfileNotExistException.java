package com.alrero.backup;

/**
 * Exception to indicate the profile doesn't exist.<br>
 * <br>
 */
public final class ProfileNotExistException extends CmdException
{
	/**
	 * Raised for the ProfileNotExist error type in GetProfileCmd.
	 */
	public ProfileNotExistException(String msg)
	{
		super(msg);
	}
}
