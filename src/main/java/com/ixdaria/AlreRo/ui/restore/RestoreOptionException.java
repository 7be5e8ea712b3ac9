/*
 * Checked exception carrying an optional message and no extra state.
 */
package com.ixdaria.AlreRo.ui.restore;

public final class RestoreOptionException
	extends Exception
{
	public RestoreOptionException()
	{
		super();
	}

	public RestoreOptionException(String msg)
	{
		super(msg);
	}
}
