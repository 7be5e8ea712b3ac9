/*
 * Checked exception for a failed action, carrying only its message.
 */
package com.alrero.backup;

public final class ActionException extends Exception
{
	public ActionException(String pMessage)
	{
		super(pMessage);
	}
}
