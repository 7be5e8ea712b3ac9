/*
 * Checked exception for a failed operation, carrying only its message.
 */
package com.alrero.backup;

public final class OperationException extends Exception
{
	public OperationException(String pMessage)
	{
		super(pMessage);
	}
}
