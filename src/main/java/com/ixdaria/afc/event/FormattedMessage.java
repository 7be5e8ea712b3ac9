/*
 * Pairs a MessageFormat pattern key with its arguments; toString returns the raw key, while equals
 * compares the fully formatted text.
 */
package com.ixdaria.afc.event;

import java.text.MessageFormat;

public class FormattedMessage
{
	/**
	 * Package-private so the subclasses in this package compare keys directly.
	 */
	String key = "";
	private Object[] arguments = new Object[] {};

	public FormattedMessage(String key, Object[] arguments)
	{
		this(key, arguments, "", "");
	}

	public FormattedMessage(String key, Object[] arguments, String originDest, String file)
	{
		this.key = key;
		this.arguments = arguments;
	}

	public final Object[] getArguments()
	{
		return this.arguments;
	}

	public final String getKey()
	{
		return this.key;
	}

	public String toString()
	{
		return this.key;
	}

	public boolean equals(Object other)
	{
		if (other instanceof FormattedMessage)
		{
			FormattedMessage fm = (FormattedMessage) other;
			// Example: key "{0} files" with argument 3 and key "3 files" with no arguments both
			// format to "3 files" and are equal.
			return (MessageFormat.format(this.key, this.arguments).equals(MessageFormat.format(fm.key, fm.arguments)));
		}
		else
		{
			return false;
		}
	}
}
