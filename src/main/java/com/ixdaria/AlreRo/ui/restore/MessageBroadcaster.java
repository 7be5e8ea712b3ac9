/*
 * Passes a text message to registered listeners, calling each one in the order it was added; there
 * is no removal, and duplicates are called once per registration.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public final class MessageBroadcaster
	implements EventSource
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	public final void addListener(EventListener listener)
	{
		listeners.add(listener);
	}

	public final void fireMessage(String message)
	{
		// Each listener must be a MessageListener, or the cast throws ClassCastException and later
		// listeners are skipped.
		for (EventListener listener : listeners)
		{
			((MessageListener) listener).onMessage(message);
		}
	}
}
