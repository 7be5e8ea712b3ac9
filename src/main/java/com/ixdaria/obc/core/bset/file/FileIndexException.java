/*
 * Checked exception that carries only a message.
 */
package com.ixdaria.obc.core.bset.file;

public final class FileIndexException extends Exception
{
	public FileIndexException(String msg)
	{
		super(msg);
	}
}
