/*
 * Subclasses registered as GeneralListeners override only the callbacks they react to; every other
 * event is received and ignored without error.
 */
package com.ixdaria.afc.event;

/**
 * Provides empty implementations of all GeneralListener callbacks.
 */

public abstract class AbstractListener
	implements GeneralListener
{
	public AbstractListener()
	{
	}

	public void onDebug(FiredEvent e)
	{
	}

	public void onInfo(FiredEvent e)
	{
	}

	public void onWarn(FiredEvent e)
	{
	}

	public void onError(FiredEvent e)
	{
	}

	public void onSystemInfo(FiredEvent e)
	{
	}

	public void onSystemError(FiredEvent e)
	{
	}
}
