/*
 * Wraps plain text as a FormattedMessage key with no arguments, and equals only another
 * SimpleMessage with identical key text.
 */
package com.ixdaria.afc.event;

public final class SimpleMessage
	extends FormattedMessage
{
	public SimpleMessage(String message, String originDest)
	{
		super(message, new Object[] {}, originDest, "");
	}

	public final boolean equals(Object other)
	{
		if (other instanceof SimpleMessage)
		{
			SimpleMessage fm = (SimpleMessage) other;
			return (super.key.equals(fm.key));
		}
		else
		{
			return false;
		}
	}
}
