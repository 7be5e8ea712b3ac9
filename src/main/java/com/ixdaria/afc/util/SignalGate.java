/*
 * One-flag gate: signal sets the flag and wakes all waiters, reset clears it, and await blocks up
 * to a timeout only while the flag is unset.
 */
package com.ixdaria.afc.util;

public final class SignalGate
{
	private boolean signalled = false;

	public final synchronized void await( long timeout )
	{
		// A zero or negative timeout returns at once, and an interrupt ends the wait silently; a
		// return does not prove a signal, so check isSignalled.
		if ( timeout > 0 && !signalled )
		{
			try
			{
				this.wait( timeout );
			}
			catch ( InterruptedException e )
			{

			}
		}
	}

	public final synchronized void signal()
	{
		this.signalled = true;
		this.notifyAll();
	}

	public final synchronized void reset()
	{
		this.signalled = false;
		this.notifyAll();
	}

	public final synchronized boolean isSignalled()
	{
		return this.signalled;
	}

	/**
	 * Waits up to timeout ms, or until signalled.
	 */
	public final void sleep( long timeout )
	{
		await( timeout );
	}

	public final void deepSleep( long timeout )
	{
		await( timeout );
	}
}
