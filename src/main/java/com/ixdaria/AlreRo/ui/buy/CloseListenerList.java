/*
 * Stores listeners in insertion order, and fireClose calls onClose on each of them on the caller's
 * thread. Every entry must be a CloseEventListener because firing casts it, and a listener added
 * twice runs twice.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public final class CloseListenerList implements EventSource
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	public final void fireClose()
	{
		Iterator<EventListener> iter = listeners.iterator();
		while (iter.hasNext())
		{
			CloseEventListener listener = (CloseEventListener) iter.next();
			listener.onClose();
		}
	}

	public final void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
