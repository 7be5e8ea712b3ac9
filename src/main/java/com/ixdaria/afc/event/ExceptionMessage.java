/*
 * Wraps a Throwable's message as a FormattedMessage key with no arguments, using empty text when
 * the message is null.
 */
package com.ixdaria.afc.event;

public final class ExceptionMessage
	extends FormattedMessage
{
	/**
	 * t must be non-null.
	 */
	public ExceptionMessage(Throwable t, String originDest)
	{
		super((t.getMessage() == null) ? "" : t.getMessage(), new Object[] {}, originDest, "");
	}

	public final boolean equals(Object other)
	{
		if (other instanceof ExceptionMessage)
		{
			ExceptionMessage fm = (ExceptionMessage) other;
			return (super.key.equals(fm.key));
		}
		else
		{
			return false;
		}
	}
}
