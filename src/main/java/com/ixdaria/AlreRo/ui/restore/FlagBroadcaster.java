/*
 * Passes a boolean value to registered listeners, calling each one in the order it was added; a
 * listener added twice is called twice.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public final class FlagBroadcaster
	implements EventSource
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	public final void fireValueChanged(boolean flag)
	{
		// Every registered listener must be a FlagListener, or the cast throws ClassCastException
		// partway through the loop.
		for (EventListener listener : listeners)
		{
			((FlagListener) listener).onValueChanged(flag);
		}
	}

	public final void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
