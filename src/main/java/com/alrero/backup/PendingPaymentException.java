/*
 * Checked exception for a pending payment, with the default message "Pending payment".
 */
package com.alrero.backup;

public final class PendingPaymentException extends Exception
{
	public PendingPaymentException()
	{
		super("Pending payment");
	}

	public PendingPaymentException(String pMessage)
	{
		super(pMessage);
	}
}
