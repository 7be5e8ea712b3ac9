/*
 * Checked exception for backup failures, with an optional message.
 */
package com.alrero.backup;

public class BackupException extends Exception {
	public BackupException()
	{
		super("Unspecified ShadowProtect exception");
	}
	public BackupException(String msg)
	{
		super(msg);
	}
}
